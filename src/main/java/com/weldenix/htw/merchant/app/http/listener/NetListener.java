/*
 * Reports whether an active network exists and is connected; no active network counts as not
 * connected.
 */
package com.weldenix.htw.merchant.app.http.listener;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetListener {

    public static boolean isConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
