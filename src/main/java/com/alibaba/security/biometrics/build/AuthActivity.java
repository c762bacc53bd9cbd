/*
 * Activity that runs a check started by ActivityProcessor. onCreate reads the result action from
 * the K_PROCESSOR_NAME extra, takes its AuthContext out of the shared map under its own runtime
 * class name, and starts a background HandlerThread. a(returnCode) builds a result bundle whose
 * K_CALLBACK_TYPE and K_CALLBACK_ERRORCODE keys match what ActivityProcessor.ResultReceiver reads,
 * and sendResult broadcasts it on that thread. onCreate must run before sendResult, which needs
 * the handler.
 */
package com.alibaba.security.biometrics.build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.security.biometrics.AuthContext;
import com.alibaba.security.biometrics.util.LogUtil;

/**
 * 进行生物检测时所使用的Activity
 */
public class AuthActivity extends Activity implements j_2 {

    protected HandlerThread handlerThread;
    protected Handler handler;

    //结果广播的 action
    protected String processorName;

    protected LocalBroadcastManager localBroadcastManager;

    public AuthContext authContext;

    /**
     * Null when onCreate found no stored context.
     */
    protected Bundle getAuthParams() {
        if (authContext != null) {
            return authContext.getAuthParams();
        }
        return null;
    }

    /**
     * 在后台线程中发送结果广播
     */
    public void sendResult(final Bundle result) {
        // Without an AuthContext nothing is posted, so the processor gets no result.
        if (authContext != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(processorName);
                        if (result != null) {
                            intent.putExtra("K_CALLBACK_RESULTDATA", result);
                        }
                        if (localBroadcastManager == null) {
                            localBroadcastManager = LocalBroadcastManager.getInstance(
                                getApplicationContext());
                        }
                        // When sendBroadcast returns false, the same intent is sent as a normal
                        // broadcast through the auth context, to this app's own receivers only.
                        if (!localBroadcastManager.sendBroadcast(intent)) {
                            authContext.getContext().sendBroadcast(intent.setPackage(getPackageName()));
                        }
                    } catch (Throwable e) {
                        // Failures are logged and passed to z.c().a rather than rethrown, since
                        // this runs on the handler thread.
                        z.c().a(e);
                        LogUtil.e("sendResponse:" + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = ((WindowManager)getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        r.a().e(display.getWidth());
        r.a().f(display.getHeight());

        //音量控制到媒体音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (getIntent() != null && getIntent().getExtras() != null) {
            processorName = getIntent().getExtras().getString("K_PROCESSOR_NAME");
        }
        // Keyed by the runtime class, so the context is found only if the processor stored it
        // under that exact class name. The entry is removed here, so a second onCreate, for
        // example after a recreate, gets null.
        authContext = ActivityProcessor.removeAuthContext(
                getClass().getName());
        handlerThread = new HandlerThread("AuthActivity");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A result already posted is still sent before the thread ends.
        handlerThread.quitSafely();
    }

    @Override
    public void a(int returnCode) {
        try {
            Bundle resultBundle = new Bundle();
            // Values from r.a().c() are added first and again at the end, so they replace any
            // same-named keys set in between.
            if (r.a().c() != null) {
                resultBundle.putAll(r.a().c());
            }
            // A code of 0 means success and becomes type 1; any other code is type 2, with the
            // code as K_CALLBACK_ERRORCODE. Both branches record event 10031 with succ set to 1 or
            // 0, the code as reason, and r.a().v() as retry_tt.
            if (returnCode == 0) {
                resultBundle.putInt("K_CALLBACK_TYPE",
                        1);
                Bundle bundle = new Bundle();
                bundle.putInt("succ", 1);
                bundle.putInt("reason", returnCode);
                bundle.putInt("retry_tt", r.a().v());
                z.c().a("10031", bundle);
            } else {
                resultBundle.putInt("K_CALLBACK_TYPE",
                        2);
                resultBundle.putInt("K_CALLBACK_ERRORCODE", returnCode);
                Bundle bundle = new Bundle();
                bundle.putInt("succ", 0);
                bundle.putInt("reason", returnCode);
                bundle.putInt("retry_tt", r.a().v());
                z.c().a("10031", bundle);
            }
            // One timestamp is shared by r.a().k() and r.a().l(), so both record the same end
            // time.
            long time = System.currentTimeMillis();
            if (r.a().k() != null) {
                r.a().k().setEt(time);
                r.a().k().setR(returnCode);
                r.a().k().setRt(r.a().v());
                if (r.a().l() != null) {
                    r.a().l().setEt(time);
                    r.a().l().setR(returnCode);
                }
                resultBundle.putSerializable(
                        "K_RESULT_DATA", r.a().k()
                );
                resultBundle.putInt("K_RESULT_RETRYTIMES", r.a().v());
            } else {
                LogUtil.e("sendResponse FaceContext.i().getLivenessResult() is null");
            }

            //传递开发者自定义统计信息
            if (r.a().c() != null) {
                resultBundle.putAll(r.a().c());
            }
            r.a().o().a(
                    7);

            sendResult(resultBundle);
        } catch (Throwable e) {
            z.c().a(e);
            LogUtil.e("sendResponse error" + e.getMessage());
        } finally {
            // 失败时关闭页面
            if (returnCode != 0) {
                finish();
            }
        }
    }
}
