/*
 * Turns the shared timeline editor into a track for recorded audio. Most base setup hooks get
 * empty bodies, the inherited content view is collapsed to zero height, and an
 * AudioRecorderContentView is added 30 dp below the top of the root. setData stores the
 * composition and draws its attached music. The other public methods forward selection, removal
 * and recorded chunks to the content view and do nothing while it is absent, so addTimelineItem
 * must run before setData or the listener setter for them to take effect.
 */
package com.aldatro.video.ui.edit.videorecorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import display.DensityUtils;

import java.util.List;

public class AudioRecorderTimelineLayout extends TimelineEditorLayout {

    private AudioRecorderContentView recorderContentView;
    private TemplateMediaAssetsComposition composition;

    public AudioRecorderTimelineLayout(Context context) {
        super(context);
    }

    public AudioRecorderTimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs both the composition and the content view; an empty music list draws nothing.
     */
    private void refreshAudioItems() {
        if (composition == null || recorderContentView == null) {
            return;
        }
        List<MediaAssetsComposition.AttachedMusic> attachedMusics = composition.getAttachedMusic();
        if (attachedMusics.isEmpty()) {
            return;
        }
        recorderContentView.showAttachedMusic(composition, attachedMusics);
    }

    @Override
    public void updateThumbnails() {
        super.updateThumbnails();
    }

    /**
     * This override and the other empty ones give those base hooks no behaviour in this layout.
     */
    @Override
    public void initCover() {
    }

    @Override
    protected void initTail() {
    }

    @Override
    protected void initEditToolLayout() {
    }

    @Override
    protected void initEditTools(RelativeLayout parentView) {
    }

    @Override
    protected void initVolumeButton() {
    }

    @Override
    public void addTimelineItem(RelativeLayout rootView) {
        super.addTimelineItem(rootView);
        View contentView = getContentView();
        if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = 0;
            contentView.setLayoutParams(lp);
        }
        recorderContentView = new AudioRecorderContentView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = DensityUtils.dpToPx(getContext(), 30.0F);
        rootView.addView(recorderContentView, lp);
    }

    @Override
    protected void rebuildTransitions() {
    }

    public void appendRecordedAudio(MediaAssetsComposition.AttachedMusic expectAppend,
                                    byte[] bytes, AudioRecorderContentView.DurationCallback durationCallback) {
        if (recorderContentView != null) {
            recorderContentView.appendRecordedAudio(expectAppend, bytes, durationCallback);
        }
    }

    public void removeAudioItem(AudioRecorderItemWaveformView itemView) {
        if (recorderContentView != null) {
            recorderContentView.removeItemView(itemView);
        }
    }

    /**
     * The null select reports (null, null) to the listener, and then items whose music is no
     * longer in the stored composition are removed.
     */
    public void reloadAudioItems() {
        if (recorderContentView != null) {
            selectAudioItem(null);
            recorderContentView.removeStaleItems(composition.getAttachedMusic());
        }
    }

    public void clearSelection() {
        if (recorderContentView != null) {
            recorderContentView.clearSelection();
        }
    }

    public void selectAudioItem(MediaAssetsComposition.AttachedMusic selectedData) {
        if (recorderContentView != null) {
            recorderContentView.selectItem(selectedData);
        }
    }

    public AudioRecorderItemWaveformView getSelectedAudioItemView() {
        if (recorderContentView != null) {
            return recorderContentView.getSelectedAudioItemView();
        }
        return null;
    }

    @Override
    public void refreshEditTools() {
    }

    @Override
    public void setData(TemplateMediaAssetsComposition composition,
                         List<MediaAsset> assets,
                         int canvasRatio,
                         float scale,
                         TimelineEditorLayout.TimelineProvider timelineProvider) {
        // The composition is stored before refreshAudioItems, which reads it.
        super.setData(composition, assets, canvasRatio, scale, timelineProvider);
        this.composition = composition;
        refreshAudioItems();
    }

    /**
     * Has no effect before addTimelineItem, because only the content view keeps the listener.
     */
    public void setWaveformViewOnItemViewClick(AudioRecorderContentView.ItemClickListener listener) {
        if (recorderContentView != null) {
            recorderContentView.setOnItemViewClick(listener);
        }
    }
}
