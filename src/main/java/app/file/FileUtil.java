/*
 * Static helpers for storing and moving files in an Android app: they build app-specific directory
 * paths, save bitmaps and drawables as images, read, write, copy, move and delete files and
 * folders, and turn URLs into file names. The download lookups join a directory getter with a name
 * from getFileKey or buildDownloadFileName, and return the File only when it already exists on
 * disk. Many of the I/O methods catch exceptions, log them through Logger and report failure as
 * null, "", false or -1 rather than throwing. The directory getters read the application's static
 * instance, so that instance must be set before any of them is called. Of those getters, only
 * getAudioTmpDir and getTmpDownloadDir create their directory.
 */
package app.file;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.aldatro.video.base.JFTBaseApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.UUID;
import java.util.regex.Pattern;

import util.DirDeleter;
import util.HashUtils;

import files.FileNameUtils;

import util2.StringUtils;

import log.Logger;
import media.BitmapUtil;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * Tag passed to each Logger call in this class.
     */
    private static final String logTag = "";

    /**
     * 素材下载目录
     */
    public static String getMaterialDownloadDir() {
        // Like the other getters, the path ends with "/", so callers append a file name directly,
        // as getMaterialFile does. The directory is not created here.
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/material/download/";
    }

    /**
     * 影片下载目录
     */
    public static String getMovieDownloadDir() {
        // saveBitmapToCache and saveBitmapAsJpeg add "cacheBitmap" to this path, and
        // deleteDownloadedFile looks up URL-keyed files here.
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/movie/download/";
    }

    /**
     * 影片解压目录
     */
    public static String getMovieUnzipDownloadDir() {
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/movie/unzip/download/";
    }

    /**
     * 将drawable转换为bitmap
     */
    public static Bitmap drawableToBitmap(Context context, @DrawableRes int drawableRes) {
        // The drawable must report a positive intrinsic width and height, because
        // Bitmap.createBitmap rejects sizes below 1. A resource that does not resolve gives null.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable != null) {
            // With the default SRC_IN tint mode, every drawn pixel becomes white and keeps the
            // drawable's own alpha.
            drawable.setTint(Color.WHITE);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds cover the whole canvas so the drawable fills the bitmap exactly instead of
            // drawing at zero size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * 将文件名哈希后加上后缀
     */
    public static String nameWithExtension(String fileName, String extName) {
        // The result is the hash of the whole fileName plus a dot and extName. For example
        // ("clip.mp4", "zip") gives the hash of "clip.mp4" followed by ".zip".
        return HashUtils.hash(fileName) + "." + extName;
    }

    /**
     * @return the primary/external storage directory where to save the data. Ex: "/storage/extSdCard"
     */
    public static String getStorageVolumePath(Context c, boolean isRemovable) {
        // Calls the hidden StorageManager.getVolumeList through reflection and returns the path of
        // the first volume whose removable flag equals isRemovable. On no match, an empty path or
        // any reflective failure, it returns the app's external files directory, which is computed
        // up front for that reason.
        StorageManager sm = (StorageManager) c
                .getSystemService(Context.STORAGE_SERVICE);
        String[] defaultPaths = {c.getExternalFilesDir(null)
                .getAbsolutePath()};
        try {
            // 通过反射获取存储卷列表
            Class<?> storageVolumeClazz = Class
                    .forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovableMtd = storageVolumeClazz
                    .getMethod("isRemovable");
            Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String storagePath = (String) getPath
                        .invoke(storageVolumeElement);
                boolean rem = ((Boolean) isRemovableMtd
                        .invoke(storageVolumeElement)).booleanValue();
                // The first volume that matches wins. For isRemovable false, the result is the
                // first non-removable volume in the list order.
                if (isRemovable == rem) {
                    if (TextUtils.isEmpty(storagePath)) {
                        // An empty path for a matching volume ends the search with the default
                        // rather than moving on to later volumes.
                        return defaultPaths[0];
                    } else {
                        return storagePath;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
        return defaultPaths[0];
    }

    public static String getAudioTmpDir() {
        // joinPaths collapses doubled separators, so this gives "<filesDir>/tmp/audio/" with the
        // trailing slash kept.
        String resultPath = joinPaths(JFTBaseApplication.instance.getFilesDir().getPath(), "tmp", "audio/");

        // The directory is created on each call where it is missing. The mkdirs result is not
        // checked, so the returned path may still not exist.
        if (!new File(resultPath).exists()) {
            new File(resultPath).mkdirs();
        }

        return resultPath;
    }

    public static String getTmpDownloadDir() {
        // saveBitmapToImgsDir and deleteImgsWithPrefix add "imgs" with no slash, which gives
        // "<filesDir>/tmp/download/imgs".
        String resultPath = JFTBaseApplication.instance.getFilesDir().getPath() + "/tmp/download/";

        if (!new File(resultPath).exists()) {
            new File(resultPath).mkdirs();
        }

        return resultPath;
    }

    public static String getTemplateUnzipDir() {
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/template/unzip/download/";
    }

    public static String getTextVideoDir() {
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/textVideo/";
    }

    public static String getThemeCompositionDir() {
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/themeComposition/";
    }

    public static Uri getUriFromFile(Context context, File file) {
        // Null arguments fail here with a plain NullPointerException, before FileProvider is
        // reached.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        // The authority must match a provider declared in the manifest, and the file must lie
        // under one of that provider's configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.douchuangzuo.ttcreate.fileProvider", file);
    }

    // 文件是否存在
    public static boolean fileExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    public static boolean isGif(String filePath) {
        // The extension check ignores case, so both "a.GIF" and "a.gif" count.
        if (FileNameUtils.getExtension(filePath).equalsIgnoreCase("gif")) {
            return true;
        }
        return false;
    }

    public static boolean isImageFile(String filePath) {
        // find() only needs the path to end in a run of non-whitespace characters followed by a
        // dot and a listed extension, with the extension case-insensitive. "/sd/my pic.JPG"
        // matches through "pic.JPG". "a.png?x=1" does not match, because the extension must end
        // the string. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|gif|bmp|jpeg|webp|heic))$)");
        return p.matcher(filePath).find();
    }

    public static boolean isCommonImageFile(String filePath) {
        // Same rule as isImageFile without gif and heic, so "a.gif" is an image there but not
        // here.
        Pattern p = Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|bmp|jpeg|webp))$)");
        return p.matcher(filePath).find();
    }

    public static String joinPaths(String... pathsToJoin) {
        // replaceAll removes one slash from each non-overlapping "//". ("a/", "b") becomes "a//b"
        // and then "a/b", but "a///b" only becomes "a//b".
        return StringUtils.join(pathsToJoin, File.separator).replaceAll("//","/");
    }

    // 移动文件
    public static int moveFile(String src, String dest) {
        // The source is deleted only after copyFile returns 0. A failed copy returns -1 and leaves
        // the source in place, and a failed delete is not reported.
        int copyOk = copyFile(src, dest);
        if (copyOk == 0) {
            deleteFile(src);
        }
        return copyOk;
    }

    // UUID生成随机字符串
    public static String generateRandomPngName() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString() + ".png";
    }

    // 对文件进行重命名
    public static String renameFile(String originPath, String nameString) {
        // Returns the new path, or null when the source is missing, the trimmed name is empty, the
        // target already exists or the rename fails. originPath must contain "/", since the parent
        // part is cut at the last slash.
        File f = new File(originPath);
        if (!f.exists()) {
            return null;
        }
        nameString = nameString.trim();
        if ("".equals(nameString) || nameString == null) {
            return null;
        }
        String filePath;
        if (f.isDirectory()) {
            filePath = originPath.substring(0, originPath.lastIndexOf("/")) + "/" + nameString;
        } else {
            String name = f.getName();
            // Files keep their last extension, so ("/a/b/clip.tar.gz", "new") gives "/a/b/new.gz".
            // A name with no dot gets no extension, and a directory takes nameString unchanged.
            filePath = originPath.substring(0, originPath.lastIndexOf("/")) + "/" + nameString + (name.contains(".") ? name.substring(name.lastIndexOf(".")) : "");
        }
        File newfile = new File(filePath);
        // An existing target is never overwritten; the method gives up instead.
        if (newfile.exists()) {
            return null;
        }
        try {
            return f.renameTo(newfile) ? filePath : null;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            return null;
        }
    }

    // 将bitmap以PNG保存到缓存目录
    public static String saveBitmapToCache(Bitmap bitmap) {
        // Returns the full path of the saved PNG, or "" when any step throws.
        try {
            String filePath = getMovieDownloadDir() + "cacheBitmap";
            File folder = new File(filePath);
            // 如果路径不存在就先创建路径
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // 创建一个以时间戳哈希为名字的png图片
            String fileName = HashUtils.hash(System.currentTimeMillis() + "") + ".png";
            File file = new File(filePath, fileName);
            // The name depends only on the current millisecond, so two saves in the same
            // millisecond map to one file, and the later save replaces the earlier one.
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return filePath + File.separator + fileName;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            return "";
        }
    }

    /**
     * 将bitmap等比缩放（短边为256）后以JPEG格式存储在本地
     */
    public static String saveBitmapAsJpeg(Bitmap bitmap, int quility) {
        // Scales the bitmap so that its shorter side becomes 256 pixels and compresses it as JPEG
        // at the given quality. The file goes to the same cacheBitmap folder and uses the same
        // millisecond-hash naming as saveBitmapToCache.
        try {
            String filePath = getMovieDownloadDir() + "cacheBitmap";
            File folder = new File(filePath);
            // 如果路径不存在就先创建路径
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // 以时间戳哈希为文件名
            String fileName = HashUtils.hash(System.currentTimeMillis() + "") + ".png";
            File file = new File(filePath, fileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();

            float widthScale = bmpWidth / 256f;
            float heightScale = bmpHeight / 256f;
            // Dividing by the smaller ratio makes the shorter side 256. For 1024x768, the ratios
            // are 4 and 3, and scale 3 gives 341x256. Images smaller than that are enlarged:
            // 128x100 gives scale 0.390625 and a size of 327x256.
            float scale = Math.min(widthScale, heightScale);

            bitmap = BitmapUtil.scaleBitmap(bitmap, (int)(bmpWidth / scale), (int)(bmpHeight / scale));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quility, fos);
            fos.flush();
            fos.close();
            return filePath + File.separator + fileName;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            return "";
        }
    }

    // 将bitmap以PNG保存到指定路径
    public static boolean saveBitmapAsPng(Bitmap bitmap, String absoluteFilePath) {
        // Any existing file is deleted first, and missing parent directories are created. A bare
        // file name has no parent, so the getParentFile call throws, the catch logs it and the
        // method returns false. The PNG quality of 100 is ignored, since PNG is lossless.
        try {
            File file = new File(absoluteFilePath);
            if (file.exists()) {
                file.delete();
            }

            // 如果文件的父目录不存在就创建一个
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            return false;
        }
    }

    /**
     * 将bitmap缓存在本地（目录固定），文件名为时间戳哈希，指定前缀时加在文件名前
     * @return 新的存储的本地地址
     */
    public static String saveBitmapToImgsDir(Bitmap bitmap, String filePrefix) {
        // saveBitmapToImgsDir and deleteImgsWithPrefix work as a pair on the same imgs folder. A
        // prefix such as "cover" gives "cover_<hash>.png", and those files can later be removed by
        // prefix.
        try {
            String filePath = getTmpDownloadDir() + "imgs";
            File folder = new File(filePath);
            // 如果路径不存在就先创建路径
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // 创建一个以时间戳哈希为名字的png图片
            String fileName =  HashUtils.hash(System.currentTimeMillis() + "") +".png";
            if (!TextUtils.isEmpty(filePrefix)) {
                fileName = filePrefix + "_" + fileName;
            }
            File file = new File(filePath, fileName);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return filePath + File.separator + fileName;
        } catch (Exception e) {
            Logger.logException(logTag, e);
            return "";
        }
    }

    // 向文件中写入文本
    public static boolean writeStringToFile(String fileName, String value) {
        // Replaces any existing content. The text is encoded with the platform default charset,
        // and the result is true only when the write and close both succeed.
        boolean result = false;
        try {
            File file = new File(fileName);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                // 如果上级目录不存在，创建。
                file.getParentFile().mkdirs();
            }
            OutputStream output = new FileOutputStream(file);
            output.write(value.getBytes());
            output.close();
            result = true;
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return result;
    }

    // 保存Drawable为对应路径的PNG
    public static boolean saveDrawableAsPng(Context context, @DrawableRes int drawableRes, String pngFile) {
        // Renders the drawable white at its intrinsic size, as drawableToBitmap does, then writes
        // it with saveBitmapAsPng. It returns false when the resource does not resolve or the save
        // fails.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) {
            return false;
        }

        drawable.setTint(Color.WHITE);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return saveBitmapAsPng(bitmap, pngFile);
    }

    /**
     * Memory-maps the whole file read-only and copies it into an array sized to the channel. An
     * empty file gives an empty array, and an IOException gives null. The channel is closed in
     * finally on every path.
     */
    public static byte[] readFileBytes(String path) {
        byte[] r = null;
        FileChannel channel = null;

        try {
            channel = new RandomAccessFile(path, "r").getChannel();
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).load();
            r = new byte[(int) channel.size()];
            if (buffer.remaining() > 0) {
                buffer.get(r, 0, buffer.remaining());
            }
        } catch (IOException e) {
           Logger.logException(logTag, e);
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                Logger.logException(logTag, e);
            }
        }

        return r;
    }

    /**
     * The returned File is set before any I/O, so a failed write still returns it rather than
     * null. Existing content is overwritten.
     */
    public static File writeBytesToFile(byte[] bytes, String outputFile) {
        File file = null;
        OutputStream output = null;
        FileOutputStream fileOutputStream = null;

        try {
            file = new File(outputFile);
            fileOutputStream = null;
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

        if (!file.exists()) {
            file.createNewFile();
        }

        fileOutputStream = new FileOutputStream(file);

        output = new BufferedOutputStream(fileOutputStream);
        output.write(bytes);

        } catch (Exception e) {
            Logger.logException(logTag, e);
        } finally {

            // The buffered wrapper is closed first so that its buffered bytes are flushed before
            // the underlying stream closes. The second close of the raw stream then does nothing.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Logger.logMessage(logTag, e.getMessage());
                }
            }
        }

        return file;
    }

    // 从缓存目录中读取安装包，如果没有返回null
    public static File getCachedApkFile(String url) {
        // Looks for the file under the apks cache folder, named by the URL's file key. It returns
        // null when nothing is there.
        String urlkey = getFileKey(url);
        String path = getApksDir() + urlkey;

        File f = new File(path);
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    // 获取下载好的文件，适用于一般情况
    public static File getDownloadFile(String url) {
        // An empty URL returns null before any name is derived.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        String urlkey = getFileKey(url);
        String path = getDownloadCacheDir() + urlkey;
        File f = new File(path);
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    /**
     * materialId is passed as the mimeType argument of buildDownloadFileName. Its text after the
     * first "/", or the whole string if it has no "/", becomes the extension of the hashed name.
     */
    public static File getMaterialFile(String materialDownloadUrl, String materialId) {
        if (TextUtils.isEmpty(materialDownloadUrl)) {
            return null;
        }

        String path = getMaterialDownloadDir() + buildDownloadFileName(materialDownloadUrl, materialId);

        File f = new File(path);
        if (f.exists()) {
            return f;
        } else {
            return null;
        }
    }

    /**
     * Each getter first creates its directory if it is missing, and then deleteFile removes it.
     * The next call to either getter creates the directory again.
     */
    public static void clearTmpDirs() {
        FileUtil.deleteFile(getTmpDownloadDir());
        FileUtil.deleteFile(getAudioTmpDir());
    }

    /**
     * 删除path，如果path是文件直接删除，如果是文件夹，删除文件夹（包括内部子文件）
     */
    public static void deletePath(String path) {
        // An empty or missing path does nothing. For a directory, the children are removed first
        // and then the directory itself through deleteFile.
        if (TextUtils.isEmpty(path))
            return;

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {   //若是文件夹，删除内部子文件和文件夹
            FileUtil.deleteFilesInDir(file);
            FileUtil.deleteFile(path);

        } else {
            FileUtil.deleteFile(path);
        }
    }

    /**
     * Returns the number of entries actually deleted below path, counting files and folders but
     * not path itself. A folder with a/x.txt and b.txt gives 3. A subfolder is emptied before its
     * own delete, because File.delete fails on a non-empty folder. The lock on the class is
     * reentrant, so the recursion does not block itself.
     */
    public synchronized static int deleteFilesInDir(File path) {
        if (!path.exists()) {
            return 0;
        }
        int fileCount = 0;
        File[] files = path.listFiles();
        // listFiles gives null when path is not a directory or cannot be read, and then the count
        // stays 0.
        if(files != null){
            for(File f : files) {
                if(f.isDirectory()) {
                    fileCount += deleteFilesInDir(f);
                }
                if(f.delete()) {
                    fileCount++;
                }
            }
        }
        return fileCount;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed. If the clipboard service is unavailable, nothing is copied.
        ClipData clip = ClipData.newPlainText("Label", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Returns 0 on success, and -1 for an empty argument, a missing source or any exception. An
     * existing destination is deleted first, and missing parent folders are created. The data is
     * copied in 5 KB chunks.
     */
    public static int copyFile(String src, String dest) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            return -1;
        }

        int bufferSize = 1024 * 5;

        try {
            File srcFile = new File(src);
            if (!srcFile.exists()) {
                return -1;
            }
            if (!srcFile.getParentFile().exists()) {
                srcFile.getParentFile().mkdirs();
            }
            File destFile = new File(dest);
            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            if (destFile.exists()) {
                destFile.delete();
            }

            InputStream inputStream = new BufferedInputStream(new FileInputStream(src));


            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dest));



            byte[] buffer = new byte[bufferSize];
            int count = -1;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            inputStream.close();
            outputStream.close();

            return 0; // 成功
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return -1; // failed
    }

    /**
     * Copies folders recursively and returns 0 after the loop whatever copyFile reports for each
     * file. srcPath must be a directory, since listFiles gives null for a plain file.
     */
    public static int copyDirectory(String srcPath, String dstPath) {
        File srcDir = new File(srcPath);
        if (!srcDir.exists()) {
            return -1;
        }

        File dstDir = new File(dstPath);
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        File[] files = srcDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                copyDirectory(files[i].getPath(), dstPath + "/" + files[i].getName());
            } else {
                copyFile(files[i].getPath(), dstPath + "/" + files[i].getName());
            }
        }

        return 0; // 成功
    }

    /**
     * Closing the buffered wrappers also closes the caller's input and output streams on success,
     * so the caller must not reuse them. Returns false if reading or writing throws.
     */
    public static boolean copyStream(InputStream input, OutputStream output) {
        int bufferSize = 1024 * 5;
        try {
            InputStream inputStream = new BufferedInputStream(input);

            OutputStream outputStream = new BufferedOutputStream(output);

            byte[] buffer = new byte[bufferSize];
            int count = -1;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            inputStream.close();
            outputStream.close();

            return true;
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return false;
    }

    /**
     * 将文件夹中以指定前缀开头的图片删除
     */
    public static void deleteImgsWithPrefix(String filePrefix) {
        // Any file whose name begins with filePrefix is removed. An empty prefix matches every
        // file, and "cover" also matches "cover2_x.png".
        try {
            String filePath = getTmpDownloadDir() + "imgs";
            File folder = new File(filePath);
            // 如果路径不存在就先创建路径
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // 删除以对应prefix开头的文件
            File[] filteredFiles = folder.listFiles();
            for (File file : filteredFiles) {
                if (file.getName().startsWith(filePrefix)) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    /**
     * An empty or missing path does nothing. Plain files are removed directly, and directories are
     * handed to DirDeleter. The result of the delete is not reported.
     */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            DirDeleter.deleteDirectory(f);
        }
    }

    /**
     * Looks in the movie download folder, unlike getDownloadFile, which reads the download cache
     * folder.
     */
    public static void deleteDownloadedFile(String url) {
        String urlkey = getFileKey(url);
        String path = getMovieDownloadDir() + urlkey;
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Reads the stream in 1 KB chunks into memory and returns null when the file cannot be opened
     * or read.
     */
    public static byte[] readFileToBytes(File f) {
        byte[] b = null;
        try {
            File file = f;
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int bufSize = 1024;
            byte[] buffer = new byte[bufSize];
            int len;
            while (-1 != (len = fileInputStream.read(buffer))) {
                bo.write(buffer, 0, len);
            }
            b = bo.toByteArray();
            fileInputStream.close();
            bo.close();
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }

        return b;
    }

    public static String getApksDir() {
        return getCacheRootPath(JFTBaseApplication.instance) + "/apks/";
    }

    public static String getPagsDir() {
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/pags/";
    }

    // 下载缓存目录
    public static String getDownloadCacheDir() {
        // Shares the cache root with the apks and samples folders, so its location follows
        // getCacheRootPath.
        return getCacheRootPath(JFTBaseApplication.instance) + "/download/";
    }

    public static String getSamplesCacheDir() {
        return getCacheRootPath(JFTBaseApplication.instance) + "/samples/";
    }

    // 用于存放样本，下载缓存的根目录。
    public static String getCacheRootPath(Context context) {
        // Uses the external cache when storage is mounted or not removable, and falls back to the
        // internal cache when that path is empty. If any step throws, the error is logged and null
        // is returned.
        String filePath = null;
        try {
            boolean bAvailableSdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                    !Environment.isExternalStorageRemovable();
            filePath = bAvailableSdCard ? context.getExternalCacheDir().getPath() : null;
            if (TextUtils.isEmpty(filePath)) {
                filePath = context.getCacheDir().getPath();
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }

        return filePath;
    }

    // 获取扩展名
    public static String getFileExtension(String url) {
        String fullName = url.split("\\?")[0];
        if (fullName.lastIndexOf(".") == -1 || fullName.lastIndexOf(".") == 0) {
            return "";
        } else {
            return fullName.substring(fullName.lastIndexOf(".") + 1);
        }
    }

    // 获取文件名
    public static String getFileKey(String url) {
        return FileNameUtils.getFileName(url);
    }

    /**
     * 字体下载目录
     */
    public static String getFontsDownloadDir() {
        return JFTBaseApplication.instance.getFilesDir().getPath() + "/fonts/download/";
    }

    // 读取包含换行的文本
    public static String readTextFile(String filePath) {
        // A newline is appended after every line, including the last, so "a\r\nb" becomes
        // "a\nb\n". An empty path, a missing file or a read error gives "" or the text read so
        // far.
        String result = "";
        if (StringUtils.isEmpty(filePath)) {
            return result;
        }
        File f = new File(filePath);
        if (!f.exists()) {
            return result;
        }
        try {
            FileInputStream is = new FileInputStream(filePath);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                result += line + "\n";
            }
            bufferedReader.close();
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        return result;
    }

    public static String buildDownloadFileName(String url, String mimeType) {
        String extension = "";

        // Takes the subtype of the MIME type as the extension: "video/mp4" gives "mp4", "zip"
        // gives "zip" and "a/b/c" gives "b". A null mimeType throws here.
        String[] urlArray = mimeType.split("/");
        if (urlArray.length >= 2) {
            extension = urlArray[1];
        } else {
            extension = urlArray[0];
        }

        return nameWithExtension(getFileKey(url), extension);
    }

    /**
     * A file name made of prefix and id, keeping the extension of originalName: ("colorText",
     * "12", "fill.png") gives "colorText_12.png".
     */
    public static String buildFileName(String prefix, String id, String originalName) {
        String extension = getFileExtension(originalName);
        String name = prefix + "_" + id;
        // The extension comes from getFileExtension, so a query is dropped: "fill.png?v=2" still
        // yields ".png". An originalName without an extension gives just "colorText_12".
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }
}
