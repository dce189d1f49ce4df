/*
 * Runs the video ad feature as one lazily created instance. It first checks that the publisher
 * offers the video ad service, then fetches the ad settings and then a download url, each step
 * reporting back through listener callbacks that update a shared feature status. hasVideo and
 * showVideo allow a video only when that status is initialized, the device is online, no ad is in
 * progress and, for A/B testing apps, the scheduler agrees; showVideo also lets a replay through.
 * During playback the listener from getPlayerStateChangeListener records the media player and
 * sends start, end, failed and background events to analytics. A skip or an error clears the
 * in-progress flag, and a skip also requests a new download url.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alnevia.android.sdk.player.PlayerStateChangeListener;
import com.alnevia.android.sdk.utils.NetworkManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the three listener interfaces so that the SDK client, the settings fetch and the
 * download-url fetch can each report back to this single instance.
 */
public class VideoAd implements FloopSDKListener, VideoAdSettingsListener, VideoAdDownloadUrlListener {

    private static final String TAG = "VideoAds";
    /**
     * Funnel name attached to every analytics event sent from this class, including the hasvideo
     * diagnostics.
     */
    private static final String ANALYTICS_FUNNEL_NAME = "VideoAds";

    /**
     * Static Class attributes
     */
    private static volatile VideoAd instance = null;

    /**
     * Class attributes
     */
    private FloopSDKFeatureStatus videoAdGlobalStatus;
    private VideoAdSettings videoAdSettings;
    private VideoAdDownloadUrl videoAdDownloadUrl;
    /**
     * UTC offset of the default time zone, for example "+0100", computed once in the constructor
     * and added to start and hasvideo events.
     */
    private String timezoneOffset;
    /**
     * Evaluated once, while the instance is built, because field initializers run before the
     * constructor body.
     */
    private final boolean isHLSAvailable = isHLSCompliance();
    /**
     * Blocks a second ad: showVideo sets it, and skipVideo and the player's onError clear it
     * through setAdInProgress; while it is true hasVideoInnerLogic returns false.
     */
    private boolean isAdInProgress = false;
    /**
     * When true, showVideo plays even if every readiness check fails, skipVideo reports the video
     * as completed, and start events carry replay=1.
     */
    private boolean isVideoReplayed = false;
    /**
     * Replaced only when showVideo receives a non-null listener, so a null argument keeps the
     * previous one.
     */
    private FloopAdsListener floopAdsListener;

    /**
     * Class constructor
     */
    private VideoAd() {
        this.videoAdGlobalStatus = new FloopSDKFeatureStatus(TAG);
        this.videoAdSettings = VideoAdSettings.sharedInstance();
        this.videoAdDownloadUrl = VideoAdDownloadUrl.sharedInstance();
        // Computed here instead of per event, so the offset stays as it was at construction even
        // if the zone later changes.
        this.timezoneOffset = buildTimezone();
    }

    /**
     * Returns the unique instance of VideoAd, creating it on first call.
     */
    static VideoAd sharedInstance() {
        // Double-checked locking: the outer test avoids the lock once the instance exists, the
        // inner test stops two threads that both saw null from each building one, and the volatile
        // field makes other threads see a fully built object.
        if (instance == null) {
            synchronized (VideoAd.class) {
                if (instance == null) {
                    instance = new VideoAd();
                }
            }
        }
        return instance;
    }

    /**
     * Initialization of VideoAd service.
     */
    void init() {
        // look in-depth to know which service is available in this publisher
        ArrayList<String> publisherService = FloopSDKManager.sharedInstance().getPublisherServices();

        // if the service is available for this publisher
        if(publisherService.contains("videoAdPublisher")) {
            // change status to initializing
            this.videoAdGlobalStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
            // Settings report back through onSuccessAdSettings, onFailureAdSettings and
            // onInitializingAdSettings, which move the chain on to the download url or mark the
            // feature as failed.
            logger().d(TAG, "videoAdGlobalStatus.status()=" + this.videoAdGlobalStatus.status());
            // and initialize all dedicated classes for VideoAd service
            // init VideoAdSettings
            this.videoAdSettings.init(this);

        }else{
            // The feature status is left untouched on this path.
            logger().d(TAG, "video ad service is disabled");
        }
    }

