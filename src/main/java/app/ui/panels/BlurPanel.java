/*
 * Binds a seek bar to the blur factor of the composition's background, keeping a percent label and
 * two weighted spacer labels in step with the thumb. The stored factor runs from 0 to 1, while the
 * bar and labels use 0 to 100. bind() reads the factor, turns on realtime blur and installs a
 * listener that writes the committed value back. That listener then schedules a delayed timeline
 * refresh.
 */
package app.ui.panels;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.edit.handler.BackgroundCanvasHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.widget.BubbleSeekBar;

import util.MainHandler;

public class BlurPanel {
    protected JFTBaseActivity activity;
    protected View root;
    private BubbleSeekBar seekBar;
    private TextView startLabel,endLabel,centerLabel;
    private FactorListener listener;
    private BackgroundCanvasHandler editHandler;

    /**
     * Commits, then redraws the timeline. It is kept as a single instance so removeCallbacks can
     * cancel a pending run.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            editHandler.getTimelineController().refreshAndCommit();
            editHandler.getTimelineController().refreshTimeline();
        }
    };

    public BlurPanel(JFTBaseActivity activity, View root,BackgroundCanvasHandler editHandler,FactorListener listener) {
        this.activity = activity;
        this.root = root;
        this.listener=listener;
        this.editHandler=editHandler;
    }

    @SuppressLint("SetTextI18n")
    private void updateLabels(float factor) {
        // Start and end labels split the row by weight so the centre label sits under the thumb;
        // factor 30 gives weights 30 and 70.
        LinearLayout.LayoutParams start=(LinearLayout.LayoutParams)startLabel.getLayoutParams();
        start.weight=factor;
        startLabel.setLayoutParams(start);
        LinearLayout.LayoutParams end=(LinearLayout.LayoutParams)endLabel.getLayoutParams();
        end.weight=100-factor;
        endLabel.setLayoutParams(end);
        // This replaces the unrounded text that callers set just before, so 42.7 shows as 42%.
        centerLabel.setText((int)factor+"%");
    }

    public void bind() {
        startLabel= root.findViewById(R.id.tv_start);
        centerLabel=root.findViewById(R.id.tv_center);
        endLabel=root.findViewById(R.id.tv_end);
        seekBar = root.findViewById(R.id.bubbleSeekBar);
        MediaAssetsComposition.BackgroundEnv backgroundEnv = editHandler.getComposition().getBackgroundEnv();
        // A stored factor of 0.35 becomes progress 35.
        seekBar.setProgress(backgroundEnv.getFactor()*100);
        centerLabel.setText(""+backgroundEnv.getFactor()*100);
        updateLabels(backgroundEnv.getFactor()*100);
        backgroundEnv.realtimeBlur = true;

        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressCommitted(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressCommitted(bubbleSeekBar, progress, progressFloat);
                if(listener!=null){
                    // The listener receives the 0 to 100 value, while the composition stores it
                    // divided by 100.
                    listener.onFactorChanged(progressFloat);
                }
                backgroundEnv.factor = progressFloat / 100f;
                // Cancelling before posting collapses rapid commits into one refresh 10 ms after
                // the last one.
                MainHandler.getInstance().removeCallbacks(refreshTask);
                MainHandler.getInstance().postOnMainDelayed(refreshTask, 10);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                centerLabel.setText(""+progressFloat);
                updateLabels(progressFloat);
            }

            @Override
            public void onProgressSettled(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressSettled(bubbleSeekBar, progress, progressFloat, fromUser);
            }
        });

         // Refreshes the timeline once on bind, without committing.
         editHandler.getTimelineController().refreshTimeline();
    }

    public interface FactorListener {
        void onFactorChanged(float factor);
    }
}
