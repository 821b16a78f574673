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
            return a_2.a;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return a_2.a;
        String result = a_2.a;
        // Any other type keeps a_2.a.
        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI)
            result = a_2.c;
        else if (type == ConnectivityManager.TYPE_MOBILE)
            result = a_2.b;
        // Every result except the Wi-Fi code returns here unchanged.
        if (!a_2.c.equals(result)) {
            return result;
        } else {
            // On Wi-Fi, report the extra code when a SIM is present, the permission is granted and mobile data is on
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                boolean simPresent = TelephonyManager.SIM_STATE_ABSENT != telephonyManager.getSimState();
                boolean canChangeNetwork = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE);
                // getMobileDataEnabled is reached by reflection. Any failure in this block,
                // including a null result failing to unbox, lands in the catch and leaves the
                // Wi-Fi code.
                Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true);
                Boolean mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
                if (simPresent && canChangeNetwork && mobileDataEnabled)
                    result = a_2.d;
            } catch (Throwable e) {
                g_2.a(e);
            }
        }
        return result;
    }

    public static class a_2 {
        public static String b = "1";
        public static String d = "3";
        public static String a = "0";
        public static String c = "2";
    }
}
