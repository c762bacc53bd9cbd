package cn.renvodor.v6app.yfwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.zhihu.matisse.Matisse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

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
    /**
     * Parses "a=1&b=2" query strings; Guava's map splitter throws on a pair without "=" or on a
     * repeated key.
     */
    static final Splitter.MapSplitter QUERY_PARSER = Splitter.on("&").withKeyValueSeparator("=");
    /**
     * Splits on the two-character texts backslash-n and backslash-t, not on real control
     * characters, because the button list arrives JSON-encoded from evaluateJavascript, where
     * newlines and tabs appear escaped.
     */
    private static final Splitter.MapSplitter LINE_TAB_PARSER = Splitter.on("\\n").withKeyValueSeparator("\\t");
    /**
     * Carries View.VISIBLE or View.INVISIBLE for the progress bar from page start and finish
     * events.
     */
    private final Subject<Integer> progressSubject = PublishSubject.create();
    private final OkHttpClient httpClient = new OkHttpClient();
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
        // Debounce keeps only the last value after 200 ms of quiet, so a page that starts and
        // finishes quickly, or a chain of redirects, does not make the bar flicker; debounce emits
        // on a background scheduler, hence the switch to the main thread before touching the view.
        activity.addDisposable(progressSubject.debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressBar::setVisibility)
        );
    }

    /**
     * Turns the picker result Intent into the uploaded file info list; the upload runs on the io
     * scheduler and delivers on the main thread so the caller can call into the WebView.
     */
    private ObservableSource<? extends List> handleImagePicked(Intent result) throws Exception {
        List<Uri> uriList = Matisse.obtainResult(result);
        if (uriList == null) {
            return Observable.error(new IllegalStateException("无法获取图片信息"));
        }
        return new FileUploader(activity, baseUrl).uploadFiles(uriList).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void sendUploadResult(WebView webView, String callback, List fileInfoList) throws Exception {
        // response
        JSONArray jsonArray = new JSONArray(fileInfoList);
        callJs(webView, callback, jsonArray);
    }

    /**
     * The toast text falls back to a fixed message when the throwable has no message; the callback
     * is then called with no argument so the page learns the upload ended.
     */
    private void sendUploadError(WebView webView, String callback, Throwable e) throws Exception {
        String error = Strings.nullToEmpty(e.getMessage());
        if (Strings.isNullOrEmpty(error)) {
            error = "上传文件失败";
        } else {
            error = "上传文件失败: " + error;
        }
        Log.e(TAG, error, e);
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        callJs(webView, callback, null);
    }

    /**
     * Receives the result of getFormSystemButton. After unquoting, text like
     * 保存\tsave()\n退出\tclose() (escapes as literal text) gives one menu entry 保存 that runs save(),
     * while 退出 is skipped. Any parse failure, such as a duplicate label, is logged and no menu is
     * set.
     */
    private void renderFormButtons(String buttons) {
        try {
            if (Strings.isNullOrEmpty(buttons)) {
                return;
            }
            // evaluateJavascript returns a JS string as a quoted JSON literal, so the surrounding
            // quotes are removed before splitting.
            buttons = buttons.replaceAll("^\"|\"$", ""); // 去掉首尾的双引号
            if (Strings.isNullOrEmpty(buttons)) {
                return;
            }
            // 构建按钮
            Set<String> ignoreButtons = ImmutableSet.of("退出", "打印", "预览");
            LinkedHashMap<String, MenuAction> buttonMap = Maps.newLinkedHashMap();
            for (Map.Entry<String, String> entry : LINE_TAB_PARSER.split(buttons).entrySet()) {
                String label = entry.getKey();
                if (ignoreButtons.contains(label)) {
                    continue;
                }
                String script = entry.getValue();
                // The LinkedHashMap keeps page order for the menu; an entry with an empty script
                // does nothing when tapped.
                buttonMap.put(label, v -> {
                    if (Strings.isNullOrEmpty(script)) {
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

    /**
     * Opens the cached file through a FileProvider content URI with a read grant, typed by the
     * file name's extension. The download toast is cancelled only when some app can take the
     * Intent; otherwise the user is told no app can open it.
     */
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

    /**
     * Runs on the io thread through reLoginObservable: posts the stored credential to the login
     * endpoint, reads accessID from the JSON reply, stores it in the accessId field that sub-forms
     * later receive, and emits it once. Any failure, including a reply without accessID (getString
     * throws), reaches the emitter as an error.
     */
    private void reLogin(ObservableEmitter<String> emitter) throws Exception {
        String url = baseUrl + "system/mobileapp/jsp/login.do?action=login";
        StringRequestBody requestBody = new StringRequestBody(credential);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // send request and parse response
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) {
                emitter.onError(new IllegalStateException("服务器未返回登录信息"));
                return;
            }
            String parsed = body.string();
            accessId = new JSONObject(new JSONTokener(parsed)).getString("accessID");
            emitter.onNext(accessId);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(new IllegalStateException("重登录失败", e));
        }
    }

    /**
     * Receives the JSON-encoded return value of a page callback. The values "null" and "undefined"
     * count as success and anything else is shown as a save failure; an empty param, as sent after
     * an upload error, skips the check.
     */
    private void reportFormSaveError(String param, String value) {
        if (Strings.isNullOrEmpty(param) || Strings.isNullOrEmpty(value)) {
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

    /**
     * Sends the credential string as the raw UTF-8 body; contentType returns null, so OkHttp adds
     * no Content-Type header.
     */
    private static class StringRequestBody extends RequestBody {
        private final String body;

        StringRequestBody(String body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return null;
        }

        @Override
        public void writeTo(BufferedSink s) throws IOException {
            s.write(body.getBytes(Charsets.UTF_8));
        }
    }

    private void closeActivity(DialogInterface dialog, int which) {
        activity.finish();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressSubject.onNext(View.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressSubject.onNext(View.VISIBLE);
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

    /**
     * Any certificate error cancels the load, so a page with an invalid certificate is not shown.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    /**
     * Returning true consumes the URL so the WebView does not load it. Any URL beginning with
     * "result" is consumed, even one that matches no command. A login.do?action=load redirect is
     * replaced by a reload of currentUrl with a fresh accessID. Every other URL loads normally and
     * becomes currentUrl, the page that reloadWithAccessId returns to.
     */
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

    private boolean canHandleIntent(Context context, Intent intent) {
        // check whether there is an app, which is able to open the file
        List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Counts the activities that can take the ACTION_VIEW intent; a null list counts as none.
        int size = appList == null ? 0 : appList.size();
        return size > 0;
    }

    /**
     * Builds the two-entry attachment menu in display order: download to the public Downloads
     * folder, or preview through another app. Both actions capture the same AttachmentInfo.
     */
    private LinkedHashMap<String, MenuAction> buildAttachmentButtons(Map<String, String> params) {
        final AttachmentInfo fileInfo = AttachmentInfo.fromMap(baseUrl, params);
        // 建立按钮
        LinkedHashMap<String, MenuAction> map = Maps.newLinkedHashMap();
        map.put("下载", v -> downloadAttachment(fileInfo, v));
        map.put("用其他应用打开", v -> previewAttachmentAction(fileInfo, v));
        return map;
    }

    private Observable<File> downloadFileObservable(String url, File saveTarget) {
        return Observable.create(emitter -> downloadToFile(saveTarget, url, emitter));
    }

    /**
     * A denied permission reaches startDownload as false, while an error in the stream shows a
     * failure toast. The subscription is handed to the activity so it is disposed with it.
     */
    private void requestDownloadPermission(Context context, AttachmentInfo fileInfo) {
        // request permission
        Disposable sub = activity.requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> startDownload(context, fileInfo, granted), e -> {
                    Toast.makeText(context, "下载文件失败", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "下载文件失败", e);
                });
        activity.addDisposable(sub);
    }

    private void reloadWithAccessId(WebView webView) {
        Log.v(TAG, "relogin user");
        // 获取登录信息
        HttpUrl parsed = HttpUrl.parse(currentUrl);
        if (parsed == null) {
            throw new IllegalStateException("解析 URL 失败");
        }
        String accessId = reLoginObservable().subscribeOn(Schedulers.io()).blockingFirst();
        HttpUrl newUrl = parsed.newBuilder().setQueryParameter("accessID", accessId).build();
        Log.v(TAG, "reload Url: " + parsed.newBuilder().setQueryParameter("accessID", "***").build());
        webView.loadUrl(newUrl.toString());
    }

    private Observable<String> reLoginObservable() {
        return Observable.create(this::reLogin);
    }

    /**
     * Builds "cb && cb(args)" so the call is skipped when cb is falsy; with a null array the
     * callback gets no arguments. Its return value goes to reportFormSaveError.
     */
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

    /**
     * Starts another YfWebViewActivity for the sub-form with the same credential, base URL,
     * current accessId and color, under request code 10011. When it returns non-empty returnData,
     * JSONObject.quote turns the text into a JS string literal for the page's
     * ipadSetWindowSubParam.
     */
    private void openSubFormAction(WebView webView, Map<String, String> params) {
        String url = params.get("url");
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
        Observable<Intent> resultObservable = activity.registerActivityResult(10011);
        activity.addDisposable(resultObservable.subscribe(res -> {
            String returnData = res.getStringExtra("returnData");
            if (Strings.isNullOrEmpty(returnData)) {
                return;
            }
            String script = "ipadSetWindowSubParam(" + JSONObject.quote(returnData) + ")";
            webView.evaluateJavascript(script, null);
        }));
    }

    /**
     * Result code 10010 with documentEvent=taskCompleted tells the opener the task finished before
     * this activity closes.
     */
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
        Map<String, String> parsed = Maps.transformEntries(QUERY_PARSER.split(params), (key, value) -> {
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
        requestDownloadPermission(activity, fileInfo);
    }

    private void previewAttachmentAction(AttachmentInfo fileInfo, WebView view) {
        previewAttachment(activity, fileInfo);
    }

    /**
     * Runs inside Observable.create on the io thread. An existing file is emitted at once with no
     * request, so a previewed attachment is reused from the cache; otherwise the parent folders
     * are created and the body is streamed into the file.
     */
    private void downloadToFile(File file, String url, ObservableEmitter<File> emitter) throws Exception {
        if (file.exists()) {
            emitter.onNext(file);
            emitter.onComplete();
            return;
        }
        // 建立目录
        File parentDir = file.getParentFile();
        parentDir.mkdirs();

        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // An error status fails the download, so the error page is never kept as the file.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body != null) {
                try (InputStream stream = body.byteStream()) {
                    long size = Files.asByteSink(file).writeFrom(stream);
                    Log.v(TAG, "write attachment in: " + size);
                }
            }
        }
        emitter.onNext(file);
        emitter.onComplete();
    }

    /**
     * Refuses a file name that would resolve outside the public Downloads folder, such as one
     * containing "../". It then queues the download with the system DownloadManager, which writes
     * the file and notifies on completion, and records the returned id with the attachment in the
     * activity.
     */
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

    /**
     * Saves to attachments/<fileId>/<fileName> under the external cache, or the internal cache
     * when there is none. Both the folder and the file must resolve inside attachments, so an id
     * or name with ".." is refused. The fileId folder is registered with the activity as a temp
     * file. On error the partial file is deleted so a later preview downloads again instead of
     * reusing it.
     */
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
        Disposable sub = downloadFileObservable(fileInfo.downloadUrl, saveTarget)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> openDownloadedFile(context, fileInfo, downloadToast, file), e -> {
                    saveTarget.delete();
                    Log.e(TAG, "获取预览文件失败", e);
                    Toast.makeText(context, "获取预览文件失败", Toast.LENGTH_SHORT).show();
                });
        activity.addDisposable(sub);
    }

    /**
     * Compares canonical paths, which resolve "..", with a trailing separator so /c/attachments2
     * is not taken as inside /c/attachments; the dir itself is not inside. An IOException counts
     * as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Asks for read-storage and camera permissions and stops when they are not granted
     * (checkReadPermission shows a toast). Otherwise it opens the picker, waits for its result
     * Intent and uploads the picked images. It then passes the file info list to the page
     * callback, or reports the error to it.
     */
    private void handleImageUpload(WebView webView, Map<String, String> params) {
        String callback = params.get("callback");
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        Disposable sub = activity.requestPermissions(permissions)
                .filter(this::checkReadPermission)
                .flatMap(this::pickImage)
                .flatMap(this::handleImagePicked)
                .subscribe(response -> sendUploadResult(webView, callback, response), e -> sendUploadError(webView, callback, e));
        activity.addDisposable(sub);
    }

    private boolean checkReadPermission(Boolean granted) throws Exception {
        if (!granted) {
            Toast.makeText(activity, "未授予读取文件/拍照权限", Toast.LENGTH_SHORT).show();
        }
        return granted;
    }

    /**
     * The picker's result Intent is obtained by registering for the request code that showPicker
     * used.
     */
    private ObservableSource<Intent> pickImage(Boolean granted) throws Exception {
        int requestCode = ImagePicker.showPicker(activity);
        return activity.registerActivityResult(requestCode);
    }

    /**
     * Uses URL extension parsing for strings containing "://", otherwise the text after the file
     * name's last dot; the extension is lowercased before lookup, so "Report.PDF" maps to
     * application/pdf, and an unknown extension gives null.
     */
    private static String getMimeType(String path) {
        // Gets the MIME type of the specified file.
        String ext;
        if (path.contains("://")) {
            ext = MimeTypeMap.getFileExtensionFromUrl(path);
        } else {
            ext = Files.getFileExtension(path);
        }
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
    }

    /**
     * Actions other than the four named ones are ignored.
     */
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
