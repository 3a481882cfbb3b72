/*
 * Runs the speed panel of the video editor. A ruler sets one constant speed, and a list of curve
 * presets sets a variable speed. Either applies to the selected clip or, with the apply-to-all
 * toggle, to every video clip. showEditView builds the panel in a fixed order from the selected
 * asset's speed and voice flag. Ruler, toggle and preset callbacks then write speed, voice flag
 * and curve onto MediaAsset fields, push them to the clip through the timeline renderer and
 * rebuild the composition. Playback is paused before each change and started again afterwards.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateEditor;
import app.editor.TemplateTimelineRenderer;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.edit.helper.Speed.CurveSpeedViewAdapter;
import com.aldatro.video.ui.edit.helper.Speed.EditChangeSpeedCurveView;
import com.aldatro.video.ui.edit.helper.Speed.SpeedEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.widget.RulerView;
import com.meicam.sdk.NvsClip;

import curve.CurvePresetLoader;
import curve.ItemInfo;
import curve.SpeedPoint;

import editor.EditorContext;

import util.MainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * T must offer pause(), which the ruler's scrolling callback calls on editTarget while playback
 * runs.
 */
public class SpeedHandler<T extends SpeedHandler.PlayerControl> extends TimelineEditHandler<T> {

    /**
     * Adds a direct pause call to the editor listener, used while the ruler is dragged instead of
     * posting a PauseEvent.
     */
    public interface PlayerControl extends EditorListener {
        void pause();
    }

    private ImageView useForAllView;
    private ImageView changeVoiceView;
    private RulerView rulerView;
    /**
     * Speed of the selected asset when the panel opened; close() only moves the ruler back to it.
     */
    private float speed = 1.0f;
    /**
     * When true, ruler and voice changes go to every video asset instead of the selected one; it
     * is kept across panel openings, not read from any asset.
     */
    private boolean useForAll;
    /**
     * Loaded from the selected asset in showEditView and copied into isChangVoice of each asset
     * the ruler edits.
     */
    private boolean changeVoice;

    private RecyclerView curveList;
    private CurveSpeedViewAdapter curveAdapter;
    private List<ItemInfo> curvePresets;
    /**
     * Highlighted preset position; index 0 never opens the curve editor on a second tap and is the
     * fallback in restoreCurveSelection.
     */
    private int selectedIndex = 0;

    private RadioGroup functionGroup;
    private LinearLayout normalContainer;
    private LinearLayout curveContainer;
    private String currentCurve;

