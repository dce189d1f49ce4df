/*
 * A callback interface with one success notification and one failure notification, neither taking
 * arguments.
 */
package com.alnevia.android.sdk;

interface GameEngineButtonListener {
    void onSuccess();
    void onFailure();
}
