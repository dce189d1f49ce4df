/*
 * Stand-in for Google Play services' exception, which is not served here: Play services are absent.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
