/*
 * Tracks one SDK feature's lifecycle as a string state that starts at NOT_INITIALIZED, logging
 * each change under the owner's tag.
 */
package com.alnevia.android.sdk;

public class FloopSDKFeatureStatus {

    private static final String TAG = FloopSDKFeatureStatus.class.getSimpleName();
    static String STATUS_NOT_INITIALIZED = "NOT_INITIALIZED";
    static String STATUS_INITIALIZED = "INITIALIZED";
    static String STATUS_INITIALIZING = "INITIALIZING";
    static String STATUS_FAILED = "FAILED";

    private String tag;
    private String status = STATUS_NOT_INITIALIZED;

    FloopSDKFeatureStatus(String tag) {
        this.tag = tag;
    }

    String status() {
        return status;
    }

    /**
     * No transition is checked; any string is accepted and replaces the current state.
     */
    void updateStatus(String status) {
        logger().d(TAG, "[STATUS FEATURE] " + this.tag + ": update status from=" + this.status + " to="  + status);
        this.status = status;
    }

    public Boolean isInitialized() {
        return status().equals(STATUS_INITIALIZED);
    }

    public Boolean isInitializing() {
        return status().equals(STATUS_INITIALIZING);
    }

    /**
     * FAILED also counts as not initialized, so this is true both before any init and after a
     * failure.
     */
    public Boolean isNotInitialized() {
        return status().equals(STATUS_NOT_INITIALIZED) || status().equals(STATUS_FAILED);
    }

    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }
}