    /**
     * Initialization of VideoAdDownloadUrl service if video ads are enabled in the settings.
     */
    private void initGetDownloadUrl() {
        // Runs after the settings succeed and again after every skip; when settings are disabled
        // no download url is requested, so nothing here leads on to the initialized status.
        if (this.videoAdSettings.getEnabled()) {
            this.videoAdDownloadUrl.init(this);
        }
    }

    /**
     * Initialization of VideoAdPostPlay service with a webview.
     */
    void initVideoAdPostPlay(Context context, WebView webView, ProgressBar progressBar) {
        VideoAdPostPlay.sharedInstance().init(context, webView, progressBar);
        // Reads the source and selected app UID of the most recently fetched download url, so the
        // post-play page matches that ad.
        VideoAdPostPlay.sharedInstance().load(this.videoAdDownloadUrl.getSource(), this.videoAdDownloadUrl.getSelectedAppUID());
    }

    /**
     * When the user skips the video.
     */
    public void skipVideo(double currentPosition) {
        // Dropping the player reference makes isPlaying return false, and clearing the flag lets
        // hasVideo succeed again.
        mediaPlayer = null;
        setAdInProgress(false);

        HashMap<String, String> paramsSkipped = new HashMap<>();
        // The position arrives in milliseconds and is sent in seconds: 12500 becomes "12.5".
        paramsSkipped.put("viewTime", currentPosition / 1000.0 + "");
        // A skip sends two events, skip and then end with skipped=1, so end events cover both
        // finished and skipped views.
        trackEvent("skip", paramsSkipped);

        HashMap<String, String> paramsEnded = new HashMap<>();
        paramsEnded.put("viewTime", currentPosition / 1000.0 + "");
        paramsEnded.put("skipped", "1");
        trackEvent("end", paramsEnded);

        if(alneViaAdsListener()!=null) {
            logger().d(TAG, "isVideoReplayed=" + isVideoReplayed());
            // A skipped video is reported as completed only if it was a replay, and on this path
            // the CTA is always reported as not clicked.
            boolean videoCompleted = isVideoReplayed();
            boolean ctaClicked = false;

            logger().d(TAG, "---- onVideoCompleted: videoCompleted=" + videoCompleted + " | ctaClicked=" + ctaClicked);

            alneViaAdsListener().onVideoCompleted(videoCompleted, ctaClicked);

        }

        // [A/B testing SCHEDULER]
        if (VideoAdABTesting.sharedInstance().isABTestingApp()) {
            // Stores the current time as the last view, so the video interval starts counting from
            // the skip.
            VideoAdABTesting.sharedInstance().setLastVideoView();
        }

        // fetch a new download url
        sharedInstance().initGetDownloadUrl();
    }

    boolean isHLSAvailable() {
        return this.isHLSAvailable;
    }

    public void setAdInProgress(boolean adInProgress) {
        isAdInProgress = adInProgress;
    }

    void setVideoReplayed(boolean videoReplayed) {
        isVideoReplayed = videoReplayed;
    }

    boolean isVideoReplayed() {
        return isVideoReplayed;
    }

    FloopAdsListener alneViaAdsListener() {
        return floopAdsListener;
    }

    /**
     *
     * @return false if the minimum version of Android is lower than 4.4, otherwise true
     */
    public Boolean isHLSCompliance() {
        boolean res = true;
        // KITKAT is API 19, so API 18 gives false and API 19 or later gives true.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
            res = false;
        }

