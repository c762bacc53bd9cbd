/*
 * Robolectric tests of the YfPushNotifications plugin and of the app's receiver for JPush SDK
 * broadcasts. A notification is simulated by sending the SDK's receive broadcast inside the app's
 * package, carrying a content text, JSON extras and an opened flag. A JS listener is added by
 * posting addListener with callback id "on-<event>", and its events are then looked for among the
 * scripts the bridge evaluated. Most tests boot MainActivity first. launchingFromNotification
 * sends before boot to mimic a cold start, then recreates the activity to check that the event is
 * handed over once and that later events go only to the new page.
 */
package cn.renvodor.v6app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;
import cn.renvodor.v6app.plugin.YfPushNotifications;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static cn.renvodor.v6app.AppStart.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private static final String PLUGIN = "YfPushNotifications";
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A notification handed to the app's JPushMessageReceiver, as the SDK hands it over. */
    private void notification(String extras, boolean opened) {
        // Category and package are the app's own, so only the app's receiver gets the broadcast.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("notificationContent", "New task").putExtra("notificationExtras", extras)
                .putExtra("opened", opened));
    }

    /**
     * msgCount 3 and taskCount 2 add up to the badgeNumber 5 that receiveNotification expects.
     */
    private static String extras(String taskId) {
        return "{\"taskId\":\"" + taskId + "\",\"startTime\":\"2024-05-06\",\"comefrom\":\"oa\","
                + "\"priority\":\"1\",\"taskType\":\"memo\",\"msgCount\":3,\"taskCount\":2}";
    }

    /** Adds a JS listener for the event; returns its callback id, under which the events come. */
    private static String listen(String event) {
        // The id includes its key and quotes, so contains() matches this listener only and not an
        // id that merely begins with it.
        String id = "\"callbackId\":\"on-" + event + "\"";
        post("{" + id + ",\"pluginId\":\"" + PLUGIN + "\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"yfPushNotifications." + event + "\"}}");
        return id;
    }

    /** The listener's event: seen while the listener was added, or awaited. */
    private static String event(String listener, long millis) {
        // An event may already have been evaluated by the time the listener is added, so the
        // scripts seen so far are searched before waiting. The negative tests expect null when
        // nothing arrives within millis.
        return scripts().stream().filter(s -> s.contains(listener)).findFirst()
                .orElseGet(() -> await(s -> s.contains(listener), millis));
    }

    private static String agree(boolean agreed) {
        return call(PLUGIN, "setPrivacyPolicyAgreement", "{\"isUserAgreedWithPrivacyPolicy\":" + agreed + "}");
    }

    private void assertLaunched() {
        // getNextStartedActivity consumes the intent, so each call checks one launch.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setPrivacyPolicyAgreement() {
        boot();
        // Before agreement there is no registration ID and an empty string comes back.
        assertEquals("", JPushInterface.getRegistrationID(app));
        assertTrue(agree(true).contains("\"success\":true"));
        String regId = JPushInterface.getRegistrationID(app);
        // The ID must be 32 lowercase hex digits, and the same ID must have gone out with the
        // SDK's registration broadcast.
        assertTrue(regId.matches("[0-9a-f]{32}"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "cn.jpush.android.intent.REGISTRATION"
                .equals(i.getAction()) && regId.equals(i.getStringExtra("cn.jpush.android.REGISTRATION_ID"))));
        agree(false);
        // Withdrawing agreement clears the ID again.
        assertEquals("", JPushInterface.getRegistrationID(app));
    }

    @Test
    public void getRegInfo() {
        boot();
        agree(true);
        String reply = call(PLUGIN, "getRegInfo", "{}");
        assertTrue(reply, reply.matches(".*\"data\":\\{\"registrationID\":\"[0-9a-f]{32}\",\"channel\":\"android\"}.*"));
    }

    @Test
    public void receiveNotification() {
        boot();
        String listener = listen("receiveNotification");
        notification(extras("t1"), false);
        // The extras are renamed on the way out: startTime becomes starttime, taskType becomes
        // sortmemo and the content becomes description. badgeNumber is 3 + 2 = 5, and type is "0"
        // for a notification that was received, not opened.
        assertTrue(event(listener, 5000).contains("\"data\":{\"taskId\":\"t1\",\"description\":\"New task\",\"starttime\":"
                + "\"2024-05-06\",\"comefrom\":\"oa\",\"priority\":\"1\",\"sortmemo\":\"memo\",\"msgCount\":3,"
                + "\"taskCount\":2,\"badgeNumber\":5,\"type\":\"0\"}"));
        notification("{\"taskId\":\"t5\",\"taskCount\":2}", false); // no msgCount
        // A missing msgCount counts as 0, so badgeNumber is 0 + 2 = 2; the other fields are left
        // out rather than written as null.
        assertTrue(await(e -> e.contains("t5"), 5000).contains("\"taskId\":\"t5\",\"description\":\"New task\",\"msgCount\":0,"
                + "\"taskCount\":2,\"badgeNumber\":2"));
    }

    @Test
    public void openNotification() {
        boot();
        String listener = listen("openNotification");
        notification(extras("t2"), true);
        assertTrue(event(listener, 5000).contains("\"taskId\":\"t2\""));
        // Opening a notification must also launch MainActivity.
        assertLaunched();
    }

    @Test
    public void launchingFromNotification() throws Exception {
        // Clearing the plugin's static instance by reflection leaves no plugin to deliver to, as
        // when the notification starts the process.
        Field instance = YfPushNotifications.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh process: the plugin has not loaded
        notification(extras("t3"), true);
        // Lets the receiver run before the launch is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLaunched();
        MainActivity first = boot();
        String listener = listen("launchingFromNotification");
        // The tap that came before boot is delivered once the page listens.
        assertTrue(event(listener, 5000).contains("\"taskId\":\"t3\""));
        listen("receiveNotification");
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first); // the activity is recreated
        boot();
        // The launch event must not be replayed to the recreated activity: nothing arrives within
        // 1000 ms.
        assertNull(event(listen("launchingFromNotification"), 1000));
        String received = listen("receiveNotification");
        notification(extras("t4"), false);
        assertTrue(event(received, 5000).contains("\"taskId\":\"t4\""));
        // Only the current page gets the new event, not the destroyed activity's WebView.
        assertFalse(shadowOf(first.getBridge().getWebView()).getLastEvaluatedJavascript().contains("t4"));
    }

    @Test
    public void notJsonExtrasFireNothing() {
        boot();
        String received = listen("receiveNotification");
        String opened = listen("openNotification");
        notification("not json", false);
        notification("not json", true);
        // Neither malformed broadcast fires an event or launches the app; the second check waits
        // only 1 ms because the first one already waited a second.
        assertNull(event(received, 1000));
        assertNull(event(opened, 1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setApplicationIconBadgeNumber() {
        ComponentName launcher = new ComponentName("launcher", "launcher.BadgeReceiver"); // takes badge counts
        // Registers a receiver for the badge action under the package "launcher", giving the
        // plugin a target to find.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        boot();
        call(PLUGIN, "setApplicationIconBadgeNumber", "{\"badgeNumber\":7}");
        // The count must go out as a badge broadcast addressed to that package, with badge_count
        // 7.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> BADGE.equals(i.getAction())
                && "launcher".equals(i.getPackage()) && i.getIntExtra("badge_count", -1) == 7));
    }
}
