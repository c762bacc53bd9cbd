/*
 * Hosts the Capacitor web app in one bridge activity. onCreate first lets BridgeActivity set up,
 * then makes the status bar transparent, gives the bridge the native plugin classes the web layer
 * can call, and finally asks the decor view to lay content out under the status bar, so the page
 * fills the screen with the bar drawn over it.
 */
package cn.renvodor.v6app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.renvodor.v6app.plugin.AndroidNotch;
import cn.renvodor.v6app.plugin.ImagePicker;
import cn.renvodor.v6app.plugin.Phone;
import cn.renvodor.v6app.plugin.QrCode;
import cn.renvodor.v6app.plugin.RealPersonAuth;
import cn.renvodor.v6app.plugin.YfAppPlatform;
import cn.renvodor.v6app.plugin.YfFileOperator;
import cn.renvodor.v6app.plugin.YfPushNotifications;
import cn.renvodor.v6app.plugin.YfWebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.capacitorjs.plugins.camera.CameraPlugin;
import com.capacitorjs.plugins.geolocation.GeolocationPlugin;
import com.capacitorjs.plugins.haptics.HapticsPlugin;
import com.capacitorjs.plugins.keyboard.KeyboardPlugin;
import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.capacitorjs.plugins.storage.StoragePlugin;
import com.getcapacitor.BridgeActivity;

import com.google.common.collect.ImmutableList;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明状态栏
        Window window = this.getWindow();
        // setStatusBarColor only takes effect when FLAG_TRANSLUCENT_STATUS is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both flags change before the colour is
        // applied.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Initializes the Bridge with an immutable list of the plugin classes
        this.init(savedInstanceState, ImmutableList.of(
                YfWebView.class,
                ImagePicker.class,
                RealPersonAuth.class,
                YfPushNotifications.class,
                YfAppPlatform.class,
                YfFileOperator.class,
                Phone.class,
                AndroidNotch.class,
                QrCode.class,

                // 通过第三方 Capacitor 提供的前端库，全部把android端的插件在这里添加
                AppPlugin.class,
                KeyboardPlugin.class,
                HapticsPlugin.class,
                StatusBarPlugin.class,
                CameraPlugin.class,
                GeolocationPlugin.class,
                StoragePlugin.class,

                // 热更新时用到
                CapacitorUpdaterPlugin.class));

        View mDecorView = getWindow().getDecorView();
        // LAYOUT_FULLSCREEN places content under the transparent status bar, and LAYOUT_STABLE
        // keeps the reported insets fixed when bars show or hide, so the layout does not jump.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Replaces any earlier visibility flags on the decor view with just these two.
        mDecorView.setSystemUiVisibility(option);
    }
}
