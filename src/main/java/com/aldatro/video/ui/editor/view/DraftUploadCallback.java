/*
 * Handles the end of zipping a draft for an error report. On success it passes the zip path,
 * version and device to DraftsHelper.uploadDrafts; on failure it shows a toast. Nothing here is
 * posted to the main thread, and start and progress events are ignored.
 */
package com.aldatro.video.ui.editor.view;

import com.base.basetoolutilsmodule.ziputils.zip.IZip4jCallback;

import toast.ToastUtils;

class DraftUploadCallback implements IZip4jCallback {
    final DraftsHelper helper;
    final String zipPath;
    final String version;
    final String device;

    DraftUploadCallback(DraftsHelper helper, String zipPath, String version, String device) {
        this.helper = helper;
        this.zipPath = zipPath;
        this.version = version;
        this.device = device;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFinish(boolean success) {
        if (!success) {
            ToastUtils.show("压缩失败，可能存储空间不足。");
        } else {
            DraftsHelper.uploadDrafts(helper, zipPath, version, device);
        }
    }
}
