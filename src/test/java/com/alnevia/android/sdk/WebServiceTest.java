package com.alnevia.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WebService;

/**
 * Each test gets new SDK singletons, a host activity and the stand-in web service on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebServiceTest {

    protected WebService server;
    protected Activity host;
    protected final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();

    @Before
    public void startServerAndHost() throws Exception {
        TestSupport.resetSdk();
        server = new WebService(0).start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected FloopSDKManager sdk() {
        return FloopSDKManager.sharedInstance();
    }

    /** Starts the SDK against the stand-in and waits until it is initialized. */
    protected void startInitialized(String appKey) throws Exception {
        sdk().startWithAppKey(host, appKey, listener, server.url());
        TestSupport.waitFor("initialized", () -> FloopSDKStatus.sharedInstance().isInitialized());
    }

    protected static int port(String url) {
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    protected static String freeUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
