/*
 * Handles server attachments identified by a fileId under a base URL, in two ways. download
 * requests write permission through RxPermissions and queues the file with the system
 * DownloadManager into the public Downloads folder, recording each download id in downloadRefIds.
 * The receiver registered in load later takes that id back out and shows a toast for success or
 * failure. openWith fetches the file with OkHttp into an app cache folder on an IO thread, then
 * opens it in another app through a FileProvider URI. Subscriptions are collected in disposables,
 * and handleOnDestroy disposes them, unregisters the receiver and deletes the cached folders.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.renvodor.v6app.FileDeleter;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 用于下载和预览附件
 */
@NativePlugin
public class YfFileOperator extends Plugin {
  private static final String LOG_TAG = "YfFileOperator";
  /**
   * Set in load and used by the receiver to query the status of a finished download.
   */
  private DownloadManager downloadManager;
  /**
   * Registered in load and unregistered in handleOnDestroy, so load has to run before destroy.
   */
  private BroadcastReceiver downloadCompleteReceiver;
  /**
   * 保存正在下载的文件信息
   */
  private final Map<Long, DownloadRef> downloadRefIds = Maps.newHashMap();

  /**
   * okhttp
   */
  private final OkHttpClient client = new OkHttpClient();

  /**
   * 记录打开过的附件文件路径
   */
  private final List<File> cacheFiles = Lists.newArrayList();

  /**
   * Holds the permission and download subscriptions so that handleOnDestroy can cancel any that
   * are still running.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * MATCH_DEFAULT_ONLY limits the matches to activities that an implicit startActivity could
   * launch; a non-empty list means at least one app can open the intent.
   */
  private boolean canOpen(Context context, Intent intent) {
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list != null && list.size() > 0;
  }

