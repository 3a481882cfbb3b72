/*
 * Handles a confirm on the export-name dialog. It fills in a name when the field is blank, marks
 * that an export has happened, closes the dialog and plays a reward ad. AdCloseCallback later
 * delivers the name once that ad closes.
 */
package com.aldatro.video.base;

import android.text.TextUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.ExitInputDialog;

import config.ConfigStore;

import util.HashUtils;

class ExportDialogCallback implements ExitInputDialog.InputCallback {

	final String codeId;
	final JFTBaseActivity.ExportNameCallback callback;
	final JFTBaseActivity activity;

	ExportDialogCallback(JFTBaseActivity activity, JFTBaseActivity.ExportNameCallback callback, String codeId) {
		this.activity = activity;
		this.callback = callback;
		this.codeId = codeId;
	}

	@Override
	public void sure(String content) {
		// A blank entry is replaced with HashUtils.hash of the current millisecond time before the
		// dialog closes.
		if (TextUtils.isEmpty(JFTBaseActivity.getExportDialog(activity).getContent())) {
			JFTBaseActivity.getExportDialog(activity).setContent(HashUtils.hash(System.currentTimeMillis() + ""));
		}
		ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
		JFTBaseActivity.getExportDialog(activity).dismiss();
		activity.showRewardAd(new AdCloseCallback(this), TextUtils.isEmpty(codeId) ? activity.getResources().getString(R.string.tt_ad_codeId_export) : codeId);
	}

	@Override
	public void cancel() {
	}
}
