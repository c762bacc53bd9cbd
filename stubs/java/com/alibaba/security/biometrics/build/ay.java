/* Plain stand-in for the face-verification SDK, which no registry serves: a face detector's
 * settings, the least face size and the time limit in ms. */
package com.alibaba.security.biometrics.build;

public class ay {
    float faceSize;
    long timeout;

    public void c(float size) {
        faceSize = size;
    }

    public void a(long millis) {
        timeout = millis;
    }
}
