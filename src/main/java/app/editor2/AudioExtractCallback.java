/*
 * Adapts a MediaFileUtils.ConvertCallback to a ConvertFileManager.PickCallback for one picked
 * video. On success or failure it first clears the activity's loading state, then forwards the
 * picked LocalMedia together with the extracted audio path or the error text.
 */
package app.editor2;

import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.base.JFTBaseActivity;

import media.MediaFileUtils;

// Forwards the audio extraction result to the pick callback.
class AudioExtractCallback implements MediaFileUtils.ConvertCallback {
    final AudioExtractPickListener owner;
    final JFTBaseActivity context;
    final ConvertFileManager.PickCallback callback;
    final LocalMedia localMedia;

    AudioExtractCallback(AudioExtractPickListener owner, JFTBaseActivity context, ConvertFileManager.PickCallback callback, LocalMedia localMedia) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
        this.localMedia = localMedia;
    }

    @Override
    public void onSuccess(String result) {
        // The loading state is dismissed before the pick callback runs, so it is cleared even if
        // that callback throws.
        context.dismissLoadingDelayed();
        callback.onSuccess(localMedia, result);
    }

    @Override
    public void onFailure(String error) {
        context.dismissLoadingDelayed();
        callback.onError(localMedia, error);
    }
}
