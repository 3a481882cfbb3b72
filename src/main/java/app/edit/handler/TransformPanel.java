/*
 * Edits a scale value through an indicator seek bar seeded with the scale passed to the
 * constructor. Touching the bar stops active playback. Releasing it stores the new scale, posts an
 * empty selection on the event bus, and asks the host to apply the scale and report the change.
 * The apply button closes the panel through CloseListener, which only removes the view.
 */
package app.edit.handler;

import android.view.View;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class TransformPanel  <T extends TransformPanel.Host> extends TimelineEditHandler<T> {
    /**
     * The current scale. It comes from the constructor and is replaced by the bar's value on each
     * release.
     */
    private double scaleValue;

    public TransformPanel(EditorContext editorContext, RelativeLayout parent, double scale, TimelinePresenter<T> p) {
        super(editorContext, parent, p);
        scaleValue = scale;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_book_transform;
    }

    @Override
    public void showEditView(final SelectedAsset selectedAsset) {
        super.showEditView( selectedAsset);

        contentView.findViewById(R.id.iv_sure_apply) .setOnClickListener(this::onSureClicked);
        IndicatorSeekBar bubbleSeekBar= contentView.findViewById(R.id.bubbleSeekBar);
        // One decimal place, so the bar reports values such as 1.5.
        bubbleSeekBar.setDecimalScale(1);

        bubbleSeekBar.setProgress((float) scaleValue);
        bubbleSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // Playback is stopped only when a player exists and is playing.
                if (null != editorContext.getPlayer()) {
                    if (editorContext.isPlaying()) {
                        editorContext.getPlayer().stopPlaybackIfActive();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                scaleValue = seekBar.getProgressFloat();
                refreshView(false);
                // The empty selection is posted before the host applies the scale.
                getEventBus().post(SelectedAsset.createEmpty());

                if (null != editTarget){
                    editTarget.applyScale(scaleValue);
                }
                refreshView(false);
                resetEditor();
                if (null != editTarget){
                    editTarget.onTransformChanged();
                }
            }
        });

        bubbleSeekBar.setIndicatorTextFormat("${PROGRESS}s");
    }

    private void onSureClicked(View view) {
        if (null == editTarget) {
            return;
        }
        closeWithPreviewOff(new CloseListener(this));

    }

    /**
     * Close callback that only clears the callback and detaches the view; it writes nothing back.
     */
    static class CloseListener implements TimelineEditHandler.EditCallback
    {
        final TransformPanel panel;
        CloseListener(TransformPanel panel)
        {
            this.panel =  panel;
        }
        @Override
        public void onConfirm() {
            panel.setEmptyCloseCallback();
        }

        @Override
        public void close() {
            panel.parentLayout.removeView(panel.contentView);
            panel.setEmptyCloseCallback();
        }
    }
    public interface Host extends EditorListener
    {
        /**
         * Receives the scale on every bar release; onTransformChanged follows after the editor is
         * reset.
         */
        void applyScale(double scale);
        void onTransformChanged();
    }
}
