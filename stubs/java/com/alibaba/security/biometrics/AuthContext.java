/* Plain stand-in for the face-verification SDK, which no registry serves: one check request,
 * with its params, its callback and its state. */
package com.alibaba.security.biometrics;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.security.biometrics.build.d_2;

public class AuthContext {
    public enum AuthType { BIO_FACE }

    public enum AuthState { PROCESSING }

    public interface AuthCallback {
        void onSuccess(Context context, Bundle result);

        void onError(Context context, int errorCode, Bundle result);

        void onMessage(Context context, String message, Bundle result);

        void doRecord(Bundle record);
    }

    private final Context context;
    private final AuthType authType;
    private final Bundle authParams;
    private final AuthCallback authCallback;
    private d_2 actualProcessor;
    private AuthState authState;

    public AuthContext(Context context, AuthType authType, Bundle authParams, AuthCallback authCallback) {
        this.context = context;
        this.authType = authType;
        this.authParams = authParams;
        this.authCallback = authCallback;
    }

    public Context getContext() {
        return context;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public Bundle getAuthParams() {
        return authParams;
    }

    public AuthCallback getAuthCallback() {
        return authCallback;
    }

    public void setActualProcessor(d_2 processor) {
        actualProcessor = processor;
    }

    public void setAuthState(AuthState state) {
        authState = state;
    }
}
