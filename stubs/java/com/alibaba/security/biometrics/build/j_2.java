/* Plain stand-in for the face-verification SDK, which no registry serves: receives a return
 * code. */
package com.alibaba.security.biometrics.build;

public interface j_2 {
    void a(int code);
}
