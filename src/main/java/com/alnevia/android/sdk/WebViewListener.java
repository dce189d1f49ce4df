package com.alnevia.android.sdk;

/**
 * Callbacks of a web feature's screen: its page starting, finishing or failing, and its closing.
 */
public interface WebViewListener {
    void onPageStartedWebView();
    void onPageFinishedWebView();
    void onCloseWebView();
    void onFailureWebView(String url, int status, String message);
}
