package cn.renvodor.v6app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.jxjtjt.jtApp.R;
import cn.renvodor.formserver.FormServer;
import cn.renvodor.v6app.yfwebview.YfWebViewActivity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormWindowTest {
    private FormServer server;
    private MainActivity main;
    private IntentForResult started;
    private ActivityController<YfWebViewActivity> window;
    private YfWebViewActivity a;
    private WebView wv;
    private WebViewClient c;

    @Before
    public void setUp() throws Exception {
        server = FormServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String open(String credential) {
        main = AppStart.boot();
        shadowOf(main.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        String reply = AppStart.call("YfWebView", "open", "{\"url\":\"" + server.baseUrl() + "form.do\",\"credential\":\""
                + credential + "\",\"baseUrl\":\"" + server.baseUrl() + "\",\"primaryColor\":\"#336699\"}");
        started = shadowOf(main).getNextStartedActivityForResult();
        window(started.intent);
        return reply.replaceAll(".*\"webViewId\":\"([^\"]+)\".*", "$1");
    }

    private void window(Intent intent) {
        window = Robolectric.buildActivity(YfWebViewActivity.class, intent).setup();
        a = window.get();
        wv = a.findViewById(R.id.webview);
        c = shadowOf(wv).getWebViewClient();
    }

    private void go(String url) {
        assertTrue(c.shouldOverrideUrlLoading(wv, url));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView sheet() {
        idle();
        RecyclerView list = (RecyclerView) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("menu")).getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 800, 2000);
        return list;
    }

    private void tap(String label) {
        RecyclerView list = sheet();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail(label);
    }

    @Test
    public void progressBar() throws Exception {
        open("u:p");
        View bar = a.findViewById(R.id.progressBar);
        c.onPageStarted(wv, wv.getUrl(), null);
        until(() -> bar.getVisibility() == View.VISIBLE);
        c.onPageFinished(wv, wv.getUrl());
        until(() -> bar.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void formButtonsMenu() throws Exception {
        open("u:p");
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
        go("result://open.com");
        assertEquals("getFormSystemButton && getFormSystemButton()", shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"保存\\tsave()\\n退出\\tclose()\\n提交\\tsubmit()\"");
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.getItem(0));
        assertEquals(2, sheet().getAdapter().getItemCount());
        tap("提交");
        assertEquals("submit()", shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void removeClose() throws Exception {
        String id = open("u:p");
        AppStart.post("{\"callbackId\":\"77\",\"pluginId\":\"YfWebView\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"webViewClosed\"}}");
        go("result://removeclose.com");
        assertTrue(a.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertNotNull(AppStart.await(s -> s.contains("triggerEvent(\"taskCompleted\", \"document\")"), 3000));
        assertTrue(AppStart.scripts().stream().anyMatch(s -> s.contains("\"77\"") && s.contains(id)));
    }

    @Test
    public void loginAndSubForm() throws Exception {
        open("u:p");
        go(server.baseUrl() + "system/mobileapp/jsp/login.do?action=load");
        String accessId = Uri.parse(shadowOf(wv).getLastLoadedUrl()).getQueryParameter("accessID");
        assertEquals(server.baseUrl() + "form.do?accessID=" + accessId, shadowOf(wv).getLastLoadedUrl());
        go("result://request?action=openSubForm&url=" + enc("sub.do?id=2"));
        Intent sub = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(server.baseUrl() + "sub.do?id=2 u:p " + accessId + " #336699", sub.getStringExtra("url") + " "
                + sub.getStringExtra("credential") + " " + sub.getStringExtra("accessID") + " " + sub.getStringExtra("primaryColor"));
        YfWebViewActivity parent = a;
        WebView parentView = wv;
        window(sub);
        go("result://request?action=setReturnData&returnData=" + enc("{\"a\":1}"));
        a.finish();
        shadowOf(parent).receiveResult(sub, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("ipadSetWindowSubParam(\"{\\\"a\\\":1}\")", shadowOf(parentView).getLastEvaluatedJavascript());
    }

    private void attachment(String fileName, String action) throws Exception {
        String id = server.store("a.txt", "hello".getBytes());
        go("result://request?action=openAttachment&fileId=" + id + "&fileName=" + enc(fileName) + "&downloadStream="
                + enc("common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + id));
        tap(action);
    }

    @Test
    public void openAttachment() throws Exception {
        open("u:p");
        attachment("../a.txt", "下载");
        assertEquals("下载文件失败", ShadowToast.getTextOfLatestToast());
        attachment("a.txt", "下载");
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/Download/a.txt"));
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals("文件[a.txt]已保存到下载目录", ShadowToast.getTextOfLatestToast());

        attachment("a.txt", "用其他应用打开");
        until(() -> "没有可以处理该文件的应用程序".equals(ShadowToast.getTextOfLatestToast()));
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        attachment("a.txt", "用其他应用打开");
        until(() -> {
            Intent next = shadowOf(a).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                shadowOf(a).getNextStartedActivity(); // the window's own start, made on the plugin thread
            }
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("hello", new String(a.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        window.destroy();
        assertEquals(0, new File(a.getExternalCacheDir(), "attachments").list().length);
    }

    private String upload() throws Exception {
        String before = shadowOf(wv).getLastEvaluatedJavascript();
        go("result://request?action=imageUpload&callback=cb");
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.zhihu.matisse.ui.MatisseActivity", picker.intent.getComponent().getClassName());
        File f = new File(a.getCacheDir(), "attachments/p.png");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "png".getBytes());
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileProvider.getUriForFile(a, "cn.com.jxjtjt.jtApp.fileprovider", f));
        shadowOf(a).receiveResult(picker.intent, -1, new Intent().putParcelableArrayListExtra("extra_result_selection", uris));
        until(() -> shadowOf(wv).getLastEvaluatedJavascript() != before);
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    @Test
    public void imageUpload() throws Exception {
        open("u:p");
        String script = upload();
        assertTrue(script, script.matches("cb && cb\\(\\[\\{\"id\":\"\\w+\",\"fileName\":\"p.png\"}]\\)"));
        server.stop();
        assertEquals("cb && cb()", upload());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上传文件失败"));
    }

    @Test
    public void failedLoginClosesWindow() throws Exception {
        open("");
        go(server.baseUrl() + "system/mobileapp/jsp/login.do?action=load");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("用户授权出现了问题", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sslErrorCancels() throws Exception {
        open("u:p");
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        c.onReceivedSslError(wv, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void clearCache() throws Exception {
        main = AppStart.boot();
        File cached = new File(main.getCacheDir(), "x");
        File external = new File(main.getExternalCacheDir(), "y/z");
        assertTrue(external.getParentFile().mkdirs() && cached.createNewFile() && external.createNewFile());
        assertTrue(AppStart.call("YfWebView", "clearCache", "{}").contains("\"success\":true"));
        assertFalse(cached.exists() || external.getParentFile().exists());
        assertTrue(shadowOf(main.getBridge().getWebView()).wasClearCacheCalled());
    }
}
