/*
 * Tests the analytics queue against a local web service. Tracked events are stored in the SDK's
 * database, posted in one batch once the timer is advanced, and deleted after the server answers.
 * Further tests cover a failed post that keeps its rows for a later tick, an answer that is a JSON
 * array, dates written outside UTC, and an app key for which nothing is queued.
 */
package com.alnevia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnevia.android.sdk.database.AnalyticsEventDataBaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.WebService;

public class AnalyticsTest extends WebServiceTest {

    private String eventsPath() {
        // Events are posted to a path keyed by the client id that the SDK sends in its headers, so
        // the path is known only after start.
        return "/api/analyticsEvents/" + sdk().floopSDKApiManager().getHeadersClientID() + "/";
    }

    private boolean keptEvent(String name) {
        // Joins every kept body and looks for the exact "eventName":"name" pair, quotes included,
        // so a name matches only as a whole JSON value.
        return String.join(",", server.kept(eventsPath())).contains("\"eventName\":\"" + name + "\"");
    }

    @Test
    public void trackedEventsArePostedInOneBatchAndDeleted() throws Exception {
        startInitialized("demo-app-key");
        AnalyticsEventDataBaseHelper queue = new AnalyticsEventDataBaseHelper(host);
        sdk().hasVideo();
        AnalyticsManager.sharedInstance().trackUserEvent("levelUp", "Game");
        // Two rows: the hasvideo event from hasVideo() and levelUp.
        assertEquals(2, queue.count());

        advance(1000);
        TestSupport.waitFor("batch", () -> keptEvent("levelUp"));
        // Both events arrived in a single kept request.
        assertEquals(1, server.kept(eventsPath()).size());
        assertTrue(keptEvent("hasvideo"));
        TestSupport.waitFor("rows deleted", () -> queue.count() == 0);
    }

    @Test
    public void eventsThatFailToPostStayForALaterTick() throws Exception {
        startInitialized("demo-app-key");
        String url = server.url();
        server.stop();
        AnalyticsEventDataBaseHelper queue = new AnalyticsEventDataBaseHelper(host);
        AnalyticsManager.sharedInstance().trackUserEvent("levelUp", "Game");
        int queued = queue.count();

        advance(1000);
        TestSupport.waitFor("failed post", () -> {
            // Each poll runs pending main-looper work and then reads the private in-progress flag
            // through reflection.
            advance(0);
            return !sdkBatchInProgress();
        });
        assertEquals(queued, queue.count());

        // A new server on the old port. Advancing 30 seconds reaches a later batch tick, which
        // then succeeds.
        server = new WebService(port(url)).start();
        advance(30000);
        TestSupport.waitFor("batch", () -> keptEvent("levelUp"));
        TestSupport.waitFor("rows deleted", () -> queue.count() == 0);
    }

    @Test
    public void aBatchAnsweredWithAJsonArrayIsDeleted() throws Exception {
        startInitialized("demo-app-key");
        // Every answer is now an empty JSON array instead of an object, and the rows must still be
        // deleted.
        answerEveryRequestWith("[]");
        AnalyticsEventDataBaseHelper queue = new AnalyticsEventDataBaseHelper(host);
        AnalyticsManager.sharedInstance().trackUserEvent("levelUp", "Game");

        advance(1000);
        TestSupport.waitFor("rows deleted", () -> queue.count() == 0);
    }

    @Test
    public void eventAndSessionCarryTheMomentTheyHappenedOutsideUtc() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // A zone two hours from UTC, so a date carrying the wrong moment would land two hours from
        // now and fail assertNear's one-minute window.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            startInitialized("demo-app-key");
            long now = System.currentTimeMillis();
            AnalyticsManager.sharedInstance().trackUserEvent("levelUp", "Game");
            assertNear(now, new AnalyticsEventDataBaseHelper(host).getEvents().values().toString(), "date");

            String sessions = "/api/analyticsSessions/" + sdk().floopSDKApiManager().getHeadersClientID() + "/";
            TestSupport.waitFor("session", () -> server.kept(sessions).size() == 1);
            assertNear(now, server.kept(sessions).get(0), "startDate");
        } finally {
            TimeZone.setDefault(before);
        }
    }

    private static void assertNear(long now, String json, String key) throws Exception {
        // Takes the first quoted value of key and parses it in the format Date.toString() writes,
        // zone name included.
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(m.group(1));
        assertTrue(json, Math.abs(date.getTime() - now) < 60000);
    }

    @Test
    public void eventsAreNotTrackedWhenTheAppBlocksAnalytics() throws Exception {
        // With this key, trackUserEvent is expected to add no row.
        startInitialized("noads-app-key");
        AnalyticsEventDataBaseHelper queue = new AnalyticsEventDataBaseHelper(host);
        int before = queue.count();
        AnalyticsManager.sharedInstance().trackUserEvent("levelUp", "Game");
        assertEquals(before, queue.count());
    }

    private boolean sdkBatchInProgress() throws Exception {
        java.lang.reflect.Field f = FloopSDKQueueManager.class.getDeclaredField("eventBatchInProgress");
        f.setAccessible(true);
        return f.getBoolean(sdk().queueManager());
    }
}
