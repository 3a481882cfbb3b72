/*
 * Receives the video picker result for ConvertFileManager.convertPickedVideo and converts the
 * first picked file to the format named by postFix. The loading state is set on the calling
 * thread, then MediaFileUtils.convertAudio runs on the application executor and reports through
 * ConvertPickCallback. If starting the conversion throws, the exception is logged and, after
 * loading is dismissed, delivered to the pick callback on the main thread. A cancelled pick does
 * nothing.
 */
package app.editor2;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;

import java.util.List;

import media.MediaFileUtils;
import util.MainHandler;

import log.Logger;

// Converts the picked video to the requested format.
class ConvertPickListener implements OnResultCallbackListener<LocalMedia> {
    final JFTBaseActivity context;
    final String postFix;
    final ConvertFileManager.PickCallback callback;

    ConvertPickListener(JFTBaseActivity context, String postFix, ConvertFileManager.PickCallback callback) {
        this.context = context;
        this.postFix = postFix;
        this.callback = callback;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        try {
            // A null or empty selection returns silently. When several items are picked, only the
            // first is used.
            if (result == null || result.size() <= 0) return;

            final LocalMedia localMedia = result.get(0);

            context.postLoadingState(TimelineEditHandler.LoadingType.NONE);
            JFTBaseApplication.instance.getExecutor().execute(() -> convertPicked(localMedia, postFix, context, callback));
        } catch (Exception e) {
            Logger.error(ConvertFileManager.getTag(), e);
        }
    }

    private void convertPicked(LocalMedia localMedia, String postFix, JFTBaseActivity context, ConvertFileManager.PickCallback callback) {
        final MediaFileUtils convert = new MediaFileUtils();
        try {
            convert.convertAudio(localMedia.getLocalPath(), postFix, new ConvertPickCallback(this, context, callback, localMedia));
        } catch (Exception e) {
            Logger.error(ConvertFileManager.getTag(), e);
            // reportError touches the activity's loading UI and the pick callback, so it is posted
            // to the main thread.
            MainHandler.getInstance().postOnMain(() -> reportError(context, callback, localMedia, e));
        }
    }

    private static void reportError(JFTBaseActivity context, ConvertFileManager.PickCallback callback, LocalMedia localMedia, Exception e) {
        context.dismissLoadingDelayed();
        if (callback != null) {
            callback.onError(localMedia, e.getMessage());
        }
    }

    @Override
    public void onCancel() {
    }
}
