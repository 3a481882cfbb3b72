/*
 * Edits the opacity of the selected text, or of the selected asset's video adjustment when no text
 * is selected, through a 0 to 100 seek bar. showEditView loads the current value into the seek
 * bar. Each seek step then writes the scaled value back, has the timeline controller redraw the
 * text or refresh the asset, and resets the editor.
 */
package app.overlay;

import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.meicam.sdk.NvsStreamingContext;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import editor.EditorContext;
import timeline.TimelinePresenter;

public class OpacityHandler<T> extends TimelineEditHandler<T> {

    /**
     * Opacity as a fraction from 0 to 1; stays at 1 until showEditView reads a value.
     */
    private float opacity = 1;

    public OpacityHandler(EditorContext editorContext, RelativeLayout rootView, TimelinePresenter<T> timelinePresenter) {
        super(editorContext, rootView, timelinePresenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_alpha_layout;
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        if (getSelectedText() != null) {
            opacity = getSelectedText().getTextAlpha();
        }

        IndicatorSeekBar bubbleSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // Text alpha takes priority; the asset's video opacity is read only when no text is
        // selected.
        if (getSelectedText() == null) {
            opacity = (float) getSelectedAsset().videoAdjust.getOpacity();
        }
        // Scales the fraction to seek bar progress, e.g. opacity 0.35 becomes 35.
        float progress = opacity * 100;
        bubbleSeekBar.setProgress(progress);
        bubbleSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (getSelectedText() != null) {
                    // Divides the progress back to a fraction, e.g. 50 becomes 0.5, before the
                    // text entity is redrawn.
                    getSelectedText().setTextAlpha(seekParams.progressFloat / (float) 100.0);
                    getTimelineController().updateTextEntity(getSelectedText(), true);
                } else {
                    // Stops the streaming context before the asset's opacity changes and the asset
                    // is refreshed.
                    NvsStreamingContext.getInstance().stop(4);
                    if (getSelectedAsset() != null) {
                        getSelectedAsset().videoAdjust.setOpacity(seekParams.progressFloat / (float) 100.0);
                        getTimelineController().refreshAsset(getSelectedAsset());
                    }
                }
                resetEditor();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar) {
                // Reports an edit once, when a drag begins, rather than on every seek step.
                reportEdit("");
            }
        });
    }

}
