/*
 * Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: where a
 * camera shot is saved (the FileProvider authority) and whether it is added to the device's media.
 */
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
