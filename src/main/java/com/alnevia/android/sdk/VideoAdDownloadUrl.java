/*
 * Fetches the download URL of the next video ad from the SDK backend, makes sure that video sits
 * in the app's private files, and reports each stage to one outside listener. A request carries
 * the default age list, locale, device, network type and a rotation counter kept in a small file.
 * The JSON reply sets the URL, the new counter, the provider id and the A/B testing state. The
 * file for that provider id is then looked up in the cache: a hit finishes at once, while a miss
 * may free disk space and then downloads the video. Failures set the feature status to failed and
 * start the retry service, whose retry() callback runs step 1 again. init must run first, because
 * it sets the listener that every stage callback uses.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alnevia.android.sdk.player.AudioPlayerActivity;
import com.alnevia.android.sdk.utils.CacheManager;
import com.alnevia.android.sdk.utils.FileManager;
import com.alnevia.android.sdk.utils.NetworkManager;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton that also acts as the retry service's listener, so the service can
 * call back into the URL step.
 */
public class VideoAdDownloadUrl implements RetryListener {


    private static final String TAG = "VideoAdDownloadUrl";
    private static final String ANALYTICS_FUNNEL_NAME = "VideoAds";
    /**
     * Used twice: as the Accept header of the video download, and as the only content type the
     * binary handler will take.
     */
    private static final String HTTP_ACCEPT_HEADER = "video/mp4";
    /**
     * The cache check and saveInCache both use this prefix plus the provider id, so a video stored
     * once is found again for the same provider id.
     */
    private static final String STORAGE_PREFIXE_FILENAME = "_FLOOP_VideoAds_"; //Filename = prefix + video_provider_id
    /**
     * This private file holds a JSON object of the form {"counter": n}.
     */
    private static final String STORAGE_CURRENT_COUNTER = "_FLOOP_VideoAds_counter";

    //intent
    public static final String INTENT_EXTRA_DATA_DL_URL = "url";
    public static final String INTENT_EXTRA_DATA_INTERACTION = "interaction";
    public static final String INTENT_EXTRA_DATA_SKIPPABLE_DURATION = "skippable_duration";
    public static final String INTENT_EXTRA_DATA_REPLAY_ENABLED = "replay_enabled";


    /**
     * Each stage reports here first; onSuccess and onFailure update the feature status before they
     * forward to the outside listener.
     */
    private interface VideoAdsDownloadUrlInternalReadyListener {
        void onStart(String info);

        void onSuccess(String info);

        void onFailure(int status, String description);
    }


    private VideoAdDownloadUrlListener listener;
    private RetryServiceConnexion retryServiceConnexion;
    /**
     * The status is INITIALIZING while a request runs, then INITIALIZED or FAILED.
     * getDownloadUrlByVideo and retry() read it to avoid starting a second request.
     */
    private FloopSDKFeatureStatus videoAdDownloadUrlStatus;
    private FloopSDKApiManager api;
    private static VideoAdDownloadUrl instance = null;
    private Context context;

    //Request param
    private String age;
    private String country; // getCountry() return "FR"
    private String language; // getLanguage() return "fr"
    private String device;
    private String downloadUrl;

    //Response param
    private int counter;
    private String selectedAppUID;
    private String source;
    private String video_provider_id;
    private String videoOrigin;
    private CacheManager cacheManager;

    /**
     * One of "", "GetDownloadURLInProgress", "GetDownloadURLFailed|...", "CacheInProgress" or
     * "CacheVideoFailed". It is cleared once the video is ready.
     */
    private String hasVideoURLReason;
    /**
     * Holds a file name inside the app's files directory, not a URL. getVideoFilePathFromCache
     * turns it into an absolute path.
     */
    private String currentVideoUrl;
    /**
     * Stays true until the first reply that has A/B testing on, so the counter of 0 in that first
     * reply does not count as a finished loop.
     */
    private boolean firstBoot = true;

    /**
     * Needs FloopSDKManager set up with a context. Locale and device are read once here, and the
     * counter is read from storage, or 0 when nothing can be read.
     */
    private VideoAdDownloadUrl() {
        retryServiceConnexion = floopManager().retryServiceConnexion(this);
        videoAdDownloadUrlStatus = new FloopSDKFeatureStatus(TAG);
        api = floopManager().floopSDKApiManager();
        context = floopManager().getContext();
        cacheManager = new CacheManager(context);
        country = Locale.getDefault().getCountry();
        language = Locale.getDefault().getLanguage();
        device = Build.DEVICE;
        counter = getCounterInStorage();

    }

