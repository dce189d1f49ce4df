/*
 * Stand-in for Google Play services' ConnectionResult, which is not served here: the status the
 * SDK compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
}
