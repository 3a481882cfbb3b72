/*
 * Receives the text-to-speech response, moving file writing off the main thread into
 * SaveTtsFileTask and closing the loading state on network errors. It carries the activity and the
 * target file path and name that the later steps read.
 */
package com.aldatro.video.ui.edit.func;

import com.android.volley.VolleyError;
import com.aldatro.video.model.TtsDoBean;

import request.ResponseListener;

import log.Logger;

import app.network.CachingResponseListener;

import util.MainHandler;

class TtsCallback extends CachingResponseListener<TtsDoBean> {

    final TextAudioActivity activity;
    final String filePath, fileName;

    TtsCallback(TextAudioActivity activity, String filePath, String fileName) {
        this.activity = activity;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    @Override
    public void onSuccess(TtsDoBean response, String requestKey, ResponseListener<TtsDoBean> listener) {
        // The base listener handles the response first; the file write then runs on a background
        // thread.
        super.onSuccess(response, requestKey, listener);
        try {
            MainHandler.getInstance().runInBackground(new SaveTtsFileTask(this, response));
        } catch (Exception ex) {
            Logger.logException(activity.tag, ex);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Without this, a failed request would leave the loading state shown from submit.
        activity.dismissLoadingDelayed();
    }

}
