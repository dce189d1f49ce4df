package com.alnevia.android.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.alnevia.android.sdk.models.analytics.AnalyticsSessionClientInfo;
import com.alnevia.android.sdk.utils.NetworkManager;
import com.alnevia.android.sdk.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The type Floop sdk manager is main class of SDK.
 */
public class FloopSDKManager implements FloopSDKListener {
    private static final String TAG = "FloopSDKManager";

    private String appID = null;
    private String clientVersion = null;
    private String appKey = null;
    private ArrayList publisherServices = null;
    private String platform = "android";
    private String platformFlavor;
    private static volatile FloopSDKManager instance;

    private ArrayList<FloopSDKListener> observer = new ArrayList<>();

    private FloopSDKStatus floopSDKStatus;
    private FloopSDKManagerInternal floopSDKInternal;
    private FloopSDKLogger floopSDKLogger;
    private FloopSDKQueueManager floopSDKQueueManager;
    private FloopSDKApiManager floopSDKApiManager;
    private NetworkManager networkManager;
    private AnalyticsManager analyticsManager;
    private AnalyticsApiHelper analyticsApiHelper;

    private AnalyticsSessionClientInfo analyticsSessionClientInfo;

    private VideoAd videoAd;

    private Context context;

    private long floopSDKStartTimestamp;

    private int maxRetry = 0;
    private boolean isDebug = false;

    private Handler handler;
    private boolean isHandlerRunning = false;
    private static int SET_INTERVAL_FOR_QUEUE = 10000;


    /**
     * Instantiates a new Floop sdk manager
     */
    private FloopSDKManager() {
        // The handler is bound to the main looper, so retry runnables always run on the UI thread,
        // whichever thread created the singleton.
        handler = new Handler(Looper.getMainLooper());
        floopSDKStatus = FloopSDKStatus.sharedInstance();
        floopSDKLogger = FloopSDKLogger.sharedInstance();
        floopSDKApiManager = FloopSDKApiManager.sharedInstance();
        networkManager = NetworkManager.sharedInstance();
        floopSDKStartTimestamp = System.currentTimeMillis();
    }

    /**
     * Shared instance floop sdk manager.
     *
     * @return the floop sdk manager
     */
    public static FloopSDKManager sharedInstance() {
        if (instance == null) {
            synchronized (FloopSDKManager.class) {
                if (instance == null) {
                    instance = new FloopSDKManager();
                }
            }
        }

        return instance;
    }

    /**
     * Launches floop sdk community.
     *
     * @param context   the activity context
     * @param appKey    the app key
     * @param listener  the SDK status listener
     */
    public void startWithAppKey(Context context, String appKey, final FloopSDKListener listener) {
        logger().d (TAG, "length of appkey=" + appKey.length());
        startWithAppKey(context, appKey, listener, null);
    }

    /**
     * Launches floop sdk community.
     *
     * @param context   the activity context
     * @param appKey    the app key
     * @param listener  the SDK status listener
     * @param hostName  server host URL
     */
    public void startWithAppKey(Context context, String appKey, final FloopSDKListener listener, String hostName) {
        logger().i(TAG, "[Boot Process] FloopManagerSDK - startWithAppKey() and status=" + floopSDKStatus().status());

        // A second call while initializing or initialized, or while offline, returns before
        // anything changes. The first context, key and listeners stay in effect.
        if (floopSDKStatus.isInitializing() || floopSDKStatus.isInitialized()) {
            return;
        }
        if (floopSDKStatus.isOffline()) {
            return;
        }

        // The context is stored before setUp(), because the API manager, network manager, queue
        // manager and BuildConfig lookup all read this.context.
        this.appKey = appKey;
        this.context = context;

        // The manager registers itself first so its success and failure handling is in the
        // observer list passed to the internal start.
        addListener(this);
        addListener(listener);

        setUp(hostName);

        // appKey must be non-null, because length() is called on it here and in the overload. An
        // empty key skips the server: the status becomes InitializedWithNoAppKey and only the
        // caller's listener is notified directly.
        if (appKey.length() > 0) {
            floopSDKInternal().startWithAppKey(context, appKey, observer);
        } else {
            floopSDKStatus.updateStatus(FloopSDKStatusEnum.FloopSdkStatusInitializedWithNoAppKey);
            listener.onSuccessFloopClient();
        }
    }

