/* Plain stand-in for the face-verification SDK, which no registry serves: the device's face
 * check screen. It reports its return code through AuthActivity.a(int) and closes; leaving it
 * with back reports CANCEL. */
package com.alibaba.security.biometrics.face.auth;

import com.alibaba.security.biometrics.build.AuthActivity;

public class FaceLivenessActivity extends AuthActivity {
    /** The return code of a check that the user left. */
    public static final int CANCEL = 100;

    @Override
    public void onBackPressed() {
        a(CANCEL);
    }

    @Override
    public void a(int returnCode) {
        super.a(returnCode);
        finish();
    }
}
