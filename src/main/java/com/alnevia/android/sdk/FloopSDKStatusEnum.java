/*
 * Lists the SDK lifecycle states. Their declaration order is the order compareTo uses.
 */
package com.alnevia.android.sdk;

public enum FloopSDKStatusEnum {
    FloopSDKStatusFailed,
    FloopSdkStatusInitializedWithNoAppKey,
    FloopSdkStatusNotInitialized,
    FloopSdkStatusInitializing,
    FloopSdkStatusInitializedWithAppKey
}
