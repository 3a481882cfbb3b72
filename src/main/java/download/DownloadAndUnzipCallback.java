/*
 * Continues a transfer once FileDownloader finishes or fails, for one url registered in
 * DownloadManager. On completion it first sends onStart to the url's callbacks, then moves to a
 * background thread to choose among three paths. These are decrypting through
 * DownloadManager.launchTask, reporting the file as it is, or unzipping with an UnzipCallback.
 * Every outcome reaches the CallbackGroup for the url, and a failure deletes the files it leaves
 * behind.
 */
package download;

import android.text.TextUtils;

import com.base.basetoolutilsmodule.ziputils.zip.ZipManager;
import com.aldatro.video.base.JFTBaseApplication;
import com.umeng.analytics.MobclickAgent;

import app.file.FileUtil;
import log.Logger;
import util.MainHandler;
import util.ShaderSource;

class DownloadAndUnzipCallback implements FileDownloader.OnDownloadListener {

    final String url;
    final boolean checkExisting;
    final String zipPath;
    final String filePath;
    final boolean unzip;

    DownloadAndUnzipCallback(String url, boolean checkExisting, String zipPath, String filePath, boolean unzip) {
        this.url = url;
        this.checkExisting = checkExisting;
        this.zipPath = zipPath;
        this.filePath = filePath;
        this.unzip = unzip;
    }

    private static void notifySuccess(String key, String unzippedPath) {
        DownloadManager.groupFor(key).onSuccess(unzippedPath);
    }

    private void processDownload(boolean cleanDir, String zipPath, String url, String filePath, boolean unzip) {
        // The decrypt path runs only when checkExisting was set and both values ShaderSource reads
        // from the archive are empty; otherwise the file is used as downloaded or unzipped.
        if (cleanDir && TextUtils.isEmpty(ShaderSource.readHeader(zipPath)) && TextUtils.isEmpty(ShaderSource.readFooter(zipPath))) {
            DownloadManager.launchTask(url, zipPath, filePath);
        } else {
            if (!unzip) {
                // Without unzipping, DownloadManager saved the file under resourceName itself, so
                // filePath and zipPath name the same file, e.g. dir/a.png, and that path is
                // reported.
                MainHandler.getInstance().postOnMain(() -> notifySuccess(url, filePath));
                return;
            }
            try {
                ZipManager.unzip(zipPath, filePath, new UnzipCallback(this, filePath, zipPath, url));
            } catch (Exception e) {
                Logger.log(DownloadManager.getEmpty(), "" + e.getMessage());
                MobclickAgent.onEvent(JFTBaseApplication.instance, "", url);
                FileUtil.deleteFile(zipPath);
                FileUtil.deleteFile(filePath);
                MainHandler.getInstance().postOnMain(DownloadManager.groupFor(url)::onFailure);
            }
        }
    }

    @Override
    public void onError(FileDownloader.DownloadError throwable) {
        // Transfer errors delete the partial archive and notify failure directly on the calling
        // thread rather than posting to the main thread.
        Logger.log(DownloadManager.getEmpty(), "" + throwable.getMessage());
        FileUtil.deleteFile(zipPath);
        DownloadManager.groupFor(url).onFailure();
    }

    @Override
    public void onDownloadComplete() {
        // onStart is sent as the transfer ends and before any unpacking, not when the transfer
        // begins.
        DownloadManager.groupFor(url).onStart();
        MainHandler.getInstance().runInBackground(() ->
                processDownload(checkExisting, zipPath, url, filePath, unzip)
        );
    }
}
