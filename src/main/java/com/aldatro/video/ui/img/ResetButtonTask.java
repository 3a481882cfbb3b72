/*
 * Main-thread task that closes the activity's progress dialog and re-enables its action button
 * after the input file is rejected.
 */
package com.aldatro.video.ui.img;

class ResetButtonTask implements Runnable {
    final GifCustomActivity activity;

    ResetButtonTask(GifCustomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.progressDialog.dismiss();
        this.activity.setViewEnabled(this.activity.actionButton, true);
    }
}
