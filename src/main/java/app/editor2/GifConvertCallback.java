/*
 * Receives FFmpeg's progress and completion for the GIF export started in
 * ConvertFileManager.convertToGif. It moves each event to the main thread before touching the
 * manager's shared progress dialog. On success it saves the GIF under an eight-character name
 * taken from a hash of the current time. When the save reports back, it opens the manager's share
 * dialog for the reported path.
 */
package app.editor2;

import com.frank.ffmpeg.OnHandleListener;
import com.aldatro.video.base.JFTBaseActivity;

import util.HashUtils;
import util.MainHandler;

// Handles the end and progress of the FFmpeg GIF conversion.
class GifConvertCallback implements OnHandleListener {
    private final ConvertFileManager owner;
    private final JFTBaseActivity context;
    private final String gifPath;

    GifConvertCallback(ConvertFileManager owner, JFTBaseActivity context, String gifPath) {
        this.owner = owner;
        this.context = context;
        this.gifPath = gifPath;
    }

    @Override
    public void onEnd(boolean success, String msg) {
        MainHandler.getInstance().postOnMain(() -> onGifConvertEnd(success, context, gifPath));
    }

    private void onGifConvertEnd(boolean success, JFTBaseActivity context, String gifPath) {
        ConvertFileManager.getProgressDialog(owner).dismiss();
        // On failure the dialog is already dismissed and only a toast is shown; nothing is saved.
        if (!success) {
            context.showToast("转换异常");
            return;
        }
        String name = HashUtils.hash("" + System.currentTimeMillis()).substring(0, 8);
        owner.saveMedia(context, name, gifPath, ConvertFileManager.OutputFormat.GIF, path -> openSaveDialog(context, path));
    }

    private void openSaveDialog(JFTBaseActivity context, String path) {
        owner.showSaveDialog(context, path);
    }

    @Override
    public void onProgress(int progress, int pts) {
        MainHandler.getInstance().postOnMain(() -> onGifProgress(progress));
    }

    private void onGifProgress(int progress) {
        // FFmpeg progress is already a percentage, so 40 is shown as 40/100.
        ConvertFileManager.getProgressDialog(owner).setProgress(progress, 100, progress + "/" + 100);
    }
}
