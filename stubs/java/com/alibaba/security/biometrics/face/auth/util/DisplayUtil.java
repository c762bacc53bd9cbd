/* Plain stand-in for the face-verification SDK, which no registry serves: the ids of the
 * cameras that the check treats as back cameras. */
package com.alibaba.security.biometrics.face.auth.util;

public class DisplayUtil {
    public static String backCameraIds;

    public static void setBackCameraConfig(String ids) {
        backCameraIds = ids;
    }
}
