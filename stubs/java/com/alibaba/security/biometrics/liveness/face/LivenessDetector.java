/* Plain stand-in for the face-verification SDK, which no registry serves: the face detector's
 * setup (params, detect type, listener of its detection events). */
package com.alibaba.security.biometrics.liveness.face;

import android.content.Context;
import android.os.Bundle;

public abstract class LivenessDetector {
    public enum DetectType { AIMLESS }

    /** Listener of the detector's three detection events. */
    public interface a_2 {
        void a(int detectType, Bundle bundle);

        void b(int detectType, Bundle bundle);

        void c(int detectType, Bundle bundle);
    }

    protected a_2 listener;
    protected DetectType detectType;

    public abstract boolean init(Context context, Bundle params);

    public abstract void reset();

    public void setDetectListener(a_2 listener) {
        this.listener = listener;
    }

    public void changeDetectType(DetectType type) {
        detectType = type;
    }
}