    /**
     * This method should be called from your Activity onStart method
     */
    public void start() {
        logger().d(TAG, "[Boot Process] start() with status=" + floopSDKStatus().status());

        // The queue only runs once initialized. The retry loop restarts only after startWithAppKey
        // has stored a key, and only while the SDK is neither initialized nor offline.
        if (floopSDKStatus.isInitialized()) {
            queueManager().start();
        }
        if (appKey != null) {

            if (floopSDKStatus.isNotInitialized()) {
                if (!floopSDKStatus.isOffline()) {
                    floopSDKManagerStart();
                }
            }
        }
    }

    /**
     * This method should be called from your Activity onResume method
     */
    public void resume() {
        logger().d(TAG, "[Boot Process] resume() with status=" + floopSDKStatus().status());

        if (floopSDKStatus.isInitialized()) {
            queueManager().start();
        }
        if (appKey != null) {
            if (floopSDKStatus.isNotInitialized()) {
                if (!floopSDKStatus.isOffline()) {
                    floopSDKManagerStart();
                }
            }
        }
    }

    /**
     * This method should be called from your Activity onPause method
     */
    public void pause() {
        logger().d(TAG, "[Boot Process] pause() with status=" + floopSDKStatus().status());

        // The retry loop is stopped in every state, not only after initialization.
        if (floopSDKStatus.isInitialized()) {
            queueManager().stop();
        }
        floopSDKManagerStop();
    }

    /**
     * This method should be called from your Activity onStop method
     */
    public void stop() {
        logger().d(TAG, "[Boot Process] stop() with status=" + floopSDKStatus().status());

        if (floopSDKStatus.isInitialized()) {
            queueManager().stop();
        }
        floopSDKManagerStop();
    }

    /**
     * This method should be called from your Activity onDestroy method
     */
    public void destroy() {
        logger().d(TAG, "[Boot Process] destroy() with status=" + floopSDKStatus().status());

        if (floopSDKStatus.isInitialized()) {
            queueManager().stop();
        }

        floopSDKManagerStop();
    }

