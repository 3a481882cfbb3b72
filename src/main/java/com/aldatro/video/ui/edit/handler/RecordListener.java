/*
 * Edit callback that releases the recording handler when its panel closes; confirming does
 * nothing.
 */
package com.aldatro.video.ui.edit.handler;

class RecordListener implements TimelineEditHandler.EditCallback {
    final RecordEditHandler owner;

    RecordListener(RecordEditHandler handler) {
        this.owner = handler;
    }

    @Override
    public void close() {
        this.owner.release();
    }

    @Override
    public void onConfirm() {
    }
}
