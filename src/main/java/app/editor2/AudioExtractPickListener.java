/*
 * Handles the result of the video picker opened by ConvertFileManager.extractAudio. It takes the
 * first picked item, sets the activity's loading state on the calling thread, then runs the
 * extraction on the application executor. The output name is built from a fixed prefix, the
 * current time and the requested extension, and MediaFileUtils.extractAudio reports back through
 * AudioExtractCallback. If starting the extraction throws, the exception is logged and turned into
 * an onError on the main thread, so the pick callback hears about both kinds of failure.
 * Cancelling the picker does nothing.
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

import date.DateUtils;

// Extracts the audio track of the picked video.
class AudioExtractPickListener implements OnResultCallbackListener<LocalMedia> {
    final JFTBaseActivity context;
    final String audioTypePostFix;
    final ConvertFileManager.PickCallback callback;

    AudioExtractPickListener(JFTBaseActivity context, String audioTypePostFix, ConvertFileManager.PickCallback callback) {
        this.context = context;
        this.audioTypePostFix = audioTypePostFix;
        this.callback = callback;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        try {
            // A null or empty selection returns silently: the loading state is not set and the
            // callback is never called. When several items are picked, only the first is used.
            if (result == null || result.size() <= 0) return;

            final LocalMedia localMedia = result.get(0);

            context.postLoadingState(TimelineEditHandler.LoadingType.NONE);
            JFTBaseApplication.instance.getExecutor().execute(() -> extractPickedAudio(audioTypePostFix, context, localMedia, callback));
        } catch (Exception e) {
            Logger.error(ConvertFileManager.getTag(), e);
        }
    }

    private void extractPickedAudio(String audioTypePostFix, JFTBaseActivity context, LocalMedia localMedia, ConvertFileManager.PickCallback callback) {
        // The time part uses dots rather than colons. A dot is added before audioTypePostFix, so
        // the postfix is expected without a leading dot.
        String fileName = "提取音频-" + DateUtils.format(System.currentTimeMillis(), "MM-dd HH.mm.ss");
        fileName += ("." + audioTypePostFix);
        final MediaFileUtils convert = new MediaFileUtils();
        try {
            convert.extractAudio(context, localMedia.getLocalPath(), fileName, new AudioExtractCallback(this, context, callback, localMedia));
        } catch (Exception e) {
            Logger.error(ConvertFileManager.getTag(), e);
            // reportError touches the activity's loading UI, so it is posted to the main thread
            // instead of running on this executor thread.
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
