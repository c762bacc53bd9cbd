// Stand-in for the JPush client SDK's service, which no registry serves: the app declares a
// subclass in its manifest; it binds nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
