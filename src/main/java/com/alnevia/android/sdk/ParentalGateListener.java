/*
 * Callback set for the three outcomes of showing a parental gate.
 */
package com.alnevia.android.sdk;

public interface ParentalGateListener {
    void onSuccessAnswer();
    void onFailureAnswer();
    void onError();
}
