package util;

import java.io.File;

/**
 * Deletes files and whole directory trees. Failures are not reported; whatever could not be
 * deleted stays.
 */
public final class DirDeleter {

    private DirDeleter() {
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            file.delete();
        }
    }

    public static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        dir.delete();
    }
}
