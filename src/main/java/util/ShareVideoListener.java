/*
 * Handles the video share dialog's buttons. Open passes url and its base name to
 * KeyboardUtils.openFile. Cancel only dismisses. Ok dismisses first and then hands url to
 * ShareHelper.shareVideo.
 */
package util;

import android.content.Context;
import android.text.TextUtils;

import com.aldatro.video.widget.ShareVideoDialog;

import files.FileNameUtils;

class ShareVideoListener implements ShareVideoDialog.ShareCallback {
    final ShareVideoDialog dialog;
    final Context context;
    final String url;

    ShareVideoListener(ShareVideoDialog dialog, Context context, String url) {
        this.dialog = dialog;
        this.context = context;
        this.url = url;
    }

    @Override // com.aldatro.video.widget.ShareVideoDialog.ShareCallback
    public void onOpen() {
        // With an empty or null url, the open button does nothing.
        if (!TextUtils.isEmpty(this.url)) {
            KeyboardUtils.openFile(this.url, FileNameUtils.getBaseName(this.url));
        }
    }

    @Override // com.aldatro.video.widget.ShareVideoDialog.ShareCallback
    public void cancel() {
        this.dialog.dismiss();
    }

    @Override // com.aldatro.video.widget.ShareVideoDialog.ShareCallback
    public void ok() {
        this.dialog.dismiss();
        ShareHelper.INSTANCE.shareVideo(this.context, this.url);
    }
}
