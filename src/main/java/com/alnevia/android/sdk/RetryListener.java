/*
 * Callbacks fired on each scheduled retry and when retrying stops.
 */
package com.alnevia.android.sdk;

interface RetryListener {
    void retry();
    void stopRetry();
}
