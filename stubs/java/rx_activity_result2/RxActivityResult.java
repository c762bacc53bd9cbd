/*
 * Stand-in for RxActivityResult (rx_activity_result2), which no registry serves. The app only
 * registers it at start, which hands the library the Application it starts activities from.
 */
package rx_activity_result2;

import android.app.Application;

public final class RxActivityResult {
    private static Application application;

    private RxActivityResult() {
    }

    public static void register(Application app) {
        application = app;
    }
}
