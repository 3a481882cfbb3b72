/*
 * Connects PAGView playback events of a built template to the activity. An animation start
 * launches the progress-time updater, which starts only once. Each loop restart restarts the music
 * from the beginning, so audio stays aligned with the animation.
 */
package com.aldatro.video.ui.template;

import org.libpag.PAGView;

class PagAnimationListener implements PAGView.PAGViewListener {
    private final CompositionReadyTask readyTask;

    PagAnimationListener(CompositionReadyTask task) {
        readyTask = task;
    }

    public void onAnimationStart(PAGView view) {
        PagTemplateActivity.startProgressUpdaterOf(readyTask.layerBuildTask.activity);
    }

    public void onAnimationEnd(PAGView view) {
    }

    public void onAnimationCancel(PAGView view) {
    }

    public void onAnimationRepeat(PAGView view) {
        PagTemplateActivity.restartMusicOf(readyTask.layerBuildTask.activity);
    }

    public void onAnimationUpdate(PAGView view) {
    }
}
