/*
 * Runs a face-verification flow through RPSDK, using the verifyToken string from the call's data.
 * initialize sets up the SDK with the current activity and resolves at once. start runs
 * verification straight away when camera permission is held. Otherwise it saves the call and
 * requests the permission, and the permission callback then runs verification with that saved
 * call.
 */
package cn.renvodor.v6app.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.security.rp.RPSDK;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin(
  permissionRequestCode = RealPersonAuth.PERMISSION_REQUEST_CODE,
  permissions = {
    Manifest.permission.CAMERA
  }
)
public class RealPersonAuth extends Plugin {
  public static final int PERMISSION_REQUEST_CODE = 10020;
  private static final String LOG_TAG = "RealPersonAuth";

  private void verify(PluginCall call) {
    AppCompatActivity activity = this.getActivity();

    // The callback resolves only on AUDIT_PASS. Every other status, including the in-progress one,
    // falls through to the reject below, which uses the enum's name, for example "AUDIT_FAIL".
    RPSDK.start(call.getString("verifyToken"), activity, (audit, code, message) -> {
      if (audit == RPSDK.AUDIT.AUDIT_PASS) {
        Log.i(LOG_TAG, "认证通过");
        call.resolve();
        return;
      } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) { // 认证不通过
        Log.i(LOG_TAG, "人脸认证不通过");
      } else if (audit == RPSDK.AUDIT.AUDIT_IN_AUDIT) { //认证过程中
        Log.i(LOG_TAG, "人脸认证中");
      } else if (audit == RPSDK.AUDIT.AUDIT_NOT) { // 认证取消
        Log.i(LOG_TAG, "人脸认证取消");
      } else if (audit == RPSDK.AUDIT.AUDIT_EXCEPTION) { //认证异常
        Log.i(LOG_TAG, "人脸认证失败: 系统异常");
      }

      JSObject ret = new JSObject();
      ret.put("status", audit.name());
      call.reject(audit.name());
    });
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

    // Any denied entry rejects the saved call, so verification is never started without the
    // camera.
    for (int result : grantResults) {
      if (result == PackageManager.PERMISSION_DENIED) {
        savedCall.reject("User denied permission");
        return;
      }
    }

    // Only this plugin's own permission request code starts verification.
    if (requestCode == PERMISSION_REQUEST_CODE) {
      this.verify(savedCall);
    }
  }

  @PluginMethod()
  public void initialize(PluginCall call) {
    RPSDK.initialize(this.getActivity());
    call.resolve();
  }

  @PluginMethod()
  public void start(PluginCall call) {
    // The call is saved only on the permission path; on the direct path, verify keeps the call
    // captured in its callback.
    if (hasPermission(Manifest.permission.CAMERA)) {
      this.verify(call);
    } else {
      // 请求权限
      saveCall(call);
      pluginRequestPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CODE);
    }
  }
}
