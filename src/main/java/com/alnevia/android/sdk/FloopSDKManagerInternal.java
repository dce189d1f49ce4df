/*
 * Registers this app with the backend and configures the SDK from the reply. startWithAppKey must
 * run first, because it stores the listener list, context and app key that later steps read. A
 * JSON body is posted to /syncClient/. The array reply fills the publisher, app and apiClient
 * objects. Those objects then drive the analytics flag, the saved config file, the app and client
 * IDs, the publisher services, the analytics session and the advertising ID lookup. Listeners see
 * the shared status move to Initializing, then to InitializedWithAppKey or Failed.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alnevia.android.sdk.models.analytics.AnalyticsClient;
import com.alnevia.android.sdk.models.analytics.AnalyticsSessionClientInfo;
import com.alnevia.android.sdk.utils.FileManager;
import com.alnevia.android.sdk.utils.UDID;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FloopSDKManagerInternal {
    private static final String TAG = "FloopSDKManagerInternal";
    /**
     * The instance is built eagerly when the class loads, and its constructor already asks
     * FloopSDKManager for the API manager, so that manager must be obtainable by then.
     */
    private static FloopSDKManagerInternal INSTANCE = new FloopSDKManagerInternal();

    private static final String API_ENDPOINT = "/syncClient/";

    private static final String JSON_ROOT = "client";
    private static final String JSON_APP_KEY = "appKey";
    private static final String JSON_APP_ID = "appID";
    private static final String JSON_DEVICE = "device";

    private FloopSDKApiManager api;

    private String appKey = null;
    private ArrayList observer = null;
    private Context context;
    /**
     * This field is volatile because the background thread in setUpAdvertisingID writes it while
     * other threads read it through getAdvertisingID.
     */
    private volatile String advertisingID = null;

    /**
     * These three objects are filled only by extractJsonObjectFromResponse and stay null when the
     * reply lacks the matching entry.
     */
    private JSONObject publisher = null;
    private JSONObject apiClient = null;
    private JSONObject app = null;

    private FloopSDKManagerInternal() {
        api = floopSDKManager().floopSDKApiManager();
    }

    public static FloopSDKManagerInternal sharedInstance() {
        return INSTANCE;
    }

    /**
     * Listeners are told "initializing" before the request goes out, so they see that state before
     * any success or failure.
     */
    void startWithAppKey(Context context, String appKey, ArrayList listener) {
        observer = listener;
        this.context = context;
        this.appKey = appKey;
        onInitializationNotify();
        syncClient();
    }

    /**
     * A retry is skipped while a sync is in flight or after it succeeded. It proceeds from the
     * Failed, NotInitialized and InitializedWithNoAppKey states.
     */
    void reTrySync() {
        if(floopSDKStatus().isInitializing() || floopSDKStatus().isInitialized())
            return;

        onInitializationNotify();
        syncClient();
    }

    void syncClient() {
        setUpAndSync();
    }

    private void setUpAndSync() {
        StringEntity httpEntity = prepareRequestBody();
        httpEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        Header[] headers = api.prepareHttpHeaders(api.getRequestHeaders());
        // The post is asynchronous, and its outcome arrives in the handler built by
        // jsonHttpResponse.
        api.post(null, API_ENDPOINT, headers, httpEntity, "application/json", jsonHttpResponse());
    }

    private StringEntity prepareRequestBody() {
        AnalyticsSessionClientInfo info = floopSDKManager().analyticsSessionClientInfo();
        JSONObject payload = prepareFloopClientPayload(info);

        return api.encodeEntityBody(payload);
    }

    /**
     * The payload looks like {"client":{"device":{...},"appKey":"k"}}. Putting a null value with
     * org.json removes the key, so "appID" does not appear.
     */
    private JSONObject prepareFloopClientPayload(AnalyticsSessionClientInfo device) {
        JSONObject obj = new JSONObject();
        JSONObject app = new JSONObject();

        try {
            app.put(JSON_DEVICE, device.toJSON());
            app.put(JSON_APP_KEY, appKey);
            app.put(JSON_APP_ID, null);
            obj.put(JSON_ROOT, app);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logger().i(TAG, "request body send to the server"+obj);

        return obj;
    }

    private ResponseHandlerInterface jsonHttpResponse() {
        return new JsonHttpResponseHandler() {

            // Only the JSON-array form of a successful reply is handled. The order matters: the
            // fields are parsed first because setUpClient reads them, and listeners hear of
            // success only after every setup step.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                logger().i(TAG, "syncClient - onSuccess JSONArray response" + response);

                extractJsonObjectFromResponse(response);

                setUpClient();
                setUpAnalytics();
                setUpAdvertisingID();

                onSuccessNotify();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                logger().i(TAG, "synClient - onFailure (JSONObject) - from API endpoint: " + API_ENDPOINT
                        + " - statusCode: " + statusCode + " - response: " + errorResponse);

                // When there is no error body, the message falls back to the code, for example
                // "statusCode=500".
                String resp;
                if(errorResponse != null) resp = errorResponse.toString();
                else resp = "statusCode=" + statusCode;
                onFailureNotify(statusCode, resp);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                logger().e(TAG, "synClient - onFailure (responseString) - from API endpoint: " + API_ENDPOINT
                        + " - statusCode: " + statusCode + " - response: " + responseString
                        + " - Throwable=" + throwable);

                // A 445 code clears the stored client ID and deletes the config file, so the next
                // sync is sent without a client ID.
                if (statusCode == 445) {
                    api.setHeadersClientID(null);
                    FileManager.delete(context, api.getFileNameConfig());
                }

                onFailureNotify(statusCode, responseString);

            }

            @Override
            public void onRetry(int retryNo) {
                Log.d(TAG, String.format("Request retry no. %d", retryNo));
            }
        };
    }

    /**
     * The expected reply is a list of pairs, such as [["/apps",{...}],["/apiClients",{...}]]. A
     * pair with an unknown type is ignored, and a repeated type overwrites the earlier one. A pair
     * that raises a JSONException is logged and skipped.
     */
    private void extractJsonObjectFromResponse(JSONArray response) {

        for (int i = 0; i < response.length(); i++) {
            try {
                JSONArray arr = (JSONArray) response.get(i);
                String type = (String) arr.get(0);

                if (type.equals("/publishers")) {
                    publisher = (JSONObject) arr.get(1);
                }
                else if (type.equals("/apps")) {
                    app = (JSONObject) arr.get(1);
                }
                else if (type.equals("/apiClients")) {
                    apiClient = (JSONObject) arr.get(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The steps share one try block, and JSONObject.get throws on a missing key. For example, an
     * app object without "name" fails inside saveInFile, so neither the app ID nor the client ID
     * is set. setUpPublisherServices catches its own errors.
     */
    private void setUpClient() {

        try {
            isAnalyticsDisabled();
            saveInFile();
            setUpAppID();
            setUpFloopClientID();
            setUpPublisherServices();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The "analytics_block" value is expected to be a JSON boolean and is passed straight to the
     * analytics manager.
     */
    private void isAnalyticsDisabled() throws JSONException{
        Boolean isDisable = (Boolean) app.get("analytics_block");
        analyticsManager().setAnalyticsStatus(isDisable);
    }

    /**
     * This writes the config file that ParentalGate later reads for "useParentalGate".
     */
    private void saveInFile() throws JSONException {

        JSONObject obj = new JSONObject();
        obj.put("uid", apiClient.get("uid"));
        obj.put("appID", apiClient.get("appID"));
        obj.put("name", app.get("name"));
        obj.put("analytics_block",app.get("analytics_block"));
        obj.put("useParentalGate",app.get("useParentalGate"));

        logger().i(TAG, "json config file saved="+obj);

        FileManager.writeFile(context, api.getFileNameConfig(), obj);

    }

    /**
     * The server-assigned "uid" is stored as the client ID used for API headers.
     */
    private void setUpFloopClientID() throws JSONException {
        api.setHeadersClientID((String) apiClient.get("uid"));
    }

    private void setUpPublisherServices() {

        try {
            JSONArray arr = (JSONArray) publisher.get("services");
            ArrayList<Object> list = new ArrayList<Object>();

            // The services are copied in order, so list index i matches array index i.
            for(int i = 0; i < arr.length(); i++) {
                list.add(i, arr.get(i));
            }

            logger().d(TAG, "service available for current publisher="+list);
            floopSDKManager().setPublisherServices(list);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUpAppID() throws JSONException {
        floopSDKManager().setAppID((String)apiClient.get(JSON_APP_ID));
    }

    /**
     * The session is started before the client record and the "startWithAppID" event are sent.
     */
    private void setUpAnalytics() {
        analyticsManager().startSessionWithClientState();
        prepareAndSendAnalyticsEvents();
    }

    private void prepareAndSendAnalyticsEvents() {
        AnalyticsClient client = prepareAnalyticsClient();
        analyticsApi().send(client);

        trackEvent("startWithAppID");
    }

    private AnalyticsClient prepareAnalyticsClient() {
        AnalyticsClient client = new AnalyticsClient();
        client.setAppKey(appKey);
        UDID udid = new UDID();
        client.setUid(udid.getUDID(context));
        return client;
    }

    private void trackEvent(String eventName) {
        analyticsManager().trackSdkEvent(eventName, null);
    }

    /**
     * The context passed to startWithAppKey must be an Activity for this cast to succeed. The Play
     * Services check only logs. The ID is fetched on a new thread because getAdvertisingIdInfo may
     * not be called on the main thread.
     */
    private void setUpAdvertisingID() {

        final Activity activity = (Activity)context;

        int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(res == ConnectionResult.SERVICE_MISSING)
            Log.e(TAG, "******** google play is not available="+res);

        new Thread(new Runnable(){
            public void run(){
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }

                // If every lookup failed, advertisingID keeps its previous value, which is null on
                // a first sync.
                if(adInfo != null) advertisingID = adInfo.getId();
                Log.d(TAG, "Google Advertising ID set to="+advertisingID);
            }

        }).start();
    }

    /**
     * This returns null until the background lookup has finished.
     */
    String getAdvertisingID() {
        return advertisingID;
    }

    private void onSuccessNotify() {
        // The status is updated before listeners are called, so a listener that checks the status
        // already sees the new state.
        floopSDKStatus().updateStatus(FloopSDKStatusEnum.FloopSdkStatusInitializedWithAppKey);
        Iterator it = observer.iterator();
        while (it.hasNext()) {
            FloopSDKListener o = (FloopSDKListener) it.next();
            o.onSuccessFloopClient();
        }
    }

    private void onFailureNotify(int statusCode, String error){
        // The status is set to Failed before notifying, and that state lets reTrySync run again.
        floopSDKStatus().updateStatus(FloopSDKStatusEnum.FloopSDKStatusFailed);

        for(int i = 0; i < observer.size(); i++){
            FloopSDKListener o = (FloopSDKListener) observer.get(i);
            o.onFailureFloopClient(statusCode, error);
        }
    }

    public void onInitializationNotify(){
        floopSDKStatus().updateStatus(FloopSDKStatusEnum.FloopSdkStatusInitializing);

        for(int i = 0; i < observer.size(); i++){
            FloopSDKListener o = (FloopSDKListener) observer.get(i);
            o.onInitializingFloopClient();
        }
    }

    // Dependencies
    private FloopSDKManager floopSDKManager() {
        return FloopSDKManager.sharedInstance();
    }

    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }

    private AnalyticsManager analyticsManager() {
        return FloopSDKManager.sharedInstance().analyticsManager();
    }

    private AnalyticsApiHelper analyticsApi() {
        return FloopSDKManager.sharedInstance().analyticsApi();
    }

    private FloopSDKStatus floopSDKStatus() {return FloopSDKManager.sharedInstance().floopSDKStatus(); }
}
