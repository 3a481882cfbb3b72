/*
 * Drives playback of a TemplateEditor's timeline through the shared streaming engine and relays
 * engine events to the host listener and the event bus. The constructor puts the compositor into
 * the editor context, sets the canvas preview size and, through showEditView, registers this
 * object as the engine, playback and playback2 callback. unregisterBusListeners undoes that and
 * releases the timeline. Position callbacks update host progress, the context position and the
 * timeline scroll. End-of-file callbacks loop from the start unless a pause was requested, and the
 * play, pause and seek helpers share wasStopped and pauseRequested to decide where playback
 * restarts.
 */
package app.editor.preview;

import android.util.Size;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;
import app.editor2.CompositionHistory;
import app.editor.TemplatePlaybackController;

import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.RefreshTransViewEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import app.editor2.ViewUtils;

import log.Logger;

import editor.EditorContext;

import util.MainHandler;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.List;

import kotlin.Unit;

public abstract class TimelinePlayerBase<T extends TimelinePlayerBase.PlaybackListener, Compositor extends TemplateEditor> extends TimelineEditHandler<T> implements NvsStreamingContext.PlaybackCallback, NvsStreamingContext.PlaybackCallback2, NvsStreamingContext.StreamingEngineCallback {
    /**
     * Set by onPlaybackStopped and cleared by seekTimeline and togglePlayback; togglePlayback
     * reads it to decide whether to restart from 0.
     */
    private boolean wasStopped;
    /**
     * Set when a PreviewTimelineEvent plays a range, so the end of that range pauses instead of
     * looping.
     */
    protected boolean pauseRequested;
    private boolean loopEnabled;
    public NvsLiveWindowExt liveWindow;
    private long firstFramePosition;
    /**
     * Width and height from which applyCanvasRatio derives the new canvas size.
     */
    private Size previewSize;
    protected Compositor compositor;
    protected RelativeLayout container;
    /**
     * The same object as listener and editTarget; every callback checks it for null before use.
     */
    protected PlaybackListener playbackListener;
    /** The host; the presenters read editTarget under this name. */
    protected T listener;
    protected NvsStreamingContext streamingContext;

    public TimelinePlayerBase(EditorContext editorContext, Compositor editor, NvsLiveWindowExt liveWindow, RelativeLayout canvasContainer, TimelineEditorLayout timelineView, Size size, Size canvasSize, T editTarget) {
        super(editorContext, timelineView, editTarget);
        wasStopped = false;
        pauseRequested = false;
        loopEnabled = true;
        firstFramePosition = 0L;
        previewSize = size;
        compositor = editor;
        // The editor goes into the shared context before the canvas preview size is set on that
        // context.
        this.editorContext.setEditor(editor);
        this.editorContext.getCanvas().setVideoPreviewSize(canvasSize);
        this.liveWindow = liveWindow;
        container = canvasContainer;
        playbackListener = editTarget;
        listener = editTarget;
        this.compositor.setPlaybackListener(editTarget);
        streamingContext = NvsStreamingContext.getInstance();
        // Runs last because showEditView dereferences compositor, which must already be assigned.
        showEditView(getSelected());
    }

    /**
     * Plays from startTime to startTime + duration; for example, start 2,000,000 and duration
     * 1,000,000 play 2,000,000 to 3,000,000.
     */
    private void playEventRange(PreviewTimelineEvent previewTimelineEvent) {
        playRange(previewTimelineEvent.startTime, previewTimelineEvent.startTime + previewTimelineEvent.duration);
    }

    @Override
    public void onFirstVideoFramePresented(NvsTimeline nvsTimeline) {
        firstFramePosition = streamingContext.getTimelineCurrentPosition(nvsTimeline);
    }

