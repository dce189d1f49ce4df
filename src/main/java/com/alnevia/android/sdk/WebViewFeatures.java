/*
 * Drives one WebView for a web feature, and init must run before load. init stores the context,
 * WebView and spinner, turns on JavaScript, exposes the button bridge and installs a
 * WebViewClient. That client hides the spinner when a page finishes and sends network errors and
 * main-frame HTTP errors to onFailure. load joins the API base with the resource path set earlier,
 * tracks a WebView.load event under the funnel name, shows the spinner and loads the page with the
 * SDK's request headers. Listener calls are skipped while no listener is set, and a failure inside
 * a WebViewActivity also reaches that activity.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashMap;

/**
 * Loads a web feature's page from the API into a WebView, with the SDK's request headers. It
 * reports the page's start, finish and failure and the screen's close to its WebViewListener, and
 * hands the page's two buttons to its WebViewButtonListener.
 */
class WebViewFeatures {

    private static final String TAG = "WebViewFeatures";
    /**
     * The name under which the page's script reaches the SDK, as in NativeApp.onRightButtonTapped().
     */
    private static final String JAVASCRIPT_INTERFACE_NAME = "NativeApp";

    /**
     * Attached to every analytics event this class tracks; it stays null until
     * setUpAnalyticsFunnelName is called.
     */
    private String analyticsFunnelName;
    /**
     * load appends this to baseApiUrl() with no separator added, so any slash between the two must
     * already be in one of them.
     */
    private String resourcePath;
    private Context context;
    private WebView webView;
    private ProgressBar spinner;
    private WebViewListener listener;
    private WebViewButtonListener buttonListener;

    void setUpAnalyticsFunnelName(String funnelName) {
        this.analyticsFunnelName = funnelName;
    }

    void init(Context context, WebView webView, ProgressBar spinner) {
        this.context = context;
        this.webView = webView;
        this.spinner = spinner;
        // JavaScript must be on for the page's script to reach the NativeApp bridge added on the
        // next line.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebViewAppInterface(), JAVASCRIPT_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStartedWebView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reads the outer field, so the spinner hidden is the one given to the latest
                // init.
                WebViewFeatures.this.spinner.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onPageFinishedWebView();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onFailure(failingUrl, errorCode, description);
            }

            // Only main-frame HTTP errors count as a failure, so a failing image or script inside
            // a loaded page is ignored.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    onFailure(request.getUrl().toString(), errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
                }
            }
        });
    }

    void setUpListener(WebViewListener listener) {
        this.listener = listener;
    }

    void setListenerWebViewAppInterface(WebViewButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    void setUpResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Loads the page at the resource path; id names the group, gallery or app it shows.
     */
    void load(String id) {
        String url = floopSDKApiManager().baseApiUrl() + resourcePath;
        logger().d(TAG, "load web view url=" + url);

        HashMap<String, String> params = new HashMap<>();
        // Joining with an empty string turns a null id into the text "null" rather than a missing
        // value.
        params.put("id", "" + id);
        analyticsManager().trackSdkEvent("WebView.load", analyticsFunnelName, params);

        // The spinner stays visible until onPageFinished or onFailure hides it.
        spinner.setVisibility(View.VISIBLE);
        // The SDK's headers go only with this page request made by loadUrl.
        webView.loadUrl(url, floopSDKApiManager().getRequestHeaders());
    }

    /**
     * Called when the feature's screen closes; it tracks WebView.close before telling the
     * listener.
     */
    void onCloseWebViewNotify() {
        analyticsManager().trackSdkEvent("WebView.close", analyticsFunnelName);
        if (listener != null) {
            listener.onCloseWebView();
        }
    }

    private void onFailure(String url, int status, String message) {
        logger().e(TAG, "web view failed url=" + url + " status=" + status + " message=" + message);
        spinner.setVisibility(View.GONE);
        analyticsManager().trackSdkEvent("WebView.failed", analyticsFunnelName);
        if (listener != null) {
            listener.onFailureWebView(url, status, message);
        }
        // Lets a post-play screen end the ad and close itself.
        if (context instanceof WebViewActivity) {
            ((WebViewActivity) context).onFailureWebView(status, message);
        }
    }

    /**
     * The page's buttons. The page calls these on a background thread, so each one runs on the main
     * thread.
     */
    private class WebViewAppInterface {

        @JavascriptInterface
        public void onLeftButtonClicked() {
            // JavascriptInterface methods run on a WebView background thread, so the listener call
            // is posted to the main looper, where UI work is allowed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (buttonListener != null) {
                        // The left button's listener receives the context cast to Activity, so a
                        // non-Activity context passed to init makes this cast throw.
                        buttonListener.onLeftButtonClicked((Activity) context);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onRightButtonTapped() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (buttonListener != null) {
                        buttonListener.onRightButtonTapped();
                    }
                }
            });
        }
    }

    /**
     * These three helpers look up the SDK's managers on each call instead of keeping them in
     * fields.
     */
    private FloopSDKApiManager floopSDKApiManager() {
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }

    private AnalyticsManager analyticsManager() {
        return FloopSDKManager.sharedInstance().analyticsManager();
    }

    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }
}
