/*
 * Holds the fields of one analytics event and turns them into a JSONObject for storage or sending.
 * Callers fill it through the setters and then call toJSON, which writes each field under a fixed
 * key and nests the attached session's own JSON under the session key. getApiEndPoint supplies the
 * fixed API path for events.
 */
package com.alnevia.android.sdk.models.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements AnalyticsManagerInterface {
  /**
   * Returned by getApiEndPoint and shared by every event instance.
   */
  private static final String API_ENDPOINT = "/analyticsEvents/";
  private static final String JSON_UID = "uid";
  private static final String JSON_CATEGORY = "category";
  private static final String JSON_DATE = "date";
  private static final String JSON_EVENT_NAME = "eventName";
  private static final String JSON_FUNNEL_NAME = "funnelName";
  private static final String JSON_FUNNEL_VARIANT = "funnelVariant";
  private static final String JSON_SESSION_ID = "sessionID";
  private static final String JSON_SOURCE = "source";
  private static final String JSON_PARAMS = "params";
  private static final String JSON_ANALYTICS_SESSION_OBJECT = "session";

  private String uid;
  private String category;
  private Date date;
  private String eventName;
  private String funnelName;
  private String funnelVariant;
  private String sessionID;
  private String source;
  private JSONArray params;
  private AnalyticsSession session;

  private SimpleDateFormat dateFormatLocal;
  private SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

  // constructor
  public AnalyticsEvent() {
    // Only the GMT formatter is set to UTC. The local one keeps the device zone.
    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));    // Set to UTC time zone
    dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
  }

  // getters
  public String getUid() {
    return this.uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getCategory() {
    return this.category;
  }

  /**
   * The value passed to setDate.
   */
  public Date getDate() {
    return this.date;
  }

  public String getEventName() {
    return this.eventName;
  }

  public String getFunnelName() {
    return this.funnelName;
  }

  public String getFunnelVariant() {
    return this.funnelVariant;
  }

  public String getSessionID() {
    return this.sessionID;
  }

  public String getSource() {
    return this.source;
  }

  public JSONArray getParams() {
    return this.params;
  }

  public AnalyticsSession getSession() {
    return this.session;
  }

  // setters
  public void setCategory(String category) {
    this.category = category;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public void setFunnelName(String funnelName) {
    this.funnelName = funnelName;
  }

  public void setFunnelVariant(String funnelVariant) {
    this.funnelVariant = funnelVariant;
  }

  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  public void setSource(String source) {
    this.source = source;
  }

  /**
   * The array reference is stored as given, so later changes to the same JSONArray show up in the
   * next toJSON.
   */
  public void setParams(JSONArray params) {
    this.params = params;
  }

  public void setSession(AnalyticsSession session) {
    this.session = session;
  }

  /**
   * With Android's org.json, put given a null value removes the key, so unset fields are left out
   * of the output instead of appearing as null. The date is put as the Date object itself, not as
   * a formatted string.
   */
  @Override
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(JSON_UID, this.uid);
    json.put(JSON_CATEGORY, this.category);
    json.put(JSON_DATE, getDate());
    json.put(JSON_EVENT_NAME, this.eventName);
    json.put(JSON_FUNNEL_NAME, this.funnelName);
    json.put(JSON_FUNNEL_VARIANT, this.funnelVariant);
    json.put(JSON_SESSION_ID, this.sessionID);
    json.put(JSON_SOURCE, this.source);
    json.put(JSON_PARAMS, this.params);
    // A missing session drops the key. An attached session must have client info set, because
    // AnalyticsSession.toJSON reads it.
    json.put(JSON_ANALYTICS_SESSION_OBJECT, this.session != null ? this.session.toJSON() : null);

    return json;
  }

  @Override
  public String getApiEndPoint() {
    return API_ENDPOINT;
  }
}
