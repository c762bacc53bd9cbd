/*
 * Base for processors that run their check in a separate Activity and learn its result from a
 * local broadcast. b() registers a ResultReceiver for an action unique to this instance, parks the
 * AuthContext in a static map under the Activity's class name, and starts that Activity with the
 * action as K_PROCESSOR_NAME. The Activity takes the context out with removeAuthContext and
 * broadcasts its result to that action, and ResultReceiver turns the broadcast into a callback
 * call. All processors share the map, so a second put for the same Activity before removal
 * replaces the first.
 */
package com.alibaba.security.biometrics.build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alibaba.security.biometrics.AuthContext;
import com.alibaba.security.biometrics.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity处理器的基类，负责调用相应Activity并承接Activity的结果通知
 */
public class ActivityProcessor extends d_2 {
    //结果广播的 action
    protected String resultAction = getClass().getName() + "." + System.currentTimeMillis();
    /**
     * Created and registered by b() and unregistered when the check's result arrives.
     */
    protected ResultReceiver resultReceiver;
    //Activity类名
    protected String activityClassName;

    //AuthContext缓存
    protected static ConcurrentHashMap<String, AuthContext> authContextMap;

    /**
     * 向缓存中插入业务数据
     *
     * @param key  插入数据对应的Activity类名
     */
    public static void putAuthContext(String key, AuthContext data) {
        LogUtil.d("putAuthContext key=" + key);
        // The map is made on the first put; until then removeAuthContext returns null.
        if (authContextMap == null) {
            authContextMap = new ConcurrentHashMap<String, AuthContext>();
        }
        authContextMap.put(key, data);
    }

    @Override
    protected boolean b(AuthContext authContext) {
        if (resultReceiver == null) {
            resultReceiver = new ResultReceiver();
            IntentFilter intentFilter = new IntentFilter(resultAction);
            LocalBroadcastManager.getInstance(authContext.getContext().getApplicationContext())
                    .registerReceiver(resultReceiver, intentFilter);
        }

        authContext.setActualProcessor(this);

        Intent intent = new Intent();
        intent.setClassName(authContext.getContext(), activityClassName);
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("K_PROCESSOR_NAME", resultAction);

        //暂存业务参数
        putAuthContext(activityClassName, authContext);
        c().startActivity(intent);
        return true;
    }

    //数据处理结果Receiver
    public class ResultReceiver extends BroadcastReceiver {
        @Override
        protected void finalize() throws Throwable {
            if (c != null && c.getContext() != null) {
                LocalBroadcastManager.getInstance(c.getContext()
                        .getApplicationContext())
                        .unregisterReceiver(this);
            }
            super.finalize();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no callback the broadcast is dropped and the receiver stays registered.
            if (c.getAuthCallback() == null) {
                return;
            }
            if (intent.hasExtra("K_CALLBACK_RESULTDATA")) {
                Bundle bundle = intent.getBundleExtra("K_CALLBACK_RESULTDATA");
                // A bundle without K_CALLBACK_TYPE counts as type 1, success. Type 2 is an error
                // whose code defaults to -1. Type 3 is a message that leaves the receiver in
                // place, so more broadcasts may follow. Any other type is ignored.
                int type = bundle.getInt(
                        "K_CALLBACK_TYPE",
                        1);
                if (type == 1 || type == 2) {
                    // The check has ended: the receiver lets go, and b() registers a new one.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    resultReceiver = null;
                }
                if (type == 1) {
                    c.getAuthCallback().onSuccess(c(), bundle);
                } else if (type == 2) {
                    int errorCode = bundle.getInt(
                            "K_CALLBACK_ERRORCODE", -1);
                    c.getAuthCallback().onError(c(), errorCode, bundle);
                } else if (type == 3) {
                    String message = bundle.getString("K_CALLBACK_MESSAGE", null);
                    c.getAuthCallback().onMessage(c(), message, bundle);
                }
            }
        }
    }


    /**
     * 从缓存中取出业务数据
     *
     * @param key 数据对应的Activity类名
     */
    public static AuthContext removeAuthContext(String key) {
        if (authContextMap != null) {
            // Removing hands each stored context out once; a second call with the same key returns
            // null.
            AuthContext rData = authContextMap.remove(key);
            LogUtil.d("removeAuthContext return remove,ctx=" + rData);
            return rData;
        } else {
            LogUtil.d("removeAuthContext authContextMap is null");
            return null;
        }
    }
}
