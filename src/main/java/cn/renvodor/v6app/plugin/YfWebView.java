/*
 * Opens a separate web-view activity, reports when it closes, and clears caches. open starts the
 * activity with request code 10010 and returns a fresh id. When a result comes back, the plugin
 * emits a close event carrying the current id and, for code 10010, relays a document-event JSON
 * from the activity into the main web view.
 */
package cn.renvodor.v6app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import cn.com.jxjtjt.jtApp.R;
import cn.renvodor.v6app.FileDeleter;
import cn.renvodor.v6app.yfwebview.YfWebViewActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.google.common.base.Strings;

import java.io.File;
import java.util.UUID;

/**
 * @see YfWebViewActivity
 */

@NativePlugin(requestCodes = 10010)
public class YfWebView extends Plugin {
    private static final String WEB_VIEW_CLOSE_EVENT = "webViewClosed";

    public static final String RETURN_DATA = "returnData";
    public static final String DOCUMENT_EVENT = "documentEvent";

    public static final String BASE_URL = "baseUrl";
    public static final String ACCESS_ID = "accessID";
    public static final String CREDENTIAL = "credential";
    public static final String OPEN_URL = "url";
    public static final String PRIMARY_COLOR = "primaryColor";

    private static final String WEB_VIEW_ID = "webViewId";

    /**
     * Holds only the id from the most recent open call; opening again before the previous activity
     * closes overwrites it, so the close event reports the newer id.
     */
    private String webViewId;

    @PluginMethod
    public void clearCache(PluginCall call) {
        final Activity activity = getActivity();
        // File deletion runs on the calling thread before the UI work; a null external cache dir
        // is skipped by deleteCacheDir.
        deleteCacheDir(activity.getCacheDir());
        deleteCacheDir(activity.getExternalCacheDir());

        // WebView methods must run on the UI thread, so the web view's own cache is cleared there,
        // and the call resolves only after both steps.
        activity.runOnUiThread(() -> {
            WebView wv = activity.findViewById(R.id.webview);
            wv.clearCache(true);
            call.resolve();
        });
    }

    private void deleteCacheDir(File f) {
        if (f == null) {
            return;
        }
        FileDeleter.deleteFile(f, false);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        // The close event fires before the request-code check, even when no data came back.
        notifyListeners(WEB_VIEW_CLOSE_EVENT, createResponseData());
        if (requestCode == 10010) {
            if (data == null) {
                return;
            }
            String jsonData = data.getStringExtra(DOCUMENT_EVENT);
            // Missing or empty extras mean the activity returned no event, so nothing is
            // triggered.
            if (!Strings.isNullOrEmpty(jsonData)) {
                getBridge().triggerDocumentJSEvent(jsonData);
            }
        }
    }

    private JSObject createResponseData() {
        JSObject jsObject = new JSObject();
        jsObject.put(WEB_VIEW_ID, webViewId);
        return jsObject;
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString(OPEN_URL);
        String credential = call.getString(CREDENTIAL);
        String baseUrl = call.getString(BASE_URL);
        String color = call.getString(PRIMARY_COLOR);
        Log.v("YfWebViewDebug", "url=" + url);
        Intent i = new Intent(this.getContext(), YfWebViewActivity.class);
        i.putExtra(OPEN_URL, url);
        i.putExtra(CREDENTIAL, credential);
        i.putExtra(BASE_URL, baseUrl);
        i.putExtra(PRIMARY_COLOR, color);
        getActivity().startActivityForResult(i, 10010);

        // The id is returned to the caller, who can match it against the webViewId in the later
        // close event.
        this.webViewId = UUID.randomUUID().toString();
        call.resolve(createResponseData());
    }
}
