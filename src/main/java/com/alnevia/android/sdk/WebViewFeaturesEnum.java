package com.alnevia.android.sdk;

/**
 * The page a WebViewActivity shows, passed as its "feature" extra.
 */
enum WebViewFeaturesEnum {
    CrossPromotionGroup,
    VideoGallery,
    VideoAdPostPlay
}
