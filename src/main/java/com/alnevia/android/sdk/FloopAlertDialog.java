/*
 * Builds a platform AlertDialog carrying the given message and title once, in the constructor;
 * getDialog returns that same prebuilt instance on each call.
 */
package com.alnevia.android.sdk;

import android.app.AlertDialog;
import android.content.Context;

class FloopAlertDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder builder;

    FloopAlertDialog(Context context, String msg, String title) {
        builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setTitle(title);

        dialog = builder.create();
    }
    public AlertDialog getDialog(){
        return dialog;
    }
}
