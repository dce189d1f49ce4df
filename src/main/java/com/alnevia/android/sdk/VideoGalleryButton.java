/*
 * Prepares the launcher button that opens a video gallery, either on an ImageButton or for a game
 * engine, and tracks its readiness in its own feature status. One of two init overloads sets
 * INITIALIZING and configures the shared ButtonFeatures helper for the VideoGallery web view. load
 * or loadForGameEngine then sets the button icon path and passes this object to the helper. The
 * helper reports back through onSuccessFeature or onFailureFeature, which set the status to
 * INITIALIZED or FAILED and tell the game engine listener when one is set. Success of the SDK
 * client triggers load, the ImageButton path.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.widget.ImageButton;

import com.alnevia.android.sdk.utils.FileManager;

class VideoGalleryButton implements FloopSDKListener, FloopSDKFeatureStatusListener {

    private static final String TAG = "VideoGalleryButton";
    private static VideoGalleryButton instance;

    private Context                     context;
    private String                      galleryID;
    private FloopSDKFeatureStatus       videoGalleryBtnStatus;
    /**
     * Set only by the game engine init overload; the ImageButton overload leaves it as it was, so
     * it is null unless the other overload ran earlier.
     */
    private GameEngineButtonListener    gameEngineListener;

    private static final String ANALYTICS_FUNNEL_NAME = "VideoGallery";

    // Button features
    private ButtonFeatures btnFeatures = new ButtonFeatures(this);

    // Constructor
    /*------------------------------------------------------------------------------------------- */
    VideoGalleryButton() {
        btnFeatures.setUpAnalyticsFunnelName(ANALYTICS_FUNNEL_NAME);
        videoGalleryBtnStatus = new FloopSDKFeatureStatus("VideoGalleryButton");
    }

    static VideoGalleryButton sharedInstance() {
        if ( instance == null ) {
            instance = new VideoGalleryButton();
        }
        return instance;
    }

    // Initialization
    /*------------------------------------------------------------------------------------------- */
    VideoGalleryButton init(Context context, String galleryID, String saveIconToPath, GameEngineButtonListener listener) {
        // Status moves to INITIALIZING before the helper is set up, and stays there until a
        // feature callback reports back.
        videoGalleryBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
        this.galleryID = galleryID;
        this.context = context;
        this.gameEngineListener = listener;
        btnFeatures.init(context, saveIconToPath);
        btnFeatures.setUpWebViewFeaturesEnum(WebViewFeaturesEnum.VideoGallery);
        return this;
    }

    /**
     * Does not set gameEngineListener, so the feature callbacks only update the status unless it
     * was set before.
     */
    VideoGalleryButton init(Context context, String galleryID, ImageButton globalButton) {
        videoGalleryBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
        this.galleryID = galleryID;
        this.context = context;
        btnFeatures.init(context, globalButton);
        btnFeatures.setUpWebViewFeaturesEnum(WebViewFeaturesEnum.VideoGallery);
        return this;
    }

    // Load - ImageButton
    /*------------------------------------------------------------------------------------------ */
    public void load() {
        // The icon path must be set before load, which needs context and galleryID from init.
        btnFeatures.setUpResourcePath(resourcePath(context));
        btnFeatures.load(this);
    }

    // Load - game engine
    /*------------------------------------------------------------------------------------------ */
    void loadForGameEngine() {
        btnFeatures.setUpResourcePath(resourcePath(context));
        // Same icon path as the ImageButton path; only the helper's load method differs.
        btnFeatures.loadForGameEngine(this);
    }

    // Bundle info
    /*------------------------------------------------------------------------------------------- */
    private String resourcePath(Context context) {
        String appID = floopManager().getAppID();
        // When FloopSDKManager has no app ID yet, the appID key of the stored config file is used
        // instead.
        appID = (appID == null) ? FileManager.get(context,
                                                  floopSDKApiManager().getFileNameConfig(),
                                                  "appID") : appID;
        return this.makeUrl(appID);
    }

    /**
     * For appID a1 and galleryID g7 the result is /apps/a1/videoGalleries/Android/buttonIcon/g7/.
     */
    private String makeUrl(String appID) {
        StringBuilder url = new StringBuilder();
        url.append("/apps/")
            .append(appID)
            .append("/videoGalleries/")
            .append("Android/")
            .append("buttonIcon/")
            .append(galleryID)
            .append("/");

        return url.toString();
    }

    // FloopSDKListener
    /*------------------------------------------------------------------------------------------- */
    @Override
    public void onSuccessFloopClient() {
        logger().i(TAG, "[Video-Gallery Button] Initialize launcher with SDK "+
                        "status="+floopSDKStatus().status());
        // Always takes the ImageButton path, never loadForGameEngine, whichever init ran.
        this.load();
    }

    @Override
    public void onFailureFloopClient(int statusCode, String error) { }

    @Override
    public void onInitializingFloopClient() { }

    // FloopSDKFeatureStatusListener
    /*------------------------------------------------------------------------------------------ */
    @Override
    public void onSuccessFeature() {
        // Called back by ButtonFeatures, which was given this object at construction and at load.
        videoGalleryBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZED);
        if ( gameEngineListener != null ) {
            gameEngineListener.onSuccess();
        }
    }

    @Override
    public void onFailureFeature() {
        videoGalleryBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
        if ( gameEngineListener != null ) {
            gameEngineListener.onFailure();
        }
    }

    // Getters
    /*------------------------------------------------------------------------------------------ */
    private FloopSDKManager floopManager() {
        return FloopSDKManager.sharedInstance();
    }

    private FloopSDKApiManager floopSDKApiManager() {
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }

    private FloopSDKStatus floopSDKStatus() {
        return FloopSDKManager.sharedInstance().floopSDKStatus();
    }

    private static FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }
}
