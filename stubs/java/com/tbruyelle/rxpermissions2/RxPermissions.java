/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves: asks for
 * runtime permissions through the activity and emits whether all of them are granted.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private static int requests;
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Emits true when every permission is granted, asking the user for those not granted yet, and
     * false when one is denied. Subscribe on the main thread.
     */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            ActivityResultLauncher<String[]> launcher = activity.getActivityResultRegistry().register(
                    "RxPermissions" + requests++, new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                        emitter.onNext(!result.isEmpty() && !result.containsValue(false));
                        emitter.onComplete();
                    });
            emitter.setCancellable(launcher::unregister);
            launcher.launch(missing.toArray(new String[0]));
        });
    }
}
