/*
 * Tests starting the SDK and its lifecycle against a local web service. A good key stores a
 * settings file, sends its uid as FP-ClientID and posts an analytics client and a session. A wrong
 * key fails with 447, shows a dialog whose positive button starts a view intent, and is not
 * retried. With the server down, start fails with status 0 and is retried every 10 seconds of
 * advanced time, but not while paused. An unknown stored client fails with 445, clears the
 * settings and gets a new uid on the next sync.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnevia.android.sdk.utils.FileManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebService;

public class StartAndLifecycleTest extends WebServiceTest {

    /** The first sync fails with nothing listening; then the stand-in starts on that port. */
    private void startWhileTheServerIsDownThenBringItUp() throws Exception {
        String url = freeUrl();
        sdk().startWithAppKey(host, "demo-app-key", listener, url);
        // The failure must be seen before the server starts on that port, or the first sync could
        // succeed.
        TestSupport.waitFor("failure", () -> FloopSDKStatus.sharedInstance().status() == FloopSDKStatusEnum.FloopSDKStatusFailed);
        server.stop();
        server = new WebService(port(url)).start();
    }

    @Test
    public void startStoresTheClientAndStartsAnalytics() throws Exception {
        startInitialized("demo-app-key");

        // The uid in the stored settings JSON is the one the SDK then sends as FP-ClientID.
        JSONObject settings = new JSONObject(FileManager.readFile(host, "settings"));
        String uid = settings.getString("uid");
        assertEquals("app-demo", settings.getString("appID"));
        assertEquals("Demo App", settings.getString("name"));
        assertEquals(uid, sdk().floopSDKApiManager().getRequestHeaders().get("FP-ClientID"));
        assertEquals("app-demo", sdk().getAppID());
        assertEquals(List.of("videoAdPublisher"), sdk().getPublisherServices());
        // The listener heard initializing, then success, and nothing in between.
        assertEquals(List.of("initializing", "success"), listener.calls);
        TestSupport.waitFor("analytics client and session", () ->
                server.kept("/api/analyticsClients/" + uid + "/").size() == 1
                        && server.kept("/api/analyticsSessions/" + uid + "/").size() == 1);
        // The posted client record carries the app key given at start.
        assertEquals("demo-app-key", new JSONObject(server.kept("/api/analyticsClients/" + uid + "/").get(0)).getString("appKey"));
    }

    @Test
    public void wrongAppKeyFailsAndOffersTheDashboard() throws Exception {
        sdk().startWithAppKey(host, "unknown-key", listener, server.url());
        // The listener records each failure together with its status code, here 447.
        TestSupport.waitFor("failure", () -> listener.calls.contains("failure:447"));

        assertEquals(FloopSDKStatusEnum.FloopSDKStatusFailed, FloopSDKStatus.sharedInstance().status());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Wrong App Key", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's main-looper work so that the started view intent can be read.
        advance(0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());

        // A wrong key starts no retry.
        advance(30000);
        assertEquals(List.of("initializing", "failure:447"), listener.calls);
    }

    @Test
    public void serverDownRetriesEvery10SecondsUntilItAnswers() throws Exception {
        startWhileTheServerIsDownThenBringItUp();
        // One 10-second step is enough for the retry to reach the server that is now running.
        advance(10000);

        TestSupport.waitFor("initialized", () -> FloopSDKStatus.sharedInstance().isInitialized());
        assertEquals("success", listener.calls.get(listener.calls.size() - 1));
    }

    @Test
    public void unknownClientIdIsClearedAndTheNextSyncGetsANewOne() throws Exception {
        startInitialized("demo-app-key");
        String oldUid = FileManager.get(host, "settings", "uid");

        // The app starts again; the new server has never seen the stored client.
        server.stop();
        // Port 0 lets the system pick a free port, and this new server has no record of the stored
        // client.
        server = new WebService(0).start();
        TestSupport.resetSdk();
        listener.calls.clear();
        sdk().startWithAppKey(host, "demo-app-key", listener, server.url());
        TestSupport.waitFor("failure", () -> listener.calls.contains("failure:445"));
        // The 445 failure deletes the settings file, and the old uid with it.
        assertNull(FileManager.readFile(host, "settings"));

        advance(10000);
        TestSupport.waitFor("initialized", () -> FloopSDKStatus.sharedInstance().isInitialized());
        String newUid = FileManager.get(host, "settings", "uid");
        assertNotNull(newUid);
        assertNotEquals(oldUid, newUid);
    }

    @Test
    public void pauseStopsTheRetryLoopAndResumeRestartsIt() throws Exception {
        startWhileTheServerIsDownThenBringItUp();
        sdk().pause();
        // Twenty seconds, two retry periods, pass while paused, and the real-time sleep gives any
        // background sync time to report; none does.
        advance(20000);
        Thread.sleep(500);
        advance(0);
        assertFalse(FloopSDKStatus.sharedInstance().isInitialized());
        // Only the first failure, with status 0, was recorded.
        assertEquals(List.of("initializing", "failure:0"), listener.calls);

        // Resume restarts the loop, and the next 10-second tick succeeds.
        sdk().resume();
        advance(10000);
        TestSupport.waitFor("initialized", () -> FloopSDKStatus.sharedInstance().isInitialized());
    }

    @Test
    public void setLogLevelKeepsOnly2To8() {
        sdk().setLogLevel(4);
        assertEquals("LOG_LEVEL_INFO", sdk().logger().getLogLevel());
        // Levels 1 and 9 lie outside 2 to 8 and leave INFO in place, while 8 gives LOG_LEVEL_OFF.
        sdk().setLogLevel(1);
        sdk().setLogLevel(9);
        assertEquals("LOG_LEVEL_INFO", sdk().logger().getLogLevel());
        sdk().setLogLevel(8);
        assertEquals("LOG_LEVEL_OFF", sdk().logger().getLogLevel());
    }
}
