/*
 * Holds the SDK's current lifecycle state in a lazily created singleton that is guarded by
 * double-checked locking. updateStatus logs each transition. The is* predicates classify states
 * for callers such as the sync retry guard. The ensure helpers log an error and return false when
 * the state does not match.
 */
package com.alnevia.android.sdk;

import static com.alnevia.android.sdk.FloopSDKStatusEnum.*;

public class FloopSDKStatus {

    private static final String TAG = "FloopSDKStatus";

    private static FloopSDKStatus instance;

    /**
     * Every instance starts in NotInitialized.
     */
    private FloopSDKStatusEnum status = FloopSdkStatusNotInitialized;

    private FloopSDKStatus() {}

    public static FloopSDKStatus sharedInstance() {
        if (instance == null) {
            synchronized (FloopSDKStatus.class) {
                if (instance == null) {
                    instance = new FloopSDKStatus();
                }
            }
        }
        return instance;
    }

    public FloopSDKStatusEnum status() { return this.status; }

    public String statusDesc() { return statusDescription(status); }

    public void updateStatus(FloopSDKStatusEnum status) {
        logger().d(TAG, "FloopSDKManager update from="+this.status+" to="+status);
        this.status = status;
    }

    public Boolean isInitialized() { return (status() == FloopSdkStatusInitializedWithAppKey); }

    public boolean isOffline() { return (status() == FloopSdkStatusInitializedWithNoAppKey); }

    public Boolean isInitializing() { return (status() == FloopSdkStatusInitializing); }

    /**
     * Three states count as "not initialized": Failed, NotInitialized and InitializedWithNoAppKey.
     * Initializing returns false, so a sync in flight is excluded.
     */
    public Boolean isNotInitialized() {
        return (status() == FloopSdkStatusNotInitialized || status() == FloopSDKStatusFailed || status() == FloopSdkStatusInitializedWithNoAppKey);
    }

    public Boolean ensureInitialized() {
        return ensureStatus(FloopSdkStatusInitializedWithAppKey);
    }

    private Boolean ensureStatusGreaterThan(FloopSDKStatusEnum status) {
        // This compares by declaration order in FloopSDKStatusEnum. For example, with the current
        // state Initializing and the argument NotInitialized, the result is positive, so it logs
        // an error and returns false.
        if (status().compareTo(status) > 0) {
            invalidStatusError(status);
            return false;
        }
        return true;
    }

    private boolean ensureStatus(FloopSDKStatusEnum status) {
        if (status() != status) {
            invalidStatusError(status);
            return false;
        }
        return true;
    }

    private void invalidStatusError(FloopSDKStatusEnum expectedStatus)
    {
        logger().e(TAG, "Invalid status: expected " + expectedStatus + ", but is " + status());
    }

    /**
     * Each state is mapped to a short label, and any state added later falls through to a message
     * that names it.
     */
    private String statusDescription(FloopSDKStatusEnum status) {
        String desc;

        switch (status) {
            case FloopSDKStatusFailed:
                desc = "Error";
                break;
            case FloopSdkStatusNotInitialized:
                desc = "NotInitialized";
                break;
            case FloopSdkStatusInitializing:
                desc = "Initializing";
                break;
            case FloopSdkStatusInitializedWithAppKey:
                desc = "Initialized";
                break;
            case FloopSdkStatusInitializedWithNoAppKey:
                desc = "InitializedWithoutAppKey";
                break;
            default:
                desc = "status description not implemented for " + status;
        }

        return desc;
    }

    //dependencies
    private FloopSDKLogger logger() {
        return FloopSDKManager.sharedInstance().logger();
    }
}
