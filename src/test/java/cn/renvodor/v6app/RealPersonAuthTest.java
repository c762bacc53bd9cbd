/*
 * Robolectric tests of the RealPersonAuth plugin. boot sets whether the device has a camera and
 * initializes the plugin. start posts a start call under a given callback id with a fixed
 * verifyToken. check waits for FaceLivenessActivity, sets it up, passes it a return code through
 * its method a and reads the reply. The tests pair code 0 with success and code 3 with an
 * AUDIT_FAIL rejection. When the camera is not granted, the plugin asks for it under request code
 * 10020.
 */
package cn.renvodor.v6app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.security.biometrics.face.auth.FaceLivenessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RealPersonAuthTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * face and faceCheck are kept from the last check so a test can read the intent's extras and
     * destroy the activity afterwards.
     */
    private Intent face;
    private ActivityController<FaceLivenessActivity> faceCheck;

    private MainActivity boot(boolean camera) {
        MainActivity activity = AppStart.boot();
        // This is set after boot and before initialize, and deviceWithoutCameraRejects uses false
        // here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        assertTrue(AppStart.call("RealPersonAuth", "initialize", "{}").contains("\"success\":true"));
        return activity;
    }

    private static void start(String id) {
        AppStart.post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"RealPersonAuth\",\"methodName\":\"start\","
                + "\"options\":{\"verifyToken\":\"token-1\"}}");
    }

    /** Runs the face check that start opened, the device answering returnCode; returns the reply. */
    private String check(String id, int returnCode) {
        face = null;
        // Up to 100 rounds of 20 ms for start to open the face check.
        for (int i = 0; i < 100 && face == null; i++) {
            AppStart.await(s -> false, 20);
            face = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(FaceLivenessActivity.class.getName(), face.getComponent().getClassName());
        faceCheck = Robolectric.buildActivity(FaceLivenessActivity.class, face).setup();
        // The return code goes in through the activity's method a.
        faceCheck.get().a(returnCode);
        return AppStart.await(s -> s.contains("\"callbackId\":\"" + id + "\""), 5000);
    }

    @Test
    public void passAfterTheCameraIsGrantedResolves() {
        MainActivity activity = boot(true);
        start("rp1");
        // Gives the plugin time to ask for the camera before the request is inspected.
        AppStart.await(s -> false, 300);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(CAMERA);
        // The grant is recorded before the answer under request code 10020, after which the face
        // check must open.
        activity.onRequestPermissionsResult(10020, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(check("rp1", 0).contains("\"success\":true"));
    }

    @Test
    public void failedCheckRejectsWithTheStatus() {
        boot(true);
        shadowOf(app).grantPermissions(CAMERA);
        start("rp2");
        String reply = check("rp2", 3);
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("AUDIT_FAIL"));
    }

    @Test
    public void endedCheckLetsGoOfItsReceiverAndThreadAndALateResultStaysInTheApp() throws Exception {
        boot(true);
        shadowOf(app).grantPermissions(CAMERA);
        start("rp5");
        check("rp5", 0);
        // The face check's intent names the action its results come back under.
        String action = face.getStringExtra("K_PROCESSOR_NAME");
        // sendBroadcast returns false when no local receiver takes the action, so the plugin must
        // have unregistered after the first answer.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)));
        // A second answer, sent after the check has ended.
        faceCheck.get().a(3);
        AppStart.await(s -> false, 300);
        // It still goes out as a global broadcast, but every such broadcast must be limited to the
        // app's own package.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));
        // The thread is read before destroy, which must end it within two seconds.
        HandlerThread thread = ReflectionHelpers.getField(faceCheck.get(), "handlerThread");
        faceCheck.destroy();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void deviceWithoutCameraRejects() {
        boot(false);
        shadowOf(app).grantPermissions(CAMERA);
        // Without a camera, start rejects at once on a direct call and opens no activity.
        String reply = AppStart.call("RealPersonAuth", "start", "{\"verifyToken\":\"token-1\"}");
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("AUDIT_FAIL"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deniedCameraRejects() {
        MainActivity activity = boot(true);
        start("rp4");
        AppStart.await(s -> false, 300);
        activity.onRequestPermissionsResult(10020, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // Matches the quoted callback id rp4.
        assertTrue(AppStart.await(s -> s.contains("\"rp4\""), 5000).contains("User denied permission"));
    }
}
