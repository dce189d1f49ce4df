/*
 * Represents one analytics session. startNewSession builds a session record with a fresh UUID, the
 * SDK's client info and the start time, posts it through AnalyticsApiHelper, and keeps the UUID in
 * sessionID. trackEvent stamps each event with its own UUID, that session ID, the source, the
 * funnel and the time. It turns the params into name/value pairs and adds the event to the SDK
 * queue manager rather than posting it. JSON errors are printed and swallowed.
 */
package com.alnevia.android.sdk;

import com.alnevia.android.sdk.models.analytics.AnalyticsEvent;
import com.alnevia.android.sdk.models.analytics.AnalyticsSession;
import com.alnevia.android.sdk.models.analytics.AnalyticsSessionClientInfo;
import com.alnevia.android.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AnalyticsSessionManager {

    private static final String TAG = "AnalyticsSessionManager";

    private String sessionID = null;

    /**
     * sessionID is assigned inside startWithClientState, so it is set before this returns.
     */
    public static AnalyticsSessionManager startNewSession(){

        AnalyticsSessionManager sessionMgr = new AnalyticsSessionManager();
        sessionMgr.startWithClientState();
        return sessionMgr;
    }

    /**
     * This function will start a session and send all the client info to the analytics server.
     */
    public void startWithClientState(){
        AnalyticsSession analyticsSession = newSessionWithClientState();

        try {
            // send catches its own exceptions. The JSONException caught here can only come from
            // toJSON in the log line, after the request has already been handed to send.
            analyticsApiHelper().send(analyticsSession);
            logger().d(TAG, "analytics session: start: " + analyticsSession.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private AnalyticsSession newSessionWithClientState() {

        AnalyticsSession newSession = new AnalyticsSession();
        // The assignment stores the UUID on this manager as well as on the record, so later events
        // carry the same session ID.
        newSession.setUid(sessionID = Utils.genUUID());
        newSession.setClientVersion(null);
        newSession.setClientInfo(analyticsSessionClientInfo());
        newSession.setStartDate(new Date());
        return newSession;
    }

    //================================================

    public void trackEvent(String event, String source, String funnel, HashMap<String, String> params){
        // Starts empty so that the log line shows [] when there are no params.
        List<HashMap> paramsArrayList = new ArrayList<HashMap>();

        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setUid(Utils.genUUID());
        analyticsEvent.setSessionID(sessionID);
        analyticsEvent.setSource(source);
        analyticsEvent.setEventName(event);
        analyticsEvent.setFunnelName(funnel);
        analyticsEvent.setDate(new Date());
        if (params != null) {
            paramsArrayList = adapterParamsEvent(params);
            analyticsEvent.setParams(new JSONArray(paramsArrayList));
        }

        logger().d(TAG, "trackEvent:"+event+"; source:"+source+"; funnel:"+funnel+"; parameters:"+paramsArrayList);
        try {
            // Events are queued here, not posted directly.
            floopSDKQueueManager().add(analyticsEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //  === private methods ===
    private Boolean ensureFunnel(String funnel){
        // Returns true only when funnel exactly matches a constant name, such as "VideoGallery".
        // The match is case-sensitive, and a null funnel throws.
        Boolean found = false;
        // Check if given funnel valid.
        for (AnalyticsFunnel value:AnalyticsFunnel.values()) {
            if ((funnel.equals(value.name()))) found = true;
        }
        return found;
    }

    //================================================

    public String getSessionID() {
        return sessionID;
    }

    //================================================
    private ArrayList<HashMap> adapterParamsEvent(HashMap<String, String> paramsObj) {
        // Each map entry becomes its own map with the keys "name" and "value". For example,
        // {success=1} becomes [{name=success, value=1}]. Concatenating with "" turns a null key or
        // value into "null". The order follows HashMap iteration, not insertion order.
        ArrayList<HashMap> paramsArray = new ArrayList<HashMap>();
        Iterator it = paramsObj.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name",""+pairs.getKey());
            params.put("value",""+pairs.getValue());
            paramsArray.add(params);
        }
        return paramsArray;
    }

    //=== helper Methods ===
    private FloopSDKLogger logger(){
        return FloopSDKManager.sharedInstance().logger();
    }

    private AnalyticsSessionClientInfo analyticsSessionClientInfo(){
        return FloopSDKManager.sharedInstance().analyticsSessionClientInfo();
    }

    private FloopSDKQueueManager floopSDKQueueManager(){
        return FloopSDKManager.sharedInstance().queueManager();
    }

    private AnalyticsApiHelper analyticsApiHelper() {
        return FloopSDKManager.sharedInstance().analyticsApi();
    }

}
