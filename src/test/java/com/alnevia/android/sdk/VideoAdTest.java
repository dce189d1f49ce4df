/*
 * Tests the video ad flow: downloading and caching the video file, playing it in
 * AudioPlayerActivity, skip and completion reports, the post-play WebViewActivity page, and
 * fetching the next video. It also covers failed writes and requests, retries, age mediation and
 * the A/B schedule. Playback time moves on the main looper's shadow clock, and every video lasts 5
 * s because of playMedia. Results reach the FloopAdsListener as "completed,rewarded" strings, and
 * internal state is read from the VideoAdDownloadUrl singleton or by reflection.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnevia.android.sdk.database.AnalyticsEventDataBaseHelper;
import com.alnevia.android.sdk.player.AudioPlayerActivity;
import com.alnevia.android.sdk.utils.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class VideoAdTest extends WebServiceTest {

    /**
     * Each entry is "completed,rewarded", such as "false,false" for a skip.
     */
    private final List<String> completions = new ArrayList<>();
    private final FloopAdsListener adsListener = new FloopAdsListener() {
        @Override
        public void onVideoCompleted(boolean completed, boolean rewarded) {
            completions.add(completed + "," + rewarded);
        }
    };

    /**
     * This runs before each test, so every MediaPlayer the SDK creates gets the 5 s duration and
     * the 160x90 size.
     */
    @Before
    public void playMedia() {
        TestSupport.playMedia();
    }

    private VideoAdDownloadUrl downloadUrl() {
        return VideoAdDownloadUrl.sharedInstance();
    }

    private void startWithVideo(String appKey) throws Exception {
        startInitialized(appKey);
        // A started SDK does not yet have its video, so this also waits for the download URL
        // feature to be initialized.
        TestSupport.waitFor("video", () -> downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED));
    }

    private ActivityController<AudioPlayerActivity> showVideo() {
        sdk().showVideo(adsListener);
        // showVideo starts the player through the host, and its intent is taken from the host's
        // next started activity.
        return TestSupport.openPlayer(shadowOf(host).getNextStartedActivity());
    }

    private ActivityController<WebViewActivity> playToTheEndAndOpenPostPlay() throws Exception {
        ActivityController<AudioPlayerActivity> player = showVideo();
        // Advancing 5000 ms matches the 5 s duration, so playback completes and the player starts
        // the post-play screen.
        advance(5000);
        assertTrue(player.get().isFinishing());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebViewActivity> postPlay = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        String url = shadowOf((WebView) postPlay.get().findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(server.url() + "/api/apps/app-demo/videoAdsPostPlay/crossPromotion/app-promo-1/view/", url);
        return postPlay;
    }

    /** Calls the page's button as its script would. */
    private static void tapPageButton(ActivityController<WebViewActivity> postPlay, String name) throws Exception {
        // The page object is the JavaScript interface registered as "NativeApp". Its method is
        // looked up by name and called by reflection, and setAccessible lets the call through even
        // when the class is not public.
        Object page = shadowOf((WebView) postPlay.get().findViewById(R.id.webView)).getJavascriptInterface("NativeApp");
        Method button = page.getClass().getMethod(name);
        button.setAccessible(true);
        button.invoke(page);
        // Advancing by 0 ms runs tasks the button already posted, without moving the clock.
        advance(0);
    }

    /**
     * This reads the owner's retryServiceConnexion helper and returns its isHandlerRunning flag.
     */
    private static boolean retrying(Object owner) {
        Object retry = ReflectionHelpers.getField(owner, "retryServiceConnexion");
        return ReflectionHelpers.<Boolean>getField(retry, "isHandlerRunning");
    }

    @Test
    public void videoIsCachedThenSkippedAndTheNextOneFetched() throws Exception {
        startWithVideo("demo-app-key");
        // The cached file is named "_FLOOP_VideoAds_" plus the video provider ID, and it must not
        // be empty.
        assertTrue(new File(host.getFilesDir(), "_FLOOP_VideoAds_vp-100").length() > 0);
        assertTrue(sdk().hasVideo());
        // The hasVideo call is also stored as an analytics event in the local database.
        assertTrue(new AnalyticsEventDataBaseHelper(host).getEvents().values().toString().contains("\"eventName\":\"hasvideo\""));

        ActivityController<AudioPlayerActivity> player = showVideo();
        // Once shown, the video is no longer offered until the next one is ready.
        assertFalse(sdk().hasVideo());
        View skip = player.get().findViewById(R.id.button1);
        // The skip button starts hidden and shows after 3000 ms of looper time.
        assertEquals(View.GONE, skip.getVisibility());
        advance(3000);
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();

        assertTrue(player.get().isFinishing());
        // A skip reports completed=false and rewarded=false.
        assertEquals(List.of("false,false"), completions);
        // The counter that the first answer gave is stored and sent back for the next video.
        TestSupport.waitFor("next video", () -> "vp-200".equals(downloadUrl().getVideoProviderId())
                && downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED));
        // The counter file holds JSON whose "counter" is 1 after the first answer.
        assertEquals(1, new JSONObject(FileManager.readFile(host, "_FLOOP_VideoAds_counter")).getInt("counter"));
        // The next video was downloaded, so its origin is "remote".
        assertEquals("remote", downloadUrl().getVideoOrigin());

        // The app starts again: the stored counter asks for the same video, which is in the cache.
        TestSupport.resetSdk();
        startWithVideo("demo-app-key");
        assertEquals("vp-200", downloadUrl().getVideoProviderId());
        // The file for vp-200 already exists, so the origin is "cache" and no download is needed.
        assertEquals("cache", downloadUrl().getVideoOrigin());
    }

    @Test
    public void completionOpensThePostPlayPageWhoseRightButtonContinues() throws Exception {
        startWithVideo("demo-app-key");
        ActivityController<WebViewActivity> postPlay = playToTheEndAndOpenPostPlay();
        // Completion is not reported while the post-play page is open.
        assertTrue(completions.isEmpty());

        tapPageButton(postPlay, "onRightButtonTapped");

        // The right button reports completed=true and rewarded=false, then the next video is
        // fetched.
        assertEquals(List.of("true,false"), completions);
        assertTrue(postPlay.get().isFinishing());
        TestSupport.waitFor("next video", () -> "vp-200".equals(downloadUrl().getVideoProviderId()));
    }

    @Test
    public void postPlayLeftButtonReplaysTheVideo() throws Exception {
        startWithVideo("demo-app-key");
        ActivityController<WebViewActivity> postPlay = playToTheEndAndOpenPostPlay();

        tapPageButton(postPlay, "onLeftButtonClicked");

        assertTrue(postPlay.get().isFinishing());
        Intent replay = shadowOf(host).getNextStartedActivity();
        // The replay intent's "url" extra is the absolute path of the cached file, so the replay
        // uses the cache.
        assertEquals(new File(host.getFilesDir(), "_FLOOP_VideoAds_vp-100").getAbsolutePath(), replay.getStringExtra("url"));
        TestSupport.openPlayer(replay);
        // Replaying reports nothing until this new playback ends.
        assertTrue(completions.isEmpty());
    }

    @Test
    public void postPlayPageThatFailsEndsTheAd() throws Exception {
        startWithVideo("demo-app-key");
        ActivityController<WebViewActivity> postPlay = playToTheEndAndOpenPostPlay();
        WebView webView = postPlay.get().findViewById(R.id.webView);

        // The page's client receives a host lookup error, as if the page failed to load.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "url");

        assertEquals(List.of("true,false"), completions);
        assertTrue(postPlay.get().isFinishing());
        TestSupport.waitFor("next video", () -> "vp-200".equals(downloadUrl().getVideoProviderId()));
    }

    @Test
    public void aFullCacheIsOnlyPartlyFreedBeforeTheDownload() throws Exception {
        // Three old cache files of 4,000,000 bytes each take 12,000,000 bytes in total before the
        // start.
        for (int i = 1; i <= 3; i++) {
            try (RandomAccessFile old = new RandomAccessFile(new File(host.getFilesDir(), "_FLOOP_VideoAds_old-" + i), "rw")) {
                old.setLength(4000000);
            }
        }
        startWithVideo("demo-app-key");

        // Exactly one of the three old files is left after the download.
        assertEquals(1, host.getFilesDir().listFiles((dir, name) -> name.startsWith("_FLOOP_VideoAds_old-")).length);
    }

    /** A host whose storage is full: a video cannot be written. */
    public static class FullStorageActivity extends Activity {
        /**
         * Only names starting with "_FLOOP_VideoAds_vp" get the failing stream. Other files, such
         * as the counter file, are written normally.
         */
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (!name.startsWith("_FLOOP_VideoAds_vp")) {
                return super.openFileOutput(name, mode);
            }
            // The constructor already creates the empty file, so the zero-file check in the test
            // requires the SDK to remove it after the failed write. Only the one-argument
            // write(byte[]) throws, and other write overloads reach the file.
            return new FileOutputStream(getFileStreamPath(name)) {
                @Override
                public void write(byte[] b) throws IOException {
                    throw new IOException("No space left on device");
                }
            };
        }
    }

    @Test
    public void aVideoThatCannotBeWrittenIsNotOffered() throws Exception {
        // The host is replaced before the start so that the SDK writes its files through this
        // activity.
        host = Robolectric.buildActivity(FullStorageActivity.class).setup().get();
        startInitialized("demo-app-key");

        TestSupport.waitFor("failed write", () -> downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_FAILED));
        assertFalse(sdk().hasVideo());
        assertEquals(0, host.getFilesDir().listFiles((dir, name) -> name.startsWith("_FLOOP_VideoAds_vp")).length);
    }

    @Test
    public void aDownloadUrlWithoutACounterFailsAndRetries() throws Exception {
        startWithVideo("demo-app-key");
        // From here every request gets this answer, whose counter is null.
        answerEveryRequestWith("{\"url\":\"http://127.0.0.1/none.mp4\",\"counter\":null,\"selected_entity_uid\":\"app-promo-9\","
                + "\"source\":\"crossPromotion\",\"video_provider_id\":\"vp-900\"}");
        // Skipping asks for the next video URL, which receives the answer without a counter.
        showVideo().get().findViewById(R.id.button1).performClick();

        TestSupport.waitFor("video url", () -> downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_FAILED));
        assertTrue(retrying(downloadUrl()));
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesThePlayer() throws Exception {
        startWithVideo("demo-app-key");
        Uri video = Uri.parse(new File(host.getFilesDir(), "_FLOOP_VideoAds_vp-100").getAbsolutePath());
        // The cached file's data source is registered to throw, so opening it in the player fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host, video), new IOException("cannot open"));

        // The player finishes at once, and the video stays offered because it was never played.
        assertTrue(showVideo().get().isFinishing());
        assertTrue(sdk().hasVideo());
    }

    @Test
    public void ageMediationFailsTheAdWithoutARequest() throws Exception {
        startInitialized("age-app-key");
        // The test waits for the settings, then finds that the download URL has failed with no URL
        // set.
        TestSupport.waitFor("settings", () -> VideoAdSettings.sharedInstance().getStatus().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED));

        assertEquals(FloopSDKFeatureStatus.STATUS_FAILED, downloadUrl().getStatus());
        assertNull(downloadUrl().getDownloadUrl());
        assertFalse(sdk().hasVideo());
    }

    @Test
    public void notFoundStartsNoRetryButOtherFailuresDo() throws Exception {
        // With "noads-app-key" the settings fail and no retry is scheduled. With
        // "novideos-app-key" the download URL fails, also without a retry. Only the stopped server
        // in the last step schedules one.
        startInitialized("noads-app-key");
        TestSupport.waitFor("settings", () -> VideoAdSettings.sharedInstance().getStatus().equals(FloopSDKFeatureStatus.STATUS_FAILED));
        assertFalse(retrying(VideoAdSettings.sharedInstance()));

        TestSupport.resetSdk();
        startInitialized("novideos-app-key");
        TestSupport.waitFor("video url", () -> downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_FAILED));
        assertFalse(retrying(downloadUrl()));

        TestSupport.resetSdk();
        startWithVideo("demo-app-key");
        // The server stops only after the video is ready, so only the next URL request fails, on
        // the connection.
        server.stop();
        showVideo().get().findViewById(R.id.button1).performClick();
        TestSupport.waitFor("video url", () -> downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_FAILED));
        assertTrue(retrying(downloadUrl()));
    }

    @Test
    public void abSchedulerHoldsTheVideoUntilItsTime() throws Exception {
        startWithVideo("ab-app-key");
        // Right after start, the A/B app offers no video even though its video is ready.
        assertTrue(VideoAdABTesting.sharedInstance().isABTestingApp());
        assertFalse(sdk().hasVideo());

        // One hour passes: the start delay is over.
        ReflectionHelpers.setField(sdk(), "floopSDKStartTimestamp", System.currentTimeMillis() - 3601000L);
        assertTrue(sdk().hasVideo());

        ActivityController<AudioPlayerActivity> player = showVideo();
        View skip = player.get().findViewById(R.id.button1);
        // Here the skip button is already visible after 2000 ms of looper time.
        advance(2000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();

        // The only video has been seen: a new loop waits for its interval.
        TestSupport.waitFor("next video", () -> downloadUrl().getStatus().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED));
        Thread.sleep(5); // an elapsed time of 0 ms reads as "never played"
        assertFalse(sdk().hasVideo());
    }
}
