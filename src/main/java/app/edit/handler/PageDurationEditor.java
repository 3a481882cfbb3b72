/*
 * Edits how long one timeline page lasts, from 0.2 to 20 seconds. showEditView picks the asset
 * under the playhead, reads its duration, and wires the checkbox, the confirm button and the seek
 * bar. Dragging only updates the labels and pageDuration. Releasing calls applyDurationToAssets,
 * which lays every asset of the composition back to back and rewrites the layers and text found on
 * each page. The listener then gets onDurationApplied and, after the editor is reset,
 * onDurationChanged.
 */
package app.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsClip;
import com.widget.BubbleSeekBar;

import java.util.List;

import log.Logger;
import editor.EditorContext;
import util.TimeFormatUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * T is bound to PageDurationListener so that editTarget can receive the two duration callbacks.
 */
public class PageDurationEditor<T extends PageDurationEditor.PageDurationListener> extends TimelineEditHandler<T> {
    /**
     * startLabel and endLabel act as weighted spacers around centerLabel, and their weights always
     * add up to 20.
     */
    private TextView startLabel, centerLabel, endLabel, durationLabel;
    /**
     * Checkbox state kept as 0 or 1; 1 makes a release apply the duration to every asset, not only
     * targetAsset.
     */
    private int applyToAll = 0;
    /**
     * Seconds shown and later applied; it stays 5 until showEditView finds an asset under the
     * playhead.
     */
    private float pageDuration = 5;
    /**
     * Asset under the playhead when the panel opened; it may be null, and then only apply-to-all
     * changes any duration.
     */
    private MediaAsset targetAsset;


    public PageDurationEditor(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(editorContext, parentLayout, presenter);
    }

    @SuppressLint("SetTextI18n")
    private void updateDurationViews(float seconds) {
        // Example: 5 s gives the start spacer weight 5 and the end spacer 15, so the center label
        // sits a quarter of the way along.
        float weight = seconds;
        // the minimum duration collapses the start spacer completely
        if (seconds == 0.2f)
            weight = 0;
        LinearLayout.LayoutParams startParams = (LinearLayout.LayoutParams) startLabel.getLayoutParams();
        startParams.weight = weight;
        startLabel.setLayoutParams(startParams);
        LinearLayout.LayoutParams endParams = (LinearLayout.LayoutParams) endLabel.getLayoutParams();
        endParams.weight = 20 - weight;
        endLabel.setLayoutParams(endParams);
        centerLabel.setText(seconds + "s");
        // Stored here so that the release handler applies the last dragged value.
        pageDuration = seconds;
        durationLabel.setText("当前页时长：" + seconds + "s");
    }

    private void applyDurationToAssets(float seconds, boolean all) {
        reportEdit("时长");
        try {
            double showTime = 0.0;
            // showTime is the running start of each asset in composition order; for example, 3 s
            // applied to all of three assets gives starts of 0, 3 and 6.
            for (MediaAsset m : getComposition().getAssets()) {
                NvsClip clip = getTimelineController().getVideoClip(m);
                // The midpoint of the clip's current in and out points is taken before anything is
                // rewritten, and it locates the layers and text of that page. For example, in 100
                // and out 300 give 200.
                long clipCenter = (clip.getOutPoint() + clip.getInPoint()) / 2;
                if (all) {
                    updateAssetRange(seconds, showTime, clipCenter, m);
                    showTime += seconds;
                } else if (m == targetAsset) {
                    updateAssetRange(seconds, showTime, clipCenter, m);
                    showTime += seconds;
                } else {
                    // Other assets keep their own duration but still get a new start, because an
                    // earlier page may have changed length.
                    updateAssetRange(m.range.duration, showTime, clipCenter, m);
                    showTime += m.range.duration;
                }
            }
            // The listener hears onDurationApplied after the first refresh, and onDurationChanged
            // only after the second refresh and the editor reset.
            refreshView(false);
            if (editTarget != null) {
                editTarget.onDurationApplied();
            }

            refreshView(false);
            resetEditor();
            if (editTarget != null) {
                editTarget.onDurationChanged();
            }
        } catch (Exception e) {
            Logger.error("handler", e.getMessage());
        }
    }

