/* Plain stand-in for the face-verification SDK, which no registry serves: checks that the
 * app holds the CAMERA permission. */
package com.alibaba.security.biometrics.build;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class ah implements ag {
    public static final int NO_CAMERA_PERMISSION = 171;
    private final Context context;
    private int code;

    public ah(Context context) {
        this.context = context;
    }

    @Override
    public boolean a(Bundle params) {
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        code = granted ? 0 : NO_CAMERA_PERMISSION;
        return granted;
    }

    @Override
    public int a() {
        return code;
    }
}
