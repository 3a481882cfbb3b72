/*
 * Reacts to the buttons of the share dialog shown after a puzzle image export. One callback passes
 * the exported file to KeyboardUtils.shareFile with a MIME type taken from the file name, another
 * shares it through ShareHelper using the presenter's activity, and cancel only dismisses the
 * dialog.
 */
package app.editor.overlay;

import android.text.TextUtils;

import com.aldatro.video.widget.ShareVideoDialog;

import files.FileNameUtils;
import util.KeyboardUtils;
import util.ShareHelper;

class ExportDialogListener implements ShareVideoDialog.ShareCallback {
    final TimelinePuzzlePresenter presenter;
    final String val$filePath;
    final ShareVideoDialog val$shareVideoDialog;

    ExportDialogListener(TimelinePuzzlePresenter timelinePuzzlePresenter, String filePath, ShareVideoDialog shareVideoDialog) {
        this.presenter = timelinePuzzlePresenter;
        this.val$filePath = filePath;
        this.val$shareVideoDialog = shareVideoDialog;
    }

    @Override
    public void onWechat() {
        // A null or empty path makes this callback return without any share call.
        if (!TextUtils.isEmpty(this.val$filePath)) {
            String filePath = this.val$filePath;
            KeyboardUtils.shareFile(filePath, FileNameUtils.getMimeType(filePath));
        }
    }

    @Override
    public void cancel() {
        this.val$shareVideoDialog.dismiss();
    }

    @Override
    public void ok() {
        // Unlike onWechat, this path is passed on without an emptiness check.
        ShareHelper.INSTANCE.shareImage(this.presenter.getActivity(), this.val$filePath);
    }
}
