/*
 * Dialog callback for the join result dialog: both dismissing and confirming store the same true
 * joined flag in ConfigStore, and the typed content passed to sure is ignored.
 */
package com.aldatro.video.ui.vip;

import com.aldatro.video.widget.ExitInputDialog;

import config.ConfigStore;

class JoinDialogListener implements ExitInputDialog.InputCallback {

    final JoinResponseListener joinListener;

    JoinDialogListener(JoinResponseListener joinListener) {
        this.joinListener = joinListener;
    }

    @Override
    public void cancel() {
        ConfigStore.getInstance().putBoolean("activity_joined_20221112", true);
    }

    @Override
    public void sure(String content) {
        ConfigStore.getInstance().putBoolean("activity_joined_20221112", true);
    }
}
