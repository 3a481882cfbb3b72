package com.base.basetoolutilsmodule.ziputils.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;

/**
 * Zips a folder and unzips an archive with zip4j, optionally with a password, reporting through
 * the callback on the calling thread.
 */
public class ZipManager {

    public static void unzip(String zipPath, String destDir, IZip4jCallback callback) {
        unzip(zipPath, destDir, null, callback);
    }

    public static void unzip(String zipPath, String destDir, String password, IZip4jCallback callback) {
        callback.onStart();
        boolean ok;
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            if (zipFile.isEncrypted() && password != null) {
                zipFile.setPassword(password.toCharArray());
            }
            zipFile.extractAll(destDir);
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        callback.onProgress(100);
        callback.onFinish(ok);
    }

    public static void zip(String srcPath, String zipPath, IZip4jCallback callback) {
        zip(srcPath, zipPath, null, callback);
    }

    public static void zip(String srcPath, String zipPath, String password, IZip4jCallback callback) {
        callback.onStart();
        boolean ok;
        ZipParameters parameters = new ZipParameters();
        ZipFile zipFile = password == null ? new ZipFile(zipPath) : new ZipFile(zipPath, password.toCharArray());
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        try (ZipFile z = zipFile) {
            File src = new File(srcPath);
            if (src.isDirectory()) {
                z.addFolder(src, parameters);
            } else {
                z.addFile(src, parameters);
            }
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        callback.onProgress(100);
        callback.onFinish(ok);
    }
}
