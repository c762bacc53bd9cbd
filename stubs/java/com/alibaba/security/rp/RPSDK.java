/* Plain stand-in for the face-verification SDK, which no registry serves: runs a face check
 * through the SDK's processors and answers its outcome on the main thread. */
package com.alibaba.security.rp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.security.biometrics.AuthContext;
import com.alibaba.security.biometrics.build.FaceDetectOnlyProcessor;
import com.alibaba.security.biometrics.build.FaceLivenessProcessor;
import com.alibaba.security.biometrics.build.av;
import com.alibaba.security.biometrics.build.d_2;
import com.alibaba.security.biometrics.face.auth.FaceLivenessActivity;

public class RPSDK {
    public enum AUDIT { AUDIT_PASS, AUDIT_FAIL, AUDIT_IN_AUDIT, AUDIT_NOT, AUDIT_EXCEPTION }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String code, String message);
    }

    private static d_2 processors;

    public static void initialize(Context context) {
        av.a(context);
        if (processors == null) {
            processors = new FaceLivenessProcessor().a(new FaceDetectOnlyProcessor());
        }
    }

    public static void start(String token, Context context, RPCompletedListener listener) {
        initialize(context);
        Handler main = new Handler(Looper.getMainLooper());
        Bundle params = new Bundle();
        params.putString("token", token);
        params.putInt("SDK_TYPE", 1);
        params.putBoolean("K_FACEDETECT_ONLY", false);
        params.putInt("K_ACTION_T", 0);
        processors.d(new AuthContext(context, AuthContext.AuthType.BIO_FACE, params, new AuthContext.AuthCallback() {
            public void onSuccess(Context c, Bundle result) {
                answer(AUDIT.AUDIT_PASS, 0);
            }

            public void onError(Context c, int code, Bundle result) {
                answer(code == FaceLivenessActivity.CANCEL ? AUDIT.AUDIT_NOT : AUDIT.AUDIT_FAIL, code);
            }

            public void onMessage(Context c, String message, Bundle result) {
            }

            public void doRecord(Bundle record) {
            }

            private void answer(AUDIT audit, int code) {
                main.post(() -> listener.onAuditResult(audit, String.valueOf(code), audit.name()));
            }
        }));
    }
}