    @Override
    public void onPlaybackEOF(NvsTimeline nvsTimeline) {
        // The host hears of the end before the decision to loop or pause.
        if (playbackListener != null) {
            playbackListener.onPlaybackEnded();
        }
        // Loop from the start when playback reached (nearly) the end of the timeline
        if (loopEnabled && !pauseRequested && streamingContext.getTimelineCurrentPosition(nvsTimeline) + 500000L >= nvsTimeline.getDuration()) {
            streamingContext.playbackTimeline(nvsTimeline, 0L, -1L, 1, true, 0);
        }
        // A pending pause is used up once: the flag is cleared and a PauseEvent is posted, so a
        // range preview ends paused.
        if (pauseRequested) {
            setPauseRequested(false);
            getEventBus().post(new PauseEvent());
        }
    }

    public void setWasStopped(boolean stopped) {
        wasStopped = stopped;
    }

    public void setPauseRequested(boolean requested) {
        pauseRequested = requested;
    }

    public void setLoopEnabled(boolean enabled) {
        loopEnabled = enabled;
    }

    public void stopPlayback() {
        NvsStreamingContext streamingContext = this.streamingContext;
        if (streamingContext != null) {
            streamingContext.stop();
        }
    }

    /**
     * Base listeners are unregistered first; the engine teardown runs only when the engine and a
     * timeline exist, and any exception is logged, not thrown.
     */
    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();

