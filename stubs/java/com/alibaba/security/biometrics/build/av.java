/* Plain stand-in for the face-verification SDK, which no registry serves: whether the device
 * has a camera. */
package com.alibaba.security.biometrics.build;

import android.content.Context;
import android.content.pm.PackageManager;

public class av {
    private static Context context;

    public static void a(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean b() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
