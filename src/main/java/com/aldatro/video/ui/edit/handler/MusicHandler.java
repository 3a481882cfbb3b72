/*
 * Runs the music track of the timeline editor. It adds attached music from several sources:
 * library picks, recordings, audio taken from a video, and vocals split out of an existing clip.
 * It also edits the selected clip by duplicating, trimming, splitting, deleting or changing its
 * volume. Most edits keep three things in step: the composition's attached-music list, the
 * timeline controller, and the clip's ItemView config, whose waveform reloads asynchronously. Menu
 * ids reach handleAction through the editor menu stack, which showEditView and createMusicItem
 * push with handleAction as the callback. Child editors are created in initEditors, which runs
 * from showEditView.
 */
package com.aldatro.video.ui.edit.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.huawei.hms.audioeditor.sdk.AudioSeparationCallBack;
import com.huawei.hms.audioeditor.sdk.HAELocalAudioSeparationFile;
import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;
import com.luck.picture.lib.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.widget.LoadingDialog;
import com.aldatro.video.widget.WaveformView;
import com.meicam.sdk.NvsAVFileInfo;

import editor.EditorContext;
import app.editor2.ConvertFileManager;
import app.editor2.EditorItemType;
import app.editor2.ViewUtils;
import app.editor.handlers.DenoiseHandler;
import app.file.FileUtil;
import log.Logger;
import app.music.text.MusicWordHandler;
import media.MediaFileUtils;
import com.alibaba.android.arouter.launcher.ARouter;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.MainHandler;
import util.UserSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MusicHandler<T> extends BaseTimelineItemHandler<T> {
    private final ScrollView scrollView;
    /**
     * Child editors below are created by initEditors and also registered in childHandlers;
     * musicBeatEditor is the exception, created lazily in handleAction.
     */
    private TextReadHandler<TextReadHandler.AttachedMusicListener> musicPicker;
    private RecordEditHandler<RecordEditHandler.RecordHost> audioRecorder;
    /**
     * Held while a separation task runs so CancelSeparationClickListener can cancel it; that
     * listener sets it back to null.
     */
    private HAELocalAudioSeparationFile audioSeparator;
    private EffectsDownloadHandler<EffectsDownloadHandler.EffectSelectCallback> musicLibraryPicker;
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> volumeEditor;
    private MusicEffectHandler<?> musicEffectEditor;
    private SpeedPanel<SpeedPanel.SpeedListener> musicSpeedEditor;
    private DenoiseHandler<Object> musicToneEditor;
    private MusicEffectHandler<Object> musicBeatEditor;
    private MusicWordHandler<MusicWordHandler.MusicWordCallback> musicLyricsEditor;
    private TempoMusicHandler<TempoMusicHandler.TempoEditCallback> musicCopyEditor;

    /**
     * Constructs a MusicHandler with the specified editor context, parent layout, scroll view, and presenter.
     *
     * @param editorContext the context of the editor, providing access to the editor's state and interactions.
     * @param parentLayout the layout where the music-related UI components will be placed.
     * @param scrollView the scroll view handed to the audio recorder.
     * @param presenterCallback the callback interface to handle UI and data operations.
     */
    public MusicHandler(EditorContext editorContext, RelativeLayout parentLayout, ScrollView scrollView, TimelinePresenter<T> presenterCallback) {
        super(editorContext, parentLayout, presenterCallback);
        this.scrollView = scrollView;
    }

    /**
     * Creates an item configuration for an attached music element.
     * 
     * <p>This method prepares the music item configuration, including its name, path, duration, and other relevant metadata. 
     * It also sets the fixed length flag and handles UI-related operations like refreshing the waveform.
     * 
     * @param attachedMusic the music metadata to be configured.
     * @return the item configuration.
     */
    private ItemView.ItemConfig createMusicItem(MediaAssetsComposition.AttachedMusic attachedMusic, long startTime) {
        MediaAssetsComposition.Music music = attachedMusic.music;
        ItemView.ItemConfig itemConfig = createConfigWithDefaults(
                music.name,
                music.getUrl(),
                startTime,
                attachedMusic.musicTrimRange.getDurationL(),
                attachedMusic,
                true,
                EditorItemType.MUSIC,
                buildMusicListener(attachedMusic)
        );
        // Fixed length marks the timeline item as not freely stretchable; length changes go
        // through trimMusic and splitMusic instead.
        itemConfig.fixedLength = true;
        // Update the selected view and event bus
        selectItemView(itemConfig.owner);
        getEventBus().post(new SelectedAsset(attachedMusic));
        // Refresh waveform for the selected music
        refreshWaveform(attachedMusic, itemConfig);
        // Push the music item menu onto the editor menu stack
        EditMenuManager.getInstance().pushMenu(FuncItemType.MusicItem, new SelectedAsset(attachedMusic), this::handleAction);
        return itemConfig;
    }

    /**
     * Adds a music file to the composition.
     *
     * @param musicTitle the title of the music.
     * @param musicPath the file path to the music.
     * @param startTimeMicrosecond the start time of the music on the timeline.
     */
    private void addMusicFromFile(String musicTitle, String musicPath, double startTimeMicrosecond) {
        // reportEdit receives a label for the edit before any state changes.
        reportEdit("添加音乐");
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(musicPath);
        MediaAssetsComposition.AttachedMusic attachedMusic = new MediaAssetsComposition.AttachedMusic();
        attachedMusic.startTime = startTimeMicrosecond;
        // Trim range starts at 0; if the file info can't be read, the duration stays 0 and the
        // clip is added with zero length.
        attachedMusic.musicTrimRange = new TimeRange(0.0, 0.0);
        if(info != null) {
            attachedMusic.musicTrimRange.setDuration(info.getDuration());
        }
        attachedMusic.music.setUrl(musicPath, getComposition().editorDirectory);
        attachedMusic.music.name = musicTitle;
        attachedMusic.music.duration = (int) attachedMusic.musicTrimRange.getDuration();
        getComposition().getAttachedMusic().add(attachedMusic);
        // startTimeMicrosecond is kept in the composition's double scale, so it is multiplied by
        // microsecondUnit to get the long timeline position the item config expects.
        createMusicItem(attachedMusic, (long)(startTimeMicrosecond * microsecondUnit));
        getTimelineController().addAttachedMusic(attachedMusic);
        checkExportVip();
    }

    /**
     * Duplicates the selected music and places the copy right after it.
     */
    private void duplicateMusic() {
        MediaAssetsComposition.AttachedMusic attachedMusic = getSelectedMusic();
        if (attachedMusic == null) {
            return;
        }
        // A new AttachedMusic is rebuilt from the original's JSON form rather than reusing the
        // selected object, so the copy can get its own start time.
        attachedMusic = new MediaAssetsComposition.AttachedMusic((JsonObject) attachedMusic.toJson());
        // The start is shifted by the trim duration, so the copy begins where the original clip
        // ends.
        attachedMusic.startTime += attachedMusic.musicTrimRange.duration;
        getTimelineController().addAttachedMusic(attachedMusic);
        ItemView itemView = createMusicItem(attachedMusic, (long)(attachedMusic.startTime * microsecondUnit)).owner;
        // The owner view may be missing; only an existing view is rebound to show the copy's
        // config.
        if(itemView != null) {
            itemView.rebind();
        }
    }

    /**
     * Trims the selected music based on the specified side (left or right).
     *
     * @param isLeftSide true for trimming the left side, false for the right side.
     */
    private void trimMusic(boolean isLeftSide) {
        MediaAssetsComposition.AttachedMusic attachedMusic = getSelectedMusic();
        if (attachedMusic == null) {
            return;
        }
        // prepareMusicUpdate is called before any field changes, and updateAttachedMusic near the
        // end pushes the edited clip back to the controller.
        getTimelineController().prepareMusicUpdate(attachedMusic);
        long duration = attachedMusic.musicTrimRange.getDurationL();
        long timelineCurrentTime = getCurrentTime();
        // Clip start and end are converted to long timeline values so they can be compared with
        // the playhead from getCurrentTime.
        long startTime = (long) (attachedMusic.startTime * 1000000);
        long endTime = startTime + attachedMusic.musicTrimRange.getDurationL();
        // File info gives the source file's full length, which caps how far a trim can extend the
        // clip.
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(editorContext.getComposition().getUrl(attachedMusic));
        if (isLeftSide) {
            // Left trim keeps the part from the playhead to the clip end. Example: clip at
            // 2,000,000 with duration 5,000,000 ends at 7,000,000; playhead at 3,000,000 gives
            // durationChange 4,000,000. A playhead at or past the end leaves nothing, so it
            // returns.
            long durationChange = endTime - timelineCurrentTime;
            if(durationChange <= 0) {
                return;
            }else {
                reportEdit("分割左边");
            }
            attachedMusic.startTime = ((double) timelineCurrentTime / microsecondUnit);
            // The source in-point moves forward by the amount cut off: duration minus
            // durationChange, which is 1,000,000 in the example above.
            long inPoint = attachedMusic.musicTrimRange.getStartTimeL() + (duration - durationChange);
            // A negative in-point happens when the playhead is before the clip start, which
            // extends the clip leftwards. Example: trim start 500,000, clip at 2,000,000, duration
            // 5,000,000, playhead 1,000,000. That gives durationChange 6,000,000 and inPoint
            // -500,000, so the trim start clamps to 0, the clip starts at 1,500,000, and the
            // duration becomes 5,500,000, capped at the file length.
            if (inPoint < 0) {
                attachedMusic.musicTrimRange.setStartTime(0);
                attachedMusic.startTime = ((double) (timelineCurrentTime - inPoint) / microsecondUnit);
                durationChange += inPoint;
                if(info != null) {
                    durationChange = Math.min(durationChange, info.getDuration());
                }
                attachedMusic.musicTrimRange.setDuration(durationChange);
            } else {
                attachedMusic.musicTrimRange.setStartTime(inPoint);
                attachedMusic.musicTrimRange.setDuration(durationChange);
            }
            // Lyrics are re-timed to the clip's new start and duration so they stay aligned with
            // the trimmed audio.
            attachedMusic.musicText.refreshMusicText(new TimeRange(attachedMusic.startTime, attachedMusic.musicTrimRange.getDuration()));
            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
            itemConfig.duration = attachedMusic.musicTrimRange.getDurationL();
            // trimInTime moves by the same amount as the source in-point; it goes down when the
            // clip was extended leftwards.
            itemConfig.trimInTime += (duration - durationChange);
            itemConfig.startTime = (long) ((attachedMusic.startTime) * microsecondUnit);
            refreshWaveform(attachedMusic, itemConfig);
        } else {
            // Right trim keeps the part from the clip start to the playhead. A playhead at or
            // before the start returns without changes.
            long durationChange = timelineCurrentTime - startTime;
            if(durationChange <= 0) {
                return;
            }else{
                reportEdit("分割右边");
            }
            if(info != null) {
                // The cap keeps the end inside the file. Example: file length 10,000,000, trim
                // start 1,000,000, clip at 2,000,000, playhead 12,000,000. durationChange
                // 10,000,000 is capped to 9,000,000.
                durationChange = Math.min(durationChange, info.getDuration() - attachedMusic.musicTrimRange.getStartTimeL());
            }
            attachedMusic.musicTrimRange.setDuration(durationChange);
            attachedMusic.musicText.refreshMusicText(new TimeRange(attachedMusic.startTime, attachedMusic.musicTrimRange.getDuration()));
            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
            itemConfig.duration = attachedMusic.musicTrimRange.getDurationL();
            // Only trimOutTime changes on the right side; the in-point and start time stay where
            // they were.
            itemConfig.trimOutTime = itemConfig.trimInTime + durationChange;
            refreshWaveform(attachedMusic, itemConfig);
        }
        getTimelineController().updateAttachedMusic(attachedMusic);
        refreshVisibleItems();
    }

    /**
     * Splits the selected music at the current playhead position.
     */
    private void splitMusic() {
        MediaAssetsComposition.AttachedMusic attachedMusic = getSelectedMusic();
        if(attachedMusic == null) {
            return;
        }
        // The original duration is kept before shortening, because the second piece's length is
        // computed from it.
        long duration = attachedMusic.musicTrimRange.getDurationL();
        long timelineCurrentTime = getCurrentTime();
        long startTime = (long) (attachedMusic.startTime * 1000000);
        long endTime = startTime + attachedMusic.musicTrimRange.getDurationL();
        // The playhead must lie within the clip, from its start up to, not at, its end.
        if(startTime > timelineCurrentTime) {
            return;
        }
        if(endTime <= timelineCurrentTime) {
            return;
        }
        // Example: clip at 2,000,000 with duration 5,000,000 and playhead at 3,000,000. The first
        // piece becomes 1,000,000 long and the second piece gets the remaining 4,000,000.
        long newDuration = timelineCurrentTime - startTime;
        // The first piece must be at least timeStep long, which the toast gives as 0.1s.
        if(newDuration < timeStep) {
            getActivity().showToast("分割最短时间为0.1s");
            return;
        }else{
            reportEdit("分割音乐");
        }
        attachedMusic.musicTrimRange.setDuration(newDuration);
        ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
        // The original trimOutTime is saved because the second piece's item must end where the
        // unsplit clip ended.
        long originalTrimOutTime = itemConfig.trimOutTime;
        itemConfig.duration = attachedMusic.musicTrimRange.getDurationL();
        itemConfig.trimOutTime = itemConfig.trimInTime + newDuration;
        refreshVisibleItems();
        refreshWaveform(attachedMusic, itemConfig);
        // The second piece is built from the first piece's JSON after it has been shortened. Its
        // start, trim range, URL, volume and name are then set explicitly.
        MediaAssetsComposition.AttachedMusic newAttachedMusic = new MediaAssetsComposition.AttachedMusic((JsonObject) attachedMusic.toJson());
        newAttachedMusic.startTime = (double) getCurrentTime() / microsecondUnit;
        // The second piece's source in-point begins at the first piece's new trim end, so the two
        // pieces play consecutive parts of the file.
        newAttachedMusic.musicTrimRange.setStartTime(attachedMusic.musicTrimRange.getEndTimeL());
        newAttachedMusic.musicTrimRange.setDuration(duration - newDuration);
        newAttachedMusic.music.setUrl(attachedMusic.music.getUrl(), getComposition().editorDirectory);
        newAttachedMusic.volume = attachedMusic.volume;
        newAttachedMusic.music.name = (attachedMusic.music.name);
        getComposition().getAttachedMusic().add(newAttachedMusic);
        ItemView.ItemConfig newItemConfig = createMusicItem(newAttachedMusic, getCurrentTime());
        // The second item's trim window runs from the first piece's new trimOutTime to the
        // original one, so together they cover the old window.
        newItemConfig.trimInTime = (itemConfig.trimOutTime);
        newItemConfig.trimOutTime = (originalTrimOutTime);
        newItemConfig.volume = (newAttachedMusic.volume);
        ItemView newView = newItemConfig.owner;
        if(newView != null) {
            newView.rebind();
        }
        attachedMusic.musicText.refreshMusicText(new TimeRange(attachedMusic.startTime, attachedMusic.musicTrimRange.getDuration()));
        // The shortened original is updated in the controller first, then the new piece is added.
        getTimelineController().updateAttachedMusic(attachedMusic);
        newAttachedMusic.musicText.refreshMusicText(new TimeRange(newAttachedMusic.startTime, newAttachedMusic.musicTrimRange.getDuration()));
        getTimelineController().addAttachedMusic(newAttachedMusic);
    }

    /**
     * Retrieves the selected music from the currently selected view.
     *
     * @return the selected music object, or null if no music is selected.
     */
    private MediaAssetsComposition.AttachedMusic getSelectedMusic() {
        // A null selection or a non-music tag both return null, since instanceof is false for
        // null.
        Object tag = selectedView != null ? selectedView.getTag() : null;
        if(tag instanceof MediaAssetsComposition.AttachedMusic) {
            return (MediaAssetsComposition.AttachedMusic) tag;
        }
        return null;
    }

    /**
     * Initializes various music editing components.
     */
    private void initEditors() {
        // Each child is created once and registered in childHandlers, so repeated showEditView
        // calls reuse them. musicBeatEditor is created in handleAction instead.
        if (musicLibraryPicker == null) {
            childHandlers.add(musicLibraryPicker = new EffectsDownloadHandler(editorContext, createEditCallback((EffectsDownloadHandler.EffectSelectCallback) file -> onLibraryMusicPicked(file))));
        }

        if (audioRecorder == null) {
            childHandlers.add(audioRecorder = new RecordEditHandler(editorContext, parentLayout, createEditCallback(new RecordEditHandler.RecordHost() {
                @Override
                public void addRecordedClip(MediaFileUtils.FileInfo music, long startTime, MediaAssetsComposition.SourceType sourceType) {
                    // Recorded clips go through addMusicAt with no lyrics. The source type is set
                    // on the returned clip, and SelectedAsset is posted again after that
                    // assignment.
                    MediaAssetsComposition.AttachedMusic attachedMusic = addMusicAt(music, "", startTime);
                    attachedMusic.sourceType = sourceType;
                    getEventBus().post(new SelectedAsset(attachedMusic));
                }

                @Override
                public ScrollView getScrollView() {
                    return scrollView;
                }
            }, editCallback.getContainer())));
        }

        if (volumeEditor == null) {
            childHandlers.add(volumeEditor = new VolumeSelectHandler(editorContext, parentLayout, createEditCallback((VolumeSelectHandler.VolumeCallback) (volume, isFinish) -> onVolumeChanged(volume, isFinish))));
        }

        if (musicPicker == null) {
            // The 1 passed here is handed to TextReadHandler unchanged. Music it produces is added
            // to the timeline through createMusicItem only; it is not added to the composition
            // list here.
            childHandlers.add(musicPicker = new TextReadHandler(editorContext, parentLayout, 1, createEditCallback((TextReadHandler.AttachedMusicListener) (music, startTime) -> createMusicItem(music, startTime))));
        }

        if(musicEffectEditor == null) {
            childHandlers.add(musicEffectEditor = new MusicEffectHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {

            })));
        }

        if(musicToneEditor == null) {
            childHandlers.add(musicToneEditor = new DenoiseHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {

            })));
        }

        if(musicSpeedEditor == null) {
            childHandlers.add(musicSpeedEditor = new SpeedPanel(editorContext, parentLayout, createEditCallback((SpeedPanel.SpeedListener) () -> doNothing())));
        }

        if(musicCopyEditor == null) {
            // After a tempo edit the visible timeline items are refreshed.
            childHandlers.add(musicCopyEditor = new TempoMusicHandler(editorContext, parentLayout, createEditCallback((TempoMusicHandler.TempoEditCallback) this::refreshVisibleItems)));
        }

        if(musicLyricsEditor == null) {
            childHandlers.add(musicLyricsEditor = new MusicWordHandler(editorContext, parentLayout, createEditCallback(new MusicWordHandler.MusicWordCallback() {

                @Override
                public void showEditor() {
                    // The editor view redraws music items in the with-lyrics style; refreshPreview
                    // switches them back to the plain music view.
                    refreshItemsByType(TimelineViewType.TAG_VIEW_MUSIC_WITH_WORD, false);
                }

                @Override
                public void onTabChanged(int menuTabId) {
                    // Tab changes inside the lyrics editor are routed through this handler's menu
                    // dispatch.
                    MusicHandler.this.handleAction(menuTabId);
                }

                @Override
                public void refreshPreview() {
                    refreshItemsByType(TimelineViewType.TAG_VIEW_MUSIC, false);
                }
            })));
        }
    }

    /**
     * Deletes the selected music from the composition.
     *
     * @param musicObj the music object to be deleted.
     */
    private void deleteMusic(Object musicObj) {
        // Used as the callback for removeSelectedItem; objects that are not attached music are
        // ignored.
        if(musicObj instanceof MediaAssetsComposition.AttachedMusic) {
            reportEdit("删除音乐");
            getComposition().getAttachedMusic().remove(musicObj);
            getTimelineController().removeAttachedMusic((MediaAssetsComposition.AttachedMusic) musicObj);
            // Export VIP status is rechecked after adding or removing music, as the add paths also
            // do.
            checkExportVip();
        }
    }

    /**
     * Called when a library music file is picked by the user.
     *
     * @param music the selected music file.
     */
    private void onLibraryMusicPicked(MediaFileUtils.FileInfo music) {
        // Library picks are added at the current playhead with no lyrics.
        addMusicAt(music, "", getCurrentTime());
    }

    /**
     * Applies a new volume to the selected music and its timeline item.
     *
     * @param volume the new volume.
     * @param isFinish whether the volume change is finished.
     */
    private void onVolumeChanged(int volume, boolean isFinish) {
        MediaAssetsComposition.AttachedMusic attachedMusic = getSelectedMusic();
        if(attachedMusic != null) {
            // The volume is written to the model, pushed to the timeline controller, and then
            // mirrored into the item config so the rebound view shows it.
            attachedMusic.volume = volume;
            getTimelineController().setMusicVolume(attachedMusic);
            ItemView itemView = selectedView;
            if(itemView != null) {
                itemView.getItemConfig().volume = volume;
                selectedView.rebind();
            }
        }
    }

    /**
     * Show wait progress dialog to give feedback to user.
     *
     * @param loadingType the type of operation be performed.
     */
    private void showPopup(com.aldatro.video.ui.edit.handler.TimelineEditHandler.LoadingType loadingType) {
        if(progressDialog == null) {
            // A single LoadingDialog is created once and reused for later loading messages.
            progressDialog = new LoadingDialog(getActivity());
        }
        progressDialog.showMessage(loadingType.message, true);
        // Each time the dialog shows, a cancel listener is attached that stops any running
        // separation task.
        progressDialog.setCancelListener(new CancelSeparationClickListener());
    }

    /**
     * Separate vocal from human voice from audio.
     * <br>
     * The vocal track is added as a new audio clip at the start time of the selected audio clip.
     */
    private void separateVocals() {
        MediaAssetsComposition.AttachedMusic selectedAudio = getSelectedMusic();
        if(selectedAudio == null) {
            return;
        }
        // Posted to the main thread through showLoadingAsync, so the dialog is created on the UI
        // thread.
        showLoadingAsync(TimelineEditHandler.LoadingType.Vocal_Separation);
        List<String> instruments = new ArrayList<>();
        // Only the vocals stem is requested; onFinish also filters results by this name.
        instruments.add("vocals");
        String audioPath = selectedAudio.music.getUrl();
        // Output goes to the musics folder under the editor directory, the same folder used for
        // audio taken from a video.
        String outDir = FileUtil.joinPaths(getComposition().editorDirectory, "musics");
        // The output name is derived from the source clip's name with the "-人声" suffix and a
        // counter.
        String copyName = generateCopyName(selectedAudio.music.name);
        audioSeparator = HAELocalAudioSeparationFile.getInstance();
        audioSeparator.setInstruments(instruments);
        audioSeparator.startSeparationTask(audioPath, outDir, copyName, new VocalSeparationCallback(copyName, selectedAudio));
    }

    /**
     * Waveform samples load asynchronously; the result is applied to whatever view owns the config
     * when loading finishes.
     */
    private void refreshWaveform(MediaAssetsComposition.AttachedMusic attachedMusic, ItemView.ItemConfig itemConfig) {
        WaveformView.loadSamplesAsync(editorContext.getContext(), getComposition(), attachedMusic, result -> applyWaveform(itemConfig, attachedMusic, result));
    }

    /**
     * The owner can be null by the time samples arrive, in which case the result is dropped.
     */
    private static void applyWaveform(ItemView.ItemConfig itemConfig, MediaAssetsComposition.AttachedMusic attachedMusic, int[] result) {
        ItemView itemView = itemConfig.owner;
        if(itemView != null) itemView.setWaveform(attachedMusic, result);
    }

    /**
     * Handles menu actions based on the selected menu option.
     *
     * <p>Executes the appropriate action (add, delete, trim, duplicate, etc.) depending on the menu option chosen.
     *
     * @param selectedMenu the selected menu option.
     */
    @Override
    public void handleAction(int selectedMenu) {
        // The base handler sees every menu id first; the cases below add music-specific behaviour.
        super.handleAction(selectedMenu);
        // Several actions have two ids each: a general menu id and one in the 36865 to 36869
        // range. For example, 26 and 36867 both split, and 27 and 36869 both delete.
        switch (selectedMenu) {
            case 36865:
                duplicateMusic();
                break;
            case 36866:
                trimMusic(true);
                break;
            case 26:
            case 36867:
                splitMusic();
                break;
            case 36868:
                trimMusic(false);
                break;
            case 27:
            case 36869:
                removeSelectedItem(this::deleteMusic);
                break;
            case 51:
                // Opens the audio selection screen with selectedType 1 for a result under request
                // code 10081. Case 22 opens the same screen with selectedType 0.
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 1)
                        .withInt("selectFrom", 1)
                        .withTransition(R.anim.picture_anim_up_in, 0)
                        .navigation(getActivity(), 10081);
                break;
            case 25:
                MediaAssetsComposition.AttachedMusic selectedMusicItem = getSelectedMusic();
                // The volume editor is bound with the clip's URL, current volume and timeline
                // range, built from its start and trim duration.
                if(selectedMusicItem != null && volumeEditor != null) {
                    TimeRange timeRange = new TimeRange();
                    timeRange.setStartTime(selectedMusicItem.startTime);
                    timeRange.setDuration(selectedMusicItem.musicTrimRange.getDurationL());
                    volumeEditor.bindAsset(getSelected(), selectedMusicItem.music.getUrl(), selectedMusicItem.volume, timeRange);
                }
                break;
            case 24:
                musicLibraryPicker.showEditView(getSelected());
                break;
            case 22:
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(R.anim.picture_anim_up_in, 0)
                        .navigation(getActivity(), 10081);
                break;
            case 23:
                // Without the record permission, the request carries a runnable that opens the
                // recorder; otherwise the recorder opens at once.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions("音频录制需要打开录音权限，永久拒绝需要手动开启！", new Runnable() {
                        @Override
                        public void run() {
                            audioRecorder.showEditView(getSelected());
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                } else{
                    audioRecorder.showEditView(getSelected());
                }
                break;
            case 55:
                if(musicPicker != null) {
                    musicPicker.showEditView(getSelected());
                }
                break;
            case 79:
                if(musicEffectEditor != null) {
                    musicEffectEditor.showEditView(getSelected());
                }
                break;
            case 81:
                if(musicToneEditor != null) {
                    musicToneEditor.bindAsset(getSelected(), getSelectedMusic());
                }
                break;
            case 70:
                duplicateMusic();
                break;
            case 7:
                if(musicSpeedEditor != null) {
                    musicSpeedEditor.bindMusic(getSelected(), getSelectedMusic());
                }
                break;
            case 106:
                // Vocal separation is offered only to VIP users; others get the purchase prompt.
                if(UserSession.getInstance().isVip()) {
                    separateVocals();
                }else{
                    getActivity().showVipPurchase("人声分离");
                }
                break;
            case 95:
                // The beat editor is created on first use here rather than in initEditors, then
                // added to childHandlers like the others.
                if(musicBeatEditor == null) {
                    childHandlers.add(musicBeatEditor = new MusicEffectHandler(getEditorContext(), parentLayout, createEditCallback(new EditorListener() {

                    })));
                }
                musicBeatEditor.showEditView(getSelected());
                break;
            case 84:
                String audioDir = FileUtil.joinPaths(getComposition().editorDirectory, "musics");
                // The output folder is created on demand before the extracted audio is written
                // into it.
                if(!new File(audioDir).exists()) {
                    new File(audioDir).mkdirs();
                }
                // The file name gets a random number from 0 to 9999, so repeated extractions
                // usually get different names.
                String saveAudioFile = FileUtil.joinPaths(audioDir, "提取音乐-"+((int) (Math.random() * 10000))+".wav");
                ConvertFileManager.convertPickedVideo(getActivity(), saveAudioFile, new ConvertFileManager.PickCallback() {
                    @SuppressLint("IntentReset")
                    @Override
                    public void onSuccess(LocalMedia pickedFile, String saveFile) {
                        getActivity().hideLoading();
                        // The saved file is read back into a FileInfo; if that fails, nothing is
                        // added, but the loading indicator is still hidden.
                        MediaFileUtils.FileInfo fileInfo = new MediaFileUtils().createFileInfo(saveFile);
                        if(fileInfo != null) {
                            addMusicAt(fileInfo, "", getCurrentTime());
                        }
                    }

                    @Override
                    public void onError(LocalMedia pickedFile, String saveFile) {
                        getActivity().showToast(getActivity().getResources().getString(com.douchuangzuo.ttcreate.R.string.me_output_audio_fail));
                        getActivity().hideLoading();
                    }
                });
                break;
            case 97:
                if(musicCopyEditor != null) {
                    musicCopyEditor.showEditView(getSelected());
                }
                break;
            case 113:
                if(musicLyricsEditor != null) {
                    musicLyricsEditor.showEditView(getSelected());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds music at the specified start time and returns the added {@link MediaAssetsComposition.AttachedMusic} object.
     */
    public MediaAssetsComposition.AttachedMusic addMusicAt(MediaFileUtils.FileInfo file, String musicTxt, long startTime) {
        // startTime is a long timeline value; it is divided by microsecondUnit to get the double
        // start stored on the clip.
        reportEdit("添加音乐");
        MediaAssetsComposition.AttachedMusic attachedMusic = new MediaAssetsComposition.AttachedMusic();
        attachedMusic.startTime = (double) startTime / microsecondUnit;
        attachedMusic.musicTrimRange.setStartTime(0);
        // A non-positive duration is filled in from the file's media info, divided by 1000. This
        // changes the caller's FileInfo. If the info can't be read, the duration stays
        // non-positive.
        if(file.durationUs <= 0) {
            NvsAVFileInfo nvsAVFileInfo = ViewUtils.getAVFileInfo(file.path);
            if(nvsAVFileInfo != null) {
                file.durationUs = nvsAVFileInfo.getDuration() / 1000L;
            }
        }
        // Example: durationUs 2,500,500 gives a trim duration of 2,500,500,000 and music.duration
        // ceil(2500.5) = 2501.
        attachedMusic.musicTrimRange.setDuration(file.durationUs * 1000L);
        attachedMusic.music.setUrl(file.path, getComposition().editorDirectory);
        attachedMusic.music.name = file.name;
        attachedMusic.music.hifiMusicId = file.tag;
        attachedMusic.music.duration = (int) Math.ceil(file.durationUs / 1000.0);
        // Handle music lyrics
        if (!TextUtils.isEmpty(musicTxt)) {
            // Lyrics, when given, are parsed relative to the clip's timeline start.
            attachedMusic.musicText.formatLrcText(startTime, musicTxt);
        }

        // Add to composition and refresh UI
        getComposition().getAttachedMusic().add(attachedMusic);
        createMusicItem(attachedMusic, startTime);
        getTimelineController().addAttachedMusic(attachedMusic);
        checkExportVip();

        return attachedMusic;
    }

    /**
     * Handles state changes based on the specified mode.
     *
     * <p>Forwards the mode change to the audio recorder.
     *
     * @param mode the mode indicating the state change.
     */
    @Override
    public void onModeChanged(int mode) {
        super.onModeChanged(mode);
        // The field is read once into a local, and only a recorder that already exists receives
        // the mode change.
        TimelineEditHandler audioRecorder = this.audioRecorder;
        if(audioRecorder != null) {
            audioRecorder.onModeChanged(mode);
        }
    }

    /**
     * Handles an incoming event and triggers actions based on the event type.
     *
     * <p>If the event is of type {@link ResetCompositionEvent}, triggers a refresh of music items in the editor.
     *
     * @param event the event to be processed.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if(event instanceof ResetCompositionEvent) {
            // After a composition reset, music items are redrawn from the new composition.
            refreshItemsByType(TimelineViewType.TAG_VIEW_MUSIC, false);
        }
    }

    /**
     * Displays the edit view for the selected asset, initializing necessary components.
     *
     * <p>This method sets up the UI, initializes required components, and prepares the editor for music editing.
     *
     * @param selected the selected asset to edit.
     */
    @Override
    public void showEditView(SelectedAsset selected) {
        super.showEditView(selected);
        // Push the Music Main menu onto the stack
        EditMenuManager.getInstance().pushMenu(FuncItemType.MusicMain, selected, this::handleAction);
        // Initialize editors and refresh items
        initEditors();
        setEmptyCloseCallback();
        // The true flag is passed here on show; the other refresh calls in this handler pass
        // false.
        refreshItemsByType(TimelineViewType.TAG_VIEW_MUSIC, true);
    }

    /**
     * Returns null until showEditView has run initEditors.
     */
    public RecordEditHandler<?> getAudioRecorder() {
        return audioRecorder;
    }

    public TextReadHandler<TextReadHandler.AttachedMusicListener> getMusicPicker() {
        return musicPicker;
    }

    /**
     * Examples: an empty name gives the date "MM-dd HH:mm" followed by "(2)". "song" gives
     * "song-人声(2)". "song-人声(2)" gives "song-人声(3)".
     */
    String generateCopyName(String rawName) {
        if(rawName.isEmpty()) {
            return new SimpleDateFormat("MM-dd HH:mm").format(new Date()) + "(2)";
        }else {
            String text = rawName;
            // Any existing "-人声" part and everything after it is dropped, so repeated separations
            // do not stack suffixes.
            if(text.contains("-人声")) {
                String[] parts = text.split("-人声");
                if(parts.length > 0) text = parts[0];
            }
            if(rawName.contains("(") && rawName.endsWith(")")) {
                String[] parts = rawName.split("\\(");
                // Only a name with exactly one "(" is parsed; more than one falls through to the
                // "(2)" default.
                if(parts.length == 2) {
                    String counterText = parts[1];
                    // The trailing ")" is removed, leaving the counter text; for "song-人声(2)" that
                    // is "2".
                    counterText = counterText.substring(0, counterText.length() - 1);
                    if(counterText.length() > 0) {
                        try {
                            int counter = Integer.parseInt(counterText) + 1;
                            return text + "-人声"+ String.format(Locale.getDefault(), "(%d)", counter);
                        }catch (Exception ignored) {
                            // A counter that does not parse, such as "a(b)", is logged and the
                            // name falls back to text plus "-人声(2)", giving "a(b)-人声(2)".
                            Logger.error(logTag, "copy name error: " + rawName);
                        }
                    }
                }
            }
            return text+"-人声(2)";
        }
    }

    /**
     * No-op callback given to the speed panel's listener.
     */
    private static void doNothing() {

    }

    @Override
    public void showLoadingAsync(com.aldatro.video.ui.edit.handler.TimelineEditHandler.LoadingType loadingType) {
        // Can be called from any thread; the popup itself is always built on the main thread.
        MainHandler.getInstance().postOnMain(() -> showPopup(loadingType));
    }

    /**
     * Receives the separation SDK's callbacks for one task and keeps the output name and source
     * clip needed to place the result.
     */
    class VocalSeparationCallback implements AudioSeparationCallBack {
        final String musicName;
        final MediaAssetsComposition.AttachedMusic sourceMusic;

        VocalSeparationCallback(String musicName, MediaAssetsComposition.AttachedMusic sourceMusic) {
            this.musicName = musicName;
            this.sourceMusic = sourceMusic;
        }


        @Override
        public void onFail(int i) {
            // On failure the loading dialog is dismissed and the user gets a toast before the
            // error is logged.
            dismissLoadingAsync();
            getActivity().showToast("人声分离失败");
            Logger.error(logTag, "人声分离失败");
        }

        @Override
        public void onCancel() {
            //Unused
        }

        @Override
        public void onResult(SeparationBean separationBean) {
            //Unused
        }

        @Override
        public void onFinish(List<SeparationBean> beans) {
            // Every result whose instrument is "vocals" is added; each one is posted to the main
            // thread because the timeline and views are changed.
            for(SeparationBean separationBean : beans) {
                if(separationBean.instrument.equals("vocals")) {
                    MainHandler.getInstance().postOnMain(new VocalResultRunnable(separationBean));
                }
            }
            // Dismissal runs after the results are posted, not after they have been added.
            dismissLoadingAsync();
        }

        class VocalResultRunnable implements Runnable {
            final SeparationBean result;

            VocalResultRunnable(SeparationBean result) {this.result = result;}

            @Override
            public void run() {
                // The vocal track is placed at the source clip's start time under the generated
                // copy name, through the same path as any added file.
                addMusicFromFile(musicName, result.outAudioPath, sourceMusic.startTime);
            }
        }
    }

    /**
     * Set as the loading dialog's cancel action. It stops every separation task on the held
     * instance and clears it, so a later separation gets a fresh instance reference.
     */
    class CancelSeparationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(audioSeparator != null) {
                audioSeparator.cancelAllTasks();
                audioSeparator = null;
            }
            dismissLoadingAsync();
        }
    }

    @Override
    protected int getLayoutResId() {
        return com.douchuangzuo.ttcreate.R.layout.music_handler_layout;
    }

}
