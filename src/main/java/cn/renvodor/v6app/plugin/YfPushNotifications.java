/*
 * Bridges push-notification callbacks into a Capacitor plugin that the web layer listens to. Push
 * receivers call the static fireNotifiEvent and setupRegId, which feed two static subjects. The
 * loaded plugin subscribes to the event subject in load and forwards each event to JavaScript
 * listeners. getRegInfo sends a broadcast and answers once a registration JSON arrives. Because
 * the subjects are static, an event fired before any plugin exists is held and then delivered, and
 * the static instance field records whether a plugin has loaded yet.
 */
package cn.renvodor.v6app.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.renvodor.v6app.push.NotificationInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.google.common.base.MoreObjects;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.SingleSubject;

@NativePlugin
public class YfPushNotifications extends Plugin {
    private static final String TAG = "YfPushNotifications";

    /**
     * 通知点入事件 - 后台
     */
    public static final String EVENT_OPEN_NOTIFICATION = "yfPushNotifications.openNotification";

    /**
     * 通知到达事件
     */
    public static final String EVENT_RECEIVE_NOTIFICATION = "yfPushNotifications.receiveNotification";

    /**
     * App 未启动，通知点入事件 - 前台
     */
    public static final String EVENT_LAUNCHING_FROM_NOTIFICATION = "yfPushNotifications.launchingFromNotification";

    /**
     * 请求 registration ID
     */
    public static final String ACTION_REG_ID_REQUEST = "cn.com.jxjtjt.jtApp.REG_ID_REQUEST";

    /**
     * 设置 Badge Number
     */
    public static final String ACTION_SET_BADGE_NUMBER = "cn.com.jxjtjt.jtApp.SET_BADGE_NUMBE";

    /**
     * Badge Number Key
     */
    public static final String KEY_BADGE_NUMBER = "BADGE_NUMBER";

    /**
     * Completes once with the first registration JSON, and by SingleSubject contract later values
     * are ignored; every subscriber, early or late, gets that one value.
     */
    private static final SingleSubject<String> regInfoJsonSubject = SingleSubject.create();

    /**
     * Keeps only the latest event, so a plugin that subscribes late still receives the last event
     * fired before it, e.g. the notification tap that cold-started the app.
     */
    private static final BehaviorSubject<NotificationEvent> eventSubject = BehaviorSubject.create();

    /**
     * Set in load and not cleared in this class; null means no plugin has loaded in this process
     * yet.
     */
    private static YfPushNotifications instance;

    /**
     * This plugin's subscription to eventSubject, disposed when the plugin is destroyed.
     */
    private Disposable eventDisposable;

    /**
     * An open event fired while no plugin has loaded is renamed to the launching event, so the web
     * side can tell a cold start from a tap while running; receive events keep their name.
     */
    public static void fireNotifiEvent(String eventName, NotificationInfo notificationInfo) {
        if (instance == null && EVENT_OPEN_NOTIFICATION.equals(eventName)) {
            Log.d(TAG, "fireNotifiEvent() check app not start");
            eventName = EVENT_LAUNCHING_FROM_NOTIFICATION;
        }
        NotificationEvent event = new NotificationEvent(eventName, notificationInfo);
        Log.d(TAG, "fireNotifiEvent() called with: event = [" + eventName + "]");
        eventSubject.onNext(event);
    }

    /**
     * 激光推送注册成功回调
     *
     * @param regInfoJson json string - {"registrationID":ddds, "channel": 'android'}
     */
    public static void setupRegId(String regInfoJson) {
        Log.d(TAG, "setupRegId() called with: regInfoJson = [" + regInfoJson + "]");
        regInfoJsonSubject.onSuccess(regInfoJson);
    }

    @PluginMethod
    public void getRegInfo(PluginCall call) {
        Intent intent = new Intent(ACTION_REG_ID_REQUEST);
        Context context = getContext();
        context.sendBroadcast(intent);
        // Subscribing after the registration value is already set resolves at once with it;
        // otherwise the call stays pending until setupRegId runs, e.g. after the broadcast above
        // reaches RegistrationReceiver.
        regInfoJsonSubject.subscribe(regInfoJson -> {
            call.resolve(new JSObject(regInfoJson));
        });
    }

    @Override
    public void load() {
        // Because eventSubject replays its latest value, the first load first delivers any event
        // fired before loading, such as the one that launched the app. A plugin loaded again (its
        // activity recreated) skips that value, which the plugin before it has had.
        long delivered = instance != null && eventSubject.hasValue() ? 1 : 0;
        YfPushNotifications.instance = this;
        // skip(1) drops the replayed event on a reload; with skip(0) the first plugin receives the
        // held event immediately on subscription.
        eventDisposable = eventSubject.skip(delivered).subscribe(event -> {
            String eventName = event.eventName;
            Log.d(TAG, "event subscript with: " + eventName);
            fireNotification(eventName, event.notificationInfo);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Without this, a recreated plugin's old subscription would keep calling notifyListeners
        // on the destroyed instance alongside the new one.
        eventDisposable.dispose();
    }

    private void fireNotification(String eventName, NotificationInfo notificationInfo) {
        // Only the cold-start event is sent with retainUntilConsumed set, so Capacitor holds it
        // until a JavaScript listener attaches; other events reach only listeners already
        // registered.
        boolean isLoadData = EVENT_LAUNCHING_FROM_NOTIFICATION.equals(eventName);
        notifyListeners(eventName, notificationInfo.getData(), isLoadData);
    }

    @PluginMethod
    public void setApplicationIconBadgeNumber(PluginCall call) {
        // A missing badgeNumber broadcasts 0; the call resolves once the broadcast is sent,
        // without waiting for any receiver.
        int badgeNumber = call.getInt("badgeNumber", 0);
        Intent intent = new Intent(ACTION_SET_BADGE_NUMBER).putExtra(KEY_BADGE_NUMBER, badgeNumber);
        Context context = getContext();
        context.sendBroadcast(intent);
        call.resolve();
    }

    @PluginMethod
    public void setPrivacyPolicyAgreement(PluginCall call) {
        // A missing or null value counts as not agreed, so the JPush collection auth is set to
        // false.
        boolean agreed = Boolean.TRUE.equals(call.getBoolean("isUserAgreedWithPrivacyPolicy", Boolean.FALSE));
        JCollectionAuth.setAuth(getContext(), agreed);
        call.resolve();
    }

    /**
     * Immutable pair of listener event name and payload carried through eventSubject.
     */
    private static class NotificationEvent {
        private final String eventName;
        private final NotificationInfo notificationInfo;

        NotificationEvent(String name, NotificationInfo notificationInfo) {
            this.eventName = name;
            this.notificationInfo = notificationInfo;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", eventName)
                    .add("notificationInfo", notificationInfo)
                    .toString();
        }
    }
}
