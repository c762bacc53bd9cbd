package cn.renvodor.v6app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithThePageAndEveryPlugin() throws Exception {
        MainActivity activity = AppStart.boot();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(AppStart.page().contains("<div id=\"app\">"));
        assertTrue(AppStart.pluginIds(activity).containsAll(Arrays.asList(
                "YfWebView", "ImagePicker", "RealPersonAuth", "YfPushNotifications", "YfAppPlatform",
                "YfFileOperator", "Phone", "AndroidNotch", "QrCode", "App", "Keyboard", "Haptics",
                "StatusBar", "Camera", "Geolocation", "Storage", "CapacitorUpdater")));
        assertEquals(0, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void getAppBrandAnswersGuozi() {
        AppStart.boot();
        assertTrue(AppStart.call("YfAppPlatform", "getAppBrand", "{}").contains("\"brand\":\"GUOZI\""));
    }

    @Test
    public void getInsetsTopAnswersTheStatusBarInDp() {
        AppStart.boot();
        String reply = AppStart.call("AndroidNotch", "getInsetsTop", "{}");
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"insetsTop\""));
    }

    @Test
    public void geolocationAnswersAndLaterCallsStillDo() {
        MainActivity activity = AppStart.boot();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        String reply = AppStart.call("Geolocation", "getCurrentPosition", "{}");
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Google Play Services not available"));
        assertTrue(AppStart.call("YfAppPlatform", "getAppBrand", "{}").contains("\"brand\":\"GUOZI\""));
    }
}
