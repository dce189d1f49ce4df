/*
 * Tests the cross-promotion and video gallery launcher buttons. Each button is set up on an
 * ImageButton, the test waits until a bitmap icon is loaded, and a tap starts a WebViewActivity.
 * tapAndOpen checks the loaded URL, the FP-ClientID header, that the server answers that URL with
 * 200, and the spinner. It then plays the page's part by calling WebViewClient callbacks by hand,
 * while the WebViewListener records the resulting calls in pageCalls. Other tests check the
 * analytics events in the local database and the failed button state when the icon request gets
 * JSON or no server.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.alnevia.android.sdk.database.AnalyticsEventDataBaseHelper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class WebFeaturesTest extends WebServiceTest {

    /**
     * Entries are kept in call order: "started", "finished", "failed:status:message" and "closed".
     */
    private final List<String> pageCalls = new ArrayList<>();
    private final WebViewListener webViewListener = new WebViewListener() {
        @Override
        public void onPageStartedWebView() {
            pageCalls.add("started");
        }

        @Override
        public void onPageFinishedWebView() {
            pageCalls.add("finished");
        }

        @Override
        public void onCloseWebView() {
            pageCalls.add("closed");
        }

        @Override
        public void onFailureWebView(String url, int status, String message) {
            pageCalls.add("failed:" + status + ":" + message);
        }
    };

    private String trackedEvents() {
        // All stored analytics events are joined into one string for substring checks.
        return new AnalyticsEventDataBaseHelper(host).getEvents().values().toString();
    }

    private static boolean hasIcon(ImageButton button) {
        // A button counts as having its icon only when its drawable is a BitmapDrawable, and it
        // has no drawable before the icon is loaded.
        return button.getDrawable() instanceof BitmapDrawable;
    }

    /** Taps the button, opens the screen it started and plays the page's part. */
    private ActivityController<WebViewActivity> tapAndOpen(ImageButton button, String expectedPath) throws Exception {
        button.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup();

        WebView webView = screen.get().findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(server.url() + expectedPath, url);
        // The page request must carry the API manager's client ID in the FP-ClientID header.
        assertEquals(sdk().floopSDKApiManager().getHeadersClientID(), shadowOf(webView).getLastAdditionalHttpHeaders().get("FP-ClientID"));
        // Opening a real connection proves that the server serves this page path with 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // The spinner stays visible until the page finishes loading.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.spinner).getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The WebView loads nothing under Robolectric, so the client's callbacks are called by
        // hand in page order: started, finished, then an error.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, screen.get().findViewById(R.id.spinner).getVisibility());
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "connection lost", url);
        return screen;
    }

    @Test
    public void crossPromotionButtonSetUpBeforeInitializationOpensItsGroupPage() throws Exception {
        ImageButton button = new ImageButton(host);
        // The start is not awaited, so the button is set up before initialization and has no icon
        // yet.
        sdk().startWithAppKey(host, "demo-app-key", listener, server.url());
        sdk().setUpCrossPromotion(button, "friends", webViewListener);
        assertNull(button.getDrawable());

        TestSupport.waitFor("icon", () -> hasIcon(button));
        ActivityController<WebViewActivity> screen = tapAndOpen(button, "/api/apps/app-demo/crossPromotionGroups/Android/view/friends/");
        // Pausing and stopping the screen produces the "closed" call.
        screen.pause().stop();

        assertEquals(List.of("started", "finished", "failed:" + WebViewClient.ERROR_CONNECT + ":connection lost", "closed"), pageCalls);
        // A tap is tracked as "Button.tap" with the feature's funnel name.
        assertTrue(trackedEvents().contains("\"eventName\":\"Button.tap\",\"funnelName\":\"InAppCrossPromotion\""));
    }

    @Test
    public void crossPromotionButtonSetUpAfterInitializationShowsTheAppIcon() throws Exception {
        startInitialized("demo-app-key");
        ImageButton button = new ImageButton(host);
        // Without a group ID, the page path ends at "view/" with no group segment.
        sdk().setUpCrossPromotion(button, webViewListener);

        TestSupport.waitFor("icon", () -> hasIcon(button));
        tapAndOpen(button, "/api/apps/app-demo/crossPromotionGroups/Android/view/").pause().stop();
        // Only the last call is checked here.
        assertEquals("closed", pageCalls.get(pageCalls.size() - 1));
    }

    @Test
    public void videoGalleryButtonOpensItsGalleryPage() throws Exception {
        startInitialized("demo-app-key");
        ImageButton button = new ImageButton(host);
        sdk().setUpVideoGallery(button, "gallery-7", webViewListener);

        TestSupport.waitFor("icon", () -> hasIcon(button));
        tapAndOpen(button, "/api/apps/app-demo/videoGalleries/gallery-7/view/").pause().stop();

        assertEquals(List.of("started", "finished", "failed:" + WebViewClient.ERROR_CONNECT + ":connection lost", "closed"), pageCalls);
        assertTrue(trackedEvents().contains("\"eventName\":\"Button.tap\",\"funnelName\":\"VideoGallery\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconAnsweredWithJsonLeavesTheButtonFailed() throws Exception {
        startInitialized("demo-app-key");
        // Every request, including the icon download, now gets "{}".
        answerEveryRequestWith("{}");
        ImageButton button = new ImageButton(host);
        sdk().setUpCrossPromotion(button);

        TestSupport.waitFor("failed icon", () -> trackedEvents().contains("Button.init.failed"));
        // The button's status is a private field, read by reflection from its singleton.
        Field status = CrossPromotionGroupButton.class.getDeclaredField("crossPromotionBtnStatus");
        status.setAccessible(true);
        assertEquals(FloopSDKFeatureStatus.STATUS_FAILED, ((FloopSDKFeatureStatus) status.get(CrossPromotionGroupButton.sharedInstance())).status());
    }

    @Test
    public void failedIconDownloadLeavesTheButtonFailed() throws Exception {
        startInitialized("demo-app-key");
        // The server stops before the button is set up, so the icon download fails on the
        // connection.
        server.stop();
        ImageButton button = new ImageButton(host);
        sdk().setUpVideoGallery(button, "gallery-7");

        TestSupport.waitFor("failed icon", () -> trackedEvents().contains("Button.init.failed"));
        Field status = VideoGalleryButton.class.getDeclaredField("videoGalleryBtnStatus");
        status.setAccessible(true);
        assertEquals(FloopSDKFeatureStatus.STATUS_FAILED, ((FloopSDKFeatureStatus) status.get(VideoGalleryButton.sharedInstance())).status());
        // The button keeps no drawable, and the host still has its window.
        assertNull(button.getDrawable());
        assertNotNull(host.getWindow());
    }
}
