/*
 * Draws one video effect as a bar on the sub-track timeline. bindModel turns the effect's time
 * range into a left offset and a bar width in pixels and puts the effect name on the bar.
 * getCenterView builds the single-line text view that forms the bar itself.
 */
package com.aldatro.video.ui.edit.view.subtrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.utils.ScreenUtils;

import app.editor2.EffectThumbResolver;
import app.editor2.EditorItemType;

import display.DensityUtils;

public class EffectSubToolItemView<T extends VideoEffects> extends SubToolItemView<VideoEffects> {


    private TextView centerTextView;

    public EffectSubToolItemView(Context context, VideoEffects item) {
        super(context, item);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindModel() {
        if (model != null) {
            if (model.range != null) {
                // The range is normalised by formatNvTimeRange first. Start goes into spanStart and start
                // plus duration into spanEnd, and both widths pass through scaleToInt to match the
                // timeline scale.
                TimeRange tr = TimeRange.formatNvTimeRange(model.range);
                spanStart = tr.getStartTimeL();
                spanEnd = spanStart + tr.getDurationL();
                setLeftSpaceWidth(ScreenUtils.scaleToInt(spanStart, getContext()));
                setCenterWidth(ScreenUtils.scaleToInt(tr.getDurationL(), getContext()));
            }

            // The name is set only after getCenterView has created the text view; before that, the
            // call is skipped.
            if (centerTextView != null && model != null) {
                centerTextView.setText(model.getName());
            }
        }

    }

    @Override
    public View getCenterView() {
        if (centerTextView == null) {
            centerTextView = new TextView(getContext());
        }
        centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        centerTextView.setGravity(Gravity.CENTER_VERTICAL);
        centerTextView.setLines(1);
        centerTextView.setBackgroundResource( EffectThumbResolver. Companion.getUnselectedThumbRes(EditorItemType.EFFECT));
        centerTextView.setTextColor(getResources().getColor(R.color.color_white));
        centerTextView.setPadding(DensityUtils.dpToPx(getContext(), 10), 0, 0, 0);
        centerTextView.setEllipsize(TextUtils.TruncateAt.END);

        return centerTextView;
    }
}
