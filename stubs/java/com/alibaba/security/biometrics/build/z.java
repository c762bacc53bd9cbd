/* Plain stand-in for the face-verification SDK, which no registry serves: records the check's
 * events and errors in the log. */
package com.alibaba.security.biometrics.build;

import android.os.Bundle;
import android.util.Log;

import com.alibaba.security.biometrics.util.LogUtil;

public class z {
    private static final z a = new z();

    public static z c() {
        return a;
    }

    public void a(Throwable e) {
        LogUtil.e(Log.getStackTraceString(e));
    }

    public void a(String eventId, Bundle data) {
        LogUtil.d(eventId + " " + data);
    }
}
