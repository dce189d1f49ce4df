/*
 * Opens one of three web features, chosen by the WebViewFeaturesEnum in the intent's "feature"
 * extra. onCreate hands the layout's WebView and spinner to the matching show method of the SDK,
 * and onStop tells that same feature's object that the screen has stopped. The feature is kept in
 * a field so that onStop and onFailureWebView can branch on it. WebViewFeatures calls
 * onFailureWebView when a page fails while its context is this activity.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the web feature named by the "feature" extra: the cross-promotion group, the video gallery
 * or the video ad's post-play page.
 */
public class WebViewActivity extends Activity {

    private WebViewFeaturesEnum feature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = (WebView) findViewById(R.id.webView);
        ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
        feature = (WebViewFeaturesEnum) getIntent().getSerializableExtra("feature");

        switch (feature) {
            case CrossPromotionGroup:
                FloopSDKManager.sharedInstance().showCrossPromotionGroup(this, webView, spinner);
                break;
            case VideoGallery:
                FloopSDKManager.sharedInstance().showGallery(this, webView, spinner);
                break;
            case VideoAdPostPlay:
                FloopSDKManager.sharedInstance().showVideoAdPostPlay(this, webView, spinner);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        switch (feature) {
            case CrossPromotionGroup:
                CrossPromotionGroup.sharedInstance().onStop();
                break;
            case VideoGallery:
                VideoGallery.sharedInstance().onStop();
                break;
            case VideoAdPostPlay:
                // Of the three features, only the post-play one's onStop takes the activity.
                VideoAdPostPlay.sharedInstance().onStop(this);
                break;
        }
    }

    /**
     * A post-play page that fails to load ends the ad and closes this screen.
     */
    void onFailureWebView(int errorCode, String description) {
        // Other features ignore load failures here, because their listener already hears about
        // them from WebViewFeatures.
        if (feature == WebViewFeaturesEnum.VideoAdPostPlay) {
            VideoAdPostPlay.sharedInstance().onFailureWebView(errorCode, description);
            finish();
        }
    }
}
