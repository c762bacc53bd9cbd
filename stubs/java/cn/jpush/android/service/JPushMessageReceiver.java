// Stand-in for the JPush client SDK's message receiver, which no registry serves; the push server is
// not rebuilt. A notification reaches the app as a broadcast (cn.jpush.android.intent.RECEIVE_MESSAGE,
// category = the app's package) to the subclass declared in the manifest, with the extras
// "notificationContent", "notificationExtras" and "opened" (true when the user tapped it).
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationContent = intent.getStringExtra("notificationContent");
        message.notificationExtras = intent.getStringExtra("notificationExtras");
        if (intent.getBooleanExtra("opened", false)) {
            onNotifyMessageOpened(context, message);
        } else {
            onNotifyMessageArrived(context, message);
        }
    }

    public abstract void onNotifyMessageArrived(Context context, NotificationMessage message);

    public abstract void onNotifyMessageOpened(Context context, NotificationMessage message);
}
