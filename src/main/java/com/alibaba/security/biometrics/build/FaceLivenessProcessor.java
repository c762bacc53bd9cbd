/*
 * Processor that runs the face liveness check in FaceLivenessActivity. d() is the entry point:
 * when a() accepts the context, d() calls c(authContext), marks the context PROCESSING and runs
 * b(). When a() rejects the context, or b() returns false, the context goes to b().d if b() is
 * non-null. b() first tries two early exits, each of which reports an error through the callback.
 * Otherwise it registers the inherited ResultReceiver, stores the context and starts the Activity,
 * just as ActivityProcessor.b does. Every path in b() returns true.
 */
package com.alibaba.security.biometrics.build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alibaba.security.biometrics.AuthContext;
import com.alibaba.security.biometrics.face.auth.FaceLivenessActivity;
import com.alibaba.security.biometrics.face.auth.util.DisplayUtil;
import com.alibaba.security.biometrics.util.LogUtil;

/**
 * 人脸检测逻辑处理器
 */
public class FaceLivenessProcessor extends ActivityProcessor {

    public FaceLivenessProcessor() {
        LogUtil.i("FaceLivenessProcessor: version=2.1.6.15 20190505(OPEN)");
    }


    @Override
    protected boolean a(AuthContext authContext) {
        // Accepts only BIO_FACE, not detect-only, SDK_TYPE 1 or 2, and K_ACTION_T 0. A missing
        // SDK_TYPE reads as 0 and is rejected, while a missing K_ACTION_T defaults to 0 and
        // passes; for example, SDK_TYPE 2 with no K_ACTION_T is accepted.
        return authContext != null && authContext.getAuthParams() != null
               && authContext.getAuthType() == AuthContext.AuthType.BIO_FACE
               && !authContext.getAuthParams().getBoolean(
                       "K_FACEDETECT_ONLY")
               && (authContext.getAuthParams().getInt(
                           "SDK_TYPE") == 2
                   || authContext.getAuthParams().getInt(
                           "SDK_TYPE") == 1)
               && authContext.getAuthParams().getInt(
                       "K_ACTION_T", 0) ==
                       0;
    }

    @Override
    protected boolean b(AuthContext authContext) {
        LogUtil.d("FaceLivenessProcessor.doProcess");
        // When av.b() is false, the processor records events 10000 and 10031 with reason 170,
        // reports error 170 when a callback is set, and returns true, so d() does not pass the
        // request on.
        if (!av.b()) {
            // Without a callback nothing is recorded or reported, but true is still returned.
            if (authContext.getAuthCallback() == null) {
                return true;
            }
            Bundle bundle = new Bundle();
            // nav is "1" when STEP_NAV is set, else "0".
            bundle.putString("nav", authContext.getAuthParams().getBoolean("STEP_NAV", false) ? "1" : "0");
            bundle.putString("code", "10000");
            bundle.putString("eventId", "10000");
            authContext.getAuthCallback().doRecord(bundle);

            Bundle resultRecord = new Bundle();
            resultRecord.putInt("succ", 0);
            resultRecord.putInt("reason", 170);
            resultRecord.putString("code", "10031");
            resultRecord.putString("eventId", "10031");
            resultRecord.putInt("retry_tt", 0);
            authContext.getAuthCallback().doRecord(resultRecord);

            LogUtil.d("before authContext.getAuthCallback().onError");
            authContext.getAuthCallback().onError(c(),
                    170, new Bundle());
            LogUtil.d("after authContext.getAuthCallback().onError");
            return true;
        }

        // 设置后置摄像头配置
        if (authContext != null && authContext.getAuthParams() != null
                && authContext.getAuthParams().containsKey("K_BACK_CAMERA_CFG")) {
            String backCameraIds = authContext.getAuthParams().getString("K_BACK_CAMERA_CFG");
            DisplayUtil.setBackCameraConfig(backCameraIds);
        } else {
            LogUtil.d("no KEY_BACK_CAMERA_CFG");
        }

        // The check by ah runs only when SHOW_CHECK_DIALOG is false or missing. On failure, the
        // reason code from checkManager.a() is recorded and reported, and true is returned whether
        // or not a callback exists.
        if (!authContext.getAuthParams().getBoolean("SHOW_CHECK_DIALOG", false)) {
            ag checkManager = new ah(authContext.getContext());
            if (!checkManager.a(authContext.getAuthParams())) {
                //在有回调参数的情况下才回调结果
                if (authContext.getAuthCallback() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("nav", authContext.getAuthParams().getBoolean("STEP_NAV", false) ? "1" : "0");
                    bundle.putString("code", "10000");
                    bundle.putString("eventId", "10000");
                    authContext.getAuthCallback().doRecord(bundle);

                    Bundle resultRecord = new Bundle();
                    resultRecord.putInt("succ", 0);
                    resultRecord.putInt("reason", checkManager.a());
                    resultRecord.putString("code", "10031");
                    resultRecord.putString("eventId", "10031");
                    resultRecord.putInt("retry_tt", 0);
                    authContext.getAuthCallback().doRecord(resultRecord);

                    LogUtil.d("before authContext.getAuthCallback().onError");
                    authContext.getAuthCallback().onError(c(),
                            checkManager.a(), new Bundle());
                    LogUtil.d("after authContext.getAuthCallback().onError");
                }
                return true;
            }
        }

        // Registered until the result arrives, the same way as in ActivityProcessor.b.
        if (resultReceiver == null) {
            resultReceiver = new ResultReceiver();
            IntentFilter intentFilter = new IntentFilter(resultAction);
            LocalBroadcastManager.getInstance(authContext.getContext().getApplicationContext())
                    .registerReceiver(resultReceiver, intentFilter);
        }

        authContext.setActualProcessor(this);

        Intent intent = new Intent();
        intent.setClassName(authContext.getContext(),
                FaceLivenessActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("K_PROCESSOR_NAME", resultAction);
        // The params also ride in the intent, beside the copy held in the stored context.
        intent.putExtra("KEY_FACE_PARAMS", authContext.getAuthParams());

        //暂存业务参数
        putAuthContext(FaceLivenessActivity.class.getName(), authContext);
        c().startActivity(intent);
        return true;
    }

    @Override
    public boolean d(AuthContext authContext) {
        boolean ret = false;
        if (a(authContext)) {
            c(authContext);
            authContext.setAuthState(AuthContext.AuthState.PROCESSING);
            // b() here always returns true, so the hand-off below happens only when a() rejects
            // the context.
            ret = b(authContext);
        }
        if (!ret && b() != null) {
            ret = b().d(authContext);
        }
        return ret;
    }
}
