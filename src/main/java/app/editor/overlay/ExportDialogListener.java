package app.editor.overlay;

import android.text.TextUtils;

import com.aldatro.video.widget.ShareVideoDialog;

import files.FileNameUtils;
import util.KeyboardUtils;
import util.ShareHelper;

/**
 * These are the share dialog callbacks for one exported image path.
 */
class ExportDialogListener implements ShareVideoDialog.ShareCallback {
    final TimelinePuzzlePresenter presenter;
    final String val$filePath;
    final ShareVideoDialog val$shareVideoDialog;

    ExportDialogListener(TimelinePuzzlePresenter timelinePuzzlePresenter, String str, ShareVideoDialog shareVideoDialog) {
        this.presenter = timelinePuzzlePresenter;
        this.val$filePath = str;
        this.val$shareVideoDialog = shareVideoDialog;
    }

    @Override
    public void onWechat() {
        // A null or empty path skips sharing.
        if (!TextUtils.isEmpty(this.val$filePath)) {
            String str = this.val$filePath;
            KeyboardUtils.shareFile(str, FileNameUtils.getMimeType(str));
        }
    }

    @Override
    public void cancel() {
        // This only dismisses the dialog; the saved image file is left in place.
        this.val$shareVideoDialog.dismiss();
    }

    @Override
    public void ok() {
        ShareHelper.INSTANCE.shareImage(this.presenter.getActivity2(), this.val$filePath);
    }
}
