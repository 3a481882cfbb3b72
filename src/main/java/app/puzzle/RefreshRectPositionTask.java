/*
 * Runnable that, when run, posts a new RefreshRectPositionEvent on the presenter's event bus; the
 * presenter schedules it after canvas-ratio changes.
 */
package app.puzzle;

import com.aldatro.video.model.RefreshRectPositionEvent;

class RefreshRectPositionTask implements Runnable {
    final TimelineEditorPresenter presenter;

    RefreshRectPositionTask(TimelineEditorPresenter timelineEditorPresenter) {
        this.presenter = timelineEditorPresenter;
    }

    @Override
    public void run() {
        presenter.getEventBus().post(new RefreshRectPositionEvent());
    }
}
