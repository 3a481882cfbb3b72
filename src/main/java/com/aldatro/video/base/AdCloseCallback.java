/*
 * Connects a reward ad back to the export flow. When the ad closes, it waits one second and then
 * hands the export dialog's current text to the export name callback. Both reward events store the
 * current time under "isOutOfExportTime".
 */
package com.aldatro.video.base;

import config.ConfigStore;

class AdCloseCallback implements JFTBaseActivity.RewardCallback {
	final ExportDialogCallback exportCallback;

	AdCloseCallback(ExportDialogCallback exportCallback) {
		this.exportCallback = exportCallback;
	}

	@Override
	public void onRewardVerified(Object extraInfo) {
		ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
	}

	@Override
	public void onRewardClosed() {
		exportCallback.activity.handler.postDelayed(() -> this.deliverExportName(exportCallback.callback), 1000L);
		ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
	}

	private void deliverExportName(JFTBaseActivity.ExportNameCallback callback) {
		if (callback != null) {
			callback.onExportName(JFTBaseActivity.getExportDialog(exportCallback.activity).getContent());
		}
	}
}
