/*
 * Reports the result of a permission request started from the fallback confirm dialog. A permanent
 * denial shows a toast and an exit-style dialog with the stored message, and a temporary denial
 * does nothing. A grant runs the stored completion task.
 */
package com.aldatro.video.base;

import java.util.List;

import permission.PermissionCallback;

class PermissionResultListener implements PermissionCallback {

	private final PermissionSureCallback sureCallback;

	PermissionResultListener(PermissionSureCallback sureCallback) {

		this.sureCallback = sureCallback;
	}

	@Override
	public void onPermissionDenied(List<String> permissions, boolean never) {

		//状态为永远拒绝则弹框提示
		if (never) {
			sureCallback.activity.showToast("");
			JFTBaseActivity.showConfirmDialog(sureCallback.activity, sureCallback.message, null);
		}
	}

	@Override
	public void onPermissionGranted(List<String> permissions, boolean all) {

		if (sureCallback.onComplete != null) {
			sureCallback.onComplete.run();
		}
	}
}