    /**
     * Starts retrying the sync periodically, unless already running.
     */
    public void floopSDKManagerStart() {
        // The retry loop runs on the main looper and re-posts itself every SET_INTERVAL_FOR_QUEUE
        // ms (10000 = 10 s) until floopSDKManagerStop() removes all callbacks. maxRetry is only
        // counted and logged, never used as a cap, so retries continue for as long as the loop is
        // not stopped.
        if(!isHandlerRunning) {
            isHandlerRunning = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maxRetry++;
                    Log.d(TAG, "max retry counter" + maxRetry + "");

                    floopSDKInternal().reTrySync();
                    handler.postDelayed(this, SET_INTERVAL_FOR_QUEUE);
                }
            }, SET_INTERVAL_FOR_QUEUE);
        }
    }

    /**
     * Stops the periodic sync retries.
     */
    public void floopSDKManagerStop() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            isHandlerRunning = false;
        }
    }

    private void setUp(String hostName) {
        setUpFloopSDKApiManager(hostName);
        setUpNetworkManager();
        setUpQueueManager();
        setUpEnv(hostName);
    }

    private void setUpFloopSDKApiManager(String hostName) {
        floopSDKApiManager.init(context, hostName);

    }

    private void setUpNetworkManager() {
        networkManager.init(this.context);
    }

    private void setUpQueueManager() {
        addListener(queueManager());
    }

    private void setUpEnv(String hostName) {

        // If reading BuildConfig throws, isDebug keeps its previous value, which is false unless
        // set earlier.
        try {
            Object debugFlag = Utils.getBuildConfigValue(this.context, "DEBUG");
            if (debugFlag != null) {

                Log.d(TAG, "mode DEBUG=" + debugFlag.toString());
                isDebug = (debugFlag.toString().equals("true"));
            } else
                isDebug = false;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // A custom host always forces the debug version tag, even in release builds. Otherwise an
        // install with no installer package is tagged beta and the rest are tagged live.
        if (hostName != null || isDebug) {
            /* Custom host or debug --> DEBUG */
            clientVersion = buildFpVersionDebug();
        } else {
            if (isBeta()) {
                clientVersion = buildFpVersionBeta();
            } else {
                clientVersion = buildFpVersionLive();
            }
        }

        // The version string is sent as a request header, so it must be set before any API call
        // made during the internal start.
        floopSDKApiManager().setHeadersFpVersion(clientVersion);

        setUpLogLevel(isDebug);
    }

   boolean isDebug(){
       return isDebug;
   }
   private boolean isBeta() {
        String installer = this.context
                .getPackageManager()
                .getInstallerPackageName(this.context.getPackageName());
        // getInstallerPackageName returns null for apps not installed through a store, for example
        // apps installed with adb.
        return (installer == null);
    }

    /**
     * Example result: "<build time>#debug#unity-android" when the flavor is "unity", or "<build
     * time>#debug#android" when no flavor is set.
     */
    private String buildFpVersionDebug() {
        String rev = getLastBuildDate();
        if (platformFlavor != null) {
            return rev + "#debug#" + platformFlavor + "-" + platform;
        } else {
            return rev + "#debug#" + platform;
        }
    }

    private String buildFpVersionLive() {
        String rev = getLastBuildDate();
        if (platformFlavor != null) {
            return rev + "#live#" + platformFlavor + "-" + platform;
        } else {
            return rev + "#live#" + platform;
        }
    }

    private String buildFpVersionBeta() {
        String rev = getLastBuildDate();
        if (platformFlavor != null) {
            return rev + "#beta#" + platformFlavor + "-" + platform;
        } else {
            return rev + "#beta#" +  platform;
        }
    }

    private String getLastBuildDate() {
        // With a single "S", milliseconds are not zero-padded. For example, 5 ms prints as ".5"
        // and 123 ms prints as ".123".
        SimpleDateFormat pattern= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        return pattern.format(BuildConfig.buildTime);
    }

    void setPlatformFlavor(String flavors) {
        this.platformFlavor = flavors;
    }

    private boolean forceLogLevel = false;

    private void setUpLogLevel(boolean isDebug) {
        /* set log level if not user forced*/
        if (!forceLogLevel) {
            if (isDebug) {
                logger().setLogLevel(Log.VERBOSE);
            } else {
                logger().setLogLevel(8);
            }
        }
    }

    /**
     * Set log level.
     *
     * @param level the level
     */
    public void setLogLevel(int level) {
        // The forced flag is never cleared, so the automatic debug/release level is never applied
        // again.
        forceLogLevel = true;
        logger().setLogLevel(level);
    }

    private void addListener(FloopSDKListener o) {

        for (int i = 0; i < observer.size(); i++) {
            FloopSDKListener obj = observer.get(i);
            // Listeners are deduplicated by class, so only one listener per class is kept. A later
            // instance of a class that is already registered is silently ignored, which includes a
            // second caller listener of the same type.
            if (obj.getClass().getName() == o.getClass().getName()) {
                return;
            }
        }

        observer.add(o);
    }

    void removeListener(FloopSDKListener o) {
        // Removal matches the instance itself, unlike addListener, which matches by class.
        int i = observer.indexOf(o);
        if (i >= 0) {
            observer.remove(i);
        }
    }

    FloopSDKManagerInternal floopSDKInternal() {
        if (null == floopSDKInternal) {
            floopSDKInternal = FloopSDKManagerInternal.sharedInstance();
        }
        return floopSDKInternal;
    }

    /**
     * Logger floop sdk logger.
     *
     * @return the floop sdk logger
     */
    public FloopSDKLogger logger() {
        return floopSDKLogger;
    }

    /**
     * Floop sdk status floop sdk status.
     *
     * @return the floop sdk status
     */
    FloopSDKStatus floopSDKStatus() {
        return floopSDKStatus;
    }

    /**
     * Floop sdk api manager floop sdk api manager.
     *
     * @return the floop sdk api manager
     */
    FloopSDKApiManager floopSDKApiManager() {
        return floopSDKApiManager;
    }

    /**
     * The queue manager is built with the context current at the first call. A null context
     * results if this is called before startWithAppKey, and later context changes do not reach it.
     */
    FloopSDKQueueManager queueManager() {
        if (null == floopSDKQueueManager) {
            floopSDKQueueManager = new FloopSDKQueueManager(this.context);
        }
        return floopSDKQueueManager;
    }

    AnalyticsSessionClientInfo analyticsSessionClientInfo() {
        if (null == analyticsSessionClientInfo) {
            analyticsSessionClientInfo = new AnalyticsSessionClientInfo(this.context);
        }
        return analyticsSessionClientInfo;
    }

    AnalyticsManager analyticsManager() {
        if (null == analyticsManager) {
            analyticsManager = AnalyticsManager.sharedInstance();
        }
        return analyticsManager;
    }

    AnalyticsApiHelper analyticsApi() {
        if (null == analyticsApiHelper) {
            analyticsApiHelper = new AnalyticsApiHelper();
        }
        return analyticsApiHelper;
    }

    /**
     * Network manager network manager.
     *
     * @return the network manager
     */
    NetworkManager networkManager() {
        return networkManager;
    }

    /**
     * Video ad video ad.
     *
     * @return the video ad
     */
    public VideoAd videoAd() {
        if (null == videoAd) {
            videoAd = VideoAd.sharedInstance();
        }
        return videoAd;
    }

    RetryServiceConnexion retryServiceConnexion(RetryListener delegate) {
        return new RetryServiceConnexion(delegate);
    }

    String getAppID() {
        return appID;
    }

    void setAppID(String appID) {
        this.appID = appID;
    }

    Context getContext() {
        return this.context;
    }

    void setPublisherServices(ArrayList services) {
        this.publisherServices = services;
    }

    ArrayList getPublisherServices() {
        return publisherServices;
    }

    long getTimestampSinceStart() {
        // This is measured from singleton construction, not from startWithAppKey, and uses
        // wall-clock time, so system clock changes shift it.
        return (System.currentTimeMillis() - floopSDKStartTimestamp);
    }

    /**
     * Gets fp version.
     *
     * @return the version of SDK
     */
    String getClientVersion() {
        return clientVersion;
    }

    /**
     * Switch SDK in sleep mode
     * SDK will not issue more connection to server
     */
    @Override
    public void onSuccessFloopClient() {
        // Once connected, retries stop and the video ad is set up, or it is registered to wait for
        // initialization.
        floopSDKManagerStop();
        setUpVideoAd();
    }

    private boolean alertWrongAppKey =false;
    /**
     * Restart retry mechanism if we failed to connect to server
     */
    @Override
    public void onFailureFloopClient(int httpErrorCode, String responseString) {
        // Only 447 is treated as a wrong app key. It sets the flag used by hasVideo(), shows the
        // register dialog only in debug, and does not restart retries. Any other code restarts the
        // retry loop, which is a no-op if it is already running.
        if(httpErrorCode == 447) {
            alertWrongAppKey = true;
            if(isDebug) {
                logger().d(TAG, "wrong app key - go and register on https://vendor.example");
                this.showAlertDialogFloopRegister();
                }
        }
        else
            floopSDKManagerStart();

    }

    @Override
    public void onInitializingFloopClient() {

    }

    /**
     * Set up Cross Promotion button.
     *
     * @param btn the CrossPromotionGroup button
     */
    public void setUpCrossPromotion(ImageButton btn) {
        setUpCrossPromotion(btn, null, null);
    }

    /**
     * Set up Cross Promotion button.
     *
     * @param btn      the CrossPromotionGroup button
     * @param listener the CrossPromotion web view listener
     */
    public void setUpCrossPromotion(ImageButton btn, WebViewListener listener) {
        setUpCrossPromotion(btn, null, listener);
    }

    /**
     * Set up cross promotion group button.
     *
     * @param btn       the CrossPromotionGroup button
     * @param groupName the group name
     */
    public void setUpCrossPromotion(ImageButton btn, String groupName) {
        setUpCrossPromotion(btn, groupName, null);
    }

    /**
     * Set up cross promotion group button.
     *
     * @param btn       the CrossPromotionGroup button
     * @param groupName the group name
     * @param listener  the CrossPromotion web view listener
     */
    public void setUpCrossPromotion(ImageButton btn, String groupName, WebViewListener listener) {
        logger().i(TAG, "[Boot Process] setUpCrossPromotion()");

        CrossPromotionGroup.sharedInstance().setCrossPromotionGroupName(groupName);
        if (btn != null) {
            CrossPromotionGroupButton xpBtn =
                    CrossPromotionGroupButton.sharedInstance().init(context, groupName, btn);

            // Before initialization, the button is kept as a listener so it can load later. After
            // initialization, it loads immediately. The group name is stored even when btn is
            // null.
            if (!floopSDKStatus.isInitialized()) {
                addListener(xpBtn);
            } else {
                xpBtn.load();
            }
        }
        // A null listener leaves any previously set listener in place.
        if (null != listener) {
            CrossPromotionGroup.sharedInstance().setListener(listener);
        }
    }


    /**
     * Set up video gallery.
     *
     * @param btn  the VideoGallery button
     * @param name the video gallery ID
     */
    public void setUpVideoGallery(ImageButton btn, String name) {
        setUpVideoGallery(btn, name, null);
    }

    /**
     * Set up video gallery.
     *
     * @param btn      the VideoGallery button
     * @param name     the video gallery ID
     * @param listener the VideoGallery web view listener
     */
    public void setUpVideoGallery(ImageButton btn, String name, WebViewListener listener) {
        logger().i(TAG, "[Boot Process] setUpVideoGallery()");

        VideoGallery.sharedInstance().setVideoGalleryID(name);
        if (btn != null) {
            VideoGalleryButton vgBtn =
                    VideoGalleryButton.sharedInstance().init(context, name, btn);

            if (!floopSDKStatus.isInitialized()) {
                addListener(vgBtn);
            } else {
                vgBtn.load();
            }
        }
        if (null != listener) {
            VideoGallery.sharedInstance().setListener(listener);
        }
    }

    /**
     * Set up video ad.
     */
    public void setUpVideoAd() {
        if (floopSDKStatus.isOffline()) {
            return;
        }

        logger().i(TAG, "[Boot Process] setUpVideoAd()");
        VideoAd videoAd = VideoAd.sharedInstance();

        if (!floopSDKStatus.isInitialized()) {
            addListener(videoAd);
        } else {
            videoAd.init();
        }
    }

    /**
     * Opens Cross Promotion Group modal view.
     *
     * @param context the context
     * @param webView the web view
     * @param spinner the spinner
     */
    void showCrossPromotionGroup(Context context, WebView webView, ProgressBar spinner) {
        // The tap is tracked before the initialization check, so it is recorded whether the view
        // loads now or later.
        analyticsManager().trackSdkEvent("Button.tap", "InAppCrossPromotion");

        CrossPromotionGroup xp =
                CrossPromotionGroup.sharedInstance().init(context, webView, spinner);

        if (!floopSDKStatus.ensureInitialized()) {
            addListener(xp);
        } else {
            xp.load();
        }
    }

    /**
     * Opens Gallery modal view.
     *
     * @param context the context
     * @param webView the web view
     * @param spinner the spinner
     */
    void showGallery(Context context, WebView webView, ProgressBar spinner) {
        analyticsManager().trackSdkEvent("Button.tap", "VideoGallery");

        VideoGallery vg =
                VideoGallery.sharedInstance().init(context, webView, spinner);
        if (!floopSDKStatus.ensureInitialized()) {
            addListener(vg);
        } else {
            vg.load();
        }
    }

    /**
     * Display the Parental Gate
     */
    public void showParentalGate(Context context, ParentalGateListener listener) {
        // Only the exact NotInitialized status blocks the gate. Failed, offline and initializing
        // states still show it.
        if (floopSDKStatus.status() == FloopSDKStatusEnum.FloopSdkStatusNotInitialized) {
            return;
        }
        ParentalGate pg = ParentalGate.sharedInstance().init(context, listener);
        pg.load();
    }

    /**
     * Display the Video.
     */
    public void showVideo() {
        showVideo(null);
    }

    /**
     * Display the Video.
     *
     * @param floopAdsListener the listener that will be called
     */
    public void showVideo(FloopAdsListener floopAdsListener) {
        if (floopSDKStatus.isInitialized()) {
            VideoAd.sharedInstance().showVideo(floopAdsListener);
        } else {
            Log.d(TAG, "showVideo call failed because floopSDKManager state="+floopSDKStatus.status());
        }
    }

    /**
     * Return true if a video is available.
     */
    public boolean hasVideo() {

        if (floopSDKStatus.isInitialized()) {
            return VideoAd.sharedInstance().hasVideo();
        }
        Log.d(TAG, "showVideo call failed because floopSDKManager state="+floopSDKStatus.status());
        // While the wrong-key flag is set in debug, every hasVideo() call in the Failed state
        // opens the dialog again.
        if (isDebug && alertWrongAppKey
                && floopSDKStatus().status().equals(FloopSDKStatusEnum.FloopSDKStatusFailed)) {
            this.showAlertDialogFloopRegister();
        }
        return false;
    }

    /**
     * VideoAdPostPlay modal view.
     *
     * @param context the context
     * @param webView the web view
     * @param spinner the spinner
     */
    void showVideoAdPostPlay(Context context, WebView webView, ProgressBar spinner) {
        VideoAd.sharedInstance().initVideoAdPostPlay(context, webView, spinner);
    }

    private void showAlertDialogFloopRegister() {
        final String message = "App Key used by your client to authenticate is wrong. Go on the dashboard to check that you have enter the good app key.";
        final String title = "Wrong App Key";
        FloopAlertDialog alertDialog = new FloopAlertDialog(context, message, title);
        // The dialog uses the context stored by startWithAppKey, so that context must be able to
        // show dialogs and start activities.
        alertDialog.getDialog().setButton(DialogInterface.BUTTON_POSITIVE, "Go To Dashboard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.vendor.example"));
                context.startActivity(browserIntent);
            }
        });
        alertDialog.getDialog().setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        alertDialog.getDialog().show();
    }

}
