/*
 * Handles the buttons of the share dialog shown after a portrait is saved, each acting on the
 * saved file's path. One button hands the file to KeyboardUtils.shareFile, another dismisses the
 * dialog and shares through ShareHelper, and cancel only dismisses it.
 */
package com.aldatro.video.ui.xiezhen;

import android.text.TextUtils;

import com.aldatro.video.widget.ShareVideoDialog;

import util.ShareHelper;
import util.KeyboardUtils;

import files.FileNameUtils;

class SaveDialogListener implements ShareVideoDialog.ShareCallback {
    final PortraitPreviewFragment fragment;
    final ShareVideoDialog dialog;
    final String path;

    SaveDialogListener(PortraitPreviewFragment fragment, ShareVideoDialog dialog, String path) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public void onWechat() {
        // An empty or null path skips sharing, and the dialog is left open.
        if (!TextUtils.isEmpty(path)) {
            KeyboardUtils.shareFile(path,
                    FileNameUtils.getFileName(path));
        }
    }

    @Override
    public void cancel() {
        dialog.dismiss();
    }

    @Override
    public void ok() {
        dialog.dismiss();
        // Dismisses before sharing, so the dialog is closed even if the share screen opens on top.
        ShareHelper.INSTANCE.share(fragment.getActivity(), path);
    }
}
