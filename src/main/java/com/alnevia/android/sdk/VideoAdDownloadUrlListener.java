/*
 * Receives the outcome of each video ad preparation: its start, its success, or its failure with a
 * message.
 */
package com.alnevia.android.sdk;

public interface VideoAdDownloadUrlListener{
    void onSuccessVideoAd();
    void onFailureVideoAd(String message);
    void onInitializingVideoAd();
}
