/*
 * Robolectric tests of the QrCode plugin's scan call. scan posts the call under callback id 7 and
 * waits until the plugin either opens the scanner activity or asks for the camera. scanner then
 * builds QrCodeScanActivity, optionally feeds it a camera frame with a QR code drawn in, waits for
 * it to finish and hands its result to MainActivity. Each test then reads the reply for callback
 * 7. BusyCamera makes Camera.open fail, but only for the one test that asks for it.
 */
package cn.renvodor.v6app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import cn.renvodor.v6app.plugin.QrCode;
import cn.renvodor.v6app.qrcode.QrCodeScanActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    /** A camera that is in use elsewhere, as Camera.open() finds it on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private MainActivity main;

    private IntentForResult scan(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        main = AppStart.boot();
        AppStart.post("{\"callbackId\":\"7\",\"pluginId\":\"QrCode\",\"methodName\":\"scan\",\"options\":{}}");
        IntentForResult started = null;
        // Stops after about 250 × 20 ms, or on a started activity or a permission request; after a
        // permission request null comes back and the test answers the request itself.
        for (int i = 0; i < 250 && started == null && shadowOf(main).getLastRequestedPermission() == null; i++) {
            AppStart.await(s -> false, 20);
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        return started;
    }

    private String scanner(IntentForResult started, String text) throws Exception {
        assertEquals(QrCode.QR_CODE_REQUEST, started.requestCode);
        Activity scanner = Robolectric.buildActivity(QrCodeScanActivity.class, started.intent).setup().get();
        if (text != null) {
            int w = 640, h = 480;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            // An NV21 frame is a full-size luminance plane followed by a half-size chroma plane,
            // so 640 × 480 × 3 / 2 = 460800 bytes; filling it with 255 gives a white picture.
            byte[] nv21 = new byte[w * h * 3 / 2];
            Arrays.fill(nv21, (byte) 255);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    // Only the luminance plane is written, with dark modules as 0. The offsets 120
                    // and 40 are (640 − 400) / 2 and (480 − 400) / 2, which centre the 400-pixel
                    // code.
                    nv21[(y + 40) * w + x + 120] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
            // The scan view keeps its camera in a field named camera; invoking that camera's
            // preview callback delivers the frame as if the preview had produced it.
            Camera camera = ReflectionHelpers.getField(scanner.findViewById(cn.com.jxjtjt.jtApp.R.id.zxingview), "camera");
            shadowOf(camera).invokePreviewCallback(nv21);
        }
        // Allows about five seconds for the decoded text or the error to finish the scanner.
        for (int i = 0; i < 250 && !scanner.isFinishing(); i++) {
            AppStart.await(s -> false, 20);
        }
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return reply();
    }

    private String reply() {
        return AppStart.await(s -> s.contains("\"callbackId\":\"7\""), 5000);
    }

    @Test
    public void scanAnswersTheCodesText() throws Exception {
        String reply = scanner(scan(true), "https://jtapp.example/task?id=42");
        // JSON escaping turns each slash of the text into \/.
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"content\":\"https:\\/\\/jtapp.example\\/task?id=42\""));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatWontOpenRejects() throws Exception {
        // No frame is fed; the scanner must finish by itself after the camera fails to open.
        String reply = scanner(scan(true), null);
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("打开相机出错"));
    }

    @Test
    public void deniedPermissionRejects() {
        // Without the grant, scan returns null once the permission request is seen.
        scan(false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(QrCode.QR_CODE_PERMISSION_REQUEST_CODE,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(reply().contains("User denied permission"));
    }

    @Test
    public void leavingWithoutDataIsCanceled() {
        IntentForResult started = scan(true);
        // A result with no data intent must reject with the message canceled.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(reply().contains("\"message\":\"canceled\""));
    }
}
