/*
 * Lays out the waveform items for attached and recorded music along a horizontal timeline and
 * tracks which one is selected. Half-screen spacers sit on either side of a container. Each item
 * is a waveform view tagged with its music, placed by a left margin derived from the music's start
 * time, and found again by matching id. Existing music is drawn by loading the file's samples and
 * slicing them to the trim range. Recorded audio arrives as raw chunks that are wrapped as WAV,
 * decoded, and appended to the item's stored samples and bytes, while clicks and selection calls
 * recolour items and report to one listener.
 */
package com.aldatro.video.ui.edit.videorecorder.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;
import com.zlw.main.recorderlib.recorder.RecordService;

import audio.wav.WavUtils;
import log.Logger;

import java.util.ArrayList;
import java.util.List;

public class AudioRecorderContentView extends FrameLayout {

    /**
     * The view argument is null after a deselecting click, and both arguments are null when the
     * selection is cleared or set to null.
     */
    public interface ItemClickListener {
        void onItemSelected(AudioRecorderItemWaveformView itemView, MediaAssetsComposition.AttachedMusic data);
    }

    public interface DurationCallback {
        void onDuration(long durationUs);
    }

    private View leftSpacer;
    private View rightSpacer;
    private FrameLayout itemContainer;
    private ItemClickListener itemClickListener;
    /**
     * The item currently painted in the primary colour, or null; it is changed by clicks,
     * selectItem and clearSelection.
     */
    private AudioRecorderItemWaveformView selectedItemView;

    public AudioRecorderContentView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public AudioRecorderContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AudioRecorderContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Each spacer is set to half the screen width, for example 540 px on a 1080 px screen. This
     * has to run after inflation because the spacer views come from the layout.
     */
    private void initViews() {
        inflate(getContext(), R.layout.video_recorder_content_view_layout, this);
        leftSpacer = findViewById(R.id.v_left);
        rightSpacer = findViewById(R.id.v_right);
        ViewGroup.LayoutParams lp = leftSpacer.getLayoutParams();
        lp.width = (int) (ScreenUtils.getScreenWidth(getContext()) / 2f);
        leftSpacer.setLayoutParams(lp);
        lp = rightSpacer.getLayoutParams();
        lp.width = (int) (ScreenUtils.getScreenWidth(getContext()) / 2f);
        rightSpacer.setLayoutParams(lp);
        itemContainer = (FrameLayout) findViewById(R.id.fl_items);
    }

