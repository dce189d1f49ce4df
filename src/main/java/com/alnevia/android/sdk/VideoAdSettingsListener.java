/*
 * Callbacks for the settings request: initializing, success, and failure with error text.
 */
package com.alnevia.android.sdk;

interface VideoAdSettingsListener {
    void onInitializingAdSettings();
    void onSuccessAdSettings();
    void onFailureAdSettings(String error);
}
