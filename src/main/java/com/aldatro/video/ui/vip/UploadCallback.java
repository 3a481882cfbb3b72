/*
 * Bridges ImageUploader results back to VipActivity. Both outcomes are posted to the main thread
 * before touching the screen. A failure dismisses loading and shows a network error toast. A
 * success submits the server URL through the activity helper, with a JoinResponseListener waiting
 * for the reply.
 */
package com.aldatro.video.ui.vip;

import request.RequestParams;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;

import util.MainHandler;

import upload.ImageUploader;

class UploadCallback implements ImageUploader.UploadCallback {
    final VipActivity activity;

    UploadCallback(VipActivity activity) {
        this.activity = activity;
    }

    private void showUploadError() {
        activity.dismissLoadingDelayed();
        activity.showToast("网络请求失败，请稍后再试");
    }

    private void submitActivityPhoto(String url) {
        // The single server URL is wrapped in a one-element list for the helper's file submission
        // call.
        activity.activityHelper.uploadFiles(new ArrayList<>(Collections.singleton(url)),
                new RequestParams(false, false, new JoinResponseListener(this, activity)));
    }

    @Override
    public void onError() {
        MainHandler.getInstance().postOnMain(this::showUploadError);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onProgress(long progress, long total) {
    }

    @Override
    public void onSuccess(String srcUrl, String serverUrl) {
        MainHandler.getInstance().postOnMain(() -> submitActivityPhoto(serverUrl));
    }
}
