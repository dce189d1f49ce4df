/*
 * Shows a video gallery page in a caller-supplied WebView through one shared WebViewFeatures
 * helper. init hands the WebView and progress bar to the helper, setVideoGalleryID picks the
 * gallery, and load builds the gallery's resource path and asks the helper to load it. load also
 * runs when the SDK client reports success through onSuccessFloopClient, so init and
 * setVideoGalleryID must have run before that callback fires. The app ID in the path comes from
 * FloopSDKManager, or from the saved config file when the manager has none.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alnevia.android.sdk.utils.FileManager;

class VideoGallery implements FloopSDKListener {

    private static final String TAG = "VideoGallery";
    /**
     * Created on the first sharedInstance call; the constructor is private, so every caller gets
     * this one object.
     */
    private static VideoGallery instance;
    private Context     context;
    private String      videoGalleryID;

    private static final String ANALYTICS_FUNNEL_NAME = "VideoGallery";

    // WebView features
    private WebViewFeatures webViewFeatures = new WebViewFeatures();

    // Constructor
    /*------------------------------------------------------------------------------------------ */
    private VideoGallery () {
        // Sets the analytics funnel name once at construction, before any init or load.
        webViewFeatures.setUpAnalyticsFunnelName(ANALYTICS_FUNNEL_NAME);
    }

    public static VideoGallery sharedInstance() {
        if ( instance == null ){
            instance = new VideoGallery();
        }
        return instance;
    }

    // Initialization
    /*------------------------------------------------------------------------------------------ */
    VideoGallery init(Context context, WebView wvWebView, ProgressBar pbProgressBar) {
        // The context is kept because load needs it to read the config file fallback in
        // resourcePath.
        this.context = context;
        webViewFeatures.init(context, wvWebView, pbProgressBar);
        return this;
    }

    void setListener(WebViewListener listener) {
        webViewFeatures.setUpListener(listener);
    }

    void setVideoGalleryID(String videoGalleryID) {
        this.videoGalleryID = videoGalleryID;
    }

    // Load
    /*------------------------------------------------------------------------------------------ */
    void load() {
        // The resource path is set before load, and the gallery ID is passed to both; with a null
        // videoGalleryID the path contains the text null.
        webViewFeatures.setUpResourcePath(resourcePath(context));
        webViewFeatures.load(videoGalleryID);
    }

    String resourcePath(Context context) {
        StringBuilder url = new StringBuilder();

        String appID = floopManager().getAppID();
        // Falls back to the appID key of the stored config file when FloopSDKManager has no app ID
        // yet; for appID a1 and gallery g7 the result is /apps/a1/videoGalleries/g7/view/.
        appID = (appID == null) ? FileManager.get(context,
                                                  floopSDKApiManager().getFileNameConfig(),
                                                  "appID") : appID;

        url.append("/apps/")
            .append(appID)
            .append("/videoGalleries/")
            .append(videoGalleryID)
            .append("/view/");

        return url.toString();
    }

    // View life-cycle
    /*------------------------------------------------------------------------------------------ */
    public void onStop() {
        // Forwards the stop to the helper's close notification; no field here is cleared.
        webViewFeatures.onCloseWebViewNotify();
    }

    // FloopSDKListener
    /*------------------------------------------------------------------------------------------ */
    @Override
    public void onSuccessFloopClient() {
        // Reloads the gallery each time the SDK client reports success.
        this.load();
    }

    @Override
    public void onFailureFloopClient(int statusCode, String error) { }

    @Override
    public void onInitializingFloopClient() { }

    // Getters
    /*------------------------------------------------------------------------------------------ */
    private FloopSDKManager floopManager() {
        return FloopSDKManager.sharedInstance();
    }

    private FloopSDKApiManager floopSDKApiManager() {
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }
}