        try {
            if (streamingContext  != null && getTimeline() != null) {
                compositor.release();
                streamingContext.stop();
                streamingContext.removeTimeline(getTimeline());
                // All three callbacks are cleared so the engine no longer calls back into this
                // object.
                streamingContext.setStreamingEngineCallback(null);
                streamingContext.setPlaybackCallback2(null);
                streamingContext.setPlaybackCallback(null);
                liveWindow.setOnClickListener(null);
                streamingContext.clearCachedResources(false);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    @Override
    public void onPlaybackPreloadingCompletion(NvsTimeline nvsTimeline) {
    }

    @Override
    public void onPlaybackStopped(NvsTimeline nvsTimeline) {
        // Marks the stop so that the next togglePlayback near the end restarts from 0.
        setWasStopped(true);
        if (playbackListener != null) {
            playbackListener.onPlaybackPaused();
        }
    }

    @Override
    public void onPlaybackTimelinePosition(NvsTimeline nvsTimeline, long position) {
        if (playbackListener != null) {
            playbackListener.onPlaybackProgress(position, nvsTimeline.getDuration());
        }
        // The shared context tracks the playhead before the timeline scrolls and subclasses are
        // told.
        editorContext.setCurrentPosition(position);
        scrollToTime(position);
        onPlayheadMoved(position);
    }

    /**
     * Called with each playback position; subclasses follow the playhead here.
     */
    public void onPlayheadMoved(long time) {
    }

    @Override
    public NvsTimeline getTimeline() {
        // May be null before the compositor has a timeline; togglePlayback and resumePlayback
        // check for that.
        return compositor.timeline;
    }

    @Override
    public NvsVideoTrack getVideoTrack() {
        return compositor.videoTrack;
    }

    @Override
    public void seekTimeline(long time, int seekFlags, boolean refreshTimeline) {
        super.seekTimeline(time, seekFlags, refreshTimeline);
        // After a seek, togglePlayback resumes from the new position even near the end.
        setWasStopped(false);
    }

    @Override
    public Compositor getTimelineController() {
        return compositor;
    }

    @Override
    public void handleEvent(BaseEvent baseEvent) {
        // The base class handles the event first, unlike the cover subclass, which does its own
        // handling first.
        super.handleEvent(baseEvent);

        if (baseEvent instanceof PreviewTimelineEvent) {
            final PreviewTimelineEvent previewTimelineEvent = (PreviewTimelineEvent) baseEvent;
            // Set before the delayed playback starts, so onPlaybackEOF at the range's end pauses
            // instead of looping.
            setPauseRequested(true);
            // The range starts 250 ms later on the main thread.
            MainHandler.getInstance().postOnMainDelayed(() -> playEventRange(previewTimelineEvent), 250L);
        } else if (baseEvent instanceof SelectedAsset) {
            refreshThumbs();
        } else if (baseEvent instanceof RefreshTransViewEvent) {
            timelineLayout.refreshTransitionIcons();
        }
    }

    public void applyCanvasRatio(int ratioIndex, boolean refresh) {
        if (getComposition() == null) {
            return;
        }

        // With no assets, ratio index 0 has no first asset to measure, so nothing changes.
        if (getComposition().getAssets().isEmpty())
            return;

        reportEdit("比例");
        if (ratioIndex != 0) {
            NvsVideoResolution resolution = ViewUtils.getVideoResolution(ratioIndex);
            // For example, a 1080×1920 resolution gives 1080 / 1920 = 0.5625.
            getComposition().customRatio = 1d * resolution.imageWidth / resolution.imageHeight;
        } else {
            // Index 0 keeps the first asset's own aspect; for example, 1920×1080 gives about
            // 1.778.
            getComposition().customRatio = (float) getComposition().getAssets().get(0).getDimension().getWidth() / getComposition().getAssets().get(0).getDimension().getHeight();
        }

        Size canvasSize = getComposition().getEditCanvasSize(previewSize.getWidth(), previewSize.getHeight());

        ViewGroup.LayoutParams params = container.getLayoutParams();
        // The container must use RelativeLayout params, or this cast throws.
        RelativeLayout.LayoutParams cParam = (RelativeLayout.LayoutParams) params;
        cParam.height = canvasSize.getHeight();
        cParam.width = canvasSize.getWidth();
        container.setLayoutParams(cParam);

        for (VideoTextEntity textEntity : getComposition().videoTextEntities) {
            // Reads the old preview width, so it must run before setVideoPreviewSize below; for
            // example, 0.05 with an old width of 720 and a new one of 540 becomes about 0.0667.
            float fs = textEntity.getFontSizeInPercent() * getComposition().getVideoPreviewSize().getWidth() / canvasSize.getWidth();
            textEntity.setFontSizeInPercent(fs);
        }


        getTimelineController().setPreviewSize(canvasSize);
        getComposition().setVideoPreviewSize(canvasSize);

        if (refresh) {
            getTimelineController().togglePlayback();
        }

        // Seeks again to the current position once the canvas size has changed.
        long curPos = streamingContext.getTimelineCurrentPosition(getTimeline());
        seekTo(curPos, 0);
    }

    public interface PlaybackListener extends TemplatePlaybackController.PlaybackListener, EditorListener {
    }

    public void togglePlayback() {
        // 3: engine is playing back
        if (getEngineState() == 3) {
            stopPlayback();
        } else {
            if (getTimeline() == null) {
                return;
            }
            long curPos = getCurrentTime();
            long total = getTimelineDuration();
            // A position at or past the end wraps to 0.
            if (curPos >= total) {
                curPos = 0;
            }

            // Restart from the beginning if stopped close to the end
            playRange(wasStopped && total - curPos <= 200000 ? 0 : curPos, total);
            setWasStopped(false);
        }
    }

    public List<TimelineEditHandler<?>> getHandlers() {
        // Returns childHandlers itself, so changes to the returned list change the handler set.
        return childHandlers;
    }

    public int getEngineState() {
        return streamingContext.getStreamingEngineState();
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // Each call registers this object again as all three compositor callbacks after the base
        // class has shown its view.
        compositor.setEngineCallback(this);
        compositor.setPlaybackCallback2(this);
        compositor.setPlaybackCallback(this);
    }

    @Override
    public void onStreamingEngineStateChanged(int state) {
        // Without a host listener, no editor flag change and no bus event happen either.
        if (playbackListener != null) {
            if (state == 3) {
                setEditorFlag(false);
                playbackListener.onPlaybackStarted();
                getEventBus().post(new StartEvent());
            } else {
                setEditorFlag(true);
                playbackListener.onPlaybackPaused();
                getEventBus().post(new PauseEvent());
            }
        }
    }

    public long getTimelineDuration() {
        if (getTimeline() != null) {
            return getTimeline().getDuration();
        }
        // Returns 1000 rather than 0 when there is no timeline.
        return 1000L;
    }

    public <T extends TimelineEditHandler<?>> T findHandler(Class<T> cls) {
        for (TimelineEditHandler<?> o : childHandlers) {
            // Needs an exact class match, so instances of subclasses are skipped; the first match
            // wins and null means none was found.
            if (o.getClass() == cls) {
                return (T) o;
            }
        }

        return null;
    }

    public void pausePlaybackIfPlaying() {
        if (getEngineState() == 3) {
            stopPlayback();
        }
    }

    /**
     * No-op while playing or without a timeline; unlike togglePlayback, it ignores wasStopped and
     * restarts from 0 only at or past the end.
     */
    public void resumePlayback() {
        if (getEngineState() != 3) {
            if (getTimeline() == null) {
                return;
            }
            long curPos = streamingContext.getTimelineCurrentPosition(getTimeline());
            long dur = getTimeline().getDuration();
            playRange(curPos >= dur ? 0 : curPos, dur);
        }
    }

    public void playRange(long start, long end) {
        streamingContext.playbackTimeline(getTimeline(), start, end, 1, true, 0);
    }

    public void updateComposition(TemplateMediaAssetsComposition newCom) {
        // The reset event is posted before the compositor receives the new composition.
        getEventBus().post(new ResetCompositionEvent(newCom));
        compositor.setComposition(newCom);
    }

    public void initUndoButtons(ImageView iv_edit_undo, ImageView iv_edit_redo) {
        // Performs the undo itself; the callback updates both buttons, and a null result leaves
        // the composition unchanged.
        TemplateMediaAssetsComposition composition = CompositionHistory.Companion.getInstance().undo(getComposition(), (e1, e2) -> updateUndoButtons(iv_edit_undo, iv_edit_redo, e1, e2));
        if (composition != null) {
            // The restored composition takes over the current editor directory before it replaces
            // the live one.
            composition.editorDirectory = getComposition().editorDirectory;
            updateComposition(composition);
            refreshEditState();
        }
    }

    public void initRedoButtons(ImageView iv_edit_undo, ImageView iv_edit_redo) {
        // Mirror of initUndoButtons, stepping forward in the history instead.
        TemplateMediaAssetsComposition composition = CompositionHistory.Companion.getInstance().redo(getComposition(),(e1, e2) -> updateRedoButtons(iv_edit_undo, iv_edit_redo, e1, e2));
        if (composition != null) {
            composition.editorDirectory = getComposition().editorDirectory;
            updateComposition(composition);
            refreshEditState();
        }
    }

    /* Enables or dims the undo and redo buttons. */
    private static Unit updateUndoButtons(ImageView iv_edit_undo, ImageView iv_edit_redo, Boolean undoEnabled, Boolean redoEnabled) {
        // Null views are skipped, and a disabled button is drawn at half alpha.
        if (iv_edit_undo != null) {
            iv_edit_undo.setEnabled(undoEnabled);
            iv_edit_undo.setAlpha(undoEnabled ? 1f : 0.5f);
        }
        if (iv_edit_redo != null) {
            iv_edit_redo.setEnabled(redoEnabled);
            iv_edit_redo.setAlpha(redoEnabled ? 1f : 0.5f);
        }
        return null;
    }

    /**
     * Same rule as updateUndoButtons: disabled buttons at half alpha, null views skipped.
     */
    private static Unit updateRedoButtons(ImageView iv_edit_undo, ImageView iv_edit_redo, Boolean undoEnabled, Boolean redoEnabled) {
        if (iv_edit_undo != null) {
            iv_edit_undo.setEnabled(undoEnabled);
            iv_edit_undo.setAlpha(undoEnabled ? 1f : 0.5f);
        }
        if (iv_edit_redo != null) {
            iv_edit_redo.setEnabled(redoEnabled);
            iv_edit_redo.setAlpha(redoEnabled ? 1f : 0.5f);
        }
        return null;
    }
}
