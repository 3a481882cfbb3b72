/*
 * Opens the speed-curve editor for the selected asset and binds the curve view with the given
 * points, name and index. The view's callbacks are routed so that each edit is reported under a
 * speed label, while "applied" events go to a callback set from outside. The asset's range starts
 * playing once binding is done. Because this handler always installs a callback on the view, the
 * view itself never replays after a commit; replay after a commit is up to the outer callback.
 */
package com.aldatro.video.ui.edit.helper.Speed;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;

import curve.SpeedPoint;
import editor.EditorContext;
import timeline.TimelinePresenter;

import java.util.List;

public class SpeedEditHandler<T> extends TimelineEditHandler<T> {
    private List<SpeedPoint> originalPoints;
    private List<SpeedPoint> points;
    private EditChangeSpeedCurveView curveView;
    private String name;
    private EditChangeSpeedCurveView.ChangeSpeedCallback callback;
    private int index;

    public SpeedEditHandler(EditorContext timelineHost, RelativeLayout contentView, TimelinePresenter<T> timelinePresenter) {
        super(timelineHost, contentView, timelinePresenter);
    }

    /**
     * Plays the selected asset's span on the timeline, and does nothing without an editor or a
     * selection.
     */
    private void playAssetRange() {
        TemplateEditor templateEditor = editorContext.getEditor();
        MediaAsset selectedMediaAsset = getSelectedAsset();
        if (templateEditor == null || selectedMediaAsset == null) {
            return;
        }
        TimeRange timeRange = templateEditor.getAssetTimeRange(selectedMediaAsset);
        templateEditor.playTimeline(timeRange.getStartTimeL(), timeRange.getEndTimeL());
    }

    @SuppressLint("SetTextI18n")
    public void bindSpeedEditor(
            SelectedAsset selectedAsset,
            List<SpeedPoint> points,
            List<SpeedPoint> originalPoints,
            String name,
            int index
    ) {
        // The edit view is shown before the curve view is looked up in contentView.
        super.showEditView(selectedAsset);
        this.points = points;
        this.originalPoints = originalPoints;
        this.name = name;
        this.index = index;
        // The arguments are stored even when binding stops here for lack of a content view or
        // selection.
        if (this.contentView == null) return;
        if (getSelectedAsset() == null) return;
        curveView = contentView.findViewById(R.id.edit_view);
        curveView.bind(editorContext, index, selectedAsset.selectedMediaAsset, points, originalPoints, name);
        curveView.setChangeSpeedCallback(new EditChangeSpeedCurveView.ChangeSpeedCallback() {
            public void onCurveEdited() {
                reportEdit("速度");
            }

            // Forwarded only if setCallback has been called; the field is read when the event
            // fires, so setting it after bind still takes effect.
            public void onCurveApplied() {
                if (callback != null) {
                    callback.onCurveApplied();
                }
            }
        });
        // Playback starts as soon as the editor opens, independently of any curve commit.
        playAssetRange();
    }

    public void setCallback(EditChangeSpeedCurveView.ChangeSpeedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.edit_curve_view_layout;
    }
}
