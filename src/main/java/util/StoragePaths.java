/*
 * Shared storage folders under AppDirs.rootDir, plus a mutable, app-wide scale factor.
 */
package util;

import storage.AppDirs;

public class StoragePaths {
    public final static String scannerFileDir = AppDirs.rootDir + "/scannerFile";

    public final static String picDir = AppDirs.rootDir + "/pic";

    public static float scale = 1;

}
