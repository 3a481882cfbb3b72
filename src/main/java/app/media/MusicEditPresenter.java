/*
 * Drives the music-editing screen on top of a timeline player, with a TemplateMusicHandler, built
 * from the composition, as the timeline controller. Menu actions act on the music item selected in
 * the recorder timeline layout: split at the playhead, delete, or open a volume picker whose
 * changes are pushed to the controller. Added music is inserted into the composition on a
 * background thread, and the timeline is rebuilt on the main thread. Undo and redo swap in a
 * composition from the shared CompositionHistory and reload the item views. Child handlers are
 * collected in childHandlers so that unregistering reaches each of them and also clears the
 * history.
 */
package app.media;

import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import app.editor.preview.TimelinePlayerBase;

import app.editor2.CompositionHistory;
import app.editor2.ViewUtils;

import com.google.gson.JsonObject;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.VolumeSelectHandler;
import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderItemWaveformView;
import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderTimelineLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsLiveWindowExt;

import log.Logger;

import media.MediaFileUtils;

import editor.EditorContext;

import util.MainHandler;

import timeline.EditorListener;

import kotlin.Unit;

import java.util.List;

public class MusicEditPresenter<T extends MusicEditView> extends TimelinePlayerBase<T, TemplateMusicHandler> {
    private static final String TAG = "MusicEditPresenter";

    protected AssetEditHandler<AssetEditHandler.AssetClickListener> assetHandler;
    private AudioRecorderTimelineLayout recorderTimelineLayout;
    private AudioRecordHandler<AudioRecordHandler.RecordView> playbackHandler;
    private VideoExportHandler soundEffectHandler;
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> volumeHandler;

    public MusicEditPresenter(EditorContext editorContext,
                              NvsLiveWindowExt liveWindow,
                              RelativeLayout container,
                              AudioRecorderTimelineLayout timelineLayout,
                              TemplateMediaAssetsComposition composition,
                              Size containerSize,
                              Size previewSize,
                              T editTarget) {
        super(editorContext, new TemplateMusicHandler(
                        editorContext.getContext(),
                        composition,
                        liveWindow,
                        container,
                        previewSize),
                liveWindow,
                container,
                timelineLayout,
                containerSize,
                previewSize,
                editTarget);
        // Assigned before initHandlersIfReady because createHandlers passes this layout to the
        // AudioRecordHandler.
        recorderTimelineLayout = timelineLayout;
        this.container = container;
        initHandlersIfReady();
    }

    /**
     * Skips handler creation when there is no edit target, since createHandlers casts editTarget
     * to MusicEditView.
     */
    protected void initHandlersIfReady(){
        if (editTarget == null) return;
        createHandlers();
    }

    /**
     * Both handlers join childHandlers so that unregisterBusListeners later reaches them; the
     * asset click callback does nothing, and the record callback forwards each record state int to
     * the view's onVolumeSeek.
     */
    protected void createHandlers() {
        childHandlers.add(assetHandler = new AssetEditHandler<>(editorContext, createEditCallback(new AssetEditHandler.AssetClickListener() {
            @Override
            public void onAssetClick(MediaAsset asset, int duration) {

            }
        })));

        childHandlers.add(playbackHandler = new AudioRecordHandler<>(editorContext, recorderTimelineLayout,((MusicEditView)editTarget).getTimelineView(), createEditCallback(new AudioRecordHandler.RecordView() {
            @Override
            public void setRecordState(int state) {
                ((MusicEditView)editTarget).onVolumeSeek(state);
            }
        })));
    }

