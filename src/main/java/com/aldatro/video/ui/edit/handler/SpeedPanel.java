/*
 * Sets the playback speed of an attached music track with a ruler control, for that track or for
 * every attached track. Speeds are mapped to ruler scales and back: two-decimal steps below 1x and
 * tenth steps from 1x up. `bindMusic` must run first, since it stores the track, finds the views
 * and installs the ruler callbacks. When the ruler is released, the speed is applied to the track
 * and its trim duration, a composition reset is posted, and after 250 ms the changed range is
 * played. Closing the panel returns the ruler to the speed the track had when it was bound.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition.AttachedMusic;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.widget.RulerView;

import java.util.List;
import java.util.Locale;

import timeline.EditorListener;
import timeline.TimelinePresenter;
import editor.EditorContext;
import util.MainHandler;

public class SpeedPanel<T extends SpeedPanel.SpeedListener> extends TimelineEditHandler<T> {
    /**
     * Speed of the track when it was bound; closing the panel uses it to reset the ruler.
     */
    private float speed = 1;
    /**
     * Not reset by `bindMusic`, so the choice carries over between binds.
     */
    private boolean useForAll;
    private boolean changeVoice;
    private RulerView rulerView;
    private ImageView useForAllView;
    private ImageView changeVoiceView;
    private AttachedMusic attachedMusic;

    public interface SpeedListener extends EditorListener {
        void pause();
    }

    public SpeedPanel(EditorContext editorContext, RelativeLayout editLayout, TimelinePresenter<T> editTarget) {
        super(editorContext, editLayout, editTarget);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_select_speed;
    }

    // Ruler scales below 100 are hundredths of 1x; from 100 on, every 10 steps add 1x in 0.1x steps.
    private float speedToRuler(float speed) {
        float ruler = speed * 100;
        if (ruler >= 100) {
            // Example: 2.5x gives 250, so div = 1 and mod = 50, which yields 100 + 10 + 5 = 115.
            // 1x gives exactly 100, and 0.5x stays at 50.
            int scale = (int) ruler;
            int div = scale / 100 - 1;
            int mod = scale % 100;
            ruler = 100 + 10 * div + mod / 10;
        }
        return ruler;
    }

    private void refreshComposition() {
        applySpeed();
        getEventBus().post(new ResetCompositionEvent(getComposition()));
    }

    private void applySpeed() {
        // Reports the edit before any change is made, then pauses playback so the track is not
        // changed while it is playing.
        reportEdit("音频变速");
        if (editorContext.isPlaying()) {
            getEventBus().post(new PauseEvent());
        }
        // The speed is read from the ruler's current scale, not from the scale passed to the
        // result callback.
        float value = rulerToSpeed(rulerView.currentScale);
        if (useForAll) {
            List<AttachedMusic> musicList = getComposition().getAttachedMusic();
            for (AttachedMusic attachedMusic : musicList) {
                float pre = attachedMusic.getSpeed().floatValue();
                TimeRange timeRange = attachedMusic.musicTrimRange;
                // The trim length scales by old speed over new speed, so the same audio fills a
                // shorter or longer span. For example, 10,000 at 1x becomes 5,000 at 2x.
                timeRange.setDuration((long) (timeRange.getDurationL() * pre / value));
                attachedMusic.speed = (double) value;
                attachedMusic.isChangVoice = changeVoice;
            }
            // All tracks are updated first, and only then are they pushed to the timeline.
            for (AttachedMusic attachedMusic : musicList) {
                getTimelineController().updateAttachedMusic(attachedMusic);
            }
        } else if (attachedMusic != null) {
            float pre = attachedMusic.getSpeed().floatValue();
            TimeRange timeRange = attachedMusic.musicTrimRange;
            timeRange.setDuration((long) (timeRange.getDurationL() * pre / value));
            attachedMusic.speed = (double) value;
            attachedMusic.isChangVoice = changeVoice;
            getTimelineController().updateAttachedMusic(attachedMusic);
        }
    }

    private float rulerToSpeed(float ruler) {
        int scale = (int) ruler;
        float value;
        if (ruler < 100) {
            // Below 100, tens are tenths and units are hundredths. For example, 37 becomes 0.3 +
            // 0.07 = 0.37x.
            int extra = scale / 10;
            int mod = scale % 10;
            value = 0.1f * extra + 0.01f * mod;
        } else {
            // From 100 up, each ten steps is one whole speed and the units digit gives tenths. For
            // example, 115 gives extra = 11 - 10 + 1 = 2 and mod = 5, so 2.5x; this inverts
            // speedToRuler.
            int extra = scale / 10 - 10 + 1;
            scale = scale % 100;
            int mod = scale % 10;
            value = extra + 0.1f * mod;
        }
        return value;
    }

    private void onUseForAllClick(View view) {
        useForAll = !useForAll;
        useForAllView.setSelected(useForAll);
        refreshComposition();
        // The toggle re-applies the ruler's current speed at once, then resumes playback.
        getEventBus().post(new StartEvent());
    }

    private void onChangeVoiceClick(View view) {
        changeVoice = !changeVoice;
        changeVoiceView.setSelected(changeVoice);
        refreshComposition();
        getEventBus().post(new StartEvent());
    }

    @Override
    public void handleEvent(BaseEvent baseEvent) {
        super.handleEvent(baseEvent);
        if (baseEvent instanceof SelectedAsset) {
            SelectedAsset selectedAsset = (SelectedAsset) baseEvent;
            MediaAsset selectedMediaAsset = selectedAsset.selectedMediaAsset;
            // If the selection is an asset inside the composition, this music panel closes.
            if (getSelectedAsset() != null && getComposition().getAssets().contains(getSelectedAsset())) {
                release();
                return;
            }
            // Otherwise, when a media asset is selected, the ruler is moved back to the bound
            // track's stored speed.
            if (selectedMediaAsset != null && rulerView != null) {
                float value = speedToRuler(attachedMusic.speed.floatValue());
                rulerView.setFirstScale(value);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void bindMusic(SelectedAsset selectedAsset, AttachedMusic attachedMusic) {
        // The superclass shows the panel before the track is checked, so a null track or missing
        // content view leaves it shown but with no views found and no callbacks installed.
        super.showEditView(selectedAsset);
        this.attachedMusic = attachedMusic;
        if (attachedMusic == null) return;

        if (contentView == null) return;

        speed = attachedMusic.getSpeed().floatValue();
        changeVoice = attachedMusic.isChangVoice;
        rulerView = contentView.findViewById(R.id.rulerView);
        useForAllView = contentView.findViewById(R.id.rb_use_for_all);
        changeVoiceView = contentView.findViewById(R.id.rb_changeVoice);
        useForAllView.setSelected(useForAll);
        changeVoiceView.setSelected(changeVoice);
        float value = speedToRuler(attachedMusic.speed.floatValue());
        rulerView.setFirstScale(value);
        useForAllView.setOnClickListener(this::onUseForAllClick);
        changeVoiceView.setOnClickListener(this::onChangeVoiceClick);
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }

            @Override
            public void close() {
                // Only the ruler is moved back to the speed at bind time; values already written
                // to the track are not reverted here.
                float value = speedToRuler(speed);
                rulerView.setFirstScale(value);
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }
        });
        rulerView.setDisplayHandler(new RulerView.DisplayFormatter() {
            @Override
            public String formatLabel(float scale) {
                float speed = rulerToSpeed(scale);
                // The label uses coarser rounding than the value, so scale 37 shows "0.4x" on the
                // tick and "0.37x" as the value, while 120 shows "3x" and "3.0x".
                if (scale < 100) {
                    return String.format(Locale.getDefault(), "%.1fx", speed);
                } else {
                    return String.format(Locale.getDefault(), "%.0fx", speed);
                }
            }

            @Override
            public String formatValue(float scale) {
                float speed = rulerToSpeed(scale);
                if (scale < 100) {
                    return String.format(Locale.getDefault(), "%.2fx", speed);
                } else {
                    return String.format(Locale.getDefault(), "%.1fx", speed);
                }
            }
        });
        rulerView.setOnChooseResultListener(new RulerView.ChooseResultListener() {
            @Override
            public void onTouchStart() {
                if (editorContext.isPlaying()) {
                    getEventBus().post(new PauseEvent());
                }
            }

            @Override
            public void onScrolling(float scale) {
                // While the ruler scrolls, the listener is asked to pause if playback is running.
                if (editTarget != null && editorContext.isPlaying()) {
                    ((SpeedListener) editTarget).pause();
                }
            }

            @Override
            public void onChooseResult(float scale) {
                refreshComposition();
                // The duration is read after `refreshComposition`, so it is already the rescaled
                // trim length; the start time is multiplied by `microsecondUnit` before use.
                long startTime = (long) (attachedMusic.startTime * microsecondUnit), duration = attachedMusic.musicTrimRange.getDurationL();
                // Playback of the range from start to start plus duration is posted 250 ms later
                // on the main thread instead of running at once.
                MainHandler.getInstance().postOnMainDelayed(() -> applyMusicTrim(startTime, duration), 250);
            }

            private void applyMusicTrim(long startTime, long duration) {
                getTimelineController().playTimeline(startTime, duration + startTime);
            }
        });
    }

}
