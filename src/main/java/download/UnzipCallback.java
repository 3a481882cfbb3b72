/*
 * Receives ZipManager's result for an archive unpacked on behalf of DownloadAndUnzipCallback. On
 * success it strips ".metal" and hidden files from the output directory, deletes the archive and
 * posts success with that directory to the url's callbacks on the main thread. On failure it
 * deletes both the archive and the output and posts failure instead.
 */
package download;

import com.base.basetoolutilsmodule.ziputils.zip.IZip4jCallback;

import app.file.FileUtil;
import log.Logger;
import util.MainHandler;

class UnzipCallback implements IZip4jCallback {

    final DownloadAndUnzipCallback outer;
    final String filePath;
    final String zipPath;
    final String url;

    UnzipCallback(DownloadAndUnzipCallback outer, String filePath, String zipPath, String url) {
        this.outer = outer;
        this.filePath = filePath;
        this.zipPath = zipPath;
        this.url = url;
    }

    private static void notifyComplete(String key, String unzippedPath) {
        DownloadManager.groupFor(key).onSuccess(unzippedPath);
    }

    @Override
    public void onFinish(boolean success) {
        if (success) {
            DownloadManager.cleanDirectory(filePath);
            FileUtil.deleteFile(zipPath);
            MainHandler.getInstance().postOnMain(() -> notifyComplete(url, filePath));
        } else {
            Logger.log(DownloadManager.getEmpty(), "" + url);
            FileUtil.deleteFile(zipPath);
            FileUtil.deleteFile(filePath);
            // groupFor runs now, on this thread, when the method reference is built, so the group
            // wraps the list registered at this moment.
            MainHandler.getInstance().postOnMain(DownloadManager.groupFor(url)::onFailure);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int percentage) {
    }
}
