/* Plain stand-in for the face-verification SDK, which no registry serves: a face detector
 * with its settings; init keeps the params. */
package com.alibaba.security.biometrics.build;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.security.biometrics.liveness.face.LivenessDetector;

public class l extends LivenessDetector {
    final ay config;
    Bundle params;

    public l(ay config) {
        this.config = config;
    }

    @Override
    public boolean init(Context context, Bundle params) {
        this.params = params;
        return context != null;
    }

    @Override
    public void reset() {
        detectType = null;
    }
}
