/*
 * Funnel names; ensureFunnel compares strings against these constant names.
 */
package com.alnevia.android.sdk;

public enum AnalyticsFunnel {
    InAppCrossPromotion,
    VideoGallery
}
