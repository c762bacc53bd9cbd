package cn.renvodor.v6app.yfwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.com.jxjtjt.jtApp.R;
import cn.renvodor.v6app.plugin.ImagePicker;

import d.c.b.a.c_2;
import d.c.b.a.l;
import d.c.b.a.m;
import d.c.b.b.g_2;
import d.c.b.b.j_2;

import f.b.f_2;
import f.b.i_2;
import f.b.s.b_2;
import f.b.z.d_2;

import i.c0;
import i.f0;
import i.g0;
import i.h0;
import i.i0;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class YfWebViewClient extends WebViewClient {
    private static final String TAG = "YfWebView";
    static final l.d_2 QUERY_PARSER = l.g("&").k("=");
    private static final l.d_2 LINE_TAB_PARSER = l.g("\\n").k("\\t");
    private final d_2<Integer> progressSubject = f.b.z.a_2.N();
    private final c0 httpClient = new c0();
    private final YfWebViewActivity activity;
    private final String credential;
    private final String baseUrl;
    private String currentUrl;
    private String accessId;
    private String primaryColor;

    YfWebViewClient(YfWebViewActivity activity, String credential, String baseUrl, String currentUrl, String accessId, String primaryColor) {
        this.activity = activity;
        this.credential = credential;
        this.baseUrl = baseUrl;
        this.currentUrl = currentUrl;
        this.accessId = accessId;
        this.primaryColor = primaryColor;
        // subscription
        final ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        activity.addDisposable(progressSubject.n(200, TimeUnit.MILLISECONDS)
                .D(f.b.r.b.a_2.a())
                .G(progressBar::setVisibility)
        );
    }

    private i_2<? extends List> handleImagePicked(Intent result) throws Exception {
        List<Uri> uriList = d.e.a.a_2.f(result);
        if (uriList == null) {
            return f_2.s(new IllegalStateException("无法获取图片信息"));
        }
        return new FileUploader(activity, baseUrl).uploadFiles(uriList).K(f.b.y.a_2.b()).D(f.b.r.b.a_2.a());
    }

    private void sendUploadResult(WebView webView, String callback, List fileInfoList) throws Exception {
        // response
        JSONArray jsonArray = new JSONArray(fileInfoList);
        callJs(webView, callback, jsonArray);
    }

    private void sendUploadError(WebView webView, String callback, Throwable e) throws Exception {
        String error = m.d(e.getMessage());
        if (m.a(error)) {
            error = "上传文件失败";
        } else {
            error = "上传文件失败: " + error;
        }
        Log.e(TAG, error, e);
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        callJs(webView, callback, null);
    }

    private void renderFormButtons(String buttons) {
        try {
            if (m.a(buttons)) {
                return;
            }
            buttons = buttons.replaceAll("^\"|\"$", ""); // 去掉首尾的双引号
            if (m.a(buttons)) {
                return;
            }
            // 构建按钮
            Set<String> ignoreButtons = g_2.q("退出", "打印", "预览");
            LinkedHashMap<String, MenuAction> buttonMap = j_2.e();
            for (Map.Entry<String, String> entry : LINE_TAB_PARSER.a(buttons).entrySet()) {
                String label = entry.getKey();
                if (ignoreButtons.contains(label)) {
                    continue;
                }
                String script = entry.getValue();
                buttonMap.put(label, v -> {
                    if (m.a(script)) {
                        return;
                    }
                    v.evaluateJavascript(script, null);
                });
            }
            activity.setMoreMenuEntries(buttonMap);
        } catch (Exception e) {
            Log.e(TAG, "生成表单按钮失败, 按钮内容:" + buttons, e);
        }
    }

    private void openDownloadedFile(Activity context, AttachmentInfo fileInfo, Toast dismissable, File saveTarget) throws Exception {
        Uri uri = FileProvider.getUriForFile(context, "cn.com.jxjtjt.jtApp.fileprovider", saveTarget);
        String fileName = fileInfo.fileName;
        String fileType = getMimeType(fileName);
        Log.v(TAG, "fileName: " + fileName + ", mimeType: " + fileType);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, fileType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (canHandleIntent(context, intent)) {
            dismissable.cancel();
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "没有可以处理该文件的应用程序", Toast.LENGTH_SHORT).show();
        }
    }

    private void reLogin(f.b.g_2 emitter) throws Exception {
        String url = baseUrl + "system/mobileapp/jsp/login.do?action=login";
        StringRequestBody requestBody = new StringRequestBody(credential);
        f0 request = new f0.a_2()
                .l(url)
                .j(requestBody)
                .b();
        // send request and parse response
        try (h0 response = httpClient.a(request).D()) {
            i0 body = response.j();
            if (body == null) {
                emitter.a(new IllegalStateException("服务器未返回登录信息"));
                return;
            }
            String parsed = body.string();
            accessId = new JSONObject(new JSONTokener(parsed)).getString("accessID");
            emitter.c(accessId);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.a(new IllegalStateException("重登录失败", e));
        }
    }

    private void reportFormSaveError(String param, String value) {
        if (m.a(param) || m.a(value)) {
            return;
        }
        if ("null".equals(value) || "undefined".equals(value)) {
            return; // no problem
        }
        // 保存失败
        String message = "保存上传文件信息到表单失败: " + value;
        Log.e(TAG, message);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static class StringRequestBody extends g0 {
        private final String body;

        StringRequestBody(String body) {
            this.body = body;
        }

        @Override
        public i.a0 contentType() {
            return null;
        }

        @Override
        public void writeTo(j.d_2 s) throws IOException {
            s.G(body.getBytes(c_2.c));
        }
    }

    private void closeActivity(DialogInterface dialog, int which) {
        activity.finish();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressSubject.c(View.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressSubject.c(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.v(TAG, "onReceivedError: " + error.getDescription());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "loading url: " + url);
        // result:// 开头的是页面发起的自定义操作
        if (url.startsWith("result")) {
            if (url.equals("result://open.com")) {
                requestFormButtons(view);
            } else if (url.equals("result://removeclose.com")) {
                closeWithResult(view);
            } else if (url.startsWith("result://request")) {
                handleResultRequest(view, url);
            }
            return true;

        }
        if (url.contains("login.do?action=load")) {
            try {
                reloadWithAccessId(view);
            } catch (Exception e) {
                Log.e(TAG, "登录失败", e);
                showErrorDialog("用户授权出现了问题");
            }
            return true;
        }
        currentUrl = url;
        return false;
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", this::closeActivity)
                .show();
    }

    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private boolean canHandleIntent(Context context, Intent intent) {
        // check whether there is an app, which is able to open the file
        List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, 64);
        int size = appList == null ? 0 : appList.size();
        return size > 0;
    }

    private LinkedHashMap<String, MenuAction> buildAttachmentButtons(Map<String, String> params) {
        final AttachmentInfo fileInfo = AttachmentInfo.fromMap(baseUrl, params);
        // 建立按钮
        LinkedHashMap<String, MenuAction> map = j_2.e();
        map.put("下载", v -> downloadAttachment(fileInfo, v));
        map.put("用其他应用打开", v -> previewAttachmentAction(fileInfo, v));
        return map;
    }

    private f_2<File> downloadFileObservable(String url, File saveTarget) {
        return f_2.m(emitter -> downloadToFile(saveTarget, url, emitter));
    }

    private void requestDownloadPermission(Context context, AttachmentInfo fileInfo) {
        // request permission
        b_2 sub = activity.requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .H(granted -> startDownload(context, fileInfo, granted), e -> {
                    Toast.makeText(context, "下载文件失败", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "下载文件失败", e);
                });
        activity.addDisposable(sub);
    }

    private void reloadWithAccessId(WebView webView) {
        Log.v(TAG, "relogin user");
        // 获取登录信息
        i.y parsed = i.y.q(currentUrl);
        if (parsed == null) {
            throw new IllegalStateException("解析 URL 失败");
        }
        String accessId = reLoginObservable().K(f.b.y.a_2.b()).e();
        i.y newUrl = parsed.o().v("accessID", accessId).b();
        Log.v(TAG, "reload Url: " + parsed.o().v("accessID", "***").b());
        webView.loadUrl(newUrl.toString());
    }

    private f_2<String> reLoginObservable() {
        return f_2.m(this::reLogin);
    }

    private void callJs(WebView webView, String callback, JSONArray array) {
        String paramStr;
        if (array == null) {
            paramStr = "";
        } else {
            paramStr = array.toString();
        }
        String script = callback + " && " + callback + "(" + paramStr + ")";
        webView.evaluateJavascript(script, v -> reportFormSaveError(paramStr, v));
    }

    private void requestFormButtons(WebView webView) {
        String script = "getFormSystemButton && getFormSystemButton()";
        webView.evaluateJavascript(script, this::renderFormButtons);
    }

    private void openAttachmentAction(Map<String, String> params) {
        LinkedHashMap<String, MenuAction> map = buildAttachmentButtons(params);
        activity.showMenuDialog(map);
    }

    private void openSubFormAction(WebView webView, Map<String, String> params) {
        String url = urlDecode(params.get("url"));
        Log.v(TAG, "openSubFormAction: " + url);
        // subform
        String subFormUrl = baseUrl + url;
        Intent intent = new Intent(activity, YfWebViewActivity.class);
        intent.putExtra("url", subFormUrl);
        intent.putExtra("credential", credential);
        intent.putExtra("baseUrl", baseUrl);
        intent.putExtra("accessID", accessId);
        intent.putExtra("primaryColor", primaryColor);
        // 启动窗口
        activity.startActivityForResult(intent, 10011);
        // obtain result
        f_2<Intent> resultObservable = activity.registerActivityResult(10011);
        activity.addDisposable(resultObservable.G(res -> {
            String returnData = res.getStringExtra("returnData");
            if (m.a(returnData)) {
                return;
            }
            String script = "ipadSetWindowSubParam(" + JSONObject.quote(returnData) + ")";
            webView.evaluateJavascript(script, null);
        }));
    }

    private void closeWithResult(WebView webView) {
        // 关闭窗口
        Intent data = new Intent(activity, YfWebViewActivity.class);
        data.putExtra("documentEvent", "taskCompleted");
        activity.setResult(10010, data);
        activity.finish();
    }

    private void handleResultRequest(WebView webView, String url) {
        // result 路径下的子路由处理
        String params = url.substring("result://request".length() + 1);
        Map<String, String> parsed = j_2.g(QUERY_PARSER.a(params), (key, value) -> {
            try {
                return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        });
        if (parsed.containsKey("action")) {
            dispatchAction(webView, parsed);
        }
    }

    private void setReturnData(WebView webView, Map<String, String> params) {
        String returnData = params.get("returnData");
        activity.setReturnData(returnData);
    }

    private void downloadAttachment(AttachmentInfo fileInfo, WebView view) {
        Context context = activity;
        requestDownloadPermission(context, fileInfo);
    }

    private void previewAttachmentAction(AttachmentInfo fileInfo, WebView view) {
        Activity context = activity;
        previewAttachment(context, fileInfo);
    }

    private void downloadToFile(File file, String url, f.b.g_2 emitter) throws Exception {
        if (file.exists()) {
            emitter.c(file);
            emitter.onComplete();
            return;
        }
        // 建立目录
        File parentDir = file.getParentFile();
        parentDir.mkdirs();

        f0 request = new f0.a_2().l(url).b();
        try (h0 response = httpClient.a(request).D()) {
            i0 body = response.j();
            if (body != null) {
                try (InputStream stream = body.byteStream()) {
                    long size = d.c.b.d.g_2.a(file).b(stream);
                    Log.v(TAG, "write attachment in: " + size);
                }
            }
        }
        emitter.c(file);
        emitter.onComplete();
    }

    private void startDownload(Context context, AttachmentInfo fileInfo, Boolean ok) throws Exception {
        if (!ok) {
            Toast.makeText(context, "未授予写入权限", Toast.LENGTH_SHORT).show();
            return;
        }
        String fileName = fileInfo.fileName;
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!isInsideDir(downloadsDir, new File(downloadsDir, fileName))) {
            Toast.makeText(context, "下载文件失败", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri downloadUri = Uri.parse(fileInfo.downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedOverRoaming(false);
        request.setTitle(fileName);
        request.setDescription("正在下载: " + fileName);
        request.setVisibleInDownloadsUi(false);  // 不会将数据加入到系统的下载管理器
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // start download
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        long downloadId = manager.enqueue(request);
        activity.addDownloadTask(downloadId, fileInfo);
        Toast.makeText(context, "开始下载文件...", Toast.LENGTH_SHORT).show();
    }

    private void previewAttachment(Activity context, AttachmentInfo fileInfo) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File rootTargetDir = new File(cacheDir, "attachments");
        File saveTarget = new File(rootTargetDir, fileInfo.fileId + '/' + fileInfo.fileName);
        if (!isInsideDir(rootTargetDir, saveTarget.getParentFile()) || !isInsideDir(rootTargetDir, saveTarget)) {
            Log.e(TAG, "获取预览文件失败: " + saveTarget);
            Toast.makeText(context, "获取预览文件失败", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.addTempFile(saveTarget.getParentFile());
        // start downloading file
        Toast downloadToast = Toast.makeText(context, "开始下载预览文件...", Toast.LENGTH_SHORT);
        downloadToast.show();
        b_2 sub = downloadFileObservable(fileInfo.downloadUrl, saveTarget)
                .K(f.b.y.a_2.b())
                .D(f.b.r.b.a_2.a())
                .H(file -> openDownloadedFile(context, fileInfo, downloadToast, file), e -> {
                    saveTarget.delete();
                    Log.e(TAG, "获取预览文件失败", e);
                    Toast.makeText(context, "获取预览文件失败", Toast.LENGTH_SHORT).show();
                });
        activity.addDisposable(sub);
    }

    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void handleImageUpload(WebView webView, Map<String, String> params) {
        String callback = params.get("callback");
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        b_2 sub = activity.requestPermissions(permissions)
                .u(this::checkReadPermission)
                .v(this::pickImage)
                .v(this::handleImagePicked)
                .H(response -> sendUploadResult(webView, callback, response), e -> sendUploadError(webView, callback, e));
        activity.addDisposable(sub);
    }

    private boolean checkReadPermission(Boolean granted) throws Exception {
        if (!granted) {
            Toast.makeText(activity, "未授予读取文件/拍照权限", Toast.LENGTH_SHORT).show();
        }
        return granted;
    }

    private i_2<Intent> pickImage(Boolean granted) throws Exception {
        int requestCode = ImagePicker.showPicker(activity);
        return activity.registerActivityResult(requestCode);
    }

    private static String getMimeType(String path) {
        // Gets the MIME type of the specified file.
        String ext;
        if (path.contains("://")) {
            ext = MimeTypeMap.getFileExtensionFromUrl(path);
        } else {
            ext = d.c.b.d.g_2.b(path);
        }
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }

    private void dispatchAction(WebView webView, Map<String, String> params) {
        String action = params.get("action");
        if ("openSubForm".equals(action)) {
            openSubFormAction(webView, params);
        } else if ("openAttachment".equals(action)) {
            openAttachmentAction(params);
        } else if ("imageUpload".equals(action)) {
            handleImageUpload(webView, params);
        } else if ("setReturnData".equals(action)) {
            setReturnData(webView, params);
        }
    }
}
