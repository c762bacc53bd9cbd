/*
 * Routes parsed notifications and registration ids to the push plugin's static entry points; the
 * receivers in this package call it.
 */
package cn.renvodor.v6app.push;

import android.content.Context;
import android.content.Intent;

import cn.renvodor.v6app.plugin.YfPushNotifications;

import com.getcapacitor.JSObject;

/**
 * 通知路由
 */
class NotificationRouter {
    static void launchAppAndFireOpen(Context context, NotificationInfo notificationInfo) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; then
        // nothing starts, but the open event still fires.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // receiver; SINGLE_TOP reuses the activity when it is already on top.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        }
        YfPushNotifications.fireNotifiEvent(YfPushNotifications.EVENT_OPEN_NOTIFICATION, notificationInfo);
    }

    static void fireReceiveEvent(Context context, NotificationInfo notificationInfo) {
        YfPushNotifications.fireNotifiEvent(YfPushNotifications.EVENT_RECEIVE_NOTIFICATION, notificationInfo);
    }

    static void sendRegistrationId(Context context, String registrationId, String channel) {
        // Builds the JSON that getRegInfo parses, e.g.
        // {"registrationID":"abc","channel":"android"}.
        JSObject regIdInfo = new JSObject();
        regIdInfo.put("registrationID", registrationId);
        regIdInfo.put("channel", channel);

        YfPushNotifications.setupRegId(regIdInfo.toString());
    }
}
