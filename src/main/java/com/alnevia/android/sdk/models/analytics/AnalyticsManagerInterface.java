/*
 * Common contract for analytics models: a JSON form plus their API path.
 */
package com.alnevia.android.sdk.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public interface AnalyticsManagerInterface {

  public JSONObject toJSON() throws JSONException;
  public String getApiEndPoint();

}
