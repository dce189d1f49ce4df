/*
 * Stores analytics objects as JSON text rows in a local SQLite table so they can be read back in
 * batches and deleted afterwards. create serializes an object with its toJSON and stamps the row
 * with the current time in milliseconds. getEvents reads up to 20 of the oldest rows as id-to-JSON
 * pairs, cleanEvents or delete removes rows by those ids, and count reports how many rows remain.
 * The table is created once in onCreate under schema version 1.
 */
package com.alnevia.android.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnevia.android.sdk.FloopSDKLogger;
import com.alnevia.android.sdk.FloopSDKManager;
import com.alnevia.android.sdk.models.analytics.AnalyticsManagerInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class AnalyticsEventDataBaseHelper extends SQLiteOpenHelper {
  private static final String DB_NAME = "events.sqlite";
  private static final int VERSION = 1;
  /**
   * Kept as a string because SQLiteDatabase.query takes its limit as text; it caps a single
   * getEvents call at 20 rows.
   */
  private static final String BATCH_EVENTS_NUMBER = "20";
  private static final String TABLE_EVENT_ANALYTICS = "events";
  private static final String COLUMN_EVENT_ANALYTICS_ID = "_id";
  private static final String COLUMN_EVENT_ANALYTICS_EVENT = "event";
  private static final String COLUMN_EVENT_ANALYTICS_RECORD_DATE = "record";
  private static final String TAG = "AnalyticsEventDataBaseHelper";

  public AnalyticsEventDataBaseHelper(Context context) {
    super(context, DB_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    logger().i(TAG, "onCreate was execute to create sqlite database");
    db.execSQL("create table " + TABLE_EVENT_ANALYTICS + " ("
            + COLUMN_EVENT_ANALYTICS_ID + " integer primary key autoincrement, "
            + COLUMN_EVENT_ANALYTICS_EVENT + " text not null, "
            + COLUMN_EVENT_ANALYTICS_RECORD_DATE + " integer" + ")"
    );

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Returns the new row id, or -1 if SQLiteDatabase.insert fails; a JSONException from toJSON
   * propagates before anything is written.
   */
  public long create(AnalyticsManagerInterface analyticsObject) throws JSONException {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_EVENT_ANALYTICS_EVENT, analyticsObject.toJSON().toString());
    cv.put(COLUMN_EVENT_ANALYTICS_RECORD_DATE, new Date().getTime()); //Get the current date
    return getWritableDatabase().insert(TABLE_EVENT_ANALYTICS, null, cv);
  }

  public HashMap getEvents() {
    HashMap events = new HashMap();
    // Rows are ordered by record time ascending and limited to BATCH_EVENTS_NUMBER, so the oldest
    // events are picked; column 0 is _id and column 1 is event, matching the create table order.
    // The keys are Long row ids that can be passed straight to cleanEvents.
    Cursor cursor = getReadableDatabase().query(TABLE_EVENT_ANALYTICS,
            null, null, null,null, null, COLUMN_EVENT_ANALYTICS_RECORD_DATE + " asc", BATCH_EVENTS_NUMBER);
    // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is skipped
    // and an empty map is returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      events.put(cursor.getLong(0), cursor.getString(1));
      cursor.moveToNext();
    }
    cursor.close();
    return events;
  }

  public int count() {
    Cursor counter = getReadableDatabase().rawQuery("select count(*) from " + TABLE_EVENT_ANALYTICS, null);
    counter.moveToFirst();
    int count = counter.getInt(0);
    counter.close();
    return count;
  }

  /**
   * Issues one delete per key, so an empty list does nothing, and an id with no matching row
   * deletes nothing.
   */
  public void cleanEvents(ArrayList<Long> keys) {
    for(Long key : keys) {
      delete(key);
    }
  }

  public void delete(Long id) {
    getWritableDatabase().delete(TABLE_EVENT_ANALYTICS, COLUMN_EVENT_ANALYTICS_ID + " = " + id, null);
  }

  private static FloopSDKLogger logger() {
    return FloopSDKManager.sharedInstance().logger();
  }

}
