/*
 * Runs on the main thread after LayerBuildTask has prepared the layers. It assembles a 720x1280
 * composition, installs it in the activity's PAGView and shows the total time. It then fills the
 * activity's outputPaths with music paths according to how many audio loops the video needs, and
 * hides the loader. Last, it attaches the listener that drives progress updates and music
 * restarts, and starts playback when the build was asked to autoplay.
 */
package com.aldatro.video.ui.template;

import org.libpag.PAGComposition;

import util.TimeFormatUtils;

class CompositionReadyTask implements Runnable {
    final LayerBuildTask layerBuildTask;

    CompositionReadyTask(LayerBuildTask task) {
        layerBuildTask = task;
    }

    @Override
    public void run() {
        PAGComposition composition = PAGComposition.Make(720, 1280);
        LayerBuildTask.addLayers(layerBuildTask, composition);
        if (PagTemplateActivity.getPagView(layerBuildTask.activity) == null) {
            return;
        }
        PagTemplateActivity.getPagView(layerBuildTask.activity).setRepeatCount(-1);
        PagTemplateActivity.getPagView(layerBuildTask.activity).setComposition(composition);
        PagTemplateActivity.getPagView(layerBuildTask.activity).setVideoEnabled(true);
        // PAG durations are in microseconds, so dividing by 1000 gives milliseconds for the
        // formatter and for comparison with MediaPlayer.getDuration.
        layerBuildTask.activity.tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(PagTemplateActivity.getPagView(layerBuildTask.activity).duration() / 1000));
        //====================处理视频导出====================
        int audioDuration = PagTemplateActivity.getMusicPlayer(layerBuildTask.activity).getDuration();
        int videoDuration = (int) (PagTemplateActivity.getPagView(layerBuildTask.activity).duration() / 1000);
        if (audioDuration > 0) {
            // Example: 30000 ms of video over 12000 ms of audio gives count 2 with remainder 6000.
            // That remainder exceeds 500, so count rounds up to 3, the list is cleared and two
            // paths are added. At count 1 or less, one path is added without clearing.
            int count = videoDuration / audioDuration;
            int remainder = videoDuration % audioDuration;
            if (remainder > 500)
                count++;
            if (count > 1) {
                layerBuildTask.activity.outputPaths.clear();
                for (int i = 0; i < count - 1; i++) {
                    layerBuildTask.activity.outputPaths.add(layerBuildTask.activity.musicPath);
                }
            } else {
                layerBuildTask.activity.outputPaths.add(layerBuildTask.activity.musicPath);
            }
        }
        //====================处理视频导出====================
        layerBuildTask.activity.avLoading.hide();
        PagTemplateActivity.getPagView(layerBuildTask.activity).addListener(new PagAnimationListener(this));
        // isPaused is still true when the user has not started playback, so togglePlayback starts
        // it here.
        if (PagTemplateActivity.isPaused(layerBuildTask.activity) && layerBuildTask.playAfterLoad) {
            PagTemplateActivity.togglePlaybackOf(layerBuildTask.activity);
        }
    }
}
