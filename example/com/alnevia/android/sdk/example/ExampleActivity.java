/*
 * Hosts the SDK in a bare activity. onCreate puts two image buttons in a row, starts the SDK with
 * this activity as both its context and its status listener, then gives one button to the
 * cross-promotion feature and the other to the video gallery. Each lifecycle callback calls super
 * first and then the matching SDK call, so the SDK follows the screen through start, resume,
 * pause, stop and destroy. The three client callbacks and both web listeners only write to the log
 * under TAG, where a runner can read them back.
 */
package com.alnevia.android.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alnevia.android.sdk.FloopSDKListener;
import com.alnevia.android.sdk.FloopSDKManager;
import com.alnevia.android.sdk.FloopSDKStatus;
import com.alnevia.android.sdk.WebViewListener;

/**
 * An app's part: it starts the SDK, sets up its two buttons, forwards its lifecycle and logs what
 * the SDK reports back.
 */
public class ExampleActivity extends Activity implements FloopSDKListener {

    /**
     * The activity and its listeners share this log tag, and a runner filters the log by it to
     * print the app's output.
     */
    static final String TAG = "ExampleApp";
    /** The stand-in web service's address on this machine: the system property example.port. */
    static final String HOST = "http://127.0.0.1:" + System.getProperty("example.port", "8089");

    /**
     * Fetched once from sharedInstance() when the activity is built, so every SDK call below goes
     * through this one reference.
     */
    private final FloopSDKManager sdk = FloopSDKManager.sharedInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageButton crossPromotion = new ImageButton(this);
        ImageButton videoGallery = new ImageButton(this);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(crossPromotion);
        layout.addView(videoGallery);
        setContentView(layout);

        // Starts the SDK at HOST before either feature is set up, with this activity passed as the
        // context and as the FloopSDKListener.
        sdk.startWithAppKey(this, "demo-app-key", this, HOST);
        sdk.setUpCrossPromotion(crossPromotion, new LoggingWebViewListener("cross-promotion"));
        // Only the gallery takes an id, here "gallery-7". Each listener's label starts its log
        // lines, so the two features' page events can be told apart.
        sdk.setUpVideoGallery(videoGallery, "gallery-7", new LoggingWebViewListener("video gallery"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdk.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.destroy();
    }

    /**
     * Package-private so that a runner in the same package can log hasVideo() once the app has run
     * for a while.
     */
    void logHasVideo() {
        Log.i(TAG, "hasVideo()=" + sdk.hasVideo());
    }

    @Override
    public void onSuccessFloopClient() {
        Log.i(TAG, "onSuccessFloopClient, status=" + FloopSDKStatus.sharedInstance().statusDesc());
    }

    @Override
    public void onFailureFloopClient(int statusCode, String responseString) {
        Log.i(TAG, "onFailureFloopClient " + statusCode + " " + responseString + ", status=" + FloopSDKStatus.sharedInstance().statusDesc());
    }

    @Override
    public void onInitializingFloopClient() {
        Log.i(TAG, "onInitializingFloopClient, status=" + FloopSDKStatus.sharedInstance().statusDesc());
    }

    private static class LoggingWebViewListener implements WebViewListener {
        private final String feature;

        LoggingWebViewListener(String feature) {
            this.feature = feature;
        }

        @Override
        public void onPageStartedWebView() {
            Log.i(TAG, feature + " page started");
        }

        @Override
        public void onPageFinishedWebView() {
            Log.i(TAG, feature + " page finished");
        }

        @Override
        public void onCloseWebView() {
            Log.i(TAG, feature + " closed");
        }

        @Override
        public void onFailureWebView(String url, int status, String message) {
            Log.i(TAG, feature + " page failed " + status + " " + message);
        }
    }
}
