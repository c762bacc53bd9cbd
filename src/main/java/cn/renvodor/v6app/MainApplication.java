/*
 * Runs once per process at start-up. It registers activity-result handling, starts the push SDK,
 * and registers two broadcast receivers on the application context, so they stay registered for
 * the whole process rather than for one activity.
 */
package cn.renvodor.v6app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.IntentFilter;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.renvodor.v6app.plugin.YfPushNotifications;
import cn.renvodor.v6app.push.BadgeNumberReceiver;
import cn.renvodor.v6app.push.RegistrationReceiver;

import rx_activity_result2.RxActivityResult;

@SuppressLint("Registered")
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // 注册 RxActivityResult
        RxActivityResult.register(this);

        // Called before JPushInterface.init, so the SDK starts with this setting already applied.
        JCollectionAuth.setAuth(this, false);
        //初始化极光SDK
        JPushInterface.init(this);

        //注册回调接收
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.jpush.android.intent.REGISTRATION");
        // Both actions go to the same RegistrationReceiver instance.
        intentFilter.addAction("cn.com.jxjtjt.jtApp.REG_ID_REQUEST");
        //动态注册广播
        getApplicationContext().registerReceiver(new RegistrationReceiver(), intentFilter);
        // Sets the launcher badge for YfPushNotifications.setApplicationIconBadgeNumber.
        getApplicationContext().registerReceiver(new BadgeNumberReceiver(),
                new IntentFilter(YfPushNotifications.ACTION_SET_BADGE_NUMBER));
    }
}
