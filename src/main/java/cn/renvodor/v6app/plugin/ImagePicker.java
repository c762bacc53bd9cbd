/*
 * Exposes two JavaScript calls: one opens an image picker for JPEG, PNG and BMP with camera
 * capture and up to 9 items, and the other opens a full-screen viewer over a list of URLs. The
 * picker call is stored with saveCall so that the later permission-result and activity-result
 * callbacks can find it. Those callbacks are routed here by the request codes declared in the
 * annotation. When permissions are missing, they are requested first, and the picker opens only if
 * every requested permission comes back granted.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import cn.renvodor.v6app.imagepicker.GlideImageLoader;
import cn.renvodor.v6app.imagepicker.ImageViewActivity;

import com.getcapacitor.FileUtils;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 图片选择器插件
 */
@NativePlugin(
  requestCodes = {
    ImagePicker.IMAGE_PICKER_REQUEST
  },
  permissionRequestCode = ImagePicker.IMAGE_PICKER_PERMISSION_REQUEST_CODE,
  permissions = {
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA
  }
)
public class ImagePicker extends Plugin {

  // Matched in handleRequestPermissionsResult to decide whether a grant should go on to open the
  // picker.
  public static final int IMAGE_PICKER_PERMISSION_REQUEST_CODE = 10002;

  private static final String LOG_TAG = "ImagePicker";
  public static final int IMAGE_PICKER_REQUEST = 10001;
  private static final String CANCELED_KEYWORD = "Canceled";

  private void showPicker() {
    showPicker(getActivity());
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case IMAGE_PICKER_REQUEST:
        // This is the call stored by showImagePicker; when it is null nothing is waiting, so the
        // result is dropped.
        PluginCall savedCall = getSavedCall();

        if (savedCall == null) {
          return;
        }

        // Canceled
        if (data == null) {
          savedCall.reject(ImagePicker.CANCELED_KEYWORD);
          return;
        }

        // Matisse.obtainResult reads the selected content URIs out of the result intent.
        List<Uri> uriList = Matisse.obtainResult(data);

        if (uriList == null) {
          return;
        }

        Context context = this.getContext();
        JSObject ret = new JSObject();

        JSONArray jsImageInfos = new JSArray();
        for (int i = 0; i < uriList.size(); i++) {
          Uri uri = uriList.get(i);

          JSObject imageInfo = new JSObject();

          // Each image is reported twice: portablePath is built with an empty host for loading
          // inside the WebView, and path is a file URL for the same URI.
          String portablePath = FileUtils.getPortablePath(context,"", uri);
          imageInfo.put("portablePath", portablePath);

          String path = FileUtils.getFileUrlForUri(context, uri);
          imageInfo.put("path", path);

          jsImageInfos.put(imageInfo);
        }
        ret.put("imageInfos", jsImageInfos);
        savedCall.resolve(ret);


        break;
    }
  }

  @Override
  protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.v(LOG_TAG, "handling request perms result");
    PluginCall savedCall = getSavedCall();

    if (savedCall == null) {
      Log.v(LOG_TAG, "No stored plugin call for permissions request result");
      return;
    }

    // A single denied permission rejects the whole call, since the picker was asked for both
    // storage and camera access.
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        savedCall.reject("用户拒绝所需要的权限");
        return;
      }
    }

    // Only the picker's own permission request code leads on to opening the picker.
    if (requestCode == IMAGE_PICKER_PERMISSION_REQUEST_CODE) {
      this.showPicker();
    }
  }

  @PluginMethod()
  public void showImagePicker(PluginCall call) {
    // Saved before the permission branch so that both the permission callback and
    // handleOnActivityResult can settle the same call.
    saveCall(call);

    if (hasRequiredPermissions()) {
      this.showPicker();
    } else {
      pluginRequestPermissions(new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA
      }, IMAGE_PICKER_PERMISSION_REQUEST_CODE);
    }
  }

  @PluginMethod()
  public void showImagePreview(PluginCall call) {
    saveCall(call);

    ArrayList<String> urls;

    try {
      JSArray urlsArray = call.getArray("urls");
      // toList can throw JSONException while converting the array, and that message becomes the
      // rejection text sent to JavaScript.
      urls = new ArrayList<>(urlsArray.toList());
    } catch (JSONException e) {
      call.reject(e.getMessage());
      return;
    }

    if (urls.isEmpty()) {
      return;
    }

    // currentIndex is optional and defaults to 0, which is the first URL in the list.
    Integer currentIndex = call.getInt("currentIndex");

    if (currentIndex == null) {
      currentIndex = 0;
    }

    Context context = getContext();
    Intent intent = new Intent(context, ImageViewActivity.class);
    intent.putStringArrayListExtra("urls", urls);
    intent.putExtra("currentIndex", currentIndex);

    // Started without a request code, so the viewer sends no result back to this plugin.
    getActivity().startActivity(intent);
  }

  // Static and taking any Activity, it opens the multi-select picker and returns the request code
  // under which the selection comes back.
  public static int showPicker(Activity activity) {
    return showPicker(activity, true);
  }

  public static int showPicker(Activity activity, boolean multi) {
    // countable(multi) shows numbered selections when multi is true, restrictOrientation(-1)
    // leaves screen orientation unspecified, and thumbnailScale draws grid thumbnails at 85% of
    // the cell size.
    Matisse.from(activity)
      .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP))
      .countable(multi) // 是否多选
      // 需要在 AndroidManifest.xml 文件里配置
      .captureStrategy(new CaptureStrategy(false, "cn.com.jxjtjt.jtApp.fileprovider"))
      .capture(true) // 是否可以拍照
      .maxSelectable(9)// 最大选择数量为9
      .restrictOrientation(-1)
      .thumbnailScale(0.85f)
      .imageEngine(new GlideImageLoader()) // 设置自定义图片加载器
      .forResult(IMAGE_PICKER_REQUEST);

    return IMAGE_PICKER_REQUEST;
  }
}
