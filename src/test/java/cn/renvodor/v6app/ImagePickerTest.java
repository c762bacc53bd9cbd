/*
 * Robolectric tests that drive the ImagePicker plugin through the bridge as the web page would.
 * Each test posts a JSON call under callback id 9 and steps the main looper until the plugin
 * starts an activity for result. It then builds that activity (the Matisse picker or
 * ImageViewActivity) from the captured intent, plays the user's part, hands the result back to
 * MainActivity and reads the reply for callback 9. boot runs before every test, so each test works
 * on a fresh MainActivity. Tests that do not grant PERMS first see a permission request with code
 * 10002 and must answer it through onRequestPermissionsResult.
 */
package cn.renvodor.v6app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jxjtjt.jtApp.R;
import cn.renvodor.v6app.imagepicker.ImageViewActivity;

import com.zhihu.matisse.ui.MatisseActivity;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * The order matters because the result arrays given to onRequestPermissionsResult line up with
     * it, so {0, -1} grants storage and denies the camera.
     */
    private static final String[] PERMS = {READ_EXTERNAL_STORAGE, CAMERA};
    private MainActivity main;

    @Before
    public void boot() {
        main = AppStart.boot();
    }

    /** Adds an image to the device's MediaStore. */
    private void image(String name, String mime) {
        // Only a display name and a MIME type are set and no file bytes are written, so the picked
        // entries are told apart by name alone.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * The callback id is always 9 so reply() can find the answer; options is spliced in raw, so it
     * must already be a JSON object literal such as "{}".
     */
    private void post(String method, String options) {
        AppStart.post("{\"callbackId\":\"9\",\"pluginId\":\"ImagePicker\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
    }

    private String reply() {
        // Waits up to 5000 ms for the first evaluated script that mentions callback 9.
        return AppStart.await(s -> s.contains("\"callbackId\":\"9\""), 5000);
    }

    /** Runs the main looper until the plugin has started an activity. */
    private ShadowActivity.IntentForResult started() {
        // This runs at most 500 rounds of a 10 ms wait, about five seconds; if nothing starts, r
        // stays null and the caller fails on first use. getNextStartedActivityForResult consumes
        // what it returns, so each call sees the next intent, which emptyUrlsOpensNothing relies
        // on.
        ShadowActivity.IntentForResult r = null;
        for (int i = 0; r == null && i < 500; i++) {
            AppStart.await(s -> true, 10);
            r = shadowOf(main).getNextStartedActivityForResult();
        }
        return r;
    }

    /** Opens the picker, clicks the given items of its grid (all it shows), hands its result back. */
    private String pick(int... items) {
        ShadowActivity.IntentForResult r = started();
        // 10001 is the picker request, while the permission request comes under 10002, as the
        // permission tests check.
        assertEquals(10001, r.requestCode);
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, r.intent).setup().get();
        // The predicate never matches, so this call only gives the grid time to load its rows.
        AppStart.await(s -> false, 50);
        RecyclerView grid = picker.findViewById(android.R.id.list);
        // Callers must pass one index per shown cell, so the count also checks what the picker
        // lists: three in the ordering test, none when no image was inserted.
        assertEquals(items.length, grid.getChildCount());
        for (int i : items) {
            grid.getChildAt(i).performClick();
        }
        // Runs what the clicks posted before the cells are read.
        shadowOf(picker.getMainLooper()).idle();
        // With nothing picked the picker is left by back, the path
        // leavingThePickerWithNothingCancels checks.
        if (items.length == 0) {
            picker.onBackPressed();
        } else {
            // The second picked cell's second child must read " 2 ", marking it as the second
            // pick; this reads items[1], so a non-empty call needs at least two items.
            assertEquals(" 2 ", ((TextView) ((ViewGroup) grid.getChildAt(items[1])).getChildAt(1)).getText());
            picker.findViewById(android.R.id.button1).performClick();
        }
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and data to main as the answer to r's request, as the
        // system would once the picker finishes.
        shadowOf(main).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return reply();
    }

    @Test
    public void pickedImagesComeBackInTheOrderPicked() {
        image("a.jpg", "image/jpeg");
        image("b.png", "image/png");
        image("c.gif", "image/gif");
        image("d.bmp", "image/bmp");
        shadowOf(main.getApplication()).grantPermissions(PERMS);
        post("showImagePicker", "{}");
        // the grid shows d, b, a (newest first, no gif): pick b, then d, then a
        String reply = pick(1, 0, 2);
        // each entry is {portablePath, path} of the picked image's file, in the order picked
        Matcher m = Pattern.compile("\\{\"portablePath\":\"\\\\/_capacitor_file_([^\"]*)\",\"path\":\"\\1\"\\}").matcher(reply);
        // The pattern needs the same path in both fields (the \1 back reference), the portable one
        // prefixed by the escaped \/_capacitor_file_. For a path ending in Pictures\/b…png, the
        // replace leaves b…png and charAt(0) adds b.
        String picked = "";
        while (m.find()) {
            picked += m.group(1).replaceAll(".*Pictures\\\\/", "").charAt(0);
        }
        // reply is the failure message, so a mismatch prints the whole answer.
        assertEquals(reply, "bda", picked);
    }

    @Test
    public void cameraShotComesBackAsTheImage() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(PERMS);
        post("showImagePicker", "{}");
        ShadowActivity.IntentForResult r = started();
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, r.intent).setup().get();
        // The shoot button is found as the first child of the apply button's parent, and the label
        // check guards that this is the right view.
        Button shoot = (Button) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.button1).getParent())).getChildAt(0);
        assertEquals("拍照", shoot.getText());
        shoot.performClick();
        // the camera app writes its photo to the uri it was given and answers RESULT_OK
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        // The uri the picker told the camera to write its photo to.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the bytes of "jpeg" into that uri; the last assertion reads them back.
        try (OutputStream photo = picker.getContentResolver().openOutputStream(out)) {
            photo.write("jpeg".getBytes());
        }
        // A camera given EXTRA_OUTPUT answers with no data intent, hence null.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String reply = reply();
        // The path must end with the uri's last segment, so it names the file the camera wrote.
        Matcher m = Pattern.compile("\"path\":\"([^\"]*" + out.getLastPathSegment() + ")\"").matcher(reply);
        assertTrue(reply, m.find());
        // Turns JSON's \/ back into / to get a file path, and requires the file to hold the four
        // bytes written above.
        assertEquals("jpeg", new String(Files.readAllBytes(Paths.get(m.group(1).replace("\\/", "/")))));
    }

    @Test
    public void leavingThePickerWithNothingCancels() {
        post("showImagePicker", "{}");
        // No permission was granted, so the first started intent is the permission request, code
        // 10002.
        assertEquals(10002, started().requestCode);
        // 0 is PERMISSION_GRANTED for both permissions. With no images inserted, the picker that
        // follows has an empty grid, and pick() leaves it by back.
        main.onRequestPermissionsResult(10002, PERMS, new int[]{0, 0});
        String reply = pick();
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Canceled"));
    }

    @Test
    public void deniedPermissionRejects() {
        post("showImagePicker", "{}");
        assertEquals(10002, started().requestCode);
        // -1 is PERMISSION_DENIED for the camera; the plugin must reject with the message the
        // assertion names instead of opening the picker.
        main.onRequestPermissionsResult(10002, PERMS, new int[]{0, -1});
        String reply = reply();
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("用户拒绝所需要的权限"));
    }

    @Test
    public void previewOpensAtCurrentIndex() {
        // currentIndex 2 points at the third url.
        post("showImagePreview", "{\"urls\":[\"file:///x/1.png\",\"file:///x/2.png\",\"file:///x/3.png\"],\"currentIndex\":2}");
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, started().intent).setup().get();
        AppStart.await(s -> false, 50);
        RecyclerView pager = view.findViewById(R.id.recycler);
        // The pager must open scrolled to position 2.
        assertEquals(2, ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(((ViewGroup.MarginLayoutParams) view.findViewById(R.id.toolbar).getLayoutParams()).topMargin > 0);
        // Pressing the up button must finish the preview.
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertTrue(view.isFinishing());
    }

    @Test
    public void emptyUrlsOpensNothing() {
        // An empty url list starts nothing, so the intent that started() finds belongs to the
        // second call.
        post("showImagePreview", "{\"urls\":[]}");
        post("showImagePreview", "{\"urls\":[\"file:///x/1.png\"]}");
        Intent intent = started().intent;
        assertEquals(Collections.singletonList("file:///x/1.png"), intent.getStringArrayListExtra("urls"));
        // currentIndex was not given, so the intent must carry 0 rather than getIntExtra's -1
        // default.
        assertEquals(0, intent.getIntExtra("currentIndex", -1));
        // Nothing else was started, which confirms the first call opened no preview.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
