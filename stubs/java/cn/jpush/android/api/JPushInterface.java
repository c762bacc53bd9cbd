// Stand-in for the JPush client SDK, which no registry serves; the push server is not rebuilt.
// Once initialised and authorised (JCollectionAuth) it gives the device a registration id, keeps
// it in SharedPreferences and announces it with the cn.jpush.android.intent.REGISTRATION broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static boolean initialised;

    public static void init(Context context) {
        initialised = true;
        register(context);
    }

    /** The kept registration id, or "" while collection is not authorised. */
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getBoolean("auth", false) ? prefs.getString("regId", "") : "";
    }

    /** Called by init and by JCollectionAuth when collection is turned on. */
    public static void register(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!initialised || !prefs.getBoolean("auth", false)) {
            return;
        }
        String regId = prefs.getString("regId", "");
        if (regId.isEmpty()) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regId", regId).apply();
        }
        context.sendBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                .setPackage(context.getPackageName())
                .putExtra("cn.jpush.android.REGISTRATION_ID", regId));
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
