/*
 * Holds one shared asynchronous HTTP client and the SDK's request settings, and sends GET and POST
 * requests against a base API URL made of the host plus "/api". init must run first: it stores the
 * context, optionally replaces the default host, loads a stored client id from the "settings" file
 * and captures the device language. Callers build a header map with getRequestHeaders, turn it
 * into a Header array with prepareHttpHeaders, and pass it with a body from encodeEntityBody to
 * post or get. Those two log the URL and headers before delegating to the client.
 */
package com.alnevia.android.sdk;

import android.content.Context;

import com.alnevia.android.sdk.utils.FileManager;
import com.alnevia.android.sdk.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FloopSDKApiManager {
    private static final String TAG = FloopSDKApiManager.class.getSimpleName();
    private static final String BASE_PATH_API = "api";
    private static final String HEADERS_ACCEPT = "application/json";
    private static final String HEADERS_FP_ANALYTICS_ID = "AnalyticsID";

    private String host = "https://sdk-backend.example";
    private String headersFpClientID = null, headersFpVersion = null, headersAnalyticsID = null, appName = null;
    private String acceptLanguage;
    private static final String FILE_NAME_CONFIG = "settings";

    private static volatile FloopSDKApiManager instance;
    /**
     * Static, so the circular-redirect parameter that get sets on it stays set for every later
     * request, posts included.
     */
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    private Context context;

    public static FloopSDKApiManager sharedInstance(){
        // Double-checked creation; the volatile field makes the instance written inside the lock
        // visible to other threads.
        if(instance == null){
            synchronized (FloopSDKManager.class){
                if (instance == null) {
                    instance = new FloopSDKApiManager();
                }
            }
        }
        return instance;
    }


    /**
     * Init FloopAPIManager with app related attributes
     */
    void init(Context ctx, String host) {
        this.context = ctx;
        // A null host keeps the built-in default.
        if (host != null) {
            this.host = host;
        }
        // Must follow the context assignment above, because the stored uid is read through that
        // context.
        setUpFPClientID();
        // The language code is captured once here; a later locale change is not reflected until
        // init runs again.
        acceptLanguage = Locale.getDefault().getLanguage();
    }

    /**
     * If you're client already exists, set up client id for FP-ClientID Header
     */
    private void setUpFPClientID() {
        try {
            // If the read throws, the client id keeps its previous value and only a debug line is
            // logged.
            String uid = FileManager.get(context, FILE_NAME_CONFIG,"uid");
            setHeadersClientID(uid);
        } catch (Exception e) {
            logger().d(TAG, "no existing client id found for FpClientID");
        }
    }

    public void post(Context context, String uri, Header[] headers, HttpEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
        String url = getAbsoluteUrl(uri);
        logger().d(TAG, "post - requested url=" + url);
        debugHeaders(headers);
        asyncHttpClient.post(context, url, headers, entity, contentType, responseHandler);
    }

    public void get(Context context, String uri, Header[] headers, RequestParams params, ResponseHandlerInterface responseHandler) {
        String url;
        // Any uri containing "http" is used unchanged as an absolute URL; otherwise "/apps/x/"
        // becomes host + "/api/apps/x/".
        if (uri.contains("http")) {
            url = uri;
        } else {
            url = getAbsoluteUrl(uri);
        }
        logger().d(TAG, "get - requested url=" + url);
        debugHeaders(headers);
        // allow redirects that lead back to an already visited URL
        asyncHttpClient.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        asyncHttpClient.get(context, url, headers, params, responseHandler);
    }

    String baseApiUrl() {
        // E.g. host "h" gives "h/api", so relative paths handed to getAbsoluteUrl need a leading
        // "/".
        return host + '/' + BASE_PATH_API;
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return baseApiUrl() + relativeUrl;
    }

    public StringEntity encodeEntityBody(JSONObject jsonObject) {
        // Stays null when the JSON text cannot be encoded, so callers get a null entity instead of
        // an exception.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public StringEntity encodeEntityBody(ArrayList jsonArrayOrString) {
        StringEntity entity = null;
        try {
            // Both a JSON conversion failure and an encoding failure are swallowed and leave the
            // result null.
            JSONArray jsonArray = Utils.arrayListOfStringToJsonArray(jsonArrayOrString);
            entity = new StringEntity(jsonArray.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Provide default request headers specific to SDK.
     * @return map of header names to header values
     */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", HEADERS_ACCEPT);
        // FP-Version holds whatever setHeadersFpVersion last stored, and is null until it is
        // called.
        headers.put("FP-Version", getHeadersFpVersion());
        headers.put("accept-language", getAcceptLanguage());
        // E.g. an app name "Game" gives "Game - " followed by the system http.agent property.
        headers.put("User-Agent", getAppName() + " - " + System.getProperty("http.agent"));
        // The client and analytics ids are added only when set, so the map holds four to six
        // entries.
        if (headersFpClientID != null) {
            headers.put("FP-ClientID", headersFpClientID);
        }
        if (headersAnalyticsID != null) {
            headers.put(HEADERS_FP_ANALYTICS_ID, headersAnalyticsID);
            logger().d(TAG, "setDefaultAppHeader: " + HEADERS_FP_ANALYTICS_ID + ":" + headersAnalyticsID);
        }
        return headers;
    }

    private String getAppName() {
        // Read once and cached; a failed read caches the empty string, so the file is not read
        // again.
        if (appName == null) {
            try {
                appName = FileManager.get(context, FILE_NAME_CONFIG, "name");
            } catch (Exception e) {
                logger().d(TAG, "no appName available because no file was find in storage");
                appName = "";
            }
        }
        return appName;
    }

    public Header[] prepareHttpHeaders(Map requestHeaders) {
        int i = 0;
        // Sized from the map and filled in the map's iteration order, which for a HashMap is
        // unspecified.
        Header[] headers = new Header[requestHeaders.size()];
        for (Map.Entry<String, String> entry : ((Map<String, String>) requestHeaders).entrySet()) {
            headers[i++] = new BasicHeader(entry.getKey(), entry.getValue());
        }

        return headers;
    }

    String getHeadersAnalyticsID() {
        return headersAnalyticsID;
    }

    void setHeadersAnalyticsID(String headersAnalyticsID) {
        this.headersAnalyticsID = headersAnalyticsID;
    }

    void setHeadersClientID(String headersClientID) {
        this.headersFpClientID = headersClientID;
    }

    String getHeadersClientID() {
        return this.headersFpClientID;
    }

    String getHeadersFpVersion() {
        return headersFpVersion;
    }

    String getAcceptLanguage() {
        return this.acceptLanguage;
    }

    void setHeadersFpVersion(String headersFpVersion) {
        this.headersFpVersion = headersFpVersion;
    }

    String getFileNameConfig() {
        return FILE_NAME_CONFIG;
    }

    String getHost() {
        return host;
    }

    static void debugHeaders(Header[] headers) {
        String[] serializedHeaders = serializeHeaders(headers);
        logger().d(TAG, "-------- START HEADERS --------");
        for (String serializedHeader: serializedHeaders) {
            logger().d(TAG, "headers: " + serializedHeader);
        }
        logger().d(TAG, "-------- END HEADERS --------");
    }

    static String[] serializeHeaders(Header[] arr) {
        // A null array yields an empty result, so debugHeaders logs only its start and end
        // markers.
        if (arr == null) return new String[0];
        // Names and values are interleaved: two headers give four entries, name1, value1, name2,
        // value2; i starts at -1 because each write pre-increments it.
        String[] rtn = new String[arr.length * 2];
        int i = -1;
        for (Header h: arr) {
            rtn[++i] = h.getName();
            rtn[++i] = h.getValue();
        }
        return rtn;
    }

    private FloopSDKManagerInternal floopSDKManagerInternal() {
        return FloopSDKManager.sharedInstance().floopSDKInternal();
    }

    private static FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }

}
