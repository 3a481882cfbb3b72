/*
 * Holds the arguments of a permission request deferred behind a confirm dialog. Confirming closes
 * that dialog and starts the request, and PermissionResultListener reads these fields back for the
 * result.
 */
package com.aldatro.video.base;

import com.aldatro.video.widget.ExitInputDialog;

import permission.PermissionRequest;

class PermissionSureCallback implements ExitInputDialog.InputCallback {
	final JFTBaseActivity activity;
	final String[] permissions;
	final Runnable onComplete;
	final String message;

	PermissionSureCallback(JFTBaseActivity activity, String[] permissions, Runnable onComplete, String message) {
		this.activity = activity;
		this.permissions = permissions;
		this.onComplete = onComplete;
		this.message = message;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void sure(String content) {
		// Reads the activity's confirmDialog field, which showSimpleDialog also reassigns.
		JFTBaseActivity.getConfirmDialog(activity).dismiss();
		PermissionRequest.with(activity).permissions(permissions).request(new PermissionResultListener(this));
	}
}
