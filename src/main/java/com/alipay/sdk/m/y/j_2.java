/*
 * Classifies the active network as one of the NetworkType codes. The result is none when the
 * Context or the active network is missing, and there are separate codes for Wi-Fi and mobile. A
 * further code marks Wi-Fi when a SIM is present, CHANGE_NETWORK_STATE is granted and mobile data
 * is on. The mobile-data check calls ConnectivityManager's getMobileDataEnabled through
 * reflection, and any failure in that block goes to g_2.a while the plain Wi-Fi code is kept.
 */
package com.alipay.sdk.m.y;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

public class j_2 {
    public static String a(Context context) {
        if (context == null)
            return NetworkType.NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return NetworkType.NONE;
        String result = NetworkType.NONE;
        // Any other type keeps NetworkType.NONE.
        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI)
            result = NetworkType.WIFI;
        else if (type == ConnectivityManager.TYPE_MOBILE)
            result = NetworkType.MOBILE;
        // Only a Wi-Fi result goes on to the SIM and mobile-data checks; none and mobile return
        // here.
        if (!NetworkType.WIFI.equals(result)) {
            return result;
        } else {
            // On Wi-Fi, report the extra code when a SIM is present, the permission is granted and mobile data is on
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                boolean simPresent = TelephonyManager.SIM_STATE_ABSENT != telephonyManager.getSimState();
                boolean canChangeNetwork = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE);
                Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true);
                // If the reflected call returns null, unboxing in the condition below throws, so
                // the result stays Wi-Fi.
                Boolean mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
                if (simPresent && canChangeNetwork && mobileDataEnabled)
                    result = NetworkType.WIFI_WITH_MOBILE_DATA;
            } catch (Throwable e) {
                g_2.a(e);
            }
        }
        return result;
    }

    public static class NetworkType {
        public static String MOBILE = "1";
        public static String WIFI_WITH_MOBILE_DATA = "3";
        public static String NONE = "0";
        public static String WIFI = "2";
    }
}
