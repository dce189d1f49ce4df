package com.alnevia.android.sdk;

/**
 * Feature-level callbacks, separate from the SDK client initialization callbacks in
 * FloopSDKListener.
 */
interface FloopSDKFeatureStatusListener {
    /**
     * SDK feature initialize with success
     */
    void onSuccessFeature();

    /**
     * Failure during the SDK feature initialization
     */
    void onFailureFeature();
}
