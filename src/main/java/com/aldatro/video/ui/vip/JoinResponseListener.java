/*
 * Handles the server reply to submitting the uploaded photo for the VIP activity. Success and
 * error both end the loading indicator on the VipActivity held by the UploadCallback. On success
 * with a non-empty message, it shows an exit-mode dialog with a thank-you caption and the server
 * message. The dialog's buttons then set the joined flag through JoinDialogListener.
 */
package com.aldatro.video.ui.vip;

import com.android.volley.VolleyError;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AddVipActivityResponse;
import com.aldatro.video.widget.ExitInputDialog;

import app.ui.tools.ActivityResponseListener;

import util2.StringUtils;

class JoinResponseListener extends ActivityResponseListener<AddVipActivityResponse> {
    final UploadCallback uploadCallback;

    JoinResponseListener(UploadCallback uploadCallback, JFTBaseActivity activity) {
        super(activity);
        this.uploadCallback = uploadCallback;
    }

    @Override
    protected void onSuccess(AddVipActivityResponse response) {
        uploadCallback.activity.dismissLoadingDelayed();
        // With null data or an empty message no dialog appears; loading has already been dismissed
        // above.
        if (response.data != null && StringUtils.isNotEmpty(response.data.message)) {
            ExitInputDialog dialog = new ExitInputDialog(uploadCallback.activity, new JoinDialogListener(this), ExitInputDialog.DialogMode.EXIT, false, false);
            dialog.setTitleCaption("谢谢参与");
            dialog.setTipsText(response.data.message);
            dialog.show();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Base error handling runs first, then loading is cleared so the screen is not left
        // blocked after a failed submit.
        super.onErrorResponse(error);
        uploadCallback.activity.dismissLoadingDelayed();
    }
}
