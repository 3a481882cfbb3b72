/*
 * Pulls the audio out of the selected video asset into a WAV file and attaches it to the
 * composition as a music track, then mutes the asset so the sound plays once. extractAudio creates
 * the musics folder, shows loading and starts the asynchronous conversion. On success the callback
 * passes the output path on to addExtractedAudioTrack; on failure it only dismisses loading.
 */
package com.aldatro.video.ui.edit.handler;

import android.widget.RelativeLayout;

import com.aldatro.video.model.RefreshMainViewEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.meicam.sdk.NvsClip;

import java.io.File;
import java.util.UUID;

import editor.EditorContext;
import app.file.FileUtil;
import media.MediaFileUtils;
import timeline.TimelinePresenter;

public class ExtractAudioHandler<T> extends TimelineEditHandler<T> {
    public ExtractAudioHandler(EditorContext editorContext, RelativeLayout relativeLayout, TimelinePresenter<T> timelinePresenter) {
        super(editorContext, relativeLayout, timelinePresenter);
    }

    public void extractAudio(SelectedAsset selectedAsset) {
        editorContext.setSelectedAsset(new SelectedAsset(selectedAsset.selectedMediaAsset));
        MediaFileUtils mediaFileUtils = new MediaFileUtils();
        String musicDir = FileUtil.joinPaths(getComposition().editorDirectory, "musics");
        if (!new File(musicDir).exists()) {
            new File(musicDir).mkdirs();
        }
        getActivity().postLoadingState(LoadingType.NONE);
        // A random UUID name keeps repeated extractions from overwriting one another in the same
        // folder.
        String fileName = UUID.randomUUID().toString() + ".wav";

        mediaFileUtils.convertAudio(getSelectedAsset().getRealPath(), FileUtil.joinPaths(musicDir, fileName), new MediaFileUtils.ConvertCallback() {
            @Override
            public void onSuccess(String target) {
                getActivity().dismissLoading();
                onAudioExtracted(target);
            }

            @Override
            public void onFailure(String target) {
                getActivity().dismissLoading();
            }
        });
    }

    private void onAudioExtracted(String target) {
        addExtractedAudioTrack(target);
    }

    /**
     * 到音乐轨
     */
    private void addExtractedAudioTrack(String target) {
        reportEdit("音频分割");
        // The clip's in and out points place the music: it starts where the clip starts on the
        // timeline and is trimmed from 0 to the clip's length. Without a clip nothing is added,
        // although reportEdit has already run.
        NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
        if (clip == null) {
            return;
        }
        MediaAssetsComposition.AttachedMusic attachedMusic = new MediaAssetsComposition.AttachedMusic();
        attachedMusic.startTime = (double) clip.getInPoint() / (double) microsecondUnit;
        attachedMusic.musicTrimRange.setStartTime(0L);
        attachedMusic.musicTrimRange.setDuration(clip.getOutPoint() - clip.getInPoint());
        attachedMusic.music.setUrl(target, getComposition().editorDirectory);
        // The music takes over the asset's volume, and the asset is then set to 0 and reapplied,
        // so the sound moves to the music track instead of playing twice.
        attachedMusic.volume = getSelectedAsset().volume;
        attachedMusic.music.name = "视频原声";
        // Duration is in whole seconds rounded up: if the trim holds 2,500,000, this gives
        // ceil(2.5) = 3.
        attachedMusic.music.duration = (int) Math.ceil(attachedMusic.musicTrimRange.getDurationL() / 1000000.0d);
        getComposition().getAttachedMusic().add(attachedMusic);
        getTimelineController().addAttachedMusic(attachedMusic);
        getSelectedAsset().volume = 0;
        getTimelineController().applyVolume(getSelectedAsset());
        getEventBus().post(new ResetCompositionEvent(getComposition()));
        getEventBus().post(new RefreshMainViewEvent());
    }
}
