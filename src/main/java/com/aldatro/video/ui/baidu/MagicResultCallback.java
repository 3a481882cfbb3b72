/*
 * Handles one status poll of a generation job for MagicPreviewFragment. A missing data block, or
 * no video URL with a nextTime of 0 or less, fails through postFailure. A video URL starts the
 * download. Otherwise a PollTimer waits nextTime seconds and polls again with the same jobId.
 * Request errors also go to postFailure, with the ApiError message when there is one.
 */
package com.aldatro.video.ui.baidu;

import android.text.TextUtils;

import request.ResponseListener;

import com.android.volley.VolleyError;
import com.aldatro.video.model.MagicResultBean;

import app.network2.ApiError;

import log.Logger;

/**
 * 结果回调类
 */
class MagicResultCallback implements ResponseListener {

    /**
     * Carried along so each new PollTimer polls the same job.
     */
    final String jobId;
    final MagicPreviewFragment fragment;

    MagicResultCallback(MagicPreviewFragment fragment, String jobId) {
        this.fragment = fragment;
        this.jobId = jobId;
    }

    @Override
    public void onResponse(Object result) {

    }

    @Override
    public void onResult(Object response, String cacheKey, ResponseListener responseListener) {

        try {
            if (response instanceof MagicResultBean) {
                final MagicResultBean result = (MagicResultBean) response;
                if (result.data == null) {
                    fragment.postFailure("");
                    return;
                }
                if (result.data.nextTime <= 0 && TextUtils.isEmpty(result.data.videoUrl)) {
                    fragment.postFailure("");
                    return;
                }
                // A video URL wins even when nextTime is still positive.
                if (!TextUtils.isEmpty(result.data.videoUrl)) {
                    fragment.showToast("制作完成，开始下载保存");
                    if (fragment.statusListener != null)
                        fragment.statusListener.onStatus("下载中");
                    fragment.downloadPreview(result.data.videoUrl);
                    return;
                }
                // nextTime is in seconds; for example, 3 becomes 3000 ms.
                long fetchTimeMillis = (long) (result.data.nextTime * 1000);
                PollTimer pollTimer = new PollTimer(this, fetchTimeMillis, 1000, result);
                pollTimer.start();
            }
        } catch (Exception e) {
            Logger.logError(fragment.TAG, e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error instanceof ApiError) {
            fragment.postFailure(error.getMessage());
        } else {
            fragment.postFailure("");
        }
    }
}
