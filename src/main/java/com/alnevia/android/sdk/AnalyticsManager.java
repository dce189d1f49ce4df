/*
 * Gatekeeper that routes SDK and user analytics events into the current session.
 * startSessionWithClientState must run first: it creates the session and registers its ID with the
 * API manager, otherwise session is null. trackEvent drops every event unless the SDK status is
 * initialized with an app key and analytics is on. analyticsStatus starts off, so
 * setAnalyticsStatus(false) must be called before anything is recorded. SDK events and user events
 * differ only in the source tag they carry and in how empty params are treated.
 */
package com.alnevia.android.sdk;

import java.util.HashMap;

public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    private static final boolean ANALYTICS_ON = true;
    private static final boolean ANALYTICS_OFF = false;

    private boolean analyticsStatus = ANALYTICS_OFF;

    private static final String EventSourceSdk = "sdk";
    private static final String EventSourceUser = "sdk_user";

    private AnalyticsSessionManager session;
    private static AnalyticsManager instance = null;

    public static AnalyticsManager sharedInstance(){
        if(null == instance){
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void startSessionWithClientState(){
        session = AnalyticsSessionManager.startNewSession();
        // The sessionStarted event that follows passes through the same gates, so it is dropped
        // while analytics is off.
        floopSDKApiManager().setHeadersAnalyticsID(session.getSessionID());
        // track sessionStarted event
        trackSdkEvent("sessionStarted", null);
    }

    // ===getter/setter method ===
    Boolean getAnalyticsStatus() {
        return analyticsStatus;
    }

    /**
     * The argument means "disable": true turns analytics off and false turns it on.
     */
    void setAnalyticsStatus(Boolean isDisable){
        if (isDisable) analyticsStatus = ANALYTICS_OFF;
        else analyticsStatus = ANALYTICS_ON;
        logger().d(TAG, "analyticsStatus set to="+analyticsStatus);
    }

    //  === Internal Event Tracking ===
    public void trackSdkEvent(String event, String funnel, Boolean status, HashMap params)
    {
        // Add the success key to params and track.
        HashMap hashmap = extendParameters(params,status);
        trackSdkEvent(event, funnel, hashmap );
    }

    public void trackSdkEvent(String event, String funnel){
        trackSdkEvent(event, funnel, new HashMap());
    }

    public void trackSdkEvent(String event, String funnel, HashMap params){
        // An empty map becomes null, so the event carries no params. trackUserEvent passes maps
        // through unchanged.
        if( 0 == params.size()) {
            params = null;
        }
        trackEvent(event, EventSourceSdk, funnel, params);
    }
    // === External Event Tracking ===
    public void trackUserEvent(String event, String funnel)
    {
        trackEvent(event, EventSourceUser, funnel, null);
    }

    public void trackUserEvent(String event, String funnel, HashMap params){
        trackEvent(event, EventSourceUser, funnel, params);
    }

    public void trackEvent(String event, String source, String funnel, HashMap params){
        // Track only once the SDK is initialized with an app key
        if (FloopSDKStatus.sharedInstance().status() != FloopSDKStatusEnum.FloopSdkStatusInitializedWithAppKey) {
            return;
        }
        // Track only if analytics is enabled
        if (analyticsStatus)
            session.trackEvent(event, source, funnel, params);
    }

    // === Private functions

    private HashMap extendParameters(HashMap hashmap, Boolean success){
        // Writes into the caller's map, so params must not be null. A null status fails when it is
        // unboxed.
        hashmap.put("success", successString(success));
        return hashmap;
    }

    private String successString(Boolean status){
        // "1" for success, "0" for failure
        return status ? "1":"0";
    }

    // === helper Methods ===
    private FloopSDKApiManager floopSDKApiManager(){
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }

    private FloopSDKLogger logger(){
        return FloopSDKManager.sharedInstance().logger();
    }

}