    /**
     * Does nothing unless an item view is selected and its tag yields an AttachedMusic; ids 5, 6
     * and 25 route to split, delete and volume, other ids are ignored, and any exception is logged
     * instead of thrown.
     */
    public void onMenuAction(int actionId) {
        try {
            AudioRecorderItemWaveformView selectedView = recorderTimelineLayout.getSelectedAudioItemView();
            if(selectedView == null){
                return;
            }
            MediaAssetsComposition.AttachedMusic music = getSelectedMusic();
            if(music == null){
                return;
            }
            switch (actionId) {
                case 5: // 分割
                    splitMusic(music);
                    break;

                case 6: // 删除
                    removeMusic(selectedView, music);
                    break;
                case 25: // 音量
                    // The volume handler is created once and reused; its callback looks up the
                    // selected music again on each change and pushes the volume whether or not
                    // isDone is set.
                    if (volumeHandler == null) {
                        childHandlers.add(volumeHandler = new VolumeSelectHandler<>(editorContext, ((MusicEditView) editTarget).getTimelineView(), createEditCallback(new VolumeSelectHandler.VolumeCallback() {
                            @Override
                            public void onVolumeChanged(int volume, boolean isDone) {
                                MediaAssetsComposition.AttachedMusic music = getSelectedMusic();
                                if (music == null) {
                                    return;
                                }
                                music.volume = volume;
                                getTimelineController().setMusicVolume(music);
                            }
                        })));
                    }
                    // Binds the picker to the music's timeline start and its trimmed duration.
                    TimeRange timeRange = new TimeRange();
                    timeRange.setStartTime(music.startTime);
                    timeRange.setDuration(music.musicTrimRange.getDurationL());
                    volumeHandler.bindAsset(new SelectedAsset(music), music.music.getUrl(), music.volume, timeRange);
                    break;
            }
        }catch (Exception e){
            Logger.error(TAG,e);
        }
    }
    /**
     * Splits only when the playhead lies in [start, end); e.g. start 2s becomes 2,000,000, trim
     * 5,000,000 and playhead 4,000,000 leave 2,000,000 on the left piece and 3,000,000 on a new
     * piece starting at 4s.
     */
    private void splitMusic(MediaAssetsComposition.AttachedMusic music) {
        if (music == null) {
            return;
        }

        // Captured before the trim is shortened, because the right piece's length is this total
        // minus the left part.
        long durationL = music.musicTrimRange.getDurationL();
        long time = getCurrentTime(); // 时间轴当前时间
        long start = (long)(music.startTime * 1_000_000);
        long end = start + music.musicTrimRange.getDurationL();
        if (start <= time && end > time) { // 播放点在音乐范围内

            long leftDuration = time - start;

            // A left part shorter than timeStep is rejected with a toast and the music is left
            // unchanged.
            if(leftDuration < timeStep){
                getActivity().showToast("分割最短时间为0.1s");
                return;
            }

            reportEdit("分割音乐");
            music.musicTrimRange.setDuration(leftDuration);

            // The right piece is a new object built from the original's JSON, so changing its trim
            // range leaves the original alone.
            MediaAssetsComposition.AttachedMusic target = new MediaAssetsComposition.AttachedMusic((JsonObject) music.toJson());

            // Divides by microsecondUnit, matching the scaling used to compute start above.
            target.startTime = (double)getCurrentTime() / microsecondUnit;

            // The right piece resumes the source audio where the shortened left piece now ends.
            target.musicTrimRange.setStartTime(music.musicTrimRange.getEndTimeL());
            target.musicTrimRange.setDuration(durationL - leftDuration);
            target.music.setUrl(music.music.getUrl(),getComposition().editorDirectory);
            target.volume = music.volume;
            target.music.name = music.music.name;

            // Appended without sorting; the controller is told about the shortened original before
            // the new piece is added.
            getComposition().getAttachedMusic().add(target);

            TemplateEditor controller = getTimelineController();
            if (controller != null) {
                controller.updateAttachedMusic(music);
                controller.addAttachedMusic(target);
            }
            refreshItemViews();
            // Keeps the left piece selected after the split.
            recorderTimelineLayout.selectAudioItem(music);

            seekTimeline(getCurrentTime(), 0, true);
            return;
        }
        getActivity().showToast("请移动到正确的播放点进行分割");
    }

    /**
     * Removes the music from the composition, the controller and the layout, then sets the asset
     * duration to the end of the last remaining music, e.g. start 3.0 with duration 2.5 gives
     * 5,500,000; with no music left it falls back to 100.
     */
    private void removeMusic(AudioRecorderItemWaveformView itemView, MediaAssetsComposition.AttachedMusic music) {
        reportEdit("删除");
        getComposition().getAttachedMusic().remove(music);
        getTimelineController().removeAttachedMusic(music);
        TemplateMusicHandler controller = getTimelineController();
        getComposition().sort();
        recorderTimelineLayout.removeAudioItem(itemView);
        recorderTimelineLayout.clearSelection();
        if (controller != null) {
            int size = getComposition().getAttachedMusic().size();
            if(size > 0){
                MediaAssetsComposition.AttachedMusic lastMusic = getComposition().getAttachedMusic().get(size - 1);
                controller.setAssetDuration((long)((lastMusic.getStartTime() + lastMusic.getMusicTrimRange().getDuration()) * 1_000_000));
                refreshItemViews();
            }else{
                controller.setAssetDuration(100);
                refreshItemViews();
            }
        }
    }

