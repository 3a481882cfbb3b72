/*
 * Hosts a speed-curve editor for one media asset: it relays gestures from the embedded curve view
 * into a working list of speed points, and it writes that list back to the asset and its video
 * clip. applyChanges works in two modes. While a drag is under way it only seeks the player and
 * timeline to the dragged spot. Otherwise it commits the curve, refreshes the duration labels and
 * either notifies the callback or replays the asset's range. A timeline subscription runs the
 * mapping the other way, turning playhead positions back into curve progress. bind must run before
 * any listener fires, because the listeners read timelineHost, asset and points.
 */
package com.aldatro.video.ui.edit.helper.Speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.editor.TemplateEditor;
import app.editor.TemplateTimelineRenderer;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsVideoClip;

import curve.BezierUtils;
import curve.SpeedPoint;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import log.Logger;
import editor.EditorContext;
import util.MainHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class EditChangeSpeedCurveView extends RelativeLayout {
    private LinearLayout timeSpeedLayout;
    private TextView timeText, changeTimeText, pointText;
    private ImageView addPointImage;
    private ConstraintLayout addPointLayout;
    private CustomCurveSpeedView curveView;
    TextView titleText;
    private TextView resetButton;
    private MediaAsset asset;
    /**
     * Private copy of the curve as it was bound, refilled on each bind, so a reset restores it
     * even after the working list has been edited.
     */
    private List<SpeedPoint> originalPoints;
    /**
     * The caller's own list, kept by reference, so inserts, deletes and drags are visible to
     * whoever passed it in.
     */
    private List<SpeedPoint> points;
    private EditorContext timelineHost;
    private ConstraintLayout.LayoutParams startLayoutParams, endLayoutParams;
    /**
     * Set only by updateAddDeleteButton; it stays NO until the curve view first reports a
     * selection change.
     */
    private EditMode mode = EditMode.NO;
    /**
     * Position along the curve as a fraction of the clip, in curve coordinates. Drags, progress
     * callbacks and timeline updates write it, and insertPoint uses it as the x of a new point.
     */
    private float progress = 0;
    /**
     * A value of -1 means no point is selected; 0 and the last index are the fixed endpoints.
     */
    private int selectedIndex = 0;
    private int index;
    private String name;
    private ChangeSpeedCallback changeCallback;
    protected CompositeDisposable subscription = new CompositeDisposable();
    private Disposable timelineSubscription;
    /**
     * True between a drag and the next release or point change. It makes onCurveReleased skip the
     * commit and makes applyChanges seek instead of commit.
     */
    private boolean dragging = false;

    public EditChangeSpeedCurveView(Context context) {
        this(context, null);
    }

    public EditChangeSpeedCurveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        bindListeners();
    }

    protected void bindListeners() {
        resetButton.setOnClickListener(new DebouncedClickListener(this::resetPoints));
        addPointLayout.setOnClickListener(new DebouncedClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case ADD:
                        insertPoint();
                        break;
                    case DELETE:
                        deletePoint();
                        break;
                    default:
                        break;
                }
            }
        }));
    }

    /**
     * Does nothing before bind. Otherwise it copies the bound curve back into the shared list,
     * commits it, then redraws.
     */
    private void resetPoints(View view) {
        if (points == null) {
            return;
        }
        points.clear();
        points.addAll(originalPoints);
        applyChanges();
        curveView.setPoints(points);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void setupCurveView() {
        // Points are loaded before the callback is installed, so loading cannot trigger a commit.
        curveView.loadPoints(points);
        curveView.setCustomCurveCallBack(new CustomCurveSpeedView.CurveCallback() {
            public void onCurveStart() {
                refreshTimeline();
            }

            public void onProgressChanged(float progress) {
                EditChangeSpeedCurveView.this.progress = progress;
                dragging = false;
            }

            // An index past the end of the list is ignored. The point is replaced without
            // committing; the commit waits for onCurveReleased.
            public void onPointChanged(int index, float time, float value) {
                Logger.debug(TAG, "time: " + time + "  speed: " + value);
                if (points.size() > index) {
                    points.set(index, new SpeedPoint(time, value));
                }
                dragging = false;
            }

            // Maps progress to clip time and then to a timeline position. For example, with start
            // 1,000,000, duration 4,000,000 and progress 0.25, clipTime is 2,000,000, which the
            // clip's variable-speed mapping converts before seeking. The posted runnable reads the
            // field, so a newer drag value that arrives before it runs wins.
            public void onCurveDragged(float progress) {
                EditChangeSpeedCurveView.this.progress = progress;
                dragging = true;
                TemplateEditor editor = timelineHost.getEditor();
                if (editor == null || asset == null) {
                    return;
                }
                NvsVideoClip nvsVideoClip = editor.getVideoClip(asset);
                if (nvsVideoClip == null) {
                    return;
                }
                MainHandler.getInstance().postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        TimeRange timeRange = asset.range;
                        long clipTime = (long) (timeRange.getStartTimeL() + timeRange.getDurationL() * EditChangeSpeedCurveView.this.progress);
                        long sourceTime = nvsVideoClip.GetTimelinePosByClipPosCurvesVariableSpeed(clipTime);
                        editor.seekTo(sourceTime);
                        timelineHost.seekTimeline(sourceTime);
                    }
                });
            }

            public void onSelectedIndexChanged(int index) {
                if (selectedIndex != index) {
                    selectedIndex = index;
                    updateAddDeleteButton();
                }
            }

            // A release straight after a drag only clears the flag; any other release commits the
            // curve and redraws it.
            public void onCurveReleased() {
                if (dragging) {
                    dragging = false;
                    return;
                }
                applyChanges();
                curveView.setPoints(points);
            }
        });
        curveView.setOnTouchListener((view, event) -> onCurveTouch(view, event));
    }

    /**
     * While a finger is on the curve, the parent is stopped from stealing the gesture; it is
     * allowed again on ACTION_UP. Returning false lets the curve view still handle the event.
     */
    private static boolean onCurveTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.curveSpeedView) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() ==  MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }

    /**
     * Inverse of the drag mapping. For example, a clip position of 3,000,000 with trimIn 1,000,000
     * and duration 4,000,000 gives a linear fraction of 0.5, which the curve view converts to
     * curve progress. Failures are logged rather than thrown.
     */
    private void updateProgressFromTimeline(Long seekTime) {
        try {
            TemplateTimelineRenderer renderer = timelineHost.getEditor();
            if (renderer != null && asset != null) {
                NvsClip clip = renderer.getVideoClip(asset);
                if (clip == null)
                    return;
                long timelinePoint = clip.GetClipPosByTimelinePosCurvesVariableSpeed(seekTime);
                long trimIn = clip.getTrimIn();
                double targetProgress = 1.0f * (timelinePoint - trimIn) / asset.range.getDurationL();
                this.progress = curveView.toCurveProgress((float) targetProgress);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private static final String TAG = "EditChangeSpeedCurveView";

    protected void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.edit_change_curve_view_layout, this);
        timeText = view.findViewById(R.id.time);
        changeTimeText = view.findViewById(R.id.change_time);
        addPointImage = view.findViewById(R.id.add_point);
        pointText = view.findViewById(R.id.point_text);
        curveView = view.findViewById(R.id.curveSpeedView);
        titleText = view.findViewById(R.id.tv_title);
        resetButton = view.findViewById(R.id.reset_curve_speed);
        timeSpeedLayout = view.findViewById(R.id.time_speed_layout);
        addPointLayout = view.findViewById(R.id.add_point_layout);
        titleText.setText("自定义");
        // Wrap-content params pinned to the parent's start edge and end edge respectively.
        startLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        startLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        endLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        endLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
    }

    /**
     * Each bind reloads the curve view, relabels it and resubscribes to the timeline.
     */
    public void bind(EditorContext timelineHost, int index, MediaAsset asset, List<SpeedPoint> points, List<SpeedPoint> originalPoints, String name) {
        this.timelineHost = timelineHost;
        if (this.originalPoints == null) this.originalPoints = new ArrayList<>();
        else this.originalPoints.clear();
        if (this.points == null) this.points = new ArrayList<>();
        this.originalPoints.addAll(originalPoints);
        this.points = points;
        this.name = name;
        this.index = index;
        this.asset = asset;
        titleText.setText(name);
        setupCurveView();
        updateTimeLabels();
        // Each bind replaces the previous seek subscription. It is disposed when the view is
        // detached.
        observeTimeline();
    }

    /**
     * Called when a curve gesture begins, so playback does not fight the user's edit.
     */
    private void refreshTimeline() {
        TemplateEditor editor = timelineHost.getEditor();
        if (editor == null) {
            return;
        }
        editor.stopPlaybackIfActive();
    }

    /**
     * Shows the source duration and the duration after speed change, each rounded to one decimal.
     * Every call adds a fresh one-shot layout listener that unregisters itself before calling
     * onLayoutReady.
     */
    private void updateTimeLabels() {
        if (asset == null || timeText == null || changeTimeText == null) {
            return;
        }
        double duration = roundToOneDecimal(asset.range.getDuration());
        double compositedTime = roundToOneDecimal(asset.getCompositedTime(timelineHost.getEditor()));
        timeText.setText("时长" + NumberFormat.getInstance().format(duration) + "s");
        changeTimeText.setText(NumberFormat.getInstance().format(compositedTime) + "s");
        addPointLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                addPointLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                onLayoutReady();
            }
        });
    }

    private void onLayoutReady() {
    }

    /**
     * BigDecimal(double) keeps the exact binary value, so 2.25 becomes 2.3 but 0.15, stored
     * slightly below, becomes 0.1. A null argument fails on unboxing.
     */
    private double roundToOneDecimal(Double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(1, RoundingMode.HALF_UP); // 设置小数位数为1，并使用四舍五入法则
        return bd.doubleValue();
    }

    private void observeTimeline() {
        // CompositeDisposable.remove also disposes the old subscription, so only one seek listener
        // stays active.
        if (timelineSubscription != null) subscription.remove(timelineSubscription);
        timelineSubscription = timelineHost.observeTime(position -> updateProgressFromTimeline(position));
        subscription.add(timelineSubscription);
    }

    /**
     * Finds the first segment whose x-range contains progress. For example, with points at x 0,
     * 0.5 and 1 and progress 0.7, nextIndex is 2 and the new point goes between them. nextIndex
     * stays below 1 when fewer than two points exist or progress lies outside every segment.
     */
    private void insertPoint() {
        int nextIndex = -1;
        for (int i = 0; i < points.size() - 1; i++) {
            if (progress >= points.get(i).controlPoint && progress <= points.get(i + 1).controlPoint) {
                nextIndex = i + 1;
                break;
            }
        }
        if (nextIndex < 1) return;
        double solveX = BezierUtils.solveT(progress, points.get(nextIndex - 1), points.get(nextIndex));
        // A NaN or infinite solution leaves the curve unchanged.
        if (!Double.isNaN(solveX) && !Double.isInfinite(solveX)) {
            float newValue = (BezierUtils.toFloat(solveX));
            points.add(nextIndex, new SpeedPoint(progress, newValue));
            curveView.setPoints(points);
            applyChanges();
        }
    }

    /**
     * Returns quietly when no editor, asset or clip is available. Playback is stopped before
     * either branch.
     */
    private void applyChanges() {
        TemplateEditor templateEditor = timelineHost.getEditor();
        if (templateEditor == null || asset == null) {
            return;
        }
        templateEditor.stopPlaybackIfActive();
        NvsClip videoClip = templateEditor.getVideoClip(asset);
        if (videoClip == null) return;
        if (this.dragging) {
            // 如果拖动，到对应位置
            TimeRange timeRange = asset.range;
            long startTime = timeRange.getStartTimeL();
            long clipTime = (long) (startTime + timeRange.getDurationL() * progress);
            long sourceTime = videoClip.GetTimelinePosByClipPosCurvesVariableSpeed(clipTime);
            templateEditor.seekTo(sourceTime);
            timelineHost.seekTimeline(sourceTime);
        } else {
            if (changeCallback != null) {
                changeCallback.onCurveEdited();
            }
            // An emptied list clears the asset's curve rather than storing an empty one.
            if (points.isEmpty()) {
                asset.setBezierSpeed(null);
            } else {
                MediaAsset.BezierSpeed bezierSpeed = new MediaAsset.BezierSpeed();
                bezierSpeed.update(points);
                bezierSpeed.index = index;
                bezierSpeed.name = name;
                asset.setBezierSpeed(bezierSpeed);
            }
            // When no curve is set, an empty string is passed.
            videoClip.changeCurvesVariableSpeed(asset.getBezierSpeed() != null ? asset.getBezierSpeed().formatPoints() : "", !asset.isChangVoice);
            updateTimeLabels();
            // A registered callback replaces the automatic replay of the asset's range.
            if (changeCallback != null) {
                changeCallback.onCurveApplied();
                return;
            }
            TimeRange timeRange = templateEditor.getAssetTimeRange(asset);
            MainHandler.getInstance().postOnMain(new Runnable() {
                @Override
                public void run() {
                    templateEditor.playTimeline(timeRange.getStartTimeL(), timeRange.getEndTimeL());
                }
            });
        }
    }

    /**
     * Endpoints are tested first, so with an empty list size - 1 equals -1 and the mode becomes NO
     * rather than ADD. In NO mode the icon and text keep whatever the last mode set.
     */
    private void updateAddDeleteButton() {
        if (selectedIndex == 0 || selectedIndex == points.size() - 1) {
            mode = EditMode.NO;
            addPointLayout.setAlpha(1);
        } else if (selectedIndex == -1) {
            mode = EditMode.ADD;
            addPointLayout.setAlpha(1);
            addPointImage.setImageResource(R.drawable.icon_add_mini);
            pointText.setText("添加点");
        } else {
            mode = EditMode.DELETE;
            addPointLayout.setAlpha(1);
            addPointImage.setImageResource(R.drawable.icon_delete_point);
            pointText.setText("删除点");
        }
    }

    private void deletePoint() {
        // Endpoints and the "nothing selected" state cannot be deleted.
        if (selectedIndex == 0 || selectedIndex == -1 || selectedIndex == points.size() - 1) return;
        points.remove(selectedIndex);
        curveView.setPoints(points);
        applyChanges();
    }

    private enum EditMode {
        ADD,
        DELETE,
        NO
    }

    /**
     * Drops clicks that come within 500 ms of the last delivered one. The timestamp is taken after
     * the listener returns, so a slow handler widens the window: a click delivered at 1000 that
     * finishes at 1100 blocks a click at 1550 but not one at 1650.
     */
    public static class DebouncedClickListener implements View.OnClickListener {
        private final OnClickListener listener;
        private long lastClickTime = 0;
        private long intervalMillis = 500;

        public DebouncedClickListener(OnClickListener clickListener) {
            this.listener = clickListener;
        }

        @Override
        public void onClick(View view) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= intervalMillis) {
                listener.onClick(view);
                lastClickTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resubscribes only if bind has run and no live subscription exists.
        if (timelineHost != null && timelineSubscription == null) observeTimeline();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the seek subscription added by bind; it is restored on reattach.
        subscription.clear();
        // Clearing the handle is what lets onAttachedToWindow subscribe again.
        timelineSubscription = null;
    }

    public void setChangeSpeedCallback(ChangeSpeedCallback callback) {
        this.changeCallback = callback;
    }

    /**
     * onCurveEdited fires before a commit is written, and onCurveApplied fires after it.
     */
    public interface ChangeSpeedCallback {
        void onCurveEdited();

        void onCurveApplied();
    }
}
