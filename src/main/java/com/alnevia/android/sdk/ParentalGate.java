/*
 * Controls the parental gate shown before protected actions. The singleton reads "useParentalGate"
 * once, from the config file saved by a client sync, and only if the SDK is initialized at that
 * moment. init must precede load so the context and listener are set. load either reports success
 * right away or opens ParentalGateActivity. Main-looper messages carry the answer back: a message
 * of 1 means success and anything else means failure. The outcome goes to the listener and to two
 * analytics events.
 */
package com.alnevia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alnevia.android.sdk.utils.FileManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class ParentalGate implements FloopSDKListener{

    private static final String TAG = "ParentalGate";

    private ParentalGateListener listener;
    private Context context;
    /**
     * The gate is shown unless the config file holds exactly "false".
     */
    private String useParentalGate = "true";

    private static ParentalGate instance;

    // Dependencies
    private AnalyticsManager analytics() {
        return FloopSDKManager.sharedInstance().analyticsManager();
    }

    private FloopSDKApiManager floopSDKApiManager() {
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }

    private FloopSDKLogger logger() { return FloopSDKManager.sharedInstance().logger(); }

    private FloopSDKStatus floopSDKStatus() { return FloopSDKManager.sharedInstance().floopSDKStatus(); }

    private static final String ANALYTICS_FUNNEL_NAME = "ParentalGate";

    /**
     * The value is read only when the instance is created, so a sync that finishes later does not
     * change it.
     */
    private ParentalGate() {

        if (floopSDKStatus().isInitialized()) {
            String file = FileManager.readFile(FloopSDKManager.sharedInstance().getContext(), floopSDKApiManager().getFileNameConfig());

            try {
                JSONObject obj = new JSONObject(file);
                Log.e(TAG, "useParentalGate="+obj.getString("useParentalGate"));
                useParentalGate = obj.getString("useParentalGate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            logger().d(TAG, "parental mode offline");
        }

    }

    public static ParentalGate sharedInstance() {

        if(instance == null){
            instance = new ParentalGate();
        }

        return instance;

    }

    ParentalGate init(Context context, ParentalGateListener listener){
        this.context = context;
        setListener(listener);
        return this;
    }

    void setListener(ParentalGateListener listener) {
        this.listener = listener;
    }

    void load() {

        // A skipped gate lets the caller go on, as a right answer does.
        if (useParentalGate.equals("false")) {
            listener.onSuccessAnswer();
            return;
        }

        // The context given to init must be an Activity for this cast and for startActivity to
        // work.
        Activity activity = (Activity)context;

        Intent i = new Intent(activity, ParentalGateActivity.class);
        activity.startActivity(i);
    }

    /** Defining Handler object */
    public Handler _handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, String.format("Handler.handleMessage(): msg=%s", msg.what));

            // A message of 1 counts as a correct answer, and any other value counts as a failed
            // one.
            int res = msg.what;
            if (res == 1)
                onSuccessAnswer();
            else
                onFailureAnswer();

            super.handleMessage(msg);
        }
    };

    void trackParentalGateEvent(String eventName) {
        HashMap<String, String> params = new HashMap<>();
        trackParentalGateEvent(eventName, params);
    }

    void trackParentalGateEvent(String eventName, HashMap<String, String> params) {
        // The caller's map is modified in place to add "style".
        params.put("style", "math");
        analytics().trackSdkEvent(eventName, ANALYTICS_FUNNEL_NAME, params);
    }

    private void onSuccessAnswer() {
        listener.onSuccessAnswer();

        HashMap<String, String> params = new HashMap<>();
        params.put("success", "1");
        params.put("style", "math");

        // Each answer is recorded twice: once as "complete" with success 1 or 0, and once as a
        // named completion event.
        trackParentalGateEvent("complete", params);
        trackParentalGateEvent("showParentalGate:completed:succeeded");
    }

    private void onFailureAnswer() {
        listener.onFailureAnswer();

        HashMap<String, String> params = new HashMap<>();
        params.put("success", "0");
        params.put("style", "math");

        trackParentalGateEvent("complete", params);
        trackParentalGateEvent("showParentalGate:completed:failed");
    }

    private void onError() {
        listener.onError();
    }

    @Override
    public void onSuccessFloopClient() {}

    @Override
    public void onFailureFloopClient(int statusCode, String error){}

    @Override
    public void onInitializingFloopClient() {}

}
