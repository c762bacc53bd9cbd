/*
 * Processor for face detection alone. a() accepts only a BIO_FACE context whose params set
 * K_FACEDETECT_ONLY to true, and e() supplies a detector that is built on first use and cached in
 * the field. When av.b() is false, e() returns null and builds nothing.
 */
package com.alibaba.security.biometrics.build;

import android.os.Bundle;

import com.alibaba.security.biometrics.AuthContext;
import com.alibaba.security.biometrics.liveness.face.LivenessDetector;

/**
 * 仅做人脸检测的处理器
 */
public class FaceDetectOnlyProcessor extends o
                                     implements LivenessDetector.a_2 {
    protected LivenessDetector mLivenessDetector;

    @Override
    protected boolean a(AuthContext authContext) {
        // A missing K_FACEDETECT_ONLY reads as false, so the context is rejected.
        return authContext != null && authContext.getAuthParams() != null
               && authContext.getAuthType() == AuthContext.AuthType.BIO_FACE
               && authContext.getAuthParams().getBoolean(
                       "K_FACEDETECT_ONLY");
    }

    @Override
    protected LivenessDetector e(AuthContext authContext) {
        if (!av.b()) {
            return null;
        }
        // Built once and cached, once it has initialised, so later calls return the same detector
        // whatever authContext is passed.
        if (mLivenessDetector == null) {
            ay config = new ay();
            config.c(100f);
            config.a(60 * 1000L);
            mLivenessDetector = new l(config);
            mLivenessDetector.setDetectListener(this);
            Bundle params = new Bundle();
            params.putFloat("validRegionTop", 0.15f);
            params.putFloat("validRegionBottom", 0.85f);
            boolean ret = mLivenessDetector.init(authContext.getContext(), params);
            if (!ret) {
                //首次初始化失败时重试一次
                ret = mLivenessDetector.init(authContext.getContext(), params);
            }
            if (!ret) {
                // Dropped, so the next call builds the detector again.
                mLivenessDetector = null;
                throw new RuntimeException("Unable to init FaceLivenessDetector");
            }
            // Reset and AIMLESS mode are set only on the first build, not on each later call.
            mLivenessDetector.reset();
            mLivenessDetector.changeDetectType(LivenessDetector.DetectType.AIMLESS);
        }
        return mLivenessDetector;
    }

    /**
     * All three listener callbacks ignore what the detector reports.
     */
    @Override
    public void a(int detectType, Bundle bundle) {
    }

    @Override
    public void b(int detectType, Bundle bundle) {
    }

    @Override
    public void c(int detectType, Bundle bundle) {
    }
}
