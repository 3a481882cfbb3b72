/*
 * Handles the result of a template's resource batch download. Failure shows a toast. Success opens
 * the editor route and passes the stored path, which parseTemplate supplies as its temp folder,
 * under "type_template_file".
 */
package com.aldatro.video.ui.book;

import download.BatchDownloader;

import com.alibaba.android.arouter.launcher.ARouter;

class DownloadCallback implements BatchDownloader.BatchCallback {
    final BookVideoActivity activity;
    final String templateFile;

    DownloadCallback(BookVideoActivity activity, String templateFile) {
        this.activity = activity;
        this.templateFile = templateFile;
    }

    @Override
    public void onFailure() {
        activity.showToast("模版资源下载出错了");
    }

    @Override
    public void onDownloadSuccess() {
        ARouter.getInstance()
                .build("/ui/edit/BookEditorActivity")
                .withString("type_template_file", templateFile)
                .navigation();
    }
}
