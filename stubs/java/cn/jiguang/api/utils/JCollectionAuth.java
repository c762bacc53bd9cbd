// Stand-in for the JPush client SDK's collection authorization, which no registry serves: kept in
// the SDK's SharedPreferences; turning it on lets an initialised SDK register the device.
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        JPushInterface.prefs(context).edit().putBoolean("auth", auth).apply();
        JPushInterface.register(context);
    }
}
