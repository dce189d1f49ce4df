/*
 * Describes one analytics session and serializes it for sending. Callers set uid, client version,
 * start date and an AnalyticsSessionClientInfo. toJSON then writes the first three directly and
 * the client info as a nested object with its device id removed.
 */
package com.alnevia.android.sdk.models.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSession implements AnalyticsManagerInterface {

  private static final String API_ENDPOINT = "/analyticsSessions/";
  private static final String JSON_UID = "uid";
  private static final String JSON_CLIENT_VERSION = "clientVersion";
  private static final String JSON_START_DATE = "startDate";
  private static final String JSON_EVENT = "event";
  private static final String JSON_ANALYTICS_SESSION_CLIENT_STATE_OBJECT = "clientState";
  private static final String JSON_ANALYTICS_SESSION_CLIENT_INFO_OBJECT = "clientInfo";
  private String uid;
  private String clientVersion;
  private Date startDate;
  private HashMap events;
  private AnalyticsSessionClientInfo clientInfo;

  private SimpleDateFormat dateFormatLocal;
  private SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

  // constructor
  public AnalyticsSession() {
    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));    // Set to UTC time zone
    dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
  }

  public String getClientVersion() {
    return this.clientVersion;
  }

  public void setClientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
  }

  /**
   * The value passed to setStartDate.
   */
  public Date getStartDate() {
    return this.startDate;
  }

  public void setStartDate(Date date) {
    this.startDate = date;
  }

  public HashMap getEvents() {
    return this.events;
  }

  public void setEvents(HashMap event) {
    this.events = event;
  }

  public String getUid() {
    return this.uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public void setClientInfo(AnalyticsSessionClientInfo clientInfo) {
    this.clientInfo = clientInfo;
  }

  /**
   * Requires setClientInfo to have been called first, or clientInfo.toJSON throws a
   * NullPointerException. The removed key matches the udid key that AnalyticsSessionClientInfo
   * writes. The nested object therefore carries OS version, platform and hardware version but no
   * device id.
   */
  private JSONObject getClientInfo() throws JSONException {
    JSONObject client = clientInfo.toJSON();
    client.remove("udid");     // drop the device id
    return client;
  }

  /**
   * A null uid, client version or start date drops its key, since org.json's put removes a key
   * given null. The start date is stored as a Date object.
   */
  @Override
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(JSON_UID, this.uid);
    json.put(JSON_CLIENT_VERSION, getClientVersion());
    json.put(JSON_START_DATE, getStartDate());
    json.put(JSON_ANALYTICS_SESSION_CLIENT_INFO_OBJECT, getClientInfo());

    return json;
  }

  @Override
  public String getApiEndPoint() {
    return API_ENDPOINT;
  }

}
