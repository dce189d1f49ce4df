/*
 * Collects device details for a session. The device id is read once at construction through UDID,
 * while OS version and model are read from Build each time toJSON runs. toJSON emits all four
 * values, including the fixed platform string, and toString returns just the device id.
 */
package com.alnevia.android.sdk.models.analytics;

import android.content.Context;
import android.os.Build;

import com.alnevia.android.sdk.FloopSDKLogger;
import com.alnevia.android.sdk.FloopSDKManager;
import com.alnevia.android.sdk.utils.UDID;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsSessionClientInfo {

  private static final String JSON_DEVICE_ID = "udid";
  private static final String JSON_OS_VERSION = "osVersion";
  private static final String JSON_PLATFORM = "platform";
  private static final String JSON_HARDWARE_VERSION = "hardwareVersion";

  private static AnalyticsSessionClientInfo deviceInfo = null;
  private String platform = "Android";
  private String deviceID;
  private String osVersion;
  private String hardwareVersion;

  /**
   * UDID.getUDID needs the Context to produce the id, which is logged at info level when the
   * object is built.
   */
  public AnalyticsSessionClientInfo(Context context) {
    UDID udid = new UDID();
    this.deviceID = udid.getUDID(context);
    logger().i(">>>>", "Device ID : " + deviceID);
  }

  private String getDeviceInfo() {
    return deviceID;
  }

  private String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  private String getHardwareVersion() {
    return Build.MODEL;
  }

  /**
   * The udid key written here is the one AnalyticsSession strips out of its own JSON.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(JSON_DEVICE_ID, deviceID);
    json.put(JSON_OS_VERSION, getOsVersion());
    json.put(JSON_PLATFORM, platform);
    json.put(JSON_HARDWARE_VERSION, getHardwareVersion());
    return json;
  }

  @Override
  public String toString() {
    return deviceID;
  }

  private static FloopSDKLogger logger() {
    return FloopSDKManager.sharedInstance().logger();
  }

}
