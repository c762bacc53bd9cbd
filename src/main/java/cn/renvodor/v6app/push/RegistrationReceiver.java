/*
 * Handles both the JPush registration broadcast and the app's own registration-id request by
 * forwarding an id with channel "android" to the plugin; other actions are ignored.
 */
package cn.renvodor.v6app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.renvodor.v6app.plugin.YfPushNotifications;

public class RegistrationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("cn.jpush.android.intent.REGISTRATION".equals(action)) {
            handleRegistrationIntent(context, intent);
        } else if (YfPushNotifications.ACTION_REG_ID_REQUEST.equals(action)) {
            handleRegIdRequest(context);
        }

    }

    private void handleRegistrationIntent(Context context, Intent intent) {
        String regId = intent.getStringExtra("cn.jpush.android.REGISTRATION_ID");
        NotificationRouter.sendRegistrationId(context, regId, "android");
    }

    private void handleRegIdRequest(Context context) {
        // The first id delivered by either path is the only one the plugin's SingleSubject keeps;
        // later ids are ignored.
        String regId = JPushInterface.getRegistrationID(context);
        NotificationRouter.sendRegistrationId(context, regId, "android");
    }
}
