/*
 * Places a text entity on its timeline track. bindModel turns the entity's time range into
 * spanStart and spanEnd and sizes the leading space and the label. getCenterView builds the
 * single-line label that bindModel then fills with the text. The base class's updateView calls
 * getCenterView once, before the first bindModel, so the label exists when the text is set.
 */
package com.aldatro.video.ui.edit.view.subtrack;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;

import app.editor2.EditorItemType;
import app.editor2.EffectThumbResolver;

import display.DensityUtils;

/**
 * Timeline item for a text entity: placed over the text's show time, labelled with its text.
 */
public class TxtSubToolItemView extends SubToolItemView<VideoTextEntity> {
    /**
     * Created once and reused by every later getCenterView call.
     */
    private TextView centerTextView;

    public TxtSubToolItemView(Context context, VideoTextEntity item) {
        super(context, item);
    }

    @Override
    public void bindModel() {
        if (model == null) {
            return;
        }
        TimeRange range = model.getTimeRange();
        // Without a time range, the span and both widths keep their previous values.
        if (range != null) {
            spanStart = range.getStartTimeL();
            spanEnd = spanStart + range.getDurationL();
            setLeftSpaceWidth(ScreenUtils.scaleToInt(spanStart, getContext()));
            // A start before zero shortens the label by that amount, while the left space is
            // clamped to zero by the base class: start -2 s with duration 5 s gives a label that
            // spans 3 s.
            setCenterWidth(ScreenUtils.scaleToInt(range.getDurationL() + (spanStart > 0 ? 0 : spanStart), getContext()));
        }
        if (centerTextView != null) {
            centerTextView.setText(model.getText());
        }
    }

    @Override
    public View getCenterView() {
        // Builds the label only once, but the styling below is reapplied on every call.
        if (centerTextView == null) {
            centerTextView = new TextView(getContext());
        }
        centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        centerTextView.setGravity(Gravity.CENTER_VERTICAL);
        centerTextView.setLines(1);
        centerTextView.setBackgroundResource(EffectThumbResolver.Companion.getUnselectedThumbRes(EditorItemType.TEXT));
        centerTextView.setTextColor(getResources().getColor(R.color.color_white));
        centerTextView.setPadding(DensityUtils.dpToPx(getContext(), 10), 0, 0, 0);
        centerTextView.setEllipsize(TextUtils.TruncateAt.END);
        return centerTextView;
    }
}
