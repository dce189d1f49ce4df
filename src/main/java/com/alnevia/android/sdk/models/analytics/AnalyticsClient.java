/*
 * Holds the app key and device uid that the caller sets. toJSON writes them under the keys appKey
 * and uid, and getApiEndPoint names the path for the record.
 */
package com.alnevia.android.sdk.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client record posted to /analyticsClients/: the app key and the device id.
 */
public class AnalyticsClient implements AnalyticsManagerInterface {

  private static final String API_ENDPOINT = "/analyticsClients/";
  private static final String JSON_APP_KEY = "appKey";
  private static final String JSON_UID = "uid";

  private String appKey;
  private String uid;

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  @Override
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    // org.json's put with a null value removes the key, so an unset appKey or uid is left out of
    // the JSON rather than sent as null.
    json.put(JSON_APP_KEY, this.appKey);
    json.put(JSON_UID, this.uid);
    return json;
  }

  @Override
  public String getApiEndPoint() {
    return API_ENDPOINT;
  }
}
