package com.alnevia.android.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online and through which kind of network.
 */
public class NetworkManager {

    private static NetworkManager instance;
    private Context context;

    public static NetworkManager sharedInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * The network type as sent in queries, such as "wifi" or "mobile", or "none" when offline.
     */
    public String getNetworkConnexion() {
        if (!isOnline()) {
            return "none";
        }
        return activeNetwork().getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
