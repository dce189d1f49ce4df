/*
 * Base class for the SDK tests, run by RobolectricTestRunner. Before each test it resets the SDK
 * singletons, starts WebService on port 0 and builds a host Activity. After each test it stops
 * that server and, if one was created, the fixed-answer HttpServer. Helpers start the SDK and wait
 * for initialization, redirect requests to a fixed JSON answer, read and find ports, and advance
 * the main looper's clock.
 */
package com.alnevia.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.WebService;

/**
 * Each test gets new SDK singletons, a host activity and the stand-in web service on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebServiceTest {

    protected WebService server;
    private HttpServer answering;
    protected Activity host;
    /**
     * JUnit creates a new test object for each test, so each test gets a new listener.
     */
    protected final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();

    @Before
    public void startServerAndHost() throws Exception {
        // The reset comes first so that no request or message from the previous test reaches this
        // test's server or host.
        TestSupport.resetSdk();
        server = new WebService(0).start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        // answering is set only once answerEveryRequestWith has been called.
        if (answering != null) {
            answering.stop(0);
        }
    }

    protected FloopSDKManager sdk() {
        return FloopSDKManager.sharedInstance();
    }

    /** Starts the SDK against the stand-in and waits until it is initialized. */
    protected void startInitialized(String appKey) throws Exception {
        sdk().startWithAppKey(host, appKey, listener, server.url());
        TestSupport.waitFor("initialized", () -> FloopSDKStatus.sharedInstance().isInitialized());
    }

    /** From now on the SDK's requests go to a server that answers each one with 200 and this JSON. */
    protected void answerEveryRequestWith(String json) throws IOException {
        // The server binds the loopback address on port 0, which picks a free port, and a backlog
        // of 0 uses the system default.
        answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The response length is the body's byte length, so the body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        answering.start();
        // This overwrites the host of the current API manager only, and the next resetSdk discards
        // that manager.
        ReflectionHelpers.setField(FloopSDKApiManager.sharedInstance(), "host", "http://127.0.0.1:" + answering.getAddress().getPort());
    }

    protected static int port(String url) {
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    protected static String freeUrl() throws Exception {
        // Binding port 0 yields a free port, and the socket is closed on return, so nothing
        // listens at the returned URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected static void advance(long millis) {
        // idleFor moves the shadow clock forward and runs each task that becomes due, while
        // advance(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
