package com.alnevia.android.sdk;

/**
 * Callbacks for the SDK client's own initialization. Features implement these to start work once
 * the client is ready.
 */
public interface FloopSDKListener {
    /**
     * SDK initialize with success
     */
    void onSuccessFloopClient();

    /**
     * Failure durring the SDK initialization
     */
    void onFailureFloopClient(int statusCode, String responseString);

    /**
     * SDK is in initialization process
     */
    void onInitializingFloopClient();
}
