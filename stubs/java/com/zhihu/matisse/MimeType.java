/*
 * Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: the image
 * types the picker lists, each with the MIME type names MediaStore records for it.
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    BMP("image/bmp", "image/x-ms-bmp");

    public final String[] names;

    MimeType(String... names) {
        this.names = names;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return EnumSet.of(type, rest);
    }
}
