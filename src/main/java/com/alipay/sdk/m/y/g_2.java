/*
 * Writes the given throwable to the Android log as a warning under the tag g_2.
 */
package com.alipay.sdk.m.y;

import android.util.Log;

public class g_2 {
    public static void a(Throwable throwable) {
        Log.w("g_2", throwable);
    }
}
