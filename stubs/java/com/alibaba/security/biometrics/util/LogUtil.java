/* Plain stand-in for the face-verification SDK, which no registry serves: its log. */
package com.alibaba.security.biometrics.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "Biometrics";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
