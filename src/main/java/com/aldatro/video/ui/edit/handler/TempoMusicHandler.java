package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.TempoPointView;
import com.aldatro.video.widget.WaveformView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.MainHandler;
import util.TimeFormatUtils;
import editor.EditorContext;
import log.Logger;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * Tempo marker (beat point) editor.
 *
 * <p>Plays the selected music track beside a horizontally scrolling waveform. The user can
 * add a tempo point at the current playhead position, or remove the point under the playhead,
 * with the add/delete button. Confirming sorts the points, stores them on the music and
 * notifies the {@link TempoEditCallback}.
 */
public class TempoMusicHandler<T extends TempoMusicHandler.TempoEditCallback>
        extends TimelineEditHandler<T> {

    // ---- UI ----
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ImageView playButton;
    private TextView text;
    private TextView iconText;
    private TextView resetButton;
    private ImageView confirmButton;
    /** Toggles half-speed playback. */
    private ImageView useForAllButton;

    // ---- Data ----
    /** The music currently being tempo-edited. */
    private MediaAssetsComposition.AttachedMusic attachedMusic;

    // Views
    private ObservableScrollView scrollView;
    /** Root of the scrollable content. */
    private LinearLayout contentLayout;
    /** Container of the waveform; its width grows with the music duration. */
    private LinearLayout waveContainer;
    private WaveformView waveformView;
    /** Frame layout where tempo-point child views are placed by absolute position. */
    private FrameLayout pointContainer;
    /** Container for the "+"/"-" button (clickable). */
    private LinearLayout addContainer;

    // Playback state
    private MediaPlayer player = new MediaPlayer();
    /** Whether the player is currently playing. */
    private boolean playing = false;
    /** Current playhead position in the music, in milliseconds. */
    private long currentTime = 0L;

    // Tempo point state
    /** Whether the next user action adds a point (true) or deletes the nearest one (false). */
    private boolean addMode = true;
    private List<TempoPointView> tempoPoints = new ArrayList<>();
    /** Tolerance for "is the playhead near an existing tempo point?" while playing, in milliseconds. */
    private long playingTolerance = 0L;
    /** Tolerance while paused, in milliseconds; matches the larger selected point size. */
    private long tolerance = 0L;

    // Layout
    /** Pixel size of an unselected tempo point. */
    private int pointSize = 8;
    /** Pixel size of the selected tempo point. */
    private int selectedPointSize = 0;
    /** Pixel height of the tempo point container. */
    private int pointHeight = 0;
    /** Half the screen width; start/end margin of the waveform so its ends can reach the centre. */
    private int sideMargin = 0;

    // Scroll direction tracking
    private boolean scrollForward = true;
    private int lastScrollX = 0;

    /** Whether playback runs at half speed. */
    private boolean halfSpeed = false;

    /** Background loop that, every ~10 ms while playing, reposts the time update to the
     *  main thread. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on a background thread and exits once playing turns false. Removing the pending
            // timeUpdater before reposting keeps at most one copy queued when the main thread
            // falls behind the 10 ms tick. An interrupt is only logged, and the loop keeps going
            // while playing stays true.
            while (playing) {
                try {
                    Thread.sleep(10);
                    MainHandler.getInstance().removeCallbacks(timeUpdater);
                    MainHandler.getInstance().postOnMain(timeUpdater);
                } catch (InterruptedException e) {
                    Logger.error(logTag, e);
                }
            }
        }
    };

    /** Updates the on-screen current-time label and scrolls the waveform to follow playback. */
    private Runnable timeUpdater = new Runnable() {
        private void updateTimeText() {
            currentTimeText.setText(TimeFormatUtils.formatMinutesSeconds(currentTime));
        }

        @Override
        public void run() {
            try {
                if (playing && player != null) {
                    // Playback only moves forward, so the selection search runs front to back.
                    // Zeroing lastScrollX means the next drag's direction is measured from 0.
                    scrollForward = true;
                    lastScrollX = 0;
                    currentTime = player.getCurrentPosition();
                    syncScrollToTime();
                    // The label is updated through the view's own queue rather than inline.
                    if (currentTimeText != null) currentTimeText.post(this::updateTimeText);
                }
            } catch (Exception e) {
                Logger.error(logTag, e);
            }
        }
    };

    public TempoMusicHandler(EditorContext context,
                             RelativeLayout attachContainer,
                             TimelinePresenter<T> presenter) {
        super(context, attachContainer, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tempo_music_layout;
    }

    /** Tear-down: stop the timeUpdater and release the MediaPlayer. */
    @Override
    public void release() {
        playing = false;
        MainHandler.getInstance().removeCallbacks(timeUpdater);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Logger.error(logTag, e);
            }
            player.release();
            player = null;
        }
        super.release();
    }

    /**
     * Shows the tempo editor for the selected music.
     *
     * @param selectedAsset asset whose {@code selectedAttachedMusic} must be set.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void showEditView(com.aldatro.video.model.SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);

        if (contentView == null) {
            return;
        }
        if (selectedAsset.selectedAttachedMusic == null) {
            return;
        }

        // Pixel conversion for outer constants.
        pointSize = ScreenUtils.dpToPx(editorContext.getContext(), 4.0);
        pointHeight = ScreenUtils.dpToPx(editorContext.getContext(), 15.0);
        // The selected point is three times the normal size, so a 4 dp point becomes 12 dp when
        // selected.
        selectedPointSize = pointSize * 3;
        // Convert pixel tolerance to time tolerance (ms).
        playingTolerance = ScreenUtils.unscaleToLong(pointSize / 2.0f, editorContext.getContext()) / 1000;
        // ... and again with selectedPointSize tolerance
        tolerance = ScreenUtils.unscaleToLong(selectedPointSize / 2.0f, editorContext.getContext()) / 1000;

        this.attachedMusic = selectedAsset.selectedAttachedMusic;

        bindViews();
        layoutWaveform();
        preparePlayer();
        loadWaveform();

        bindClickListeners();
        // This must run after bindViews and layoutWaveform, because points are added to
        // pointContainer and their positions depend on its margins.
        restoreTempoPoints();
    }

    /**
     * Binds contentView views to private fields. Only called after showEditView has checked
     * that contentView != null.
     */
    private void bindViews() {
        scrollView       = contentView.findViewById(R.id.hs_scrollView);
        contentLayout    = contentView.findViewById(R.id.ll_content);
        waveContainer    = contentView.findViewById(R.id.ll_waveConatiner);
        waveformView     = contentView.findViewById(R.id.wv_waveView);
        pointContainer   = contentView.findViewById(R.id.ll_point_container);
        addContainer     = contentView.findViewById(R.id.ll_addContainer);
        iconText         = contentView.findViewById(R.id.tv_icon);
        text             = contentView.findViewById(R.id.tv_text);
        currentTimeText  = contentView.findViewById(R.id.tv_current_time);
        totalTimeText    = contentView.findViewById(R.id.tv_totalTime);
        playButton       = contentView.findViewById(R.id.iv_play);
        confirmButton    = contentView.findViewById(R.id.iv_confirm);
        resetButton      = contentView.findViewById(R.id.iv_reset);
        useForAllButton  = contentView.findViewById(R.id.rb_use_for_all);
        // Disabled until the player has prepared.
        setPlayButtonEnabled(false);
    }

    private void bindClickListeners() {
        // Play / pause tapping.
        playButton.setOnClickListener(v -> onPlayClick(v));

        // The user drags the waveform to seek.
        scrollView.setScrollViewListener((scrollView, x, y, oldX, oldY) -> {
            onScrollChanged(scrollView, x, y, oldX, oldY);
        });

        // Adds a tempo point at the current time, or deletes the point under the playhead.
        addContainer.setOnClickListener(v -> onAddClick(v));

        // Toggle half-speed playback.
        useForAllButton.setOnClickListener(v-> onSpeedClick(v));

        // Confirms the tempo points and dismisses.
        confirmButton.setOnClickListener(v -> onConfirmClick(v));

        // Removes all tempo points.
        resetButton.setOnClickListener(v -> onResetClick(v));
    }

    private void preparePlayer() {
        try {
            String url = attachedMusic.music.getUrl();
            File file = new File(url);
            // A new player is built for each shown music.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            // A path to an existing local file is used directly; anything else is handed to the
            // player as a URL string.
            if (file.exists()) {
                player.setDataSource(file.getPath());
            } else {
                player.setDataSource(url);
            }
            // prepare() blocks the calling thread until the source is ready.
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    totalTimeText.setText(TimeFormatUtils.formatMinutesSeconds(Long.valueOf(player.getDuration())));
                    setPlayButtonEnabled(true);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    playing = false;
                    TempoMusicHandler.this.updatePlayIcon();
                }
            });
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Sizes the wave container to fit the waveform's width plus the screen width, sets the
     * waveform margins, and anchors the pointContainer at the same offset so tempo points line
     * up with the audio.
     */
    private void layoutWaveform() {
        DisplayMetrics dm = new DisplayMetrics();
        TempoMusicHandler.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // This is the same microsecond scale that tempo points use (ms × 1000), so duration is
        // taken in seconds here.
        int waveW = ScreenUtils.scaleToInt(attachedMusic.music.duration * 1000000L,
                editorContext.getContext());

        // With half a screen of margin on each side, scrollX 0 puts the music start under the
        // screen centre, and scrollX equals the pixel offset of the current time. For example, a
        // 1080 px screen and a 3000 px wave give margins of 540 and a container 4080 px wide.
        sideMargin = (screenW / 2);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) waveContainer.getLayoutParams();
        params.width = screenW + waveW;
        waveContainer.setLayoutParams(params);

        LinearLayout.LayoutParams waveParams = (LinearLayout.LayoutParams) waveformView.getLayoutParams();
        waveParams.width = waveW;
        waveParams.setMarginStart(sideMargin);
        waveParams.setMarginEnd(sideMargin);
        waveformView.setLayoutParams(waveParams);
        waveformView.setBgColor(TempoMusicHandler.this.getActivity()
                .getColor(R.color.colo_1a1a1a));

        // Points use the same width and margins as the waveform, so a point's leftMargin lines up
        // with the audio at that time.
        LinearLayout.LayoutParams pointParams = (LinearLayout.LayoutParams) pointContainer.getLayoutParams();
        pointParams.width = waveW;
        pointParams.height = pointHeight;
        pointParams.setMarginStart(sideMargin);
        pointParams.setMarginEnd(sideMargin);
        pointContainer.setLayoutParams(pointParams);
        contentLayout.invalidate();
    }

    private void restoreTempoPoints() {
        for (Double point : attachedMusic.getTempoPoints()) {
            // Stored times are milliseconds held as Double; the fractional part is dropped here.
            addTempoPoint((long) point.doubleValue());
        }
        updateSelection();
        updateResetButton();
    }

    private void loadWaveform() {
        WaveformView.loadSamplesAsync(editorContext.getContext(), getComposition(), attachedMusic,
                samples -> onWaveformLoaded(samples));
    }

    private void onWaveformLoaded(int[] samples) {
        waveformView.setMusic(attachedMusic, samples);
    }

    private void onPlayClick(View view) {
        // Toggle between play and pause UI states.
        playing = !playing;
        updatePlayIcon();
        togglePlayback();
    }

    private void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Only respond to user-gesture scroll events; not our own syncScrollToTime().
        if (!scrollView.isTouchMoving()) {
            return;
        }
        // Direction comes from the last user drag position, and it decides which end the selection
        // and delete searches start from.
        int scrollXDiff = x - lastScrollX;
        scrollForward = scrollXDiff > 0;
        lastScrollX = x;
        // Convert scroll pixel offset to music time.
        seekToPosition(x);
    }

    private void onAddClick(View view) {
        if (addMode) {
            // Add a point at the current playhead position.
            addPointAtCurrentTime();
        } else {
            // "Delete" mode — find the nearest point and remove it.
            deleteNearestPoint();
        }
    }

    /**
     * Adds a tempo point at the current play position, selects it and updates the
     * reset-button enabled state.
     */
    private void addPointAtCurrentTime() {
        // The new point sits exactly at currentTime, so selectPoint finds it near and switches the
        // button to delete mode.
        selectPoint(addTempoPoint(currentTime));
        updateResetButton();
    }

    /** Toggles between 0.5× playback speed and 1.0×. */
    private void onSpeedClick(View view) {
        halfSpeed = !halfSpeed;
        useForAllButton.setSelected(halfSpeed);
        if (player != null) {
            // Changing speed always leaves playback running, even if it was paused before. playing
            // is set before the progress loop starts so the loop does not exit at once.
            pausePlayback();
            float speed = halfSpeed ? 0.5f : 1.0f;
            PlaybackParams params = player.getPlaybackParams();
            params.setSpeed(speed);
            playing = true;
            MainHandler.getInstance().runInBackground(progressUpdater);
            // Setting a non-zero speed on a prepared or paused player resumes playback.
            player.setPlaybackParams(params);
            updatePlayIcon();
        }
    }

    /**
     * Collects tempo-point times from child views, sorts them ascending, stores them on the
     * AttachedMusic, notifies the callback, then resets internal state and releases the handler.
     */
    private void onConfirmClick(View view) {
        saveTempoPoints();
    }

    private void saveTempoPoints() {
        if (attachedMusic != null) {
            reportEdit("卡点"); // short label describing what was edited
            // Collect and sort the tempo points.
            List<Double> points = new ArrayList<>();
            for (TempoPointView point : tempoPoints) {
                points.add(point.getTime());
            }
            // Points are kept in insertion order in the list, so they are sorted ascending before
            // being stored.
            Collections.sort(points, (o1, o2) -> compareTime(o1, o2));
            attachedMusic.setTempoPoints(points);
            // The listener is only notified when there is music to store points on.
            editCallback.getModel().onTempoChanged();
        }

        // State is reset before release, which stops and drops the player.
        resetState();
        release();
    }

    private void onResetClick(View view) {
        clearTempoPoints();
    }

    private void clearTempoPoints() {
        for (TempoPointView v : tempoPoints) {
            pointContainer.removeView(v);
        }
        // A fresh list replaces the old one after every view has been removed from the container.
        tempoPoints = new ArrayList<>();
        updateSelection();
        updateResetButton();
    }

    /**
     * Compares two tempo-point times: negative / zero / positive.
     */
    private static int compareTime(Double a, Double b) {
        if (a > b) return 1;
        else if (a < b) return -1;
        else return 0;
    }

    /**
     * Adds a tempo point to the pointContainer at the given time (milliseconds).
     */
    private TempoPointView addTempoPoint(long time) {
        // Milliseconds times 1000 gives the microsecond scale used for the waveform width.
        int x = ScreenUtils.scaleToInt(time * 1000, editorContext.getContext());
        TempoPointView tempoPoint = new TempoPointView(editorContext.getContext(), time, x);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pointSize, pointSize);
        // The point is centred on x and vertically in the container. For example, with x = 200,
        // pointSize 8 and pointHeight 30, the margins are left 196 and top 11.
        params.leftMargin = x - pointSize / 2;
        params.topMargin = (pointHeight - pointSize) / 2;
        tempoPoints.add(tempoPoint);
        pointContainer.addView(tempoPoint, params);
        return tempoPoint;
    }

    /** Removes the tempo point nearest to currentTime and flips back to add-mode. */
    private void deleteNearestPoint() {
        // Search in the scroll direction; remove the first point within tolerance.
        if (scrollForward) {
            // Going forward removes the earliest point within tolerance; going backward removes
            // the latest. At most one point is removed.
            for (int i = 0; i < tempoPoints.size(); i++) {
                TempoPointView point = tempoPoints.get(i);
                if (isNearTempoPoint((long) point.getTime())) {
                    removePoint(point, i);
                    break;
                }
            }
        } else {
            for (int i = tempoPoints.size() - 1; i >= 0; i--) {
                TempoPointView point = tempoPoints.get(i);
                if (isNearTempoPoint((long) point.getTime())) {
                    removePoint(point, i);
                    break;
                }
            }
        }
        updateResetButton();
    }

    private void removePoint(TempoPointView point, int index) {
        // Removal is by index, so a different point with an equal time is never taken instead.
        tempoPoints.remove(index);
        pointContainer.removeView(point);
        // After a deletion the button always returns to add mode, even if another point is still
        // near.
        updateAddButton(true);
        addMode = true;
    }

    /**
     * Restores the baseline: scrollForward = true, lastScrollX = 0, playing = false,
     * currentTime = 0, empty tempoPoints list, addMode = true, halfSpeed = false.
     */
    private void resetState() {
        scrollForward = true;
        lastScrollX = 0;
        playing = false;
        currentTime = 0;
        tempoPoints = new ArrayList<>();
        addMode = true;
        halfSpeed = false;
    }


    // ================= Waveform ↔ player sync =================

    private void syncScrollToTime() {
        int x = ScreenUtils.scaleToInt(currentTime * 1000, editorContext.getContext());
        scrollView.scrollTo(x, 0);
        updateSelection();
    }

    private void seekToPosition(float x) {
        // Dragging always pauses playback first.
        pausePlayback();
        // This is the inverse of scaleToInt: pixels become microseconds, and dividing by 1000
        // gives milliseconds, which seekTo takes as an int.
        currentTime = ScreenUtils.unscaleToLong(x, editorContext.getContext()) / 1000;
        updateSelection();
        player.seekTo((int) currentTime);
        // Immediately reflect the new time in the UI label.
        currentTimeText.setText(TimeFormatUtils.formatMinutesSeconds(currentTime));
    }

    // ================= Selection UI =================

    /**
     * Starts or pauses the player to match the playing flag.
     */
    private void togglePlayback() {
        if (player != null) {
            if (playing) {
                player.start();
                MainHandler.getInstance().runInBackground(progressUpdater);
            } else {
                player.pause();
            }
        }
    }

    private void pausePlayback() {
        // Does nothing when already paused, so the icon is not redrawn needlessly.
        if (!playing) {
            return;
        }
        playing = false;
        player.pause();
        updatePlayIcon();
    }

    /**
     * While playing the window is ±playingTolerance, while paused ±tolerance. A point within
     * the window is "near".
     */
    private boolean isNearTempoPoint(long time) {
        long diff = playing ? playingTolerance : tolerance;
        // Both ends are inclusive. With currentTime 5000 and a diff of 40, times from 4960 to 5040
        // are near.
        return time >= currentTime - diff && time <= currentTime + diff;
    }

    /**
     * Resets the style of all points, then tries to select the point at index i.
     * Returns true if that point is near the playhead.
     */
    private boolean trySelectPoint(int index) {
        TempoPointView point = tempoPoints.get(index);
        // Reset all points.
        for (TempoPointView p : tempoPoints) {
            this.updatePointStyle(p, false);
        }
        // Select only the "near" point.
        return selectPoint(point);
    }

    /**
     * Updates the add button to reflect whether the point is near the playhead.
     * Returns the "near" state for the caller.
     */
    private boolean selectPoint(TempoPointView point) {
        // addMode follows whichever point was checked last. When no point is near, the last one
        // checked leaves the button in add mode.
        boolean near = isNearTempoPoint((long) point.getTime());
        updateAddButton(!near);
        addMode = !near;
        updatePointStyle(point, near);
        return near;
    }

    /**
     * Updates a tempo point's size and margins.
     * If the tempo point is selected and we are not playing, it renders larger.
     * Avoids redundant style updates by guarding against already-set state.
     */
    private void updatePointStyle(TempoPointView point, boolean selected) {
        if (!(point.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) point.getLayoutParams();
        // Only points at one of the two known sizes are resized.
        if (params.height != pointSize && params.height != selectedPointSize) {
            return;
        }
        // While playing, a point never grows, even when it is selected.
        int size = selected && !playing ? selectedPointSize : pointSize;
        // Skips the relayout when the size already matches.
        if (params.height == size) {
            return;
        }
        params.width = size;
        params.height = size;
        // getCenterX is the x given at construction, so the point stays centred as its size
        // changes.
        params.leftMargin = point.getCenterX() - (size / 2);
        params.topMargin = (pointHeight - size) / 2;
        point.requestLayout();
        point.invalidate();
    }

    private void updatePlayIcon() {
        playButton.setImageResource(playing ? R.drawable.icon_video_pause :R.drawable.icon_video_play);
    }

    /**
     * Updates the add/delete button labels.
     */
    private void updateAddButton(boolean add) {
        iconText.setText(add ? "+" : "-");
        text.setText(add ? "添加点" : "删除点");
    }

    private void updateResetButton() {
        boolean hasPoints = !tempoPoints.isEmpty();
        resetButton.setEnabled(hasPoints);
        // The reset button is dimmed to half alpha and disabled while there are no points.
        resetButton.setAlpha(hasPoints ? 1.0f : 0.5f);
    }

    /**
     * Decides which state the add button should be in given the current playhead position.
     * If no tempo points exist - stays in "add" mode.
     * Otherwise, searches in the direction of the last scroll; if any point is near, swap to "delete"; if all are far - "add".
     */
    private void updateSelection() {
        // With no points there is nothing to select, so the button stays in add mode.
        if (tempoPoints.isEmpty()) {
            // No points — default "add" mode.
            updateAddButton(true);
            addMode = true;
            return;
        }
        // Search in the last-seen scroll direction.
        if (scrollForward) {
            for (int i = 0; i < tempoPoints.size(); i++) {
                if (trySelectPoint(i)) {
                    break;
                }
            }
        } else {
            // The backward search starts from the end of the list, which is insertion order rather
            // than time order.
            for (int i = tempoPoints.size() - 1; i >= 0; i--) {
                if (trySelectPoint(i)) {
                    break;
                }
            }
        }
    }

    private void setPlayButtonEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
        // The play button stays dimmed until the prepared listener enables it.
        playButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    // Editor listener
    public interface TempoEditCallback extends EditorListener {
        void onTempoChanged();
    }
}
