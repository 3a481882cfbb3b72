/*
 * Background task that saves a converted file as name plus the format's extension. It tries the
 * camera dir first; when that copy returns false, it copies into the cache video dir and
 * MediaFileUtils.videoDir instead. A GIF is also copied to the music folder by MusicCopyTask, and
 * SaveResultTask reports the outcome on the main thread.
 */
package app.editor2;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.utils.ScreenUtils;

import java.io.File;

import media.MediaFileUtils;
import util.MainHandler;

// Copies the converted file to the camera or video folder and reports the result.
class SaveTask implements Runnable {
    final ConvertFileManager owner;
    final String name;
    final ConvertFileManager.OutputFormat format;
    final String sourcePath;
    final JFTBaseActivity activity;
    final ConvertFileManager.SaveCallback callback;

    SaveTask(ConvertFileManager owner, String name, ConvertFileManager.OutputFormat format, String sourcePath, JFTBaseActivity activity, ConvertFileManager.SaveCallback callback) {
        this.owner = owner;
        this.name = name;
        this.format = format;
        this.sourcePath = sourcePath;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        // cacheFile is built before the copy. SaveResultTask uses it only when the camera copy
        // succeeded.
        File cacheFile = new File(MediaFileUtils.getCameraDir() + "/" + name + format.getExtension());
        boolean userCamera = ScreenUtils.copyFile(MediaFileUtils.getCameraDir(), name + format.getExtension(), sourcePath);
        String cacheVideoDir = MediaFileUtils.getCachePath(activity) + "/video";
        if (!userCamera) {
            ScreenUtils.copyFile(cacheVideoDir, name + format.getExtension(), sourcePath);
            ScreenUtils.copyFile(MediaFileUtils.videoDir, name + format.getExtension(), sourcePath);
        }
        if (format == ConvertFileManager.OutputFormat.GIF) {
            MainHandler.getInstance().runInBackground(new MusicCopyTask(this));
        }
        // The result is posted to the main thread because SaveResultTask shows toasts and calls
        // the caller's callback.
        MainHandler.getInstance().postOnMain(new SaveResultTask(this, userCamera, cacheVideoDir, cacheFile));
    }
}
