package com.alnevia.android.sdk;

import android.content.Context;
import android.widget.ImageButton;

import com.alnevia.android.sdk.utils.FileManager;

/**
 * Button feature for in-app cross-promotion. Once the SDK client is ready it starts loading, and
 * it reports feature success or failure to an optional game engine listener.
 */
class CrossPromotionGroupButton implements FloopSDKListener, FloopSDKFeatureStatusListener {

    private static final String ANALYTICS_FUNNEL_NAME = "InAppCrossPromotion";
    private String crossPromotionGroupName;
    private static final String TAG = CrossPromotionGroupButton.class.getSimpleName();
    private static CrossPromotionGroupButton instance;
    private Context context;
    private FloopSDKFeatureStatus crossPromotionBtnStatus;
    private ButtonFeatures btnFeatures = new ButtonFeatures(this);
    private GameEngineButtonListener gameEngineListener;

    CrossPromotionGroupButton() {
        btnFeatures.setUpAnalyticsFunnelName(ANALYTICS_FUNNEL_NAME);
        crossPromotionBtnStatus = new FloopSDKFeatureStatus(TAG);
    }

    /**
     * Created lazily without locking. Each init call reconfigures this same shared instance rather
     * than making a new one.
     */
    static CrossPromotionGroupButton sharedInstance() {
        if (instance == null) {
            instance = new CrossPromotionGroupButton();
        }
        return instance;
    }

    /**
     * Init cross-promotion button.
     * @param ctx: context related
     * @param crossPromotionGroupName:  optional parameter, allowing to filter the
     *                                  button to a specific crossPromotionGroup
     * @param folderPath: indicate the storage location of the button icon
     * @param gameEngineListener: listener for initialisation success or failure
     * @return CrossPromotionGroupButton
     */
    public CrossPromotionGroupButton init(Context ctx, String crossPromotionGroupName, String folderPath, GameEngineButtonListener gameEngineListener) {
        // Status goes to INITIALIZING before any setup. Only onSuccessFeature or onFailureFeature
        // moves it on.
        crossPromotionBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
        this.crossPromotionGroupName = crossPromotionGroupName;
        this.context = ctx;
        this.gameEngineListener = gameEngineListener;
        btnFeatures.init(ctx, folderPath);
        btnFeatures.setUpWebViewFeaturesEnum(WebViewFeaturesEnum.CrossPromotionGroup);
        return this;
    }

    /**
     * Init cross-promotion button
     * @param ctx: context related
     * @param crossPromotionGroupName:  optional parameter, allowing to filter the
     *                                  button to a specific crossPromotionGroup
     * @param crossPromotionBtn: native button created by the game developer
     * @return CrossPromotionGroupButton
     */
    public CrossPromotionGroupButton init(Context ctx, String crossPromotionGroupName, ImageButton crossPromotionBtn) {
        crossPromotionBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
        this.crossPromotionGroupName = crossPromotionGroupName;
        this.context = ctx;
        // A listener left by an earlier folder-path init is dropped.
        this.gameEngineListener = null;
        btnFeatures.init(ctx, crossPromotionBtn);
        btnFeatures.setUpWebViewFeaturesEnum(WebViewFeaturesEnum.CrossPromotionGroup);
        return this;
    }

    /**
     * Start the download process of the button.
     */
    public void load(){
        // The path is built at load time from the current app ID and group name. It uses context,
        // so init must run first.
        btnFeatures.setUpResourcePath(resourcePath(context));
        btnFeatures.load(this);
    }

    /**
     * Start the download process of the button for a game engine.
     */
    void loadForGameEngine(){
        btnFeatures.setUpResourcePath(resourcePath(context));
        btnFeatures.loadForGameEngine(this);
    }

    private String resourcePath(Context ctx) {
        String appId = floopManager().getAppID();
        String resourcePath;
        // The in-memory app ID takes precedence. The value stored under "appID" in the settings
        // file is only the fallback.
        if (appId == null) {
            appId = FileManager.get(ctx, floopSDKApiManager().getFileNameConfig(), "appID");
        }
        // A null or empty group name selects the app-wide icon URL; any other value selects the
        // group-specific one.
        if (this.crossPromotionGroupName == null || this.crossPromotionGroupName.length() <= 0) {
            resourcePath = makeUrl(appId);
        } else {
            resourcePath = makeUrl(appId, this.crossPromotionGroupName);
        }
        return resourcePath;
    }

    /**
     * Create a URL string with an App ID
     * @param appId App id that this SDK is attached with
     * @return String object that represents a custom URL string
     */
    private String makeUrl(String appId) {
        // Example: appId "abc" gives
        // "/apps/abc/crossPromotionGroups/Android/buttonIcon/?host_version=1.0".
        StringBuilder sb = new StringBuilder();
        sb.append("/apps/").append(appId).append("/crossPromotionGroups/").append("Android/").append("buttonIcon/")
                .append("?host_version=1.0");
        return sb.toString();
    }

    /**
     * Create a URL string with an App ID and App group name
     * @param appId App id that this SDK is attached with
     * @param appGroupName name of the cross-promotion group
     * @return String object that represents a custom URL string of a group of apps
     */
    private String makeUrl(String appId, String appGroupName) {
        // Example: appId "abc" with group "g1" gives
        // "/apps/abc/crossPromotionGroups/Android/buttonIcon/g1/". The group name is appended as
        // given, and this form carries no host_version query.
        StringBuilder sb = new StringBuilder();
        sb.append("/apps/").append(appId).append("/crossPromotionGroups/").append("Android/").append("buttonIcon/")
                .append(appGroupName).append("/");
        return sb.toString();
    }

    /**
     * SDK client readiness triggers the load right away through load(), the native-button path,
     * not loadForGameEngine().
     */
    @Override
    public void onSuccessFloopClient() {
        logger().i(TAG, "[Cross-Promotion Button] Initialize launcher with SDK status=" + floopSDKStatus().status());
        load();
    }

    @Override
    public void onFailureFloopClient(int statusCode, String responseString) {
        // error happen during the initialization of FloopSDK
    }

    @Override
    public void onInitializingFloopClient() {
        // SDK is in initializing process
    }

    @Override
    public void onSuccessFeature() {
        // gameEngineListener is only set by the folder-path init, so only game engine callers get
        // these callbacks.
        crossPromotionBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZED);
        if (gameEngineListener != null) {
            gameEngineListener.onSuccess();
        }
    }

    @Override
    public void onFailureFeature() {
        crossPromotionBtnStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
        if (gameEngineListener != null) {
            gameEngineListener.onFailure();
        }
    }

    private FloopSDKManager floopManager(){
        return FloopSDKManager.sharedInstance();
    }

    private FloopSDKApiManager floopSDKApiManager(){
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }

    private FloopSDKStatus floopSDKStatus(){
        return FloopSDKManager.sharedInstance().floopSDKStatus();
    }

    private static FloopSDKLogger logger(){
        return FloopSDKManager.sharedInstance().logger();
    }
}