    /**
     * When the file info reports no duration, it is read from the file and written back into info,
     * so the caller's object changes. The trim duration is durationUs times 1000, e.g. 3000 gives
     * 3,000,000. Insertion runs in the background behind a loading indicator.
     */
    public void addMusic(MediaFileUtils.FileInfo info,String name) {
        reportEdit("添加音乐");
        MediaAssetsComposition.AttachedMusic music = new MediaAssetsComposition.AttachedMusic();
        music.musicTrimRange.setStartTime(0L);
        if (info.durationUs <= 0) {
            NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(info.path);
            if (avFileInfo != null) {
                info.durationUs = avFileInfo.getDuration()/1000;
            }
        }
        music.musicTrimRange.setDuration(info.durationUs * 1000);
        showLoadingAsync(TimelineEditHandler.LoadingType.Common_Waiting);
        MainHandler.getInstance().runInBackground(()->{
            insertMusic(music, info);
        });
    }

    /**
     * Runs off the main thread and mutates the composition's music list in place. Duration is
     * durationUs / 1000 rounded up, e.g. 2500 gives 3.
     */
    private void insertMusic(MediaAssetsComposition.AttachedMusic music, MediaFileUtils.FileInfo fileInfo) {
        music.music.setUrl(fileInfo.path,getComposition().editorDirectory);
        music.music.name = fileInfo.name;
        music.volume = 100;
        music.music.duration = (int) Math.ceil(fileInfo.durationUs / 1000d);

        List<MediaAssetsComposition.AttachedMusic> list = getComposition().getAttachedMusic();
        getComposition().sort();
        int insertIndex = 0;
        // 若当前没有音乐,从0开始
        if(!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                MediaAssetsComposition.AttachedMusic existing = list.get(i);
                // 若点在范围内
                TimeRange timeRange = new TimeRange(existing.startTime, existing.getMusicTrimRange().getDuration());
                if (timeRange.contains(getCurrentTime())) {
                    insertIndex = i + 1;
                    if(i < list.size() - 1) {
                        // The new music takes the next item's start time, and that item and the
                        // ones after it are pushed back below.
                        music.startTime = list.get(insertIndex).startTime;
                    }else{
                        // 插入到最后一个
                        music.startTime = existing.startTime + existing.getMusicTrimRange().getDuration();
                    }
                    break;
                }
            }
        }

        // Shifts every later music by the new music's trim duration so that none overlap; this
        // happens only when an insert point was found.
        if(insertIndex > 0) {
            // 顺序后移
            for (int i = insertIndex; i < list.size(); i++) {
                MediaAssetsComposition.AttachedMusic existing = list.get(i);
                existing.startTime += music.getMusicTrimRange().getDuration();
            }
        }
        list.add(insertIndex, music);

        getComposition().sort();

