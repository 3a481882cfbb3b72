/*
 * Waits nextTime seconds between polls and shows elapsed and remaining seconds on the fragment's
 * progress dialog at each tick. It then calls pollResult for the same job.
 */
package com.aldatro.video.ui.baidu;

import android.os.CountDownTimer;

import com.aldatro.video.model.MagicResultBean;

class PollTimer extends CountDownTimer {

    final MagicResultBean result;
    final MagicResultCallback callback;

    PollTimer(MagicResultCallback callback, long millisInFuture, long countDownInterval, MagicResultBean result) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Elapsed milliseconds. With nextTime 5 and 2000 ms left, this gives 3000, shown as 3 of
        // 5.
        int progress = (int) ((long) (result.data.nextTime * 1000) - millisUntilFinished);
        callback.fragment.progressDialog.setProgress(progress / 1000,
                (int) result.data.nextTime, "换脸制作中，请稍等..." + millisUntilFinished / 1000);
    }
    @Override
    public void onFinish() {
        callback.fragment.pollResult(callback.jobId);
    }
}