    static VideoAdDownloadUrl sharedInstance() {
        if (instance == null) {
            instance = new VideoAdDownloadUrl();
        }
        return instance;
    }


    //PUBLIC API
    void init(VideoAdDownloadUrlListener listener) {
        this.listener = listener;
        hasVideoURLReason = "";

        //Not supported on Android. Check VideoAdSettings.sharedInstance().getUseAgeMediation()
        if (VideoAdSettings.sharedInstance().getUseAgeMediation()) {
            videoAdDownloadUrlStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
            logger().e(TAG, "Android doesn't support use age mediation option. change your ad settings to specify age you want to support");
            return;
        }

        age = getAge();
        getDownloadUrlByVideo();
    }

    //STEP. 1
    void getDownloadUrlByVideo() {
        // Leaves a request that is still running alone, so repeated calls, such as one from
        // retry() or a post-play button, do not send it twice.
        if (videoAdDownloadUrlStatus.status().equals(FloopSDKFeatureStatus.STATUS_INITIALIZING)) {
            return;
        }

        videoAdDownloadUrlStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);

        //init videoReplayed property
        VideoAd.sharedInstance().setVideoReplayed(false);

        String url = buildDownloadUrl();
        Header[] headers = api.prepareHttpHeaders(api.getRequestHeaders());
        api.get(null, url, headers, null, getDownloadUrlResponseHandler());
    }

    private String getAge() {
        List<String> ageArray = VideoAdSettings.sharedInstance().getDefaultAge();
        return TextUtils.join(",", ageArray);
    }

    //GETTERS
    String getSelectedAppUID() {
        return selectedAppUID;
    }

    String getSource() {
        return source;
    }

    int getCounter() {
        return counter;
    }

    String getCountry() {
        return country;
    }

    String getLanguage() {
        return language;
    }

    String getVideoProviderId() {
        return video_provider_id;
    }

    String getDownloadUrl() {
        return downloadUrl;
    }


    /**
     * While the app is in an A/B test, the test's interaction value is used instead of the one
     * from the ad settings.
     */
    String getInteraction() {
        if (VideoAdABTesting.sharedInstance().isABTestingApp()) {
            return VideoAdABTesting.sharedInstance().getInteraction();
        }
        return VideoAdSettings.sharedInstance().getInteraction();
    }

    String getHasVideoURLReason() {
        return hasVideoURLReason;
    }

    String getVideoOrigin() {
        return videoOrigin;
    }


    //Download url ready listener
    private VideoAdsDownloadUrlInternalReadyListener videoAdsDownloadUrlInternalReadyListener = new VideoAdsDownloadUrlInternalReadyListener() {
        @Override
        public void onStart(String info) {
            logger().d(TAG, "------- setVideoAdsReadyListener - onStart() --------- " + info);
            listener.onInitializingVideoAd();
        }

        @Override
        public void onSuccess(String info) {
            logger().d(TAG, "------- setVideoAdsReadyListener - onSuccess() --------- " + info);
            videoAdDownloadUrlStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZED);
            listener.onSuccessVideoAd();
        }

        @Override
        public void onFailure(int status, String description) {
            logger().d(TAG, "------- setVideoAdsReadyListener - onFailure() --------- // status code=" + status + " // message=" + description);
            videoAdDownloadUrlStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
            listener.onFailureVideoAd(status + " - " + description);
        }
    };


    /*
     * ================================================
     * ===================== STEP 1 ===================
     * ================================================
     */

    private String buildDownloadUrl() {
        
        // The counter is written before it is used in the query below. If the app stops before the
        // reply comes, the last value still holds at the next launch.
        saveCounterInStorage(counter);
        StringBuilder url = new StringBuilder();

        String networkConnectivity = networkManager().getNetworkConnexion();
        String appID = floopManager().getAppID();

        // For example, appID "abc", HLS true, network "wifi", age "13,18", language "fr", country
        // "FR", device "x" and counter 2 give
        // "/_sdk/videoAd/abc/videoUrl/?hls=true&networkConnectivity=wifi&age=13,18&language=fr&country=FR&hardwareVersion=x&counter=2".
        url.append("/_sdk/videoAd/")
                .append(appID)
                .append("/videoUrl/")
                .append("?hls="+VideoAd.sharedInstance().isHLSAvailable())
                .append("&networkConnectivity="+networkConnectivity)
                .append("&age="+age)
                .append("&language="+language)
                .append("&country="+country)
                .append("&hardwareVersion="+device)
                .append("&counter="+counter);

        return url.toString();
    }

    private ResponseHandlerInterface getDownloadUrlResponseHandler() {
        return new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

                String log = "";
                log += "\n======================================";
                log += "\n=   START DOWNLOADING A NEW VIDEO    =";
                log += "\n======================================";
                logger().i(TAG, log);

                // The outside listener hears onInitializingVideoAd before any reply comes in.
                onStartDownloadUrl();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                logger().i(TAG, "sync VideoAds getDownloadUrlResponseHandler - onSuccess");

                try {
                    // A missing key, or a counter that is not a number, throws JSONException. The
                    // response then goes down the failure path carrying its 2xx status code.
                    // getInt also accepts a counter given as text, such as "3".
                    downloadUrl = response.getString("url");
                    counter = response.getInt("counter");
                    selectedAppUID = response.getString("selected_entity_uid");
                    source = response.getString("source");
                    video_provider_id = response.getString("video_provider_id");

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[Debug-infos] Get Download Url:");

                    stringBuilder.append("\n === BASIC SETTINGS ===");
                    stringBuilder.append("\n - url: " + downloadUrl);
                    stringBuilder.append("\n - counter: " + counter);
                    stringBuilder.append("\n - selected_entity_uid: " + selectedAppUID);
                    stringBuilder.append("\n - source: " + source);
                    stringBuilder.append("\n - video_provider_id: " + video_provider_id);

                    if (response.has("is_ab_testing_enabled")) {
                        stringBuilder.append("\n - is_ab_testing_enabled: " + response.getBoolean("is_ab_testing_enabled"));
                    }

                    logger().d(TAG, stringBuilder.toString());

                    // When A/B testing is on, the reply's settings are handed to VideoAdABTesting.
                    // When it is off or missing, those settings are reset.
                    if ((response.has("is_ab_testing_enabled") && response.getBoolean("is_ab_testing_enabled"))) {
                        //Check if it's last loop. it's used for AB Testing
                        if (counter == 0 && !firstBoot) {
                            VideoAdABTesting.sharedInstance().setLastLoopView();
                        }

                        firstBoot = false;

                        VideoAdABTesting.sharedInstance().setABTestingSettings(response);
                    } else {
                        VideoAdABTesting.sharedInstance().resetABTestingSettings();
                    }

                    // This runs only after every required key has been read, so the cache step
                    // below always sees the fields of this reply.
                    onSuccessDownloadUrl();
                } catch (JSONException e) {
                    e.printStackTrace();
                    String message = "error when parsing json on success response.";
                    onFailureDownloadUrl(statusCode, message);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                logger().e(TAG, "VideoAds getDownloadUrlResponseHandler - onFailure - statusCode: " + statusCode + " - response: " + errorResponse);

                String description = "";
                if(errorResponse == null){
                    description = "";
                }else{
                    description = errorResponse.toString();
                }

                onFailureDownloadUrl(statusCode, description);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                logger().e(TAG, "VideoAds getDownloadUrlResponseHandler - onFailure - statusCode: " + statusCode + " - response: " + res + " - Throwable=" + t);
                onFailureDownloadUrl(statusCode, res);
            }

        };
    }

    private void onStartDownloadUrl() {
        videoAdsDownloadUrlInternalReadyListener.onStart("onStartDownloadUrl");
        // The reason is set after the listener is notified, so a listener that reads it during
        // onStart still sees the value from before.
        hasVideoURLReason = "GetDownloadURLInProgress";
    }

    private void onSuccessDownloadUrl() {

        // Retries stop once a URL is in hand. Later failures in the cache step start them again.
        retryServiceConnexion.stop();
        String filepath = STORAGE_PREFIXE_FILENAME + video_provider_id;

        if (cacheManager.fileExistsAtPath(filepath)) {
            logger().d(TAG, "=== *** FILE already exist at path:" + filepath);
            videoOrigin = "cache";
            currentVideoUrl = filepath; //the video is in cache. point the URL at the cached file
            onSuccessCacheVideo();
        } else {
            logger().d(TAG, "=== *** FILE does not exist at path:" + filepath);
            videoOrigin = "remote";
            // When the cache is over its size limit, disk space is freed before downloading, and
            // the download goes ahead either way.
            if (!cacheManager.isUnderMaxCacheSize()) {
                logger().d(TAG, "Cache Video - isUnderMaxCacheSize");
                cacheManager.freeDiskSpace();
            }

            cacheVideo();
        }
    }

    private void onFailureDownloadUrl(int statusCode, String message) {
        videoAdsDownloadUrlInternalReadyListener.onFailure(statusCode, message);
        // For example, status 500 with message "x" gives
        // "GetDownloadURLFailed|status:500|description:x".
        hasVideoURLReason = "GetDownloadURLFailed" + "|" + "status" + ":" + statusCode + "|" + "description" + ":" + message;

        // A 404 is not retried; any other status, including a 2xx reply that failed to parse,
        // starts the retry service.
        if (statusCode != 404) {
            retryServiceConnexion.start();
        }
    }

    /**
     * The parameter hides the field of the same name, and both hold the same value here. The
     * object written is {"counter": n}.
     */
    private void saveCounterInStorage(int counter) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("counter", counter);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            logger().e(TAG, "saveCounterInStorage failed");
        }
        logger().i(TAG, "request body send to the server" + obj);
        FileManager.writeFile(context, STORAGE_CURRENT_COUNTER, obj);
    }

    /**
     * Also sets the field as it reads it. Any error, such as a missing file, bad JSON or a value
     * that is not a number, returns 0.
     */
    private int getCounterInStorage() {
        try {
            String file = FileManager.readFile(context, STORAGE_CURRENT_COUNTER);
            JSONObject obj = new JSONObject(file);
            counter = Integer.parseInt(obj.getString("counter"));
            return counter;
        } catch (JSONException e) {
            logger().i(TAG, "no counter find in storage");
            return 0;
        } catch (Exception e){
            logger().i(TAG, "no counter find in storage");
            return 0;
        }
    }

    /*
     * ================================================
     * ================== STEP 1 END ==================
     * ================================================
     */


    /*
     * ================================================
     * ===================== STEP 3 ===================
     * ================================================
     */

    private void cacheVideo() {
        // Unlike the URL request, this request adds an Accept of video/mp4 and no-cache on top of
        // the API's usual headers.
        Header[] headers = api.prepareHttpHeaders(getRequestHeaders());
        api.get(null, downloadUrl, headers, null, getBinaryResponseHandler());
    }

    private Map<String, String> getRequestHeaders() {
        // Accept and Cache-control are added to the map that api.getRequestHeaders returns.
        Map<String, String> headers = api.getRequestHeaders();
        headers.put("Accept", HTTP_ACCEPT_HEADER);
        headers.put("Cache-control", "no-cache");
        return headers;
    }

    private ResponseHandlerInterface getBinaryResponseHandler() {

        // The loopj binary handler sends any response whose content type is not in this list to
        // onFailure.
        String[] allowedTypes = new String[]{HTTP_ACCEPT_HEADER};

        return new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onStart() {
                onStartCacheVideo();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // The byte array is logged by its reference, not by its contents.
                logger().i(TAG, "onSuccess sync videoAds to cache - response statusCode= " + statusCode + " /// detail= " + binaryData);

                // A write that fails takes the failure path, like a failed download.
                if (saveInCache(binaryData)) {
                    onSuccessCacheVideo();
                } else {
                    onFailureCacheVideo(statusCode);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                logger().e(TAG, "onFailure - sync videoAds to cache - response statusCode= " + statusCode + " /// Throwable= " + error);

                FloopSDKApiManager.debugHeaders(headers);
                // Every failure here, whatever its status, goes to onFailureCacheVideo, which
                // always starts a retry.
                onFailureCacheVideo(statusCode);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                //progress is not tracked
            }

        };
    }

    private void onStartCacheVideo() {
        videoAdsDownloadUrlInternalReadyListener.onStart("onStartCacheVideo");
        hasVideoURLReason = "CacheInProgress";
    }

    private void onSuccessCacheVideo() {
        // Reached both from a cache hit and from a fresh download. It clears the reason and marks
        // the feature INITIALIZED through the internal listener.
        retryServiceConnexion.stop();
        hasVideoURLReason = "";
        videoAdsDownloadUrlInternalReadyListener.onSuccess("onSuccessCacheVideo");
    }

    private void onFailureCacheVideo(int statusCode) {
        videoAdsDownloadUrlInternalReadyListener.onFailure(statusCode, "onFailureCacheVideo");
        hasVideoURLReason = "CacheVideoFailed";
        // Unlike the URL step, there is no 404 exception here, so every cache failure is retried.
        retryServiceConnexion.start();
    }

    private boolean saveInCache(byte[] binaryData) {

        // This must match the name built in onSuccessDownloadUrl, or a saved video is never found
        // as a cache hit.
        String filename = STORAGE_PREFIXE_FILENAME + video_provider_id;
        try {
            logger().d(TAG, "context.getFilesDir()" + context.getFilesDir());

            // MODE_PRIVATE replaces any earlier file of the same name instead of adding to it.
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                outputStream.write(binaryData);
            } finally {
                outputStream.close();
            }

            // currentVideoUrl changes only after the write and close succeed, so a failed write
            // leaves the previous value in place.
            currentVideoUrl = filename; //the video is in cache. point the URL at the cached file
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file must not be taken for a cached video later.
            context.deleteFile(filename);
            return false;
        }

    }

    /**
     * Resolves the stored file name against the app's private files directory, as
     * Context.getFileStreamPath does.
     */
    private String getVideoFilePathFromCache() {
        logger().d(TAG, "getVideoFilePathFromCache: " + currentVideoUrl);
        return context.getFileStreamPath(currentVideoUrl).getAbsolutePath();
    }

    public String getVideoUrl() {
        return getVideoFilePathFromCache();
    }
    /*
     * ================================================
     * ================== STEP 3 END ==================
     * ================================================
     */


    /*
     * ================================================
     * ================== RETRY POLICY ================
     * ================================================
     */

    String getStatus() {
        // Returns one of the FloopSDKFeatureStatus values that this class sets.
        return videoAdDownloadUrlStatus.status();
    }

    @Override
    public void retry() {

        if (videoAdDownloadUrlStatus.status().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED)) {
            return;
        }

        if (videoAdDownloadUrlStatus.status().equals(FloopSDKFeatureStatus.STATUS_INITIALIZING)) {
            return;
        }

        getDownloadUrlByVideo();
    }

    @Override
    public void stopRetry() {
        logger().d(TAG, "stop retry. close connexion");
    }
    /*
     * ================================================
     * ================ RETRY POLICY END ==============
     * ================================================
     */

    void showVideo(String interaction) {
        Intent i = new Intent(context, AudioPlayerActivity.class);
        i.putExtra(INTENT_EXTRA_DATA_DL_URL, getVideoUrl());
        i.putExtra(INTENT_EXTRA_DATA_INTERACTION, interaction);
        context.startActivity(i);
    }

    /**
     * Like the one-argument form, but also passes the skippable duration. Neither form sets the
     * replay extra.
     */
    void showVideo(String interaction, String skippableDuration) {
        Intent i = new Intent(context, AudioPlayerActivity.class);
        i.putExtra(INTENT_EXTRA_DATA_DL_URL, getVideoUrl());
        i.putExtra(INTENT_EXTRA_DATA_INTERACTION, interaction);
        i.putExtra(INTENT_EXTRA_DATA_SKIPPABLE_DURATION, skippableDuration);
        context.startActivity(i);
    }


    /*
     * =========================================
     * =========== PRIVATE HELPER METHOD =======
     * =========================================
     */


    private FloopSDKLogger logger() {
        return floopManager().logger();
    }

    /**
     * The shared manager is looked up on each call rather than kept in a field.
     */
    private FloopSDKManager floopManager() {
        return FloopSDKManager.sharedInstance();
    }


    private NetworkManager networkManager() {
        return floopManager().networkManager();
    }

}
