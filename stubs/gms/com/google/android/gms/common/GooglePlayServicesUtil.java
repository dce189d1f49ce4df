/*
 * Stand-in for Google Play services' availability check, which is not served here. This machine
 * has no Play services, so the answer is always SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
