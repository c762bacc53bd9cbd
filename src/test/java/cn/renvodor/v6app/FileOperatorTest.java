package cn.renvodor.v6app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import cn.renvodor.formserver.FormServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileOperatorTest {
    private FormServer server;
    private MainActivity main;

    @Before
    public void boot() throws Exception {
        server = FormServer.start(0);
        main = AppStart.boot();
    }

    @After
    public void stop() {
        server.stop();
    }

    private String call(String method, String fileName, String fileId) {
        return AppStart.call("YfFileOperator", method, "{\"baseUrl\":\"" + server.baseUrl()
                + "\",\"fileName\":\"" + fileName + "\",\"fileId\":\"" + fileId + "\"}");
    }

    /** DownloadManager ends download id with status and tells the app, as Android does. */
    private String complete(long id, int status) {
        shadowOf(shadowOf(main.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(status);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadQueuesAndReportsTheOutcome() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = server.store("a.txt", "hi".getBytes());
        assertTrue(call("download", "a.txt", id).contains("\"success\":true"));
        assertTrue(call("download", "b.txt", id).contains("\"success\":true"));
        ShadowDownloadManager downloads = shadowOf(main.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        assertEquals(server.baseUrl() + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + id,
                shadowOf(downloads.getRequest(0)).getUri().toString());
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().toString().endsWith("/Download/a.txt"));
        assertEquals("文件[a.txt]已保存到下载目录", complete(0, DownloadManager.STATUS_SUCCESSFUL));
        assertEquals("下载文件[b.txt]失败", complete(1, DownloadManager.STATUS_FAILED));
    }

    @Test
    public void downloadWithoutPermissionIsRefused() {
        assertTrue(call("download", "a.txt", "1").contains("\"success\":true"));
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未授予写入权限", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(main.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void openWithCachesAndViews() throws Exception {
        ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        String id = server.store("报告.pdf", "%PDF-1.4".getBytes());
        assertTrue(call("openWith", "报告.pdf", id).contains("\"success\":true"));
        Intent view = null;
        for (int i = 0; i < 250 && view == null; i++) {
            AppStart.await(s -> false, 20);
            view = shadowOf(main).getNextStartedActivity();
        }
        File file = new File(main.getExternalCacheDir(), "attachments/" + id + "/报告.pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(file.toPath())));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(FileProvider.getUriForFile(main, "cn.com.jxjtjt.jtApp.fileprovider", file), view.getData());
        assertTrue(call("openWith", "报告.pdf", "missing").contains("\"success\":true")); // the server answers 404
        File missing = new File(main.getExternalCacheDir(), "attachments/missing/报告.pdf");
        for (int i = 0; i < 250 && !"获取预览文件失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppStart.await(s -> false, 20);
        }
        assertEquals("获取预览文件失败", ShadowToast.getTextOfLatestToast());
        assertFalse(missing.exists());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void namesLeavingTheFolderAreRefused() {
        assertTrue(call("download", "../x", "1").contains("无效的文件名"));
        assertTrue(call("openWith", "../../x", "1").contains("无效的文件名"));
    }
}
