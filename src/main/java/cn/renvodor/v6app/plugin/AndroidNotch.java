/*
 * Reports the top screen inset to JavaScript in density-independent pixels. On Android P and later
 * it uses the display cutout's safe top inset, and otherwise it uses the system status bar height.
 */
package cn.renvodor.v6app.plugin;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class AndroidNotch extends Plugin {

  private static final String TAG = "AndroidNotch";

  @TargetApi(23)
  private WindowInsets getInsets() {
    return bridge.getWebView().getRootWindowInsets();
  }

  private int getStatusBarHeight() {
    int result = 0;
    // getIdentifier returns 0 when the system dimension is absent, and in that case the height
    // stays 0.
    int resId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resId > 0) {
      result = getActivity().getResources().getDimensionPixelSize(resId);
    }
    return result;
  }

  @PluginMethod()
  public void getInsetsTop(PluginCall call) {
    JSObject ret = new JSObject();
    int height = 0;
    Resources resources = getActivity().getResources();
    float density = resources.getDisplayMetrics().density;

    // DisplayCutout exists only from API 28, so older devices fall back to the status bar height.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      height = getStatusBarHeight();
      // Dividing by the float density gives dp; for example, 72 px on a screen of density 3.0
      // becomes 24.0.
      ret.put("insetsTop", height / density);
      call.resolve(ret);
      return;
    }

    DisplayCutout displayCutout = getInsets().getDisplayCutout();

    if (displayCutout != null) {
      height = displayCutout.getSafeInsetTop();
    } else {
      height = getStatusBarHeight();
    }

    ret.put("insetsTop", height / density);
    call.resolve(ret);
  }
}
