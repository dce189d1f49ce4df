/*
 * Loads the video ad settings for the app from the SDK server once and keeps the parsed values in
 * one shared instance. init stores a listener and calls initCall, which sends a GET unless a
 * request is in flight or has already succeeded. The response handler parses the JSON into the
 * fields, then reports through onSuccessNotify or onFailureNotify. Each notify method updates the
 * shared status, starts or stops the retry service, and calls the listener. The retry service
 * calls back into retry(), which goes through initCall again, so the status guard decides whether
 * a request is sent.
 */
package com.alnevia.android.sdk;

import com.alnevia.android.sdk.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *     Singleton using a Lazy-load static instance
 */

class VideoAdSettings implements RetryListener {

    private static final String TAG = "VideoAdSettings";

    /**
     * Created on the first sharedInstance call and reused afterwards; construction also reads api
     * and the retry service from FloopSDKManager, so that manager must be usable before the first
     * call.
     */
    private static VideoAdSettings instance = null;

    // Http
    private FloopSDKApiManager api   = FloopSDKManager.sharedInstance().floopSDKApiManager();

    // From response
    private boolean enabled;
    /**
     * These fields and enabled above hold the last parsed server reply and stay at Java defaults
     * (null, false) until a reply parses.
     */
    private String  interaction;
    private String  appStore;
    private String  appID;
    private boolean useAgeMediation;
    /**
     * Raw List built by Utils.toList from the default_age JSON array.
     */
    private List    defaultAge;
    private String  uid;
    // Listener
    private VideoAdSettingsListener listener;
    // Status
    private FloopSDKFeatureStatus   videoAdSettingsStatus = new FloopSDKFeatureStatus("VideoAdSettings");
    // Retry
    private RetryServiceConnexion   retryServiceConnexion;

    // Constructor
    /*------------------------------------------------------------------------------------------- */
    private VideoAdSettings() {
        // Passes this object as the RetryListener, so retry() and stopRetry() below are the
        // callbacks of this retry service.
        retryServiceConnexion = FloopSDKManager.sharedInstance().retryServiceConnexion(this);
    }

    static VideoAdSettings sharedInstance() {
        if ( instance == null ) {
            instance = new VideoAdSettings();
        }
        return instance;
    }


    // Initialization
    /*------------------------------------------------------------------------------------------- */
    void init (VideoAdSettingsListener listener) {
        // A later init replaces the listener; the request is only sent if the guard in initCall
        // lets it through.
        this.listener = listener;
        this.initCall();
    }

    // HTTP call
    /*------------------------------------------------------------------------------------------- */
    void initCall() {
        // Makes repeat calls no-ops while a request is in flight (INITIALIZING) or after success
        // (INITIALIZED); after a failure the status is FAILED, so a call from retry() goes
        // through.
        if ( videoAdSettingsStatus.status().equals(FloopSDKFeatureStatus.STATUS_INITIALIZED) ||
             videoAdSettingsStatus.status().equals(FloopSDKFeatureStatus.STATUS_INITIALIZING) )
        {
            return;
        }
        // INITIALIZING is set before the request is sent, which makes the guard above reject a
        // second call until the handler reports back.
        onInitializationNotify();

        String url                  = buildVideoAdSettingsUrl();
        Header[] headers            = api.prepareHttpHeaders(api.getRequestHeaders());
        ResponseHandlerInterface responseHandler = getAdSettingsResponseHandler();

        api.get(null, url, headers, null, responseHandler);
    }

    /**
     * Uses the app ID held by FloopSDKManager, not the appID field filled from the response; with
     * an app ID of abc the path is /_sdk/videoAd/abc/settings/.
     */
    private String buildVideoAdSettingsUrl() {
        StringBuilder url = new StringBuilder();
        String appID = FloopSDKManager.sharedInstance().getAppID();
        url.append("/_sdk/videoAd/").append(appID).append("/settings/");
        return url.toString();
    }

    /**
     * Each overridden callback that ends a request leads to onSuccessNotify or onFailureNotify,
     * which update the status, the retry service and the listener.
     */
    private ResponseHandlerInterface getAdSettingsResponseHandler() {

        return new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                logger().i(TAG, "video ad settings - onStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                logger().i(TAG, "video ad settings - onSuccess JSONObject response=" + response );

                // From json response
                try {
                    // A JSONException takes the failure path, with fields set before the failing
                    // key already overwritten.
                    save(response);
                    // Logs the stored values through the getters before the listener is told of
                    // success.
                    stateOfAdSettings();
                    onSuccessNotify();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The status code here is the success code, e.g. 200, which is not 404, so
                    // onFailureNotify starts the retry service for a reply that did not parse.
                    onFailureNotify(statusCode, "error when parsing json on success response.");
                }
            }

            // Called when the error body is a JSON object; a null body reaches the listener as an
            // empty string.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                logger().i(TAG, "video ad settings - onFailure - statusCode: "+statusCode+" - response: "+errorResponse );
                onFailureNotify(statusCode, (errorResponse==null) ? "" : errorResponse.toString());
            }