        // View and controller work is posted back to the main thread.
        MainHandler.getInstance().postOnMain(()->refreshAfterSeek(fileInfo));
    }

    /**
     * Grows the asset duration by the added file's length, e.g. a 10s timeline plus durationUs
     * 4000 gives 14 × microsecondUnit, then rebuilds before refreshing and seeking.
     */
    private void refreshAfterSeek(MediaFileUtils.FileInfo fileInfo) {
        dismissLoadingAsync();
        TemplateMusicHandler handler = getTimelineController();
        if (handler != null) {
            double timelineDuration = (handler.getTimelineDurationSeconds()+ (fileInfo.durationUs / 1000.0)) * microsecondUnit;
            handler.setAssetDuration((long)timelineDuration);
            handler.build();
        }
        refreshItemViews();
        seekTimeline(getCurrentTime(), 0, true);
    }

    /**
     * Assumes each item view's tag holds its AttachedMusic; returns null when nothing is selected.
     */
    private MediaAssetsComposition.AttachedMusic getSelectedMusic() {
        View view = recorderTimelineLayout.getSelectedAudioItemView();
        if (view == null) {
            return null;
        }
        return (MediaAssetsComposition.AttachedMusic) view.getTag();
    }

    /**
     * History returns null when there is nothing to undo. The restored composition takes the
     * current editorDirectory, because music URLs are set relative to it, before the controller's
     * editor is released and the items are reloaded.
     */
    public void undo(ImageView undoBtn, ImageView redoBtn) {
        TemplateMediaAssetsComposition composition = CompositionHistory.Companion.getInstance().undo(getComposition(), (canUndo, canRedo) -> updateUndoState(undoBtn, redoBtn, canUndo, canRedo));
        if(composition != null){
            composition.editorDirectory = getComposition().editorDirectory;
            updateComposition(composition);
            getTimelineController().releaseEditor();
            recorderTimelineLayout.reloadAudioItems();
            refreshItemViews();
        }
    }

    /**
     * Disabled buttons are dimmed to half alpha and null buttons are skipped; returns null as the
     * Kotlin Unit result of the callback.
     */
    private static Unit updateUndoState(ImageView undoBtn, ImageView redoBtn, Boolean canUndo, Boolean canRedo) {
        if (undoBtn != null) {
            undoBtn.setEnabled(canUndo);
            undoBtn.setAlpha(canUndo?1f:0.5f);
        }
        if (redoBtn != null) {
            redoBtn.setEnabled(canRedo);
            redoBtn.setAlpha(canRedo?1f:0.5f);
        }
        return null;
    }

    /**
     * Mirrors undo, moving forward through the same shared history.
     */
    public void redo(ImageView undoBtn, ImageView redoBtn) {
        TemplateMediaAssetsComposition composition = CompositionHistory.Companion.getInstance().redo(getComposition(), (canUndo, canRedo) -> updateRedoState(undoBtn, redoBtn, canUndo, canRedo));
        if(composition != null){
            composition.editorDirectory = getComposition().editorDirectory;
            updateComposition(composition);
            getTimelineController().releaseEditor();
            recorderTimelineLayout.reloadAudioItems();
            refreshItemViews();
        }
    }
    /**
     * Identical button logic to updateUndoState, used for the redo callback.
     */
    private static Unit updateRedoState(ImageView undoBtn, ImageView redoBtn, Boolean canUndo, Boolean canRedo) {
        if (undoBtn != null) {
            undoBtn.setEnabled(canUndo);
            undoBtn.setAlpha(canUndo?1f:0.5f);
        }
        if (redoBtn != null) {
            redoBtn.setEnabled(canRedo);
            redoBtn.setAlpha(canRedo?1f:0.5f);
        }
        return null;
    }

    /**
     * Also clears the shared composition history, so undo state does not outlive this presenter.
     */
    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        for(TimelineEditHandler<?> handler : childHandlers){
            if(handler != null) {
                handler.unregisterBusListeners();
            }
        }
        CompositionHistory.Companion.getInstance().clearHistory();
    }

    /**
     * No-op when handlers were never created because editTarget was null.
     */
    public void toggleRecord() {
        if (playbackHandler != null) {
            playbackHandler.toggleRecord();
        }
    }

    /**
     * Delegates to stopRecording on the record handler.
     */
    public void startPlayback() {
        if (playbackHandler != null) {
            playbackHandler.stopRecording();
        }
    }

    /**
     * The export handler is created lazily with an empty listener, added to childHandlers once,
     * and reused for later paths.
     */
    public void applySoundEffect(String path) {
        if (soundEffectHandler == null) {
            childHandlers.add(soundEffectHandler = new VideoExportHandler(editorContext, ((MusicEditView) editTarget).getTimelineView(), createEditCallback(new EditorListener() {
            })));
        }
        soundEffectHandler.showShareDialog(path);
    }

    /**
     * After seeking, reports the time and total timeline duration to playbackListener when both it
     * and the timeline exist.
     */
    @Override
    public void seekTimeline(long time, int seekShowMode, boolean refresh) {
        super.seekTimeline(time, seekShowMode, refresh);
        if (playbackListener != null && getTimeline() != null) {
            playbackListener.onPlaybackProgress(time,getTimeline().getDuration());
        }
    }
}
