/*
 * Posts analytics data as JSON to one of three fixed endpoints, each followed by the client ID
 * that the API manager holds. sendBatchEvents posts a list of events and reports the outcome to
 * the queue manager, while send posts one object that names its own endpoint and only logs the
 * outcome. Both methods build the URL, encode the body, set the JSON content type and the shared
 * headers, and then hand the request to the API manager's post. Any exception thrown while
 * preparing a request is printed and swallowed, so callers get no signal of it.
 */
package com.alnevia.android.sdk;

import com.alnevia.android.sdk.models.analytics.AnalyticsManagerInterface;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsApiHelper {

    private static final String TAG = "AnalyticsApiHelper";

    /**
     * buildEndPoint accepts only these three exact strings, including both slashes.
     */
    private static final String API_ENDPOINT_CLIENT = "/analyticsClients/";
    private static final String API_ENDPOINT_SESSION = "/analyticsSessions/";
    private static final String API_ENDPOINT_EVENT = "/analyticsEvents/";

    /**
     * Created on the first call to sharedInstance and reused after that.
     */
    private static AnalyticsApiHelper instance = null;

    public static AnalyticsApiHelper sharedInstance() {
        if (null == instance) {
            instance = new AnalyticsApiHelper();
        }
        return instance;
    }

    /**
     * The raw list goes straight to the API manager's encoder. The response handler then calls
     * onAnalyticsSuccess or onAnalyticsFailure on the queue manager. If preparing the request
     * throws, the catch prints the exception and nothing is posted, so the queue manager hears
     * nothing.
     */
    public void sendBatchEvents(ArrayList analyticsEvents){
        try {
            String url = buildEndPoint(API_ENDPOINT_EVENT);
            StringEntity httpEntity = prepareRequestBody(analyticsEvents);
            httpEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            Header[] headers = floopSDKApiManager().prepareHttpHeaders(floopSDKApiManager().getRequestHeaders());
            floopSDKApiManager().post(null, url, headers, httpEntity, "application/json", jsonHttpAnalyticsEventResponse());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The object supplies both its endpoint and its JSON body. An endpoint outside the three known
     * paths makes buildEndPoint throw, and nothing is sent. The outcome is only logged and never
     * reaches the queue manager.
     */
    public void send(AnalyticsManagerInterface analyticsManagerObj) {
        try {
            String url = buildEndPoint(analyticsManagerObj.getApiEndPoint());
            StringEntity httpEntity = prepareRequestBody(analyticsManagerObj.toJSON());
            httpEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
            Header[] headers = floopSDKApiManager().prepareHttpHeaders(floopSDKApiManager().getRequestHeaders());
            floopSDKApiManager().post(null, url, headers, httpEntity, "application/json", jsonHttpResponse() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  === Private methods
    private String buildEndPoint(String apiEndPoint) throws Exception {
        // Matches the given path to its constant, then appends the client ID and a slash. For
        // example, "/analyticsEvents/" with client ID "abc" gives "/analyticsEvents/abc/". Any
        // other path throws, and a null path throws NullPointerException from equals.
        String url = null;
        if (apiEndPoint.equals(API_ENDPOINT_EVENT)){
            url = API_ENDPOINT_EVENT;
        }else{
            if (apiEndPoint.equals(API_ENDPOINT_SESSION)){
                url = API_ENDPOINT_SESSION;
            }else{
                if (apiEndPoint.equals(API_ENDPOINT_CLIENT)){
                    url = API_ENDPOINT_CLIENT;
                }else{
                    throw new Exception("not supported api endpoint");
                }
            }
        }
        // A null client ID is concatenated as the text "null".
        url += floopSDKApiManager().getHeadersClientID() + "/";
        return url;
    }

    /**
     * Which overload runs depends on the argument's static type: a JSONObject from send, or a list
     * from sendBatchEvents.
     */
    private StringEntity prepareRequestBody(JSONObject params) {
        return floopSDKApiManager().encodeEntityBody(params);
    }

    private StringEntity prepareRequestBody(ArrayList list) {
        return floopSDKApiManager().encodeEntityBody(list);
    }

    /**
     * Handler for batch sends. Every success and failure overload it defines reports to the queue
     * manager, whether the body is a JSON object, a JSON array or plain text.
     */
    private ResponseHandlerInterface jsonHttpAnalyticsEventResponse() {
        return new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {

                logger().d(TAG, "jsonHttpAnalyticsEventResponse - sync Events Analytics - onSuccess JSONObject response"+ response);
                // Notify the queue manager that the batch was sent
                floopQueueManager().onAnalyticsSuccess();
            }

            // A JSON array body also counts as a successful batch.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                logger().d(TAG, "jsonHttpAnalyticsEventResponse - sync Events Analytics - onSuccess JSONArray response"+ response);
                floopQueueManager().onAnalyticsSuccess();
            }

            // Failure with a body that is not JSON, such as an error page.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                logger().e(TAG, "jsonHttpAnalyticsEventResponse - sync analytics events failed - statusCode="+ statusCode + " - responseString="+ responseString + " - throwable="+ throwable);
                floopQueueManager().onAnalyticsFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                logger().e(TAG, "jsonHttpAnalyticsEventResponse - sync analytics events failed - statusCode="+ statusCode + " - errorResponse="+ errorResponse + " - throwable="+ throwable);
                floopQueueManager().onAnalyticsFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                logger().e(TAG, "jsonHttpAnalyticsEventResponse - sync analytics events failed - statusCode="+ statusCode + " - errorResponse="+ errorResponse + " - throwable="+ throwable);
                floopQueueManager().onAnalyticsFailure();
            }
        };
    }

    /**
     * Handler for single-object sends. It only logs, and of the success overloads it overrides
     * only the JSONObject one.
     */
    private ResponseHandlerInterface jsonHttpResponse() {
        return new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                logger().d(TAG, "jsonHttpResponse - syncAnalytics - onSuccess JSONObject response"+ response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                logger().e(TAG, "jsonHttpAnalyticsEventResponse - sync analytics events failed - statusCode="+ statusCode + " - responseString="+ responseString + " - throwable="+ throwable);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                logger().e(TAG, "jsonHttpAnalyticsEventResponse - sync analytics events failed - statusCode="+ statusCode + " - errorResponse="+ errorResponse + " - throwable="+ throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                logger().e(TAG, "jsonHttpAnalyticsEventResponse - sync analytics events failed - statusCode="+ statusCode + " - errorResponse="+ errorResponse + " - throwable="+ throwable);
            }
        };
    }

    // === helper Methods ===
    private FloopSDKApiManager floopSDKApiManager() {
        // Collaborators are fetched from the SDK manager on every call instead of being kept in
        // fields. This follows whatever instance that manager returns at the time.
        return FloopSDKManager.sharedInstance().floopSDKApiManager();
    }

    private final FloopSDKQueueManager floopQueueManager(){
        return FloopSDKManager.sharedInstance().queueManager();
    }

    private static FloopSDKLogger logger(){
        return FloopSDKManager.sharedInstance().logger();
    }

}
