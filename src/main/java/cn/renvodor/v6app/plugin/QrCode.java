/*
 * Opens a camera scanning activity for a JavaScript call and resolves with the text it returns.
 * scan saves the call, then either starts the scanner at once or first asks for camera permission,
 * which the permission callback follows by starting it. The scanner's result comes back through
 * handleOnActivityResult. That method rejects on a missing intent, an unexpected request code or a
 * reported camera error, and otherwise resolves with the content extra.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.renvodor.v6app.qrcode.QrCodeScanActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.google.common.base.Strings;

@NativePlugin(
  requestCodes = {
    QrCode.QR_CODE_REQUEST
  },
  permissionRequestCode = QrCode.QR_CODE_PERMISSION_REQUEST_CODE,
  permissions = {Manifest.permission.CAMERA}
)
public class QrCode extends Plugin {

  // Read from the result intent, and reused as the key in the object sent to JavaScript.
  public static final String QR_CODE_CONTENT = "content";

  // Result-intent extra that carries a camera failure message; any non-empty value rejects the
  // call with that message.
  public static final String QR_CODE_CAMERA_ERROR = "cameraError";

  /**
   * 调用二维码扫码插件请求码
   */
  public static final int QR_CODE_REQUEST = 10030;

  public static final int QR_CODE_PERMISSION_REQUEST_CODE = 10031;

  private static final String TAG = "QrCode";

  private void openScanner() {
    Context context = getContext();
    Intent intent = new Intent(context, QrCodeScanActivity.class);
    // Started with QR_CODE_REQUEST, which the annotation registers, so the result is routed back
    // to this plugin's handleOnActivityResult.
    getActivity().startActivityForResult(intent, QR_CODE_REQUEST);
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);
    PluginCall savedCall = getSavedCall();

    if (savedCall == null) {
      return;
    }
    if (requestCode != QrCode.QR_CODE_REQUEST) {
      // Any other request code rejects the saved call, using the code itself as the message, for
      // example "10030".
      savedCall.reject(requestCode + "");
      return;
    }

    if (data == null) {
      savedCall.reject("canceled");
      return;
    }

    String cameraError = data.getStringExtra(QR_CODE_CAMERA_ERROR);
    // An absent extra and an empty extra both count as no error.
    if (!Strings.isNullOrEmpty(cameraError)) {
      savedCall.reject(cameraError);
      return;
    }
    String content = data.getStringExtra(QR_CODE_CONTENT);

    JSObject ret = new JSObject();
    ret.put(QR_CODE_CONTENT, content);
    savedCall.resolve(ret);
  }

  @Override
  protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.v(TAG, "handling request perms result");
    PluginCall savedCall = getSavedCall();

    if (savedCall == null) {
      Log.v(TAG, "No stored plugin call for permissions request result");
      return;
    }

    // One denied permission is enough to reject, so the scanner never opens without camera access.
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        savedCall.reject("User denied permission");
        return;
      }
    }

    if (requestCode == QR_CODE_PERMISSION_REQUEST_CODE) {
      this.openScanner();
    }
  }

  @PluginMethod()
  public void scan(PluginCall call) {
    saveCall(call);
    if (hasPermission(Manifest.permission.CAMERA)) {
      this.openScanner();
    } else {
      pluginRequestPermission(Manifest.permission.CAMERA, QR_CODE_PERMISSION_REQUEST_CODE);
    }
  }
}