  /**
   * Canonical paths resolve ".." segments, so "../x" falls outside base and returns false. The
   * trailing separator stops a sibling folder such as "attachments2" from passing as inside
   * "attachments". An IOException counts as outside.
   */
  private static boolean isInside(File base, File target) {
    try {
      String basePath = base.getCanonicalPath() + File.separator;
      return target.getCanonicalPath().startsWith(basePath);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * download url to file
   */
  private Observable<File> downloadToFile(String url, File targetFile) {
    // The body runs on whichever thread subscribes, which is why openWith subscribes on
    // Schedulers.io to keep the blocking execute off the main thread.
    return Observable.create(emitter -> {
      // An existing file is taken as already downloaded and emitted without any request, so a
      // cached copy is reused.
      if (targetFile.exists()) {
        emitter.onNext(targetFile);
        emitter.onComplete();
        return;
      }

      // Creates the per-fileId folder; if that is not possible, the write below throws and
      // Observable.create passes the exception to onError.
      targetFile.getParentFile().mkdirs();

      Request request = new Request.Builder().url(url).build();

      // try-with-resources closes the response on every path, and any exception raised in this
      // block reaches the subscriber's error handler.
      try (Response response = client.newCall(request).execute()) {
        // An error status fails the download, so the error page is never kept as the file.
        if (!response.isSuccessful()) {
          throw new IOException("HTTP " + response.code());
        }
        ResponseBody body = response.body();
        if (body != null) {
          try (InputStream stream = body.byteStream()) {
            // writeFrom copies the whole stream into the file and returns the byte count, which is
            // what gets logged.
            Log.v(LOG_TAG, "write attachment in: " + Files.asByteSink(targetFile).writeFrom(stream));
          }
        }
      }

      emitter.onNext(targetFile);
      emitter.onComplete();
    });
  }

  /**
   * Uses MimeTypeMap's URL parser for strings containing "://" and Guava's extension split
   * otherwise. For example, "report.PDF" gives "pdf" after lowercasing, which maps to
   * application/pdf. An unknown extension gives null.
   */
  private static String getMimeType(String urlOrFileName) {
    String extension = null;

    if (urlOrFileName.contains("://")) {
      extension = MimeTypeMap.getFileExtensionFromUrl(urlOrFileName);
    } else {
      extension = Files.getFileExtension(urlOrFileName);
    }

    return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
  }

  @PluginMethod()
  public void preview(PluginCall call) {
    call.resolve();
  }

  @PluginMethod()
  public void download(PluginCall call) {
    // The endpoint path is appended directly to baseUrl, so baseUrl has to end with a slash.
    String baseUrl = call.getString("baseUrl");
    String fileName = call.getString("fileName");
    String fileId = call.getString("fileId");

    // Names that would leave the Downloads folder, for example "../x", are rejected before
    // anything is queued.
    if (fileName != null) {
      File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      if (!isInside(downloadDir, new File(downloadDir, fileName))) {
        call.reject("无效的文件名");
        return;
      }
    }

    // RxPermissions is built and subscribed on the UI thread. The call resolves right after
    // subscribing, before permission is answered or the download finishes, so the outcome reaches
    // the user only through toasts.
    getActivity().runOnUiThread(() -> {
      Disposable disposable = new RxPermissions(getActivity())
        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .subscribe(hasPermission -> {
          if (hasPermission) {
            Uri uri = Uri.parse(baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + fileId);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // 禁止流量漫游
            request.setAllowedOverRoaming(false);
            request.setTitle(fileName);
            request.setDescription("正在下载: " + fileName);
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // use public external storage directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // enqueue returns the id that the completion broadcast later carries, and storing it
            // lets the receiver react only to downloads started here.
            long downloadId = getContext().getSystemService(DownloadManager.class).enqueue(request);
            downloadRefIds.put(downloadId, new DownloadRef(fileId, fileName));

            Toast.makeText(getContext(), "开始下载文件...", Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getContext(), "未授予写入权限", Toast.LENGTH_SHORT).show();
          }
        }, error -> {
          Toast.makeText(getContext(), "下载文件失败", Toast.LENGTH_SHORT).show();
          // 记录异常信息
          Log.e(LOG_TAG, "下载文件失败", error);
        });
      disposables.add(disposable);

      call.resolve();
    });
  }

  @PluginMethod()
  public void openWith(PluginCall call) {
    final String baseUrl = call.getString("baseUrl");
    final String fileName = call.getString("fileName");
    final String fileId = call.getString("fileId");

    DownloadRef ref = new DownloadRef(fileId, fileName);

    // /storage/emulated/0/android/data/pkg/cache/attachments
    File cacheDir = getContext().getExternalCacheDir();

    // getExternalCacheDir returns null when shared storage is unavailable, so the internal cache
    // is used instead.
    if (null == cacheDir) {
      cacheDir = getContext().getCacheDir();
    }

    // /storage/emulated/0/android/data/pkg/cache/attachments/fileId
    File folder = new File(cacheDir, "attachments");
    // Each fileId gets its own folder, for example attachments/42/report.pdf, so equal names under
    // different ids don't collide, and a repeated id finds its earlier copy.
    File targetFile = new File(folder, ref.fileId + "/" + ref.fileName);
    // fileId and fileName both come from the call, so the combined path is checked to stay under
    // attachments.
    if (!isInside(folder, targetFile)) {
      call.reject("无效的文件名");
      return;
    }
    // The per-id folder is recorded for cleanup in handleOnDestroy; opening the same id twice adds
    // it twice.
    cacheFiles.add(targetFile.getParentFile());

    // Kept in a variable so it can be cancelled once a viewer app opens.
    final Toast toast = Toast.makeText(getContext(), "开始下载预览文件...", Toast.LENGTH_SHORT);
    toast.show();

    String url = baseUrl + "common/updownfile/jsp/updownfile.do?action=downByApp&fileId=" + fileId;
    Disposable disposable = this.downloadToFile(url, targetFile)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(file -> {
        // getUriForFile throws if the file lies outside the paths configured for that provider
        // authority.
        Uri uri = FileProvider.getUriForFile(this.getContext(), "cn.com.jxjtjt.jtApp.fileprovider", file);
        String mimeType = getMimeType(fileName);
        Log.v(LOG_TAG, "fileName: " + fileName + ", mimeType: " + mimeType);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Gives the receiving app temporary read access to the content URI, which it could not
        // read from this app's cache otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checked first because startActivity throws ActivityNotFoundException when no installed
        // app handles the type.
        if (canOpen(getContext(), intent)) {
          toast.cancel();
          this.getContext().startActivity(intent);
        } else {
          Toast.makeText(this.getContext(), "没有可以处理该文件的应用程序", Toast.LENGTH_SHORT).show();
        }
      }, error -> {
        // 下载失败，删除目标文件
        targetFile.delete();
        // 记录异常信息
        Log.e(LOG_TAG, "获取预览文件失败", error);
        // The target was deleted above because downloadToFile treats any existing file as
        // complete, and a partial file would otherwise be opened on the next attempt.
        Toast.makeText(this.getContext(), "获取预览文件失败", Toast.LENGTH_SHORT).show();
      });
    this.disposables.add(disposable);
    // Resolves immediately; the download and open results reach the user only through toasts.
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // After dispose, the CompositeDisposable disposes anything added later straight away.
    disposables.dispose();
    getActivity().unregisterReceiver(downloadCompleteReceiver);
    downloadRefIds.clear();

    for (File file : cacheFiles) {
      FileDeleter.deleteFile(file, true);
    }
  }

  @Override
  public void load() {
    super.load();

    downloadManager = getActivity().getSystemService(DownloadManager.class);

    downloadCompleteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1. remove both fetches and forgets the ref, so each download is
        // reported once and broadcasts for downloads without a ref are ignored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadRef ref = downloadRefIds.remove(downloadId);

        if (ref == null) {
          return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // Filtering by a single id gives at most one row.
        Cursor cursor = downloadManager.query(query);

        // it shouldn't be empty, but just in case
        if (cursor == null || !cursor.moveToNext()) {
          if (cursor != null) {
            cursor.close();
          }
          return;
        }

        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = cursor.getInt(columnIndex);
        cursor.close();

        String message;

        // Only STATUS_FAILED counts as a failure; every other status is reported as saved.
        if (status == DownloadManager.STATUS_FAILED) {
          message = "下载文件[" + ref.fileName + "]失败";
        } else {
          message = "文件[" + ref.fileName + "]已保存到下载目录";
        }

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      }
    };

    // Registered on the activity, matching the activity-level unregisterReceiver in
    // handleOnDestroy.
    getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }
}
