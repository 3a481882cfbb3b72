/*
 * Relays unzip progress and completion to an EmojiHandler, posting each update to the main thread
 * through MainHandler before the dialog or the list is touched. On finish, the "hasLoadEmojis"
 * flag is stored first, so later loads skip the unzip.
 */
package com.aldatro.video.ui.edit.handler;

import media.MediaFileUtils;
import util.MainHandler;

class EmojiDownloadCallback implements MediaFileUtils.CopyProgressListener {
    final EmojiHandler emojiHandler;

    EmojiDownloadCallback(final EmojiHandler emojiHandler) {
        this.emojiHandler = emojiHandler;
    }

    private void onUnzipFinished() {
        if (EmojiHandler.getProgressDialog(this.emojiHandler) != null) {
            EmojiHandler.getProgressDialog(this.emojiHandler).dismiss();
        }
        EmojiHandler.onEmojisUnzipped(this.emojiHandler);
    }

    private void updateUnzipProgress(final float percent) {
        if (EmojiHandler.getProgressDialog(this.emojiHandler) != null) {
            // The percent is truncated, so 42.7 shows as bar value 42 and label "42/100".
            EmojiHandler.getProgressDialog(this.emojiHandler).setProgress((int) percent, 100, (int) percent + "/100");
        }
    }

    @Override
    public void onFinish() {
        this.emojiHandler.getActivity().getCacheManager().putBoolean("hasLoadEmojis", true);
        MainHandler.getInstance().postOnMain(this::onUnzipFinished);
    }

    @Override
    public void onProgress2(final float percent) {
        MainHandler.getInstance().postOnMain(() -> this.updateUnzipProgress(percent));
    }
}
