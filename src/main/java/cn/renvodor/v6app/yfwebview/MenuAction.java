package cn.renvodor.v6app.yfwebview;

import android.webkit.WebView;

/**
 * What a menu entry of the form window does, run on the window's WebView.
 */
interface MenuAction {
    void run(WebView webView);
}
