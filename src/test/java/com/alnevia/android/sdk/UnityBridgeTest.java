/*
 * Tests UnityBridge's FPBridge calls against the local WebService. Each asynchronous call returns
 * an event ID, and its answer arrives later in UnityPlayer.messages as a String[] of object,
 * method and data, where the data begins with the event ID and a dot. sent() idles the main looper
 * until a matching entry exists and returns the data after that prefix. Tests open the activities
 * that the bridge starts from the host's next started intent, then assert the answer. Before each
 * test the message list is cleared and the SDK's host field is pointed at the server.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.alnevia.android.sdk.player.AudioPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode runs bitmap drawing and compression with real native graphics instead of
 * shadows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityBridgeTest extends WebServiceTest {

    private UnityBridge bridge;

    @Before
    public void newBridge() {
        // The message list is static, so entries from the previous test would otherwise match.
        UnityPlayer.messages.clear();
        // Because resetSdk has already nulled the singleton, this builds a new bridge.
        bridge = UnityBridge.instance();
        // The bridge starts the SDK on its default host: point that at the stand-in.
        ReflectionHelpers.setField(FloopSDKApiManager.sharedInstance(), "host", server.url());
    }

    /** The data of the last message sent to Unity's "FloopSdk" object for this event. */
    private static String sent(String method, String eventID) throws Exception {
        // The wait only proves that a match exists, so find is run again to return it.
        TestSupport.waitFor(method, () -> find(method, eventID) != null);
        return find(method, eventID);
    }

    private static String find(String method, String eventID) {
        // The scan holds the list's monitor. For example, event ID "7" with the data "7.true"
        // yields "true", while "70.true" does not match because the dot must follow the ID
        // directly.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[0].equals("FloopSdk") && m[1].equals(method) && m[2].startsWith(eventID + ".")) {
                    return m[2].substring(eventID.length() + 1);
                }
            }
        }
        return null;
    }

    private void start() throws Exception {
        // The start call is asynchronous, and its answer for a known key is "Initialized".
        String eventID = bridge.FPBridgeStart(host, "demo-app-key");
        assertEquals("Initialized", sent("FireStartCompleted", eventID));
    }

    @Test
    public void startAnswersWithItsStatusAndVersion() throws Exception {
        // The first message is already present before start is called, so it was sent while the
        // bridge was built in newBridge.
        assertEquals("FireCheckMessageCompleted", UnityPlayer.messages.get(0)[1]);
        start();
        assertEquals("Initialized", bridge.FPBridgeCurrentStatus());
        // The version must be a timestamp with fractional seconds followed by
        // "#debug#unity-android", and the actual value is used as the failure message.
        assertTrue(bridge.FPBridgeVersion(), bridge.FPBridgeVersion().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+#debug#unity-android"));

        // The reset discards the API manager whose host was set in newBridge, so the host is set
        // again before the second start.
        TestSupport.resetSdk();
        ReflectionHelpers.setField(FloopSDKApiManager.sharedInstance(), "host", server.url());
        // An unknown key answers "Error" instead of "Initialized".
        assertEquals("Error", sent("FireStartCompleted", bridge.FPBridgeStart(host, "unknown-key")));
    }

    @Test
    public void hasVideoAndShowVideoAnswer() throws Exception {
        TestSupport.playMedia();
        start();
        // hasVideo is asked only once the download URL is ready, so its answer is "true".
        TestSupport.waitFor("video", () -> VideoAdDownloadUrl.sharedInstance().getStatus().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED));
        assertEquals("true", sent("FireHasVideoCompleted", bridge.FPBridgeHasVideo()));

        String eventID = bridge.FPBridgeShowVideo();
        ActivityController<AudioPlayerActivity> player = TestSupport.openPlayer(shadowOf(host).getNextStartedActivity());
        // After 3000 ms of looper time the skip button can be clicked.
        advance(3000);
        player.get().findViewById(R.id.button1).performClick();

        // Skipping before the end reports that the video was neither completed nor its call to
        // action clicked.
        assertEquals("videoCompleted:false,ctaClicked:false", sent("FireShowVideoCompleted", eventID));
    }

    @Test
    public void parentalGateAnswersFalseWhenLeft() throws Exception {
        start();
        String eventID = bridge.FPBridgeShowParentalGate();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The gate runs through its whole lifecycle without being answered, which makes the bridge
        // answer "false".
        Robolectric.buildActivity(ParentalGateActivity.class, intent).setup().pause().stop().destroy();

        assertEquals("false", sent("FireShowParentalGateCompleted", eventID));
    }

    @Test
    public void launcherButtonIsSavedAsPngOnlyOnceStarted() throws Exception {
        File icon = new File(host.getFilesDir(), "launcher.png");
        // The start is not awaited, so the save comes before initialization and answers "false".
        bridge.FPBridgeStart(host, "");
        assertEquals("false", sent("FireSaveWebFeatureLauncherButtonToPathCompleted",
                bridge.FPBridgeSaveWebFeatureLauncherButtonToPath("CrossPromotion", "friends", icon.getPath())));

        TestSupport.resetSdk();
        // The reset discarded the redirected API manager, so the host is set again before a real
        // start.
        ReflectionHelpers.setField(FloopSDKApiManager.sharedInstance(), "host", server.url());
        start();
        for (String feature : new String[] {"CrossPromotion", "VideoGallery"}) {
            // Deleting the file first means each feature must write it anew, so one feature's file
            // cannot pass for the next one's.
            icon.delete();
            assertEquals("true", sent("FireSaveWebFeatureLauncherButtonToPathCompleted",
                    bridge.FPBridgeSaveWebFeatureLauncherButtonToPath(feature, "friends", icon.getPath())));
            byte[] png = Files.readAllBytes(icon.toPath());
            // The first four bytes must be the PNG signature, and the feature name is the failure
            // message.
            assertTrue(feature, Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4)));
        }
        // The parent folder "missing" does not exist, so writing into it fails and the answer is
        // "false".
        File missingFolder = new File(host.getFilesDir(), "missing/launcher.png");
        assertEquals("false", sent("FireSaveWebFeatureLauncherButtonToPathCompleted",
                bridge.FPBridgeSaveWebFeatureLauncherButtonToPath("VideoGallery", "friends", missingFolder.getPath())));
    }

    @Test
    public void webFeatureAnswersWhenItsScreenCloses() throws Exception {
        start();
        String crossPromotion = bridge.FPBridgeShowWebFeature("CrossPromotion", "friends");
        // Pausing and stopping the screen is enough to close it, and the answer follows without
        // destroy.
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().pause().stop();
        assertEquals("completed", sent("FireShowWebFeatureCompleted", crossPromotion));

        String gallery = bridge.FPBridgeShowWebFeature("VideoGallery", "gallery-7");
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().pause().stop();
        // For a VideoGallery the answer is this fixed data rather than "completed".
        assertEquals("0123456789", sent("FireShowWebFeatureCompleted", gallery));
    }

    @Test
    public void nativeDialogShowsWithItsOkButton() {
        // The start is not awaited, because the dialog is checked right after the call.
        bridge.FPBridgeStart(host, "");
        bridge.FPBridgeShowNativeDialog("Title", "Message");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The dialog's only checked button is the negative one, labelled OK.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