            // Called when the error body is plain text or not valid JSON; the raw text goes to the
            // listener unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                logger().e(TAG, "video ad settings - onFailure - statusCode: "+statusCode+" - response: "+responseString+" - Throwable="+throwable);
                onFailureNotify(statusCode, responseString);
            }

        };
    }

    // Parsing response
    /*------------------------------------------------------------------------------------------- */
    private void save(JSONObject response) throws JSONException {
        // Each get throws JSONException when its key is absent, and the String and JSONArray casts
        // expect the server to send those types.
        setAppID            ((String)   response.get("app_id"));
        setAppStore         ((String)   response.get("app_store"));
        setInteraction      ((String)   response.get("interaction"));

        setEnabled          (response.getBoolean("enabled"));
        setUseAgeMediation  (response.getBoolean("use_age_mediation"));
        setDefaultAge       (Utils.toList( (JSONArray)  response.get("default_age")));
    }

    // Debug
    /*------------------------------------------------------------------------------------------- */
    private void stateOfAdSettings() {
        String state = "[Debug-infos] Ad Settings:";
        state += "\n app_id: "              + getAppID();
        state += "\n app_store: "           + getAppStore();
        state += "\n interaction: "         + getInteraction();

        state += "\n enabled: "             + getEnabled();
        state += "\n use_age_mediation: "   + getUseAgeMediation();
        state += "\n default_age: "         + getDefaultAge();

        logger().d(TAG, state);
    }

    // Getters - Setters
    /*------------------------------------------------------------------------------------------- */
    boolean getEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    String getInteraction() {
        return this.interaction;
    }

    void setInteraction(String interaction) {
        this.interaction = interaction;
    }

    String getAppStore() {
        return this.appStore;
    }

    void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    String getAppID() {
        return this.appID;
    }

    void setAppID(String appID) {
        this.appID = appID;
    }

    boolean getUseAgeMediation() {
        return this.useAgeMediation;
    }

    void setUseAgeMediation(boolean useAgeMediation) {
        this.useAgeMediation = useAgeMediation;
    }

    List getDefaultAge() {
        return this.defaultAge;
    }

    void setDefaultAge(List defaultAge) {
        this.defaultAge = defaultAge;
    }

    /**
     * Returns the status string of videoAdSettingsStatus as last set by the notify methods.
     */
    String getStatus() {
        return videoAdSettingsStatus.status();
    }

    // Notify
    /*------------------------------------------------------------------------------------------- */
    private void onSuccessNotify() {
        // Success is recorded first so initCall ignores later calls, then the retry service that
        // an earlier failure may have started is stopped.
        videoAdSettingsStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZED);
        retryServiceConnexion.stop();
        if (listener != null) {
            listener.onSuccessAdSettings();
        }
    }

    /**
     * FAILED lets the next initCall through; for example statusCode 404 only notifies the
     * listener, while 500 also starts the retry service.
     */
    private void onFailureNotify(int statusCode, String error) {
        videoAdSettingsStatus.updateStatus(FloopSDKFeatureStatus.STATUS_FAILED);
        if ( statusCode != 404 ) {
            retryServiceConnexion.start();
        }
        if (listener != null) {
            listener.onFailureAdSettings(error);
        }
    }

    /**
     * Called by initCall just before the request is sent, so the listener hears of the attempt
     * before any result.
     */
    public void onInitializationNotify() {
        videoAdSettingsStatus.updateStatus(FloopSDKFeatureStatus.STATUS_INITIALIZING);
        if (listener != null) {
            listener.onInitializingAdSettings();
        }
    }


    // RetryListener
    /*------------------------------------------------------------------------------------------- */
    @Override
    public void retry() {
        // Runs through the same guard as a normal call, so a retry while a request is in flight or
        // after success sends nothing.
        this.initCall();
    }

    @Override
    public void stopRetry() {
        // Only logs; no status or field is reset here.
        logger().d(TAG, "stop retry. close connexion");
    }



    /**
     * Looks the logger up on each use instead of keeping a reference.
     */
    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }
}
