/* Plain stand-in for the face-verification SDK, which no registry serves: a check of the
 * device before the face check; a() is the error code of the last failed check. */
package com.alibaba.security.biometrics.build;

import android.os.Bundle;

public interface ag {
    boolean a(Bundle params);

    int a();
}
