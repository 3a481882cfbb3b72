/*
 * Edit panel for the selected watermark's opacity. showEditView looks up the watermark, sets the
 * seek bar from its alpha, and then updates the alpha while the user drags. Each drag step stores
 * the new alpha and schedules a redraw. Touching the bar first reports the edit once.
 */
package material;

import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import timeline.TimelinePresenter;

/**
 * Opacity of the selected watermark (WatermarkingHandler's action 41): one seek bar, 0 to 100,
 * sets the watermark's alpha, which the watermark filter reads on the next frame.
 */
public class MaterialPanel<T> extends TimelineEditHandler<T> {

    public MaterialPanel(EditorContext editorContext, RelativeLayout rootView, TimelinePresenter<T> timelinePresenter) {
        super(editorContext, rootView, timelinePresenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_alpha_layout;
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        final WatermarkingEntity entity = getWatermark();
        // Nothing can be edited when no watermark is selected or the layout is not inflated, so
        // the listener is left unset.
        if (entity == null || contentView == null) {
            return;
        }
        IndicatorSeekBar seekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // Alpha runs from 0 to 1 and the bar from 0 to 100, so an alpha of 0.35 shows as 35.
        seekBar.setProgress(entity.getAlpha() * 100);
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // The bar value is divided back down, so 35 is stored as 0.35.
                entity.setAlpha(seekParams.progressFloat / 100f);
                // A seek redraws the frame with the new alpha.
                scheduleTick(50);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                // Reported once when a drag begins, not on each seek step.
                reportEdit("不透明度");
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
            }
        });
    }
}