    /**
     * Reuses the child whose tagged music has the same id, so repeated appends for one recording
     * keep growing a single view. A new view is tagged with data and wired to onItemClicked. Its
     * left margin comes from data.startTime multiplied by 1e6, so 1.5 becomes 1,500,000 before
     * ScreenUtils.scaleToInt converts it. With null data, the new view is returned but never added
     * to the container.
     */
    private AudioRecorderItemWaveformView getOrCreateItemView(MediaAssetsComposition.AttachedMusic data) {
        AudioRecorderItemWaveformView pre = null;
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View child = itemContainer.getChildAt(i);
            if (child instanceof AudioRecorderItemWaveformView) {
                MediaAssetsComposition.AttachedMusic tag = (MediaAssetsComposition.AttachedMusic) child.getTag();
                if (TextUtils.equals(tag.id, data.id)) {
                    pre = (AudioRecorderItemWaveformView) child;
                    break;
                }
            }
        }
        if (pre == null) {
            pre = new AudioRecorderItemWaveformView(getContext());
            pre.setTag(data);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (data != null) {
                lp.leftMargin = ScreenUtils.scaleToInt((long) (data.startTime * 1e6), getContext());
                itemContainer.addView(pre, lp);
            }
            final AudioRecorderItemWaveformView itemView = pre;
            pre.setOnClickListener(v -> onItemClicked(itemView, data, v));
        }
        return pre;
    }

    /**
     * Copies the part of the whole-file sample array that falls inside the trim range and hands it
     * to the view in white. Any exception is logged, and the view then gets no new data.
     */
    private void applyWaveformSlice(AudioRecorderItemWaveformView itemView,
                                     MediaAssetsComposition.AttachedMusic attachedMusic,
                                     TemplateMediaAssetsComposition composition,
                                     int[] allSamples) {
        try {
            itemView.reset();
            itemView.setDrawColor(getResources().getColor(R.color.white));
            TimeRange musicTrimRange = attachedMusic.getMusicTrimRange();
            NvsAVFileInfo fileInfo = attachedMusic.getFileInfo(composition.getUrl(attachedMusic));
            // Map the trim range onto the sample array of the whole file
            int trimStart = (int) ((float) musicTrimRange.getStartTimeL() / fileInfo.getDuration() * allSamples.length);
            // Example: with a file duration of 10,000,000, 1000 samples and a trim from 2,000,000
            // to 5,000,000, trimStart is 200 and trimDuration is 500 - 200 = 300.
            int trimDuration = (int) ((float) musicTrimRange.getEndTimeL() / fileInfo.getDuration() * allSamples.length) - trimStart;
            // The clamp keeps the copy inside the array, and the floor of one avoids an empty
            // slice. A trimStart at or past the array length still throws in arraycopy and is
            // caught below.
            trimDuration = Math.min(trimDuration, allSamples.length - trimStart);
            trimDuration = Math.max(1, trimDuration);
            int[] slicedSamples = new int[trimDuration];
            System.arraycopy(allSamples, trimStart, slicedSamples, 0, trimDuration);
            // The byte array is zero-filled, with one entry per whole-file sample. Because it is
            // non-null, rebuildPath will draw, and getDataBytesCount becomes positive for this
            // item.
            itemView.setWaveformData(attachedMusic, slicedSamples, new byte[allSamples.length]);
        } catch (Exception e) {
            Logger.error("VideoRecorderContentView", e.getMessage());
        }
    }

    /**
     * Does nothing while no listener is set. Clicking the selected item deselects it and reports a
     * null view with the clicked music. Clicking another item repaints any previous selection
     * white and paints this one in the primary colour. rebuildPath follows each setDrawColor
     * because it is what invalidates the view.
     */
    private void onItemClicked(AudioRecorderItemWaveformView itemView, MediaAssetsComposition.AttachedMusic data, View v) {
        if (itemClickListener != null) {
            if (selectedItemView == itemView) {
                selectedItemView = null;
                itemView.setDrawColor(getResources().getColor(R.color.white));
                itemView.rebuildPath();
            } else {
                if (selectedItemView == null) {
                    selectedItemView = itemView;
                } else {
                    selectedItemView.setDrawColor(getResources().getColor(R.color.white));
                    selectedItemView.rebuildPath();
                    selectedItemView = itemView;
                }
                itemView.setDrawColor(getResources().getColor(R.color.primaryColor));
                itemView.rebuildPath();
            }
            itemClickListener.onItemSelected(selectedItemView, data);
        }
    }

    /**
     * Null or empty lists are ignored. Each item view is fetched or created right away, but its
     * samples may arrive later from a background load. The context must be a JFTBaseActivity, or
     * the cast throws.
     */
    public void showAttachedMusic(TemplateMediaAssetsComposition composition,
                                  List<MediaAssetsComposition.AttachedMusic> attachedMusics) {
        if (attachedMusics == null || attachedMusics.isEmpty()) {
            return;
        }
        for (int i = 0; i < attachedMusics.size(); i++) {
            MediaAssetsComposition.AttachedMusic attachedMusic = attachedMusics.get(i);
            AudioRecorderItemWaveformView itemView = getOrCreateItemView(attachedMusic);
            AudioRecorderItemWaveformView.loadSamplesFromFile((JFTBaseActivity) getContext(),
                    composition.getUrl(attachedMusic), allSamples ->
                            applyWaveformSlice(itemView, attachedMusic, composition, allSamples));
        }
    }

    /**
     * Null expectAppend does nothing. The trim range duration is set before decoding starts, so
     * the rebuildPath that follows decoding widens the view to the full recorded length.
     */
    public void appendRecordedAudio(MediaAssetsComposition.AttachedMusic expectAppend,
                                    byte[] rawByte, DurationCallback durationCallback) {
        if (expectAppend == null) {
            return;
        }
        AudioRecorderItemWaveformView itemView = getOrCreateItemView(expectAppend);
        com.zlw.main.recorderlib.recorder.RecordConfig recordConfig = RecordService.getRecordConfig();
        // byteLen counts the bytes already stored plus this chunk. For example, at 44,100 Hz with
        // getEncodingConfig() returning 2, 88,200 bytes give 88,200 / 88,200 = 1 s, which is
        // 1,000,000 us. Any other encoding value counts one byte per sample.
        int byteLen = itemView.getDataBytesCount() + rawByte.length;
        // Duration of all recorded bytes so far, in microseconds
        long durationUs = (long) (byteLen / (recordConfig.getSampleRate()
                * (recordConfig.getEncodingConfig() == 2 ? 2.0 : 1.0)) * 1e6);
        expectAppend.getMusicTrimRange().setDuration(durationUs);
        // The header covers only this chunk's length, so the decoder returns samples for the new
        // audio alone.
        byte[] head = WavUtils.buildWavBytes(rawByte.length, recordConfig.getSampleRate(),
                recordConfig.getChannelCount(), recordConfig.getRealEncoding());
        byte[] wavBytes = new byte[head.length + rawByte.length];
        System.arraycopy(head, 0, wavBytes, 0, head.length);
        System.arraycopy(rawByte, 0, wavBytes, head.length, rawByte.length);
        AudioRecorderItemWaveformView.loadSamplesFromBytes((JFTBaseActivity) getContext(),
                wavBytes, (combins, allSamples) -> {
                    itemView.setDrawColor(getResources().getColor(R.color.primaryColor));
                    if (itemView.getDataBytesCount() <= 0) {
                        itemView.setWaveformData(expectAppend, allSamples, rawByte);
                    } else {
                        int[] prevSamples = itemView.getAllSamples();
                        int[] newSamples = new int[prevSamples.length + allSamples.length];
                        System.arraycopy(prevSamples, 0, newSamples, 0, prevSamples.length);
                        System.arraycopy(allSamples, 0, newSamples, prevSamples.length, allSamples.length);
                        byte[] prevBytes = itemView.getDataBytes();
                        byte[] newBytes = new byte[rawByte.length + prevBytes.length];
                        System.arraycopy(prevBytes, 0, newBytes, 0, prevBytes.length);
                        System.arraycopy(rawByte, 0, newBytes, prevBytes.length, rawByte.length);
                        itemView.setWaveformData(expectAppend, newSamples, newBytes);
                    }
                    if (durationCallback != null) {
                        durationCallback.onDuration(durationUs);
                    }
                });
    }

    public void removeItemView(AudioRecorderItemWaveformView itemView) {
        itemContainer.removeView(itemView);
    }

    public AudioRecorderItemWaveformView getSelectedAudioItemView() {
        return selectedItemView;
    }

    /**
     * Removes children whose tagged music id is absent from validMusics; children with other tags
     * stay. An empty list returns early, so nothing is removed in that case. Stale views are
     * collected first and removed afterwards, because removing inside the index loop would shift
     * later children and skip some of them.
     */
    public void removeStaleItems(List<MediaAssetsComposition.AttachedMusic> validMusics) {
        if (validMusics.isEmpty()) {
            return;
        }
        int count = itemContainer.getChildCount();
        if (count == 0) {
            return;
        }
        List<View> staleViews = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View child = itemContainer.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof MediaAssetsComposition.AttachedMusic) {
                MediaAssetsComposition.AttachedMusic attached = (MediaAssetsComposition.AttachedMusic) tag;
                boolean stale = true;
                for (MediaAssetsComposition.AttachedMusic valid : validMusics) {
                    if (TextUtils.equals(attached.id, valid.id)) {
                        stale = false;
                        break;
                    }
                }
                if (stale) {
                    staleViews.add(child);
                }
            }
        }
        for (View staleView : staleViews) {
            itemContainer.removeView(staleView);
        }
    }

    /**
     * Repaints and drops any selected item. It always reports (null, null) to the listener, even
     * when nothing was selected.
     */
    public void clearSelection() {
        if (selectedItemView != null) {
            selectedItemView.setDrawColor(getResources().getColor(R.color.white));
            selectedItemView.rebuildPath();
            selectedItemView = null;
        }
        if (itemClickListener != null) {
            itemClickListener.onItemSelected(null, null);
        }
    }

    /**
     * Null clears the selection field and reports nulls. An id with no matching item changes
     * nothing and does not call the listener. The new item's colour is set without a path rebuild,
     * so it shows on the next draw.
     */
    public void selectItem(MediaAssetsComposition.AttachedMusic selectedData) {
        if (selectedData == null) {
            selectedItemView = null;
            if (itemClickListener != null) {
                itemClickListener.onItemSelected(null, null);
            }
            return;
        }
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View child = itemContainer.getChildAt(i);
            if (child instanceof AudioRecorderItemWaveformView) {
                AudioRecorderItemWaveformView itemView = (AudioRecorderItemWaveformView) child;
                MediaAssetsComposition.AttachedMusic tag = (MediaAssetsComposition.AttachedMusic) itemView.getTag();
                if (TextUtils.equals(tag.id, selectedData.id)) {
                    // Only a different previous item is repainted. Reselecting the same item keeps
                    // its colour and still notifies the listener.
                    if (selectedItemView != null && selectedItemView != itemView) {
                        selectedItemView.setDrawColor(getResources().getColor(R.color.white));
                        selectedItemView.rebuildPath();
                    }
                    itemView.setDrawColor(getResources().getColor(R.color.primaryColor));
                    selectedItemView = itemView;
                    if (itemClickListener != null) {
                        itemClickListener.onItemSelected(itemView, tag);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Replaces any earlier listener. With null, clicks no longer change the selection, because
     * onItemClicked returns early.
     */
    public void setOnItemViewClick(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
