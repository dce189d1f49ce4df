/*
 * Callbacks for a left-button click with its Activity and a right-button tap.
 */
package com.alnevia.android.sdk;

import android.app.Activity;

public interface WebViewButtonListener {
    void onLeftButtonClicked(Activity activity);
    void onRightButtonTapped();
}
