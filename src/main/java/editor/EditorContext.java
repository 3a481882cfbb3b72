package editor;

import android.util.Size;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoTrack;

import org.greenrobot.eventbus.EventBus;

import app.editor.TemplateEditor;
import app.template.CoverTemplatePlayer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The state one editor screen shares between its presenter and its handlers: the hosting
 * activity, the compositor (the TemplateEditor that builds the timeline), the current selection
 * and keyframe, the playhead position and whether the timeline plays. Handlers read it through
 * their editorContext field; the presenter writes it as the engine reports positions.
 */
public class EditorContext {
    private final JFTBaseActivity activity;
    private final PreviewCanvas canvas = new PreviewCanvas();
    /** Playhead position in microseconds; every change is sent to the observers. */
    private final BehaviorSubject<Long> position = BehaviorSubject.createDefault(0L);
    private State state = new State();

    public EditorContext(JFTBaseActivity activity) {
        this.activity = activity;
    }

    public JFTBaseActivity getContext() {
        return activity;
    }

    /**
     * The editor's bus is its activity's own (JFTBaseActivity.getBusRegistrar), on which the
     * activity posts selections. Handlers register on it and on the default bus together
     * (TimelineEditHandler.registerBus), so it is never the default bus.
     */
    public EventBus getEventBus() {
        return activity.getBusRegistrar();
    }

    // ---- compositor and the timeline it built ----

    public void setEditor(TemplateEditor editor) {
        state.compositor = editor;
    }

    public TemplateEditor getEditor() {
        return state.compositor;
    }

    public TemplateMediaAssetsComposition getComposition() {
        return state.compositor == null ? null : state.compositor.composition;
    }

    public String getEditorDirectory() {
        TemplateMediaAssetsComposition composition = getComposition();
        return composition == null ? null : composition.editorDirectory;
    }

    public NvsTimeline getTimeline() {
        return state.compositor == null ? null : state.compositor.timeline;
    }

    public NvsVideoTrack getVideoTrack() {
        return state.compositor == null ? null : state.compositor.videoTrack;
    }

    /** The first asset of the composition, the one the main track starts with. */
    public MediaAsset getMainAsset() {
        TemplateMediaAssetsComposition composition = getComposition();
        if (composition == null || composition.getAssets() == null || composition.getAssets().isEmpty()) {
            return null;
        }
        return composition.getAssets().get(0);
    }

    public void setPlayer(CoverTemplatePlayer player) {
        state.player = player;
        state.compositor = player;
    }

    public CoverTemplatePlayer getPlayer() {
        return state.player;
    }

    /** The preview canvas: the size the compositor renders the composition at. */
    public PreviewCanvas getCanvas() {
        return canvas;
    }

    // ---- selection ----

    public SelectedAsset getSelected() {
        return state.selected;
    }

    public void setSelectedAsset(SelectedAsset selected) {
        state.selected = selected;
    }

    public MediaAsset getSelectedAsset() {
        return state.selected == null ? null : state.selected.selectedMediaAsset;
    }

    public VideoTextEntity getTextEntity() {
        return state.selected == null ? null : state.selected.entity;
    }

    public MediaAssetsComposition.AttachedMusic getAttachedMusic() {
        return state.selected == null ? null : state.selected.selectedAttachedMusic;
    }

    public VideoEffects getVideoEffects() {
        return state.selected == null ? null : state.selected.selectedVideoEffects;
    }

    public WatermarkingEntity getWatermark() {
        return state.selected == null ? null : state.selected.watermarkingEntity;
    }

    // ---- keyframe highlighted at the playhead ----

    public Keyframe getSelectedKeyframe() {
        return state.keyframe;
    }

    public void setSelectedKeyframe(Keyframe keyframe) {
        state.keyframe = keyframe;
    }

    // ---- playhead and play state ----

    public long getCurrentPosition() {
        return position.getValue();
    }

    public void setCurrentPosition(long time) {
        position.onNext(time);
    }

    /** Moves the engine's playhead on this editor's timeline and reports the new position. */
    public void seekTimeline(long time) {
        NvsTimeline timeline = getTimeline();
        if (timeline != null) {
            NvsStreamingContext.getInstance().seekTimeline(timeline, time, 1, 0);
        }
        position.onNext(time);
    }

    /** Calls the listener with the current position, then with each new one. */
    public Disposable observeTime(Consumer<Long> listener) {
        return position.subscribe(listener);
    }

    public boolean isPlaying() {
        return state.playing;
    }

    public boolean isPaused() {
        return !state.playing;
    }

    public void setPlaying(boolean playing) {
        state.playing = playing;
    }

    public void setEditorFlag(boolean editorFlag) {
        state.editorFlag = editorFlag;
    }

    // ---- copying the state to a second context ----

    public State getState() {
        State copy = new State();
        copy.compositor = state.compositor;
        copy.player = state.player;
        copy.selected = state.selected;
        copy.keyframe = state.keyframe;
        copy.playing = state.playing;
        copy.editorFlag = state.editorFlag;
        copy.position = getCurrentPosition();
        return copy;
    }

    public void setState(State state) {
        this.state = state;
        position.onNext(state.position);
    }

    /** What getState copies: everything but the activity and the observers. */
    public static class State {
        TemplateEditor compositor;
        CoverTemplatePlayer player;
        SelectedAsset selected;
        Keyframe keyframe;
        boolean playing;
        boolean editorFlag;
        long position;
    }

    /**
     * The composition's canvas: the size, in preview pixels, the composition is edited and
     * rendered at. The presenter sets it when it builds the editor (TimelinePlayerBase).
     */
    public class PreviewCanvas {
        public void setVideoPreviewSize(Size size) {
            getComposition().setVideoPreviewSize(size);
        }

        public Size getSize() {
            TemplateMediaAssetsComposition composition = getComposition();
            return composition == null ? null : composition.getVideoPreviewSize();
        }
    }
}
