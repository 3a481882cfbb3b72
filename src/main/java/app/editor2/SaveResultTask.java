/*
 * Runs on the main thread after SaveTask has made its copies. It calls the save callback, shows a
 * toast naming where the file went, and passes the saved file to the media scanner. userCamera
 * selects the camera copy; otherwise the path in the cache video dir is reported and scanned. Any
 * exception is logged and swallowed.
 */
package app.editor2;

import com.douchuangzuo.ttcreate.R;

import log.Logger;
import util.MediaScanner;

// Reports the save result on the main thread and scans the saved file.
class SaveResultTask implements Runnable {
    private final SaveTask task;
    private final boolean userCamera;
    private final String cacheVideoDir;
    private final java.io.File cacheFile;

    SaveResultTask(SaveTask task, boolean userCamera, String cacheVideoDir, java.io.File cacheFile) {
        this.task = task;
        this.userCamera = userCamera;
        this.cacheVideoDir = cacheVideoDir;
        this.cacheFile = cacheFile;
    }

    @Override
    public void run() {
        try {
            // The callback receives the original source path, not the path of the saved copy.
            if (task.callback != null) task.callback.onSaved(task.sourcePath);
            if (userCamera) {
                task.activity.showToast(task.activity.getResources().getString(R.string.me_save_success_to_camera));
            } else {
                task.activity.showToast(task.activity.getResources().getString(R.string.me_save_success_to_local, cacheVideoDir + "/" + task.name + task.format.getExtension()));
            }
            if (!userCamera) {
                MediaScanner.scanFile(cacheVideoDir + "/" + task.name + task.format.getExtension(), "video/mp4");
            } else {
                MediaScanner.scanFile(cacheFile.getAbsolutePath(), "video/mp4");
            }
        } catch (Exception e) {
            Logger.error(ConvertFileManager.getTag(), e);
        }
    }
}