        logger().d(TAG, "Android OS version=" + android.os.Build.VERSION.SDK_INT + " - is hls compliance=" + res);
        return res;
    }

    /**
     * Method to check in console all functionalities of VideoAd is working fine.
     */
    private void stateOfHasVideo(boolean has_video) {
        // Reads each state once, so the debug log and the analytics payload below report the same
        // values.
        String state_video_ad_global_status = this.videoAdGlobalStatus.status();

        String state_video_ad_settings_status = this.videoAdSettings.getStatus();
        String state_video_ad_settings_enabled = String.valueOf(this.videoAdSettings.getEnabled());
        String state_video_ad_settings_age = this.videoAdSettings.getDefaultAge() + "";

        String state_video_ad_get_download_url = this.videoAdDownloadUrl.getStatus();

        String state_video_ad_state_is_playing_video = isPlaying() + "";
        String state_video_ad_state_CTA_in_progress = VideoAdPostPlay.sharedInstance().isInProgressCTA() + "";

        String state_network_status = networkManager().isOnline() + "";

        StringBuilder message = new StringBuilder();

        message.append("[Debug-infos] hasVideo:");

        // DEBUG GLOBAL STATE
        message.append("\n ----------- GLOBAL STATE --------");
        message.append("\n - has video state: ")
                .append(state_video_ad_global_status);

        // DEBUG VIDEO AD SETTINGS
        message.append("\n ---------------------------------");
        message.append("\n ---------- AD SETTINGS ----------");
        message.append("\n ---------------------------------");
        message.append("\n - ad settings state: ")
                .append(state_video_ad_settings_status);
        message.append("\n - ad settings enabled: ")
                .append(state_video_ad_settings_enabled);
        message.append("\n - ad settings default age: ")
                .append(state_video_ad_settings_age);

        // DEBUG GET DOWNLOAD URL
        message.append("\n ---------------------------------");
        message.append("\n --------- DOWNLOAD URL ----------");
        message.append("\n ---------------------------------");
        message.append("\n - getDownloadUrl state: ")
                .append(state_video_ad_get_download_url);

        // DEBUG VIDEO AD FOR CONSTRAINT IN-PROGRESS ADVERTISING
        message.append("\n ---------------------------------");
        message.append("\n --- IN PROGRESS ADVERTISING -----");
        message.append("\n ---------------------------------");
        message.append("\n - global state: ")
                .append(isAdInProgress);
        message.append("\n - is playing video: ")
                .append(state_video_ad_state_is_playing_video);

        message.append("\n - in-progress CTA: ")
                .append(state_video_ad_state_CTA_in_progress);

        // DEBUG OTHERS CONSTRAINTS
        message.append("\n ---------------------------------");
        message.append("\n ------- OTHERS CONSTRAINTS ------");
        message.append("\n ---------------------------------");
        message.append("\n - network connectivity: ")
                .append(state_network_status);

        HashMap<String, String> infos = new HashMap<>();

        // [A/B testing SCHEDULER]
        if(VideoAdABTesting.sharedInstance().isABTestingApp()) {
            VideoAdABTesting abTesting = VideoAdABTesting.sharedInstance();
            // Reports the flags left by the last scheduler run, here the isScheduled call hasVideo
            // just made; because isScheduled stops at the first failing check, flags after it
            // still hold older values.
            String schedulerStatus = abTesting.getSchedulerState();
            message.append("\n - Scheduler: ")
                    .append(schedulerStatus);

            // loop interval counts as ready while the download url counter runs and the video interval is ready
            boolean ready = abTesting.loopInterval();
            if(VideoAdDownloadUrl.sharedInstance().getCounter() != 0 && abTesting.videoInterval()){
                ready = true;
            }

            // These calls run the checks again, so the flags are refreshed after the scheduler
            // text above was built.
            infos.put("startDelay", abTesting.startDelay() ? "1" : "0");
            infos.put("videoInterval", abTesting.videoInterval() ? "1" : "0");
            infos.put("loopInterval", ready ? "1" : "0");
        }

        logger().d(TAG, "info about has video=" + message.toString());

        // status is the answer hasVideo returns; the other fields explain it.
        infos.put("status", has_video ? "1" : "0");
        // Is 1 only when the download-url status string is exactly "INITIALIZED".
        infos.put("hasVideoURL", VideoAdDownloadUrl.sharedInstance().getStatus().equals("INITIALIZED") ? "1" : "0");
        infos.put("hasVideoURLReason", VideoAdDownloadUrl.sharedInstance().getHasVideoURLReason());
        // The states were turned into "true" or "false" strings above, so equals("true") maps them
        // back to "1" or "0".
        infos.put("hasConnectivity", state_network_status.equals("true") ? "1" : "0");
        infos.put("timezoneOffset", this.timezoneOffset);
        infos.put("adSettingsEnabled", state_video_ad_settings_enabled.equals("true") ? "1" : "0");
        infos.put("isAdInProgress", isAdInProgress ? "1" : "0");

        // state from video ad settings
        infos.put("additionalAdSettingsStatus", state_video_ad_settings_status);

        // state from video ad get download url
        infos.put("additionalAdGetDownloadUrl", state_video_ad_get_download_url);

        // state from video ad state is playing
        infos.put("additionalAdStateIsPlaying", state_video_ad_state_is_playing_video.equals("true") ? "1" : "0");

        // state from video ad state CTA in-progress
        infos.put("additionalAdStateCTAInProgress", state_video_ad_state_CTA_in_progress.equals("true") ? "1" : "0");

        // Each hasVideo call sends exactly one hasvideo event.
        analytics().trackSdkEvent("hasvideo",
                ANALYTICS_FUNNEL_NAME,
                infos);
    }

    /**
     * Method to know if a video ad can be shown.
     * @return true if the service is initialized, online, not busy and scheduled, otherwise false.
     */
    boolean hasVideo() {
        // Computes the result once and passes that same value to the diagnostics, so the event
        // shows what the caller receives.
        boolean res = hasVideoInnerLogic();
        stateOfHasVideo(res); // logs and tracks the state
        return res;
    }

    /**
     * Entry point to play a video ad.
     */
    void showVideo(FloopAdsListener floopAdsListener) {
        if(floopAdsListener!=null) this.floopAdsListener = floopAdsListener;

        // A replay skips all checks, including the in-progress guard and the scheduler.
        if (isVideoReplayed() || hasVideoInnerLogic()) {

            // constraint in-progress advertising
            isAdInProgress = true;

            // A/B TESTING
            if(abTesting().isABTestingApp()) {
                // A/B testing apps take both the interaction and the skippable duration from the
                // A/B settings; other apps pass only the interaction from the ad settings.
                String interaction = abTesting().getInteraction();
                String skippable_duration = abTesting().getSkippableDuration();

                videoAdDownloadUrl.showVideo(interaction, skippable_duration);

            }else {
                String interaction = VideoAdSettings.sharedInstance().getInteraction();

                videoAdDownloadUrl.showVideo(interaction);
            }

        }else{
            logger().i(TAG, "video not ready to play. has video return false");
        }
    }

    private boolean hasVideoInnerLogic(){
        // All three must hold. For example, an app that is initialized and online but has an ad in
        // progress gets false.
        boolean res = (this.videoAdGlobalStatus.isInitialized() && networkManager().isOnline() && !inProgressAdvertising());

        // [A/B testing SCHEDULER]
        if(VideoAdABTesting.sharedInstance().isABTestingApp()) {
            // isScheduled also updates the A/B readiness flags and elapsed times that
            // stateOfHasVideo later reports.
            boolean scheduled = VideoAdABTesting.sharedInstance().isScheduled();
            res = res && scheduled;
        }

        logger().d(TAG, "hasVideo() result=" + res);
        return res;
    }

    /**
     * Media player of the video currently playing, null otherwise.
     */
    private MediaPlayer mediaPlayer = null;

    // callback to listener user action while playing video
    private PlayerStateChangeListener playerStateChangeListener = new PlayerStateChangeListener() {
        @Override
        public void onStart(MediaPlayer mp, double duration, int volume) {
            logger().d(TAG, "on start playing video");
            // Kept so isPlaying can ask the live player; completion, error and skip set it back to
            // null.
            mediaPlayer = mp;
            // Only a volume of exactly 0 counts as muted; any other value, such as 5, sends "1".
            String state = volume == 0 ? "0" : "1"; // "1" if audio enabled, otherwise "0".

            HashMap<String, String> params = new HashMap<>();
            // Milliseconds to seconds, so 30000 is sent as "30.0".
            params.put("videoDuration", duration / 1000.0 + "");
            params.put("audioEnabled", state);

            // start is the one view that trackEvent enriches with the ad metadata.
            trackEvent("start", params);
        }

        @Override
        public void onCompletion(double duration, double currentPosition, int volume) {
            logger().d(TAG, "on completion playing video");
            mediaPlayer = null;

            HashMap<String, String> params = new HashMap<>();
            // Completion reports the full duration as the view time, where a skip reports the
            // current position.
            params.put("viewTime", duration / 1000.0 + "");
            params.put("skipped", "0");

            trackEvent("end", params);

            // Completion leads on to the post-play page; a skip or an error does not.
            VideoAdPostPlay.sharedInstance().showVideoAdPostPlay();

            // [A/B testing SCHEDULER]
            if(VideoAdABTesting.sharedInstance().isABTestingApp()) {
                VideoAdABTesting.sharedInstance().setLastVideoView();
            }
        }

        @Override
        public void onError() {
            logger().d(TAG, "on error playing video");
            mediaPlayer = null;
            // Clearing the flag lets hasVideo succeed again, and the A/B branch below still
            // records a view, so the video interval restarts after an error.
            setAdInProgress(false);

            // Uses the overload with no parameters, so the event goes out with an empty map.
            trackEvent("failed");

            if(VideoAdABTesting.sharedInstance().isABTestingApp()) {
                VideoAdABTesting.sharedInstance().setLastVideoView();
            }
        }

        @Override
        public void onEnteredBackground(double duration, double currentPosition, int volume) {
            HashMap<String, String> params = new HashMap<>();
            // Backgrounding changes no state; it only records how far the video had played, in
            // seconds.
            params.put("viewTime", currentPosition / 1000.0 + "");

            trackEvent("enteredBackground", params);
        }
    };

    /**
     *
     * @return true if media player is currently playing video, otherwise false.
     */
    private boolean isPlaying() {
        // The reference is null outside playback, so false is returned then without touching any
        // player.
        if(this.mediaPlayer != null){
            return this.mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Constraint when starting an advertising so we can not start a new one.
     */
    boolean inProgressAdvertising() {
        return isAdInProgress;
    }

    /**
     * Listen to when an advertising is played.
     */
    public PlayerStateChangeListener getPlayerStateChangeListener() {
        // Returns the same listener object on every call, created together with this instance.
        return playerStateChangeListener;
    }

    @Override
    public void onSuccessFloopClient() {
        // start the initialization.
        init();
    }

    @Override
    public void onFailureFloopClient(int statusCode, String res) {

    }

    @Override
    public void onInitializingFloopClient() {

    }

    @Override
    public void onSuccessAdSettings() {
        // Settings are ready, so the next step is the download url.
        initGetDownloadUrl();
    }

    @Override
    public void onFailureAdSettings(String msg) {
        videoAdGlobalStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
    }

    @Override
    public void onInitializingAdSettings() {
        videoAdGlobalStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
    }

    @Override
    public void onSuccessVideoAd() {
        // Within this class, only this callback sets INITIALIZED, which hasVideoInnerLogic
        // requires.
        videoAdGlobalStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZED);
    }

    @Override
    public void onFailureVideoAd(String msg) {
        logger().d(TAG, msg);
        videoAdGlobalStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
    }

    @Override
    public void onInitializingVideoAd() {
        videoAdGlobalStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
    }

    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }

    private NetworkManager networkManager() {
        return FloopSDKManager.sharedInstance().networkManager();
    }

    private VideoAdABTesting abTesting() {
        return VideoAdABTesting.sharedInstance();
    }

    private AnalyticsManager analytics() {
        return FloopSDKManager.sharedInstance().analyticsManager();
    }

    private FloopSDKManager floopSDKManager() {
        return FloopSDKManager.sharedInstance();
    }

    void trackEvent(String view, HashMap<String, String> params) {
        // Adds entries to the caller's map: start events gain the timezone, ad metadata from the
        // current download url, the age from settings, the replay flag and the device before
        // sending, while other views are sent as given.
        if(view.equals("start")) {
            params.put("timezoneOffset", this.timezoneOffset);
            params.put("interaction", VideoAdDownloadUrl.sharedInstance().getInteraction());
            params.put("source", VideoAdDownloadUrl.sharedInstance().getSource());
            params.put("sourceUID", VideoAdDownloadUrl.sharedInstance().getSelectedAppUID());
            params.put("language", VideoAdDownloadUrl.sharedInstance().getLanguage());
            params.put("country", VideoAdDownloadUrl.sharedInstance().getCountry());
            params.put("age", VideoAdSettings.sharedInstance().getDefaultAge()+"");
            params.put("replay", isVideoReplayed() ? "1" : "0");
            params.put("device", "Android");
            params.put("videoUrl", VideoAdDownloadUrl.sharedInstance().getDownloadUrl());
            params.put("videoProviderID", VideoAdDownloadUrl.sharedInstance().getVideoProviderId());
            params.put("videoOrigin", this.videoAdDownloadUrl.getVideoOrigin());
        }

        analytics().trackSdkEvent(view, ANALYTICS_FUNNEL_NAME,
                params);
    }

    void trackEvent(String view) {
        // A new map is needed because the two-argument version can add entries to the one it
        // receives.
        HashMap<String, String> params = new HashMap<>();
        trackEvent(view, params);
    }

    private String buildTimezone() {
        // The calendar's zone has no effect: getTime gives an instant, and SimpleDateFormat
        // formats it in the default zone, so "Z" gives that zone's offset, such as "-0500".
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("Z");
        return date.format(currentLocalTime);
    }
}
