/*
 * Answers a JavaScript query for the app brand: getAppBrand upper-cases a fixed name on every
 * call, logs it at debug level and resolves with it under the key "brand".
 */
package cn.renvodor.v6app.plugin;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class YfAppPlatform extends Plugin {

  private static final String TAG = "YfAppPlatform";

  @PluginMethod()
  public void getAppBrand(PluginCall call) {
    JSObject ret = new JSObject();
    String brand = "guozi".toUpperCase();
    Log.d(TAG, "getAppBrand(): " + brand);
    ret.put("brand", brand);
    call.resolve(ret);
  }
}
