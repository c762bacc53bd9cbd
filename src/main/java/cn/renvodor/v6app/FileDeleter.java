package cn.renvodor.v6app;

import java.io.File;

/**
 * Recursively deletes the contents of a directory; the given file itself
 * is deleted only when deleteSelf is true.
 */

public class FileDeleter {
    /**
     * Children of a directory are always deleted; deleteSelf decides only whether the given file
     * itself goes. For example, deleteFile(dir, false) empties dir but keeps it. Failed deletes
     * are not reported.
     */
    public static void deleteFile(File file, boolean deleteSelf) {
        if (file.isDirectory()) {
            File[] contents = file.listFiles();
            // listFiles returns null on an I/O error; such a directory is left as is.
            if (contents != null) {
                for (File child : contents) {
                    deleteFile(child, true);
                }
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }
}