    public SpeedHandler(EditorContext context, RelativeLayout layout, TimelinePresenter<T> presenter) {
        super(context, layout, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_speed_layout;
    }

    /**
     * Must run before every other setup step, since all later methods dereference these fields.
     */
    private void initViews() {
        functionGroup = contentView.findViewById(R.id.rg_function);
        normalContainer = contentView.findViewById(R.id.normal_container);
        curveContainer = contentView.findViewById(R.id.curve_container);
        rulerView = contentView.findViewById(R.id.rulerView);
        useForAllView = contentView.findViewById(R.id.rb_use_for_all);
        changeVoiceView = contentView.findViewById(R.id.rb_changeVoice);
        curveList = contentView.findViewById(R.id.rv_curve);
    }

    private void refreshSpeed() {
        applySpeedToAssets();
        refreshComposition();
    }

    /**
     * Used after a curve change: pushes the selected asset to the renderer, rebuilds the
     * composition, then replays the asset's range.
     */
    private void commitChanges() {
        if (editorContext.isPlaying()) {
            getEventBus().post(new PauseEvent());
        }
        getTimelineController().applySpeed(getSelectedAsset());
        refreshComposition();
        seekToAssetStart();
    }

    /**
     * Reads the ruler's current scale itself rather than a passed value, so the applied speed
     * matches the ruler position.
     */
    private void applySpeedToAssets() {
        reportEdit("速度");
        if (editorContext.isPlaying()) {
            getEventBus().post(new PauseEvent());
        }
        float value = rulerToSpeed(rulerView.currentScale);
        // Two passes: video assets get speed, voice flag and a cleared curve first, then every
        // asset, non-video ones included, is pushed to the renderer.
        if (useForAll) {
            List<MediaAsset> assets = getComposition().getAssets();
            for (MediaAsset asset : assets) {
                if (asset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                    asset.speed = value;
                    asset.isChangVoice = changeVoice;
                    applyCurveToClip(asset);
                }
            }
            for (MediaAsset asset : assets) {
                getTimelineController().applySpeed(asset);
            }
        } else {
            if (getSelectedAsset() != null) {
                getSelectedAsset().speed = value;
                getSelectedAsset().isChangVoice = changeVoice;
                applyCurveToClip(getSelectedAsset());
            }
            getTimelineController().applySpeed(getSelectedAsset());

        }
    }

    /**
     * A constant speed and a curve exclude each other: this clears the asset's BezierSpeed and
     * hands the clip an empty curve string. It returns silently without a renderer, asset or clip.
     */
    private void applyCurveToClip(MediaAsset asset) {
        TemplateTimelineRenderer controller = getTimelineController();
        if (controller == null || asset == null) {
            return;
        }

        NvsClip clip = controller.getVideoClip(asset);
        if (clip == null) {
            return;
        }
        asset.setBezierSpeed(null);
        clip.changeCurvesVariableSpeed("", true);
    }

    // Ruler values below 100 step by 0.01x; from 100 on, every 10 units is one whole 1x step.
    private float rulerToSpeed(float raw) {
        float value;
        if (raw < 100) {
            // Example: raw 55 gives 5 * 0.1 + 5 * 0.01 = 0.55; the fraction of raw is cut first,
            // so 55.9 also gives 0.55.
            value = (float) ((int) raw / 10 * 0.1 + (int) raw % 10 * 0.01);
        } else {
            int factor = (int) raw;
            // Integer division: raw 115 gives 11 - 10 + 1 = 2, then 115 % 100 % 10 = 5 adds 0.5,
            // giving 2.5; raw 100 gives exactly 1.0.
            value = factor / 10 - 10 + 1;
            value += ((factor % 100) % 10) * 0.1f;
        }
        return value;
    }

    @SuppressLint("NonConstantResourceId")
    private void bindModeListener() {
        // Switching tabs only swaps the visible container; no speed is applied until a ruler or
        // preset choice is made.
        functionGroup.setOnCheckedChangeListener(this::onModeChanged);
    }

    /**
     * Highlights the preset the selected asset's curve came from. Only a valid curve whose index
     * is above 0 and inside the preset list counts; anything else, no curve included, falls back
     * to index 0. Nothing happens without a selected asset.
     */
    private void restoreCurveSelection() {
        if (getSelectedAsset() != null) {
            MediaAsset.BezierSpeed curve = getSelectedAsset().getBezierSpeed();
            if (curve != null && curve.isValid() && curve.index < curvePresets.size()) {
                if (curve.index > 0) {
                    selectedIndex = curve.index;
                    curveAdapter.setSelectedPosition(selectedIndex);
                    // Writes the asset's own points into the preset's name, so an edited curve is
                    // what gets reapplied or reopened in the editor.
                    currentCurve = curvePresets.get(selectedIndex).name = curve.formatPoints();
                    return;
                }
            }
            selectedIndex = 0;
            curveAdapter.setSelectedPosition(selectedIndex);
            currentCurve = curvePresets.get(selectedIndex).name;
        }
    }

    private void setupCurveList() {
        LinearLayoutManager manager = new LinearLayoutManager(editorContext.getContext(), LinearLayoutManager.HORIZONTAL, false);
        curveList.setLayoutManager(manager);
        curveAdapter = new CurveSpeedViewAdapter(editorContext.getContext());
        curveList.setAdapter(curveAdapter);
        // Presets are loaded fresh on each opening, dropping point strings written into the
        // previous list.
        curvePresets = CurvePresetLoader.loadPresets(editorContext.getContext());
        curveAdapter.setData(curvePresets);
    }

    private void refreshToggles() {
        useForAllView.setSelected(useForAll);
        changeVoiceView.setSelected(changeVoice);
        // Reset here; restoreCurveSelection, run later in showEditView, sets the real index.
        selectedIndex = 0;
    }

    // Keeps every third point of the serialized curve and normalizes y between the first and last point.
    private List<SpeedPoint> parseCurvePoints(String raw) {
        List<SpeedPoint> result = new ArrayList<>();
        // Null or empty input yields a flat curve of five points spaced 0.25 apart from 0 to 1,
        // each built with 1.0.
        if (TextUtils.isEmpty(raw)) {
            for (int i = 0; i < 5; i++) {
                result.add(new SpeedPoint(i * 0.25f, 1.0f));
            }
            return result;
        }

        // Splitting on the closing parenthesis gives one token per group; only tokens 0, 3, 6 and
        // so on are kept, and substring(1) drops each kept token's first character before the
        // comma split.
        String[] tokens = raw.split("\\)");
        for (int i = 0; i < tokens.length; i += 3) {
            String[] coords = tokens[i].substring(1).split(",");
            float x = Float.parseFloat(coords[0]);
            float y = Float.parseFloat(coords[1]);
            result.add(new SpeedPoint(x, y));
        }

        // Rescales controlPoint so the first point maps to 0 and the last to 1; first 0.2 and last
        // 1.0 give range 0.8, so 0.6 becomes 0.5.
        SpeedPoint last = result.get(result.size() - 1);
        float min = result.get(0).controlPoint;
        float range = last.controlPoint - min;

        for (int i = 0; i < result.size(); i++) {
            SpeedPoint point = result.get(i);
            point.controlPoint = (point.controlPoint - min) / range;
        }
        return result;
    }

    /**
     * Checking the curve button fires onModeChanged, which shows the curve container and restores
     * the highlight; without a valid curve the layout's initial tab stays.
     */
    private void checkCurveMode() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return;
        }
        MediaAsset.BezierSpeed curve = asset.getBezierSpeed();
        if (curve != null && curve.isValid()) {
            functionGroup.check(R.id.rb_curve);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both containers' space in the layout.
     */
    private void onModeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_curve) {
            normalContainer.setVisibility(View.INVISIBLE);
            curveContainer.setVisibility(View.VISIBLE);
            restoreCurveSelection();
        } else if (checkedId == R.id.rb_normal) {
            normalContainer.setVisibility(View.VISIBLE);
            curveContainer.setVisibility(View.INVISIBLE);
        }
    }

    private static void applyRange(TemplateEditor editor, TimeRange range) {
        editor.playTimeline(range.getStartTimeL(), range.getEndTimeL());
    }

    /**
     * Each toggle flips its flag, reapplies the ruler speed under the new setting and restarts
     * playback with a StartEvent.
     */
    private void onUseForAllClick(View view) {
        useForAll = !useForAll;
        useForAllView.setSelected(useForAll);
        refreshSpeed();
        getEventBus().post(new StartEvent());
    }

    private void onChangeVoiceClick(View view) {
        changeVoice = !changeVoice;
        changeVoiceView.setSelected(changeVoice);
        refreshSpeed();
        getEventBus().post(new StartEvent());
    }

    /**
     * A second tap on the highlighted preset, other than index 0, opens the curve editor; any
     * other tap highlights and applies the preset directly.
     */
    private void onCurvePresetClick(View view, int index) {
        ItemInfo info = curvePresets.get(index);
        if (selectedIndex == index && index != 0) {

            // The editor gets an empty listener; its result arrives only through the callback set
            // below.
            SpeedEditHandler handler = new SpeedEditHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));

            // Both the preset's name and its fileUrl are parsed as point strings for the editor.
            List<SpeedPoint> sourcePoints = parseCurvePoints(info.name);
            List<SpeedPoint> curvePoints = parseCurvePoints(info.fileUrl);
            handler.bindSpeedEditor(getSelected(), sourcePoints, curvePoints, info.getFilePath(), index);
            handler.setCallback(new EditChangeSpeedCurveView.ChangeSpeedCallback() {
                @Override
                public void onCurveEdited() {
                }


                @Override
                public void onCurveApplied() {
                    // After the editor applies its curve, the highlight and currentCurve are
                    // refreshed from the asset before the change reaches the clip.
                    restoreCurveSelection();
                    commitChanges();
                }
            });
        } else {
            curveAdapter.setSelectedPosition(index);
            selectedIndex = index;
            currentCurve = info.name;
            applyCurvePreset(currentCurve, index, info.filePath);
        }
    }

    /**
     * Plays the selected asset's own time range from start to end, posted to the main thread; it
     * returns silently without an editor or selected asset.
     */
    private void seekToAssetStart() {
        TemplateEditor editor = editorContext.getEditor();
        MediaAsset asset = getSelectedAsset();
        if (editor == null || asset == null) {
            return;
        }

        TimeRange range = editor.getAssetTimeRange(asset);
        MainHandler.getInstance().postOnMain(() -> applyRange(editor, range));
    }

    /**
     * Asset times are rebound before the item views, playhead and thumbnails that show them are
     * refreshed, and a ResetCompositionEvent then announces the composition.
     */
    private void refreshComposition() {
        getComposition().rebindAllRelativeAssetTme();
        getTimelineController().releaseEditor();
        refreshItemViews();
        editCallback.seekTo(getCurrentTime(), false);
        bindThumbnailTouch();
        editCallback.refresh();
        refreshThumbs();
        getEventBus().post(new ResetCompositionEvent(getComposition()));
    }

    private void bindListeners() {
        if (getSelectedAsset() != null) {
            // The ruler starts at the asset's speed before listeners attach; speed 2.5 becomes
            // 115.
            float firstScale = speedToRuler(getSelectedAsset().speed);
            rulerView.setFirstScale(firstScale);
        }

        useForAllView.setOnClickListener(this::onUseForAllClick);
        changeVoiceView.setOnClickListener(this::onChangeVoiceClick);

        // Tick labels show one decimal below 1x and whole numbers from 1x; the live value shows
        // two decimals below and one above, so raw 55 reads 0.55x and raw 115 reads 2.5x.
        rulerView.setDisplayHandler(new RulerView.DisplayFormatter() {
            @Override
            public String formatScale(float raw) {
                float speed = rulerToSpeed(raw);
                if (raw < 100) {
                    return String.format(Locale.getDefault(), "%.1fx", speed);
                }
                return String.format(Locale.getDefault(), "%.0fx", speed);
            }

            @Override
            public String formatValue(float raw) {
                float speed = rulerToSpeed(raw);
                if (raw < 100) {
                    return String.format(Locale.getDefault(), "%.2fx", speed);
                }
                return String.format(Locale.getDefault(), "%.1fx", speed);
            }
        });

        rulerView.setOnChooseResultListener(new RulerView.ChooseResultListener() {
            private void playFromCurrentTime() {
                getTimelineController().playTimeline(getCurrentTime(), getTimeline().getDuration());
            }

            @Override
            public void onScrollStart() {
                if (editorContext.isPlaying()) {
                    getEventBus().post(new PauseEvent());
                }
            }

            @Override
            public void onChooseResult(float value) {
                refreshSpeed();
                // Playback resumes from the playhead to the timeline's end after 250 ms.
                MainHandler.getInstance().postOnMainDelayed(this::playFromCurrentTime, 250);
            }

            @Override
            public void onScrolling(float unused) {
                // Pauses through editTarget while dragging, whereas onScrollStart posts a
                // PauseEvent.
                if (editTarget != null && editorContext.isPlaying()) {
                    editTarget.pause();
                }
            }
        });

        curveAdapter.setOnItemClickListener(this::onCurvePresetClick);
        // Needs curvePresets and curveAdapter, so setupCurveList must have run first.
        restoreCurveSelection();
    }

    // Inverse of rulerToSpeed.
    private float speedToRuler(float speedVal) {
        // Below 1x the result is speed times 100, kept fractional, e.g. 0.55 gives 55. From 1x,
        // 2.5 gives 250, then 100 + (2 - 1) * 10 = 110 plus 50 / 10 = 5, so 115; only one decimal
        // of speed survives.
        float value = speedVal * 100;
        if (value >= 100) {
            int factor = (int) value;
            value = 100 + (factor / 100 - 1) * 10;
            value += factor % 100 / 10;
        }
        return value;
    }

    /**
     * A curve replaces the constant speed: speed is reset to 1.0, and an empty string clears the
     * asset's BezierSpeed while any other string stores parsed points, preset index and file path.
     * Playback stops first, and it returns silently without an editor, asset or clip.
     */
    private void applyCurvePreset(String curveData, int index, String filePath) {
        MediaAsset asset = getSelectedAsset();
        TemplateEditor editor = editorContext.getEditor();

        if (editor == null || asset == null) {
            return;
        }

        editor.stopPlaybackIfActive();
        NvsClip nvsClip = editor.getVideoClip(asset);
        if (nvsClip == null) {
            return;
        }
        reportEdit("速度");
        List<SpeedPoint> points = parseCurvePoints(curveData);
        asset.speed = 1.0f;

        if (curveData.isEmpty()) {
            asset.setBezierSpeed(null);
        } else {
            MediaAsset.BezierSpeed bezier = new MediaAsset.BezierSpeed();
            bezier.update(points);
            bezier.index = index;
            bezier.name = filePath;
            asset.setBezierSpeed(bezier);
        }

        // The asset's voice flag is passed negated; commitChanges then pushes the asset and
        // replays its range.
        nvsClip.changeCurvesVariableSpeed(curveData, !asset.isChangVoice);
        commitChanges();
    }

    @Override
    public void handleEvent(BaseEvent type) {
        super.handleEvent(type);
        if (type instanceof SelectedAsset) {
            MediaAsset mediaAsset = ((SelectedAsset) type).selectedMediaAsset;
            // rulerView is null until showEditView has built the panel; otherwise the ruler jumps
            // to the newly selected asset's speed.
            if (mediaAsset != null && rulerView != null) {
                float firstScale = speedToRuler(mediaAsset.speed);
                rulerView.setFirstScale(firstScale);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showEditView(SelectedAsset selected) {
        super.showEditView(selected);
        if (contentView == null) {
            return;
        }

        if (getSelectedAsset() == null) {
            return;
        }

        // Captured on opening; close() puts the ruler back to this speed.
        speed = getSelectedAsset().getSpeed();
        changeVoice = getSelectedAsset().isChangVoice;
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }

            @Override
            public void close() {
                float firstScale = speedToRuler(speed);
                rulerView.setFirstScale(firstScale);
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }
        });
        // Order matters: views are found first, toggles reset selectedIndex, presets load before
        // bindListeners attaches the preset handler, and the tab listener is bound before
        // checkCurveMode so the container switch fires.
        initViews();
        refreshToggles();
        setupCurveList();
        bindModeListener();
        bindListeners();
        checkCurveMode();
    }
}
