/*
 * Shared helpers for the SDK's Robolectric tests. resetSdk cancels the HTTP client's requests and
 * waits for its worker threads. It then empties the main looper queue, nulls the static "instance"
 * of every listed singleton and replaces FloopSDKManagerInternal's INSTANCE with a new object.
 * waitFor alternates looper idling with short sleeps so that callbacks from HTTP threads can run.
 * playMedia and openPlayer let AudioPlayerActivity play under shadowed media, and
 * RecordingListener keeps SDK callbacks as ordered strings for assertions.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import com.alnevia.android.sdk.player.AudioPlayerActivity;

import com.alnevia.android.sdk.utils.NetworkManager;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next: each test starts from new SDK
 * singletons, with no request or message left from the test before, and waits for the SDK's HTTP answers on the main looper.
 */
final class TestSupport {

    /**
     * Every class listed here must declare a static field named "instance", or setStatic throws
     * NoSuchFieldException and resetSdk fails. A singleton left off this list keeps its state into
     * the next test.
     */
    private static final Class<?>[] SINGLETONS = {
            FloopSDKManager.class, FloopSDKStatus.class, FloopSDKApiManager.class, FloopSDKLogger.class,
            AnalyticsManager.class, AnalyticsApiHelper.class, NetworkManager.class, ParentalGate.class,
            CrossPromotionGroup.class, CrossPromotionGroupButton.class, VideoGallery.class,
            VideoGalleryButton.class, VideoAd.class, VideoAdSettings.class, VideoAdDownloadUrl.class,
            VideoAdABTesting.class, VideoAdPostPlay.class, UnityBridge.class};

    static void resetSdk() throws Exception {
        // The client is held in a static field, so it is read with a null receiver.
        Field client = FloopSDKApiManager.class.getDeclaredField("asyncHttpClient");
        client.setAccessible(true);
        AsyncHttpClient http = (AsyncHttpClient) client.get(null);
        // The false argument cancels without interrupting threads that are already running, which
        // is why the loop below waits for them.
        http.cancelAllRequests(false);
        // The cast requires the client's pool to be a ThreadPoolExecutor, or a ClassCastException
        // ends the reset.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) http.getThreadPool();
        // The loop polls at most 500 times at 20 ms, about 10 s, and then carries on even if
        // threads are still active.
        for (int i = 0; i < 500 && requests.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        // A null instance makes the next sharedInstance() or instance() call build a fresh object.
        for (Class<?> c : SINGLETONS) {
            setStatic(c, "instance", null);
        }
        // This singleton lives in INSTANCE and is replaced rather than nulled, through its
        // declared no-argument constructor with access checks switched off.
        Constructor<FloopSDKManagerInternal> internal = FloopSDKManagerInternal.class.getDeclaredConstructor();
        internal.setAccessible(true);
        setStatic(FloopSDKManagerInternal.class, "INSTANCE", internal.newInstance());
    }

    /**
     * This works only for static fields, because the receiver is null, and it throws
     * NoSuchFieldException when the class itself does not declare the name.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 15000 ms deadline is wall-clock time, not the looper's shadow clock.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs the callbacks that HTTP threads posted, and the sleep
            // gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Robolectric plays no media: every source lasts 5 s and shows a 160x90 picture. */
    static void playMedia() {
        // The provider ignores the source, so every data source gets a 5000 ms duration and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Each new player's shadow receives the 160x90 size by reflection as the player is
            // created.
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 90);
        });
    }

    /** Opens the player that showVideo started and plays the surface's part. */
    static ActivityController<AudioPlayerActivity> openPlayer(Intent intent) {
        // Checking the target class first makes a wrong intent fail with a clear message instead
        // of an odd activity error.
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        SurfaceView surface = player.get().findViewById(R.id.surfaceView);
        // Robolectric creates no real surface, so the activity's surface callback is called by
        // hand with the view's holder.
        player.get().surfaceCreated(surface.getHolder());
        // This runs whatever the surface callback posted, such as starting playback.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** A FloopSDKListener that records its calls, such as "success" or "failure:447". */
    static class RecordingListener implements FloopSDKListener {
        /**
         * Calls are kept in the order they arrive.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccessFloopClient() {
            calls.add("success");
        }

        @Override
        public void onFailureFloopClient(int statusCode, String responseString) {
            // Only the status code is kept, and responseString is dropped.
            calls.add("failure:" + statusCode);
        }

        @Override
        public void onInitializingFloopClient() {
            calls.add("initializing");
        }
    }
}
