/* Plain stand-in for the face-verification SDK, which no registry serves: a processor that
 * runs a face detector; it handles a request when the detector can be set up. */
package com.alibaba.security.biometrics.build;

import com.alibaba.security.biometrics.AuthContext;
import com.alibaba.security.biometrics.liveness.face.LivenessDetector;

public abstract class o extends d_2 {
    /** The detector, or null when the device cannot run it. */
    protected abstract LivenessDetector e(AuthContext authContext);

    @Override
    protected boolean b(AuthContext authContext) {
        return e(authContext) != null;
    }
}
