/*
 * Keeps analytics events in a local database and sends them in batches on a main-looper timer.
 * Events are added through add. The first flush runs one second after start, then every 30
 * seconds. Each flush collects every stored row as an event list plus a matching list of primary
 * keys. Only one batch is outstanding at a time. Success deletes exactly the collected keys, while
 * failure keeps the rows for the next tick. As a FloopSDKListener, it starts the timer after a
 * successful client sync and stops it after a failed one.
 */
package com.alnevia.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnevia.android.sdk.database.AnalyticsEventDataBaseHelper;
import com.alnevia.android.sdk.models.analytics.AnalyticsManagerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

class FloopSDKQueueManager implements FloopSDKListener {

    private static final String TAG = "FloopSDKQueueManager";
    /**
     * Both intervals are in milliseconds: the first run comes after 1 s and the later ones every
     * 30 s.
     */
    private static final int SET_INTERVAL_FOR_QUEUE  = 30000;
    private static final int SET_INTERVAL_FOR_QUEUE_START  = 1000;

    private AnalyticsEventDataBaseHelper database;
    private Handler handler;

    private ArrayList<Long> pkToBeRemove = new ArrayList<>();
    private ArrayList eventsToBeSend = new ArrayList<>();

    /**
     * This flag stops start from scheduling a second repeating runnable. Only stop resets it.
     */
    private boolean isHandlerWaitingToRun = false;
    private boolean eventBatchInProgress = false;

    public FloopSDKQueueManager(Context context) {
        database = new AnalyticsEventDataBaseHelper(context);
        handler = new Handler(Looper.getMainLooper());
    }

    // Schedules the periodic flush on the main looper when analytics is enabled and none is pending
    public void start() {

        Boolean isAnalytics = analyticsManager().getAnalyticsStatus();

        if (isAnalytics && !isHandlerWaitingToRun) {

            isHandlerWaitingToRun = true;

            handler.postDelayed(new Runnable() {

                public void run() {
                    setUpEvents();
                    // The runnable re-posts itself, so it repeats until stop removes every
                    // callback from the handler.
                    handler.postDelayed(this, SET_INTERVAL_FOR_QUEUE);
                }
            }, SET_INTERVAL_FOR_QUEUE_START);

        }
    }

    // Cancels any scheduled flush
    public void stop() {
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
            isHandlerWaitingToRun = false;
        }
    }

    private  void setUpEvents() {

        // A tick does nothing while an earlier batch awaits onAnalyticsSuccess or
        // onAnalyticsFailure, so the same rows are not sent twice.
        if (eventBatchInProgress) return;

        if(!FloopSDKManager.sharedInstance().networkManager().isOnline()) return;

        if(nbOfEventInDB() == 0) return;

        ArrayList events = getEvents();
        try {
            send(events);
            // The in-progress flag is set only when send returns without a JSONException. On that
            // exception, the collected lists are cleared so the next tick rebuilds them.
            eventBatchInProgress = true;
        } catch (JSONException e) {
            e.printStackTrace();
            cleanArray();
            eventBatchInProgress = false;
        }

    }

    private int nbOfEventInDB() {
        int nb = database.count();
        logger().d(TAG, "total events in database="+ nb);
        return nb;
    }

    private ArrayList getEvents() {
        HashMap eventsFromDB = database.getEvents();
        ArrayList events = extractEvents(eventsFromDB);
        logger().d(TAG, "number of events to be send=" + events.size());
        return events;
    }

    @SuppressWarnings("unchecked")
    private ArrayList extractEvents(@SuppressWarnings("rawtypes") HashMap map) {
        splitPrimaryKeyAndEvents(map);
        return batchEventsReadyToBeSend();
    }

    @SuppressWarnings("rawtypes")
    private void splitPrimaryKeyAndEvents(HashMap map) {

        Iterator it = map.entrySet().iterator();

        // Each value and its key are appended in the same pass, so both lists stay index-aligned
        // and hold the same rows.
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            extractEventToBeSend(pairs.getValue());
            extractKeyEventToBeRemoved((Long)pairs.getKey());
        }

    }

    private void extractEventToBeSend(Object event) {
        eventsToBeSend.add(event);
    }

    private void extractKeyEventToBeRemoved(long primaryKey) {
        pkToBeRemove.add(primaryKey);
    }

    private ArrayList batchEventsReadyToBeSend() {
        return eventsToBeSend;
    }

    private void send(ArrayList events) throws JSONException {
        analyticsApiHelper().sendBatchEvents(events);
    }

    public void add(AnalyticsManagerInterface obj) throws JSONException {
        database.create(obj);
    }

    /**
     * Rows are deleted only here, using the keys gathered for the batch just sent.
     */
    public void onAnalyticsSuccess() {
        cleanDb();
        cleanArray();
        eventBatchInProgress = false;
    }


    /**
     * Failure clears the lists but leaves the rows in the database, so the next tick sends them
     * again.
     */
    public void onAnalyticsFailure() {
        cleanArray();
        eventBatchInProgress = false;
    }

    private void cleanDb() {
        database.cleanEvents(pkToBeRemove);
    }

    private void cleanArray() {
        eventsToBeSend.clear();
        pkToBeRemove.clear();
    }

    @Override
    public void onSuccessFloopClient() {
        start();
    }

    @Override
    public void onFailureFloopClient(int statusCode, String error) {
        stop();
    }

    @Override
    public void onInitializingFloopClient() {}

    // Dependencies

    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }

    private AnalyticsManager analyticsManager() {
        return FloopSDKManager.sharedInstance().analyticsManager();
    }

    private AnalyticsApiHelper analyticsApiHelper() {
        return FloopSDKManager.sharedInstance().analyticsApi();
    }

}