    /**
     * Sets the asset's duration, then gives each layer and text entity found at clipCenter the
     * same start and duration. A null list is skipped.
     */
    private void updateAssetRange(double duration, double showingTime, long clipCenter, MediaAsset m) {
        try {
            List<LayerAssetComposition> ls = getTimelineController().getLayersAtTime(clipCenter);
            List<VideoTextEntity> textEntityList = getTimelineController().getTextEntitiesAtTime(clipCenter);

            m.range.duration = duration;

            if (ls != null) {
                for (LayerAssetComposition lac : ls) {
                    lac.showingTime = showingTime;
                    lac.asset.range.duration = duration;
                }
            }

            if (textEntityList != null) {
                for (VideoTextEntity videoTextEntity : textEntityList) {
                    videoTextEntity.setTimeRange(new TimeRange(showingTime, duration));
                }
            }
        } catch (Exception e) {
            Logger.error("handler", e.getMessage());
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // If no asset is found, pageDuration keeps its previous value.
        targetAsset = getTimelineController().getAssetAtPosition(getCurrentTime());
        if (targetAsset != null) {
            // Integer division drops the remainder before conversion, e.g. 5499 / 1000 = 5.
            pageDuration = TimeFormatUtils.toSecondsFloat(targetAsset.range.getDurationL()/1000);
        }
        ImageView applyIcon = (ImageView) contentView.findViewById(R.id.iv_apply);
        contentView.findViewById(R.id.ll_apply_to_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyToAll == 0) {
                    applyIcon.setImageResource(R.drawable.icon_checkbox_selected);
                    applyToAll = 1;
                } else {
                    applyToAll = 0;
                    applyIcon.setImageResource(R.drawable.icon_checkbox_default);
                }
            }
        });

        // Confirm does not reapply the duration, since that already happened on release. It only
        // closes with preview off, and close also detaches the panel.
        contentView.findViewById(R.id.iv_sure_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (editTarget == null)
                    return;

                closeWithPreviewOff(new EditCallback() {
                    @Override
                    public void onConfirm() {
                        setEmptyCloseCallback();
                    }

                    @Override
                    public void close() {
                        parentLayout.removeView(contentView);
                        setEmptyCloseCallback();
                    }
                });
            }
        });

        BubbleSeekBar timeSeekBar = (BubbleSeekBar) contentView.findViewById(R.id.bubbleSeekBar);
        startLabel = (TextView) contentView.findViewById(R.id.tv_start);
        centerLabel = (TextView) contentView.findViewById(R.id.tv_center);
        endLabel = (TextView) contentView.findViewById(R.id.tv_end);
        durationLabel = (TextView) contentView.findViewById(R.id.tv_page_duration);

        // The labels assigned just above must exist before updateDurationViews runs. A page lasts
        // 0.2 s to 20 s, the range the labels' weights share.
        timeSeekBar.setMin(0.2f);
        timeSeekBar.setMax(20);
        timeSeekBar.setProgress(pageDuration);
        updateDurationViews(pageDuration);

        // The listener is registered after setProgress, so the initial value only updates the
        // labels and does not rewrite any assets.
        timeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressReleased(bubbleSeekBar, progress, progressFloat);
                // Uses pageDuration, which onProgressChanged set, rather than the released
                // progress value.
                applyDurationToAssets(pageDuration, applyToAll == 1);
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                try {
                    updateDurationViews(progressFloat);
                } catch (Exception e) {
                    Logger.logException(logTag, e);
                }
            }

            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat, fromUser);
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_book_asstes_duration;
    }

    /**
     * onDurationApplied fires first, and onDurationChanged fires after the editor has been reset.
     */
    public interface PageDurationListener extends EditorListener {
        void onDurationChanged();

        void onDurationApplied();
    }
}
