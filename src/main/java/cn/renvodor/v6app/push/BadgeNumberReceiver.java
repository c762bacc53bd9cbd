package cn.renvodor.v6app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.renvodor.v6app.plugin.YfPushNotifications;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Sets the launcher badge to the number sent by YfPushNotifications.setApplicationIconBadgeNumber.
 */
public class BadgeNumberReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ShortcutBadger.applyCount(context, intent.getIntExtra(YfPushNotifications.KEY_BADGE_NUMBER, 0));
    }
}
