/*
 * Singleton that loads a cross-promotion page into a WebView through one WebViewFeatures tagged
 * with the InAppCrossPromotion funnel. init must supply the context and views before load. load
 * does nothing unless the SDK status reports initialized, and as an SDK listener it calls load
 * again when the client succeeds. The page path is built from the app ID, falling back to a stored
 * config value, plus an optional group name.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alnevia.android.sdk.utils.FileManager;

class CrossPromotionGroup implements FloopSDKListener {

    private static final String TAG = "CrossPromotionGroup";

    private static final String ANALYTICS_FUNNEL_NAME = "InAppCrossPromotion";

    private static CrossPromotionGroup instance = null;
    /**
     * Shared by every user of the singleton; each init call replaces its context and views.
     */
    private WebViewFeatures webViewFeatures = new WebViewFeatures();
    private String crossPromotionGroupName;
    private Context context;

    private CrossPromotionGroup() {
        webViewFeatures.setUpAnalyticsFunnelName(ANALYTICS_FUNNEL_NAME);
    }

    public static CrossPromotionGroup sharedInstance(){
        if(null == CrossPromotionGroup.instance){
            CrossPromotionGroup.instance = new CrossPromotionGroup();
        }
        return CrossPromotionGroup.instance;
    }

    // === CONSTRUCTOR METHOD PARAMS

    CrossPromotionGroup init(Context context,
                             WebView webView,
                             ProgressBar progressBar){
        this.context = context;
        webViewFeatures.init(context, webView, progressBar);
        return this;
    }

    void setCrossPromotionGroupName(String name) {
        crossPromotionGroupName = name;
    }

    void setListener(WebViewListener listener) {
        this.webViewFeatures.setUpListener(listener);
    }

    // === NORMAL FLOW
    void load() {
        // When this returns false nothing loads; onSuccessFloopClient calls load again later.
        if (floopSDKStatus().ensureInitialized()) {
            webViewFeatures.setUpResourcePath(resourcePath(context));
            webViewFeatures.load(crossPromotionGroupName);
        }
    }

    private String resourcePath(Context context) {
        String appId = floopManager().getAppID();
        // Falls back to the "appID" key in the config file named by the API manager. If both are
        // null, the text "null" appears in the path.
        if (appId == null) {
            appId = FileManager.get(context, floopSDKApiManager().getFileNameConfig(), "appID");
        }

        String urlSlug;
        // A null or empty name selects the path without a group.
        if (crossPromotionGroupName != null && crossPromotionGroupName.length() > 0) {
            urlSlug = makeUrl(appId,crossPromotionGroupName);
        } else {
            urlSlug = makeUrl(appId);
        }

        return urlSlug;
    }


    // === PRIVATE METHODS

    private String makeUrl(String appId){
        // For example, appId "a1" gives "/apps/a1/crossPromotionGroups/Android/view/".
        StringBuilder builder = new StringBuilder();
        builder.append("/apps/")
                .append(appId)
                .append("/crossPromotionGroups/")
                .append("Android/")
                .append("view/");

        return builder.toString();
    }

    private String makeUrl(String appId, String crossPromotionGroupName){
        // With group "summer" this gives ".../view/summer/". The name is appended as-is, with no
        // URL encoding.
        StringBuilder builder = new StringBuilder();
        builder.append("/apps/")
                .append(appId)
                .append("/crossPromotionGroups/")
                .append("Android/")
                .append("view/")
                .append(crossPromotionGroupName )
                .append("/");

        return builder.toString();
    }

    public void onStop() {
       // Forwards the stop to WebViewFeatures as a web view close notification.
       webViewFeatures.onCloseWebViewNotify();
    }

    // # Floop listener methods
    @Override
    public void onSuccessFloopClient() {
        // - Run process
        load();
    }

    /**
     * Failure and initializing callbacks do nothing, so no page loads until a later success.
     */
    @Override
    public void onFailureFloopClient(int statusCode, String detail) {

    }

    @Override
    public void onInitializingFloopClient() {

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



}
