package com.melrovik.accd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// ConnectivityChecker tells whether the device has a network connection
public class ConnectivityChecker {
    private static Context context;

    // init hands the checker the application context, once
    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
