/*
 * Runs the page shown after a video ad in a WebView activity and handles that page's two buttons.
 * showVideoAdPostPlay marks a call to action as in progress and opens WebViewActivity for this
 * feature. init then binds a WebView and progress bar and replaces the stored context, and load
 * builds the page path. The right button and a page failure clear the in-progress flags and ask
 * VideoAdDownloadUrl for the next video. The left button marks a replay and shows the current
 * video again.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alnevia.android.sdk.utils.FileManager;

class VideoAdPostPlay implements WebViewButtonListener {

    private static final String TAG = "VideoAdPostPlay";
    private static final String ANALYTICS_FUNNEL_NAME = "VideoAdsPostPlay";

    private WebViewFeatures webViewFeatures;
    private static VideoAdPostPlay instance = null;
    private Context context;
    /**
     * True from the moment the page is opened until a button is pressed or the page fails to load.
     */
    private boolean inProgressCTA;

    VideoAdPostPlay() {
        inProgressCTA = false;
        webViewFeatures = new WebViewFeatures();
        webViewFeatures.setUpAnalyticsFunnelName(ANALYTICS_FUNNEL_NAME);
        // This is the manager's context, used to start the activity. init later replaces it.
        context = floopManager().getContext();
    }

    static VideoAdPostPlay sharedInstance() {
        if (instance == null) {
            instance = new VideoAdPostPlay();
        }
        return instance;
    }


    void showVideoAdPostPlay() {

        setInProgressCTA(true);

        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("feature", WebViewFeaturesEnum.VideoAdPostPlay);
        context.startActivity(i);

    }

    void init(Context context, WebView webview, ProgressBar progressBar) {
        // onRightButtonTapped casts this context to an Activity, so init must be given the
        // activity that hosts the page.
        this.context = context;
        webViewFeatures.init(context, webview, progressBar);
        webViewFeatures.setListenerWebViewAppInterface(this);
    }


    void load(String location, String appID) {
        webViewFeatures.setUpResourcePath(resourcePath(context, location, appID));
        webViewFeatures.load(appID);
    }

    private String resourcePath(Context context, String location, String appID) {
        //Try to get appID property. It can be null if it is not set up; fall back to the stored config.
        String selectedAppID = floopManager().getAppID();
        if (selectedAppID == null) {
            selectedAppID = FileManager.get(context, floopSDKApiManager().getFileNameConfig(), "appID");
        }
        return makeUrl(selectedAppID, location, appID);
    }

    private String makeUrl(String selectedAppID, String location, String appID) {
        StringBuilder url = new StringBuilder();
        // For example, selected app "a1", location "end" and app "b2" give
        // "/apps/a1/videoAdsPostPlay/end/b2/view/".
        url.append("/apps/")
                .append(selectedAppID)
                .append("/videoAdsPostPlay/")
                .append(location)
                .append("/")
                .append(appID)
                .append("/view/");
        return url.toString();
    }


    /* *****************************************************************
     * #pragma mark -
     * #pragma mark Life cycle methods
     * ***************************************************************** */

    void onStop(Activity activity) {
        logger().d(TAG, "method onStop was call CTA");
        // Lets the WebView feature send its close notification when the hosting activity stops.
        webViewFeatures.onCloseWebViewNotify();
    }

    void onFailureWebView(int errorCode, String description) {

        //Cancel in progress VideoAd CTA
        setInProgressCTA(false);
        VideoAd.sharedInstance().setAdInProgress(false);

        // A failed page still moves on to fetch the next video. This call is skipped if a request
        // is already running.
        VideoAdDownloadUrl.sharedInstance().getDownloadUrlByVideo();

        //notify the video CTA is not in progress anymore
        if (VideoAd.sharedInstance().alneViaAdsListener() != null) {
            logger().d(TAG, "---- onVideoCompleted: videoCompleted=true | ctaClicked=false");
            // Reported as if the video completed with no call-to-action click, the same as the
            // right button.
            VideoAd.sharedInstance().alneViaAdsListener().onVideoCompleted(true, false);
        }
    }

    /**
     * Check if there is an in progress CTA of the video Ad.
     */
    public boolean isInProgressCTA() {
        return inProgressCTA;
    }

    /**
     * Update inProgressCTA value.
     */
    public void setInProgressCTA(boolean inProgressCTA) {
        this.inProgressCTA = inProgressCTA;
    }

    //PUBLIC API

    /**
     * CTA call back methods.
     */

    @Override
    public void onRightButtonTapped() {

        logger().d(TAG, "==== onRightButtonTapped ====");

        // - close the webview
        // - next loop
        //load Loop

        if (VideoAd.sharedInstance().alneViaAdsListener() != null) {
            logger().d(TAG, "---- onVideoCompleted: videoCompleted=true | ctaClicked=false");
            VideoAd.sharedInstance().alneViaAdsListener().onVideoCompleted(true, false);
        }

        setInProgressCTA(false);
        // Both flags are cleared before the next URL is requested, and the replay flag is reset as
        // well.
        VideoAd.sharedInstance().setAdInProgress(false);
        VideoAd.sharedInstance().setVideoReplayed(false);
        VideoAdDownloadUrl.sharedInstance().getDownloadUrlByVideo();
        ((Activity) context).finish();
    }

    @Override
    public void onLeftButtonClicked(Activity activity) {
        //replay the video and close the webview

        logger().d(TAG, "==== onLeftButtonClicked ====");

        setInProgressCTA(false);
        VideoAd.sharedInstance().setAdInProgress(false);
        // The replay flag is set before the same cached video is shown again. The next video is
        // requested only after a later right button press or page failure.
        VideoAd.sharedInstance().setVideoReplayed(true);
        floopManager().showVideo();
        activity.finish();
    }

    /* *****************************************************************
     * #pragma mark -
     * #pragma mark Helper private methodes
     * ***************************************************************** */

    private FloopSDKLogger logger() {
        return floopManager().logger();
    }

    private FloopSDKManager floopManager() {
        return FloopSDKManager.sharedInstance();
    }

    private FloopSDKApiManager floopSDKApiManager() {
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }
}
