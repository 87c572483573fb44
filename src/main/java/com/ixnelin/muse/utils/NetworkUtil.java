/*
 * Answers, from the Android ConnectivityManager, whether the device has any usable network, a
 * non-mobile one, or a non-Wi-Fi one. Each method swallows every exception and then returns false.
 */
package com.ixnelin.muse.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    // check if we have internet access
    public static boolean hasInternetAccess(Context context) {
        boolean hasInternetAccess = false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager.getActiveNetworkInfo();
            NetworkInfo wifi = conManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = conManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Both the Wi-Fi and mobile entries must exist; on a device lacking either, the
            // resulting exception is caught and false is returned. Then one of them must be
            // available and the active network connected or connecting.
            if (wifi.isAvailable() || mobile.isAvailable()) {
                if (info != null && info.isConnectedOrConnecting())
                    hasInternetAccess = true;
            }
        } catch (Exception ex) {

        }

        return hasInternetAccess;
    }

    // check if we have wifi
    public static boolean hasWifiInternetAccess(Context context) {
        boolean hasWifiInternetAccess = false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager.getActiveNetworkInfo();
            NetworkInfo wifi = conManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isAvailable()) {
                // Wi-Fi must be available, yet the active network only has to be something other
                // than mobile, so any non-mobile active type counts.
                if (info != null && info.isConnectedOrConnecting()
                        && info.getType() != ConnectivityManager.TYPE_MOBILE)
                    hasWifiInternetAccess = true;
            }
        } catch (Exception ex) {

        }

        return hasWifiInternetAccess;
    }

    // check if we have 3g
    public static boolean has3gInternetAccess(Context context) {
        boolean has3gInternetAccess = false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager.getActiveNetworkInfo();
            NetworkInfo mobile = conManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isAvailable()) {
                // Mirrors the Wi-Fi check: mobile must be available and the active network may be
                // of any type but Wi-Fi.
                if (info != null && info.isConnectedOrConnecting()
                        && info.getType() != ConnectivityManager.TYPE_WIFI)
                    has3gInternetAccess = true;
            }
        } catch (Exception ex) {

        }

        return has3gInternetAccess;
    }
}
