/*
 * Lets the user pick a playback speed on a ruler and applies it to the selected media asset or to
 * every asset. showEditView must run first: it binds the ruler and check views, reads the asset's
 * speed and voice flag, and wires the ruler callbacks. Ruler positions and speeds convert through
 * toSpeed and toRulerScale. A chosen value flows through refreshSpeed, which writes the assets,
 * rebuilds the composition and timeline views, posts a reset event and notifies the speed
 * listener.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.RulerView;

import java.util.List;
import java.util.Locale;

import timeline.EditorListener;
import timeline.TimelinePresenter;
import editor.EditorContext;
import util.MainHandler;

public class SpeedPopup<T extends SpeedPopup.PlaybackController> extends TimelineEditHandler<T> {

    /**
     * Bound in showEditView and null before that, which handleEvent checks for.
     */
    private RulerView rulerView;
    private LinearLayout checkContainer;
    private ImageView useForAllView;
    private ImageView changeVoiceView;
    /**
     * Not reset by showEditView, so the choice carries over when the popup is shown again.
     */
    private boolean useForAll;
    private boolean changeVoice;
    /**
     * Holds the selected asset's speed from when the popup opened; close() moves the ruler back to
     * it.
     */
    private float speed = 1;
    private SpeedChangeListener speedListener;

    public SpeedPopup(EditorContext editorContext, RelativeLayout parentView, TimelinePresenter<T> editCallback) {
        super(editorContext, parentView, editCallback);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_select_speed;
    }

    /**
     * Toggling reapplies the current ruler speed at once, so turning useForAll on copies that
     * speed to every asset. It then posts StartEvent.
     */
    private void onUseForAllClick(View v) {
        useForAll = !useForAll;
        useForAllView.setSelected(useForAll);
        refreshSpeed();
        getEventBus().post(new StartEvent());
    }

    /**
     * Follows the same flow as onUseForAllClick, but for the voice flag.
     */
    private void onChangeVoiceClick(View v) {
        changeVoice = !changeVoice;
        changeVoiceView.setSelected(changeVoice);
        refreshSpeed();
        getEventBus().post(new StartEvent());
    }

    public void setSpeedListener(SpeedChangeListener speedListener) {
        this.speedListener = speedListener;
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            MediaAsset mediaAsset = ((SelectedAsset) event).selectedMediaAsset;

            if (mediaAsset != null && rulerView != null) {
                float scale = toRulerScale(mediaAsset.speed);
                rulerView.setFirstScale(scale);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        if (contentView == null) return;
        if (getSelectedAsset() == null) return;
        speed = getSelectedAsset().getSpeed();
        changeVoice = getSelectedAsset().isChangVoice;
        rulerView = contentView.findViewById(R.id.rulerView);
        checkContainer = contentView.findViewById(R.id.ll_checkContainer);
        useForAllView = contentView.findViewById(R.id.rb_use_for_all);
        changeVoiceView = contentView.findViewById(R.id.rb_changeVoice);
        useForAllView.setSelected(useForAll);
        changeVoiceView.setSelected(changeVoice);
        if (getSelectedAsset() != null) {
            float scale = toRulerScale(getSelectedAsset().speed);
            rulerView.setFirstScale(scale);
        }

        useForAllView.setOnClickListener(this::onUseForAllClick);
        changeVoiceView.setOnClickListener(this::onChangeVoiceClick);
        // Confirm keeps the applied speed; close resets the ruler to the opening speed and then
        // refreshes.
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }

            @Override
            public void close() {
                float scale = toRulerScale(speed);
                rulerView.setFirstScale(scale);
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }
        });

        // Labels are coarser than values. Below 1x, ticks show one decimal and values show two;
        // from 1x up, ticks show none and values show one. For example, value 55 reads 0.55x.
        rulerView.setDisplayHandler(new RulerView.DisplayFormatter() {
            @Override
            public String formatScale(float scale) {
                float speed = toSpeed(scale);
                if (scale < 100) {
                    return String.format(Locale.getDefault(), "%.1fx", speed);
                } else {
                    return String.format(Locale.getDefault(), "%.0fx", speed);
                }
            }

            @Override
            public String formatValue(float num) {
                float speed = toSpeed(num);
                if (num < 100) {
                    return String.format(Locale.getDefault(), "%.2fx", speed);
                } else {
                    return String.format(Locale.getDefault(), "%.1fx", speed);
                }
            }
        });
        // Playback is paused at drag start through the event bus and during scrolling through the
        // controller. The speed is applied only once a value is chosen.
        rulerView.setOnChooseResultListener(new RulerView.ChooseResultListener() {
            @Override
            public void onStart() {
                if (editorContext.isPlaying()) {
                    getEventBus().post(new PauseEvent());
                }
            }

            @Override
            public void onChooseResult(float number) {
                refreshSpeed();
                // After 250 ms, playback restarts from the playhead to the end of the rebuilt
                // timeline.
                MainHandler.getInstance().postOnMainDelayed(() -> syncPlayRange(), 250);
            }

            private void syncPlayRange() {
                getTimelineController().playTimeline(getCurrentTime(), getTimeline().getDuration());
            }

            @Override
            public void onScroll(float number) {
                if (editTarget != null && editorContext.isPlaying()) {
                    ((PlaybackController) editTarget).pause();
                }
            }
        });
    }


    // Below 100 one ruler unit is 0.01x; from 100 up one unit is 0.1x, starting at 1x.
    private float toSpeed(float scale) {
        float speed;
        if (scale < 100) {
            int value = (int) scale;
            // Scale 55 gives 5 tenths plus 5 hundredths, which is 0.55x; integer division drops
            // any fraction of the scale.
            speed = (float) ((value / 10) * 0.1 + (value % 10) * 0.01);
        } else {
            int value = (int) scale;
            // Scale 125: 125 / 10 = 12, then 12 - 10 + 1 = 3, plus (125 % 100) % 10 = 5 tenths,
            // gives 3.5x. Scale 100 gives exactly 1x.
            speed = value / 10 - 10 + 1 + (value % 100) % 10 * 0.1f;
        }
        return speed;
    }

    // Inverse of toSpeed.
    private float toRulerScale(float speed) {
        // Speeds below 1x map straight to hundredths; for example, 0.55 becomes 55.
        float scale = speed * 100;
        if (scale >= 100) {
            int i = (int) scale;
            // Speed 3.5: i = 350, 350 / 100 - 1 = 2, 2 * 10 + 100 = 120, plus 50 / 10 = 5, gives
            // 125, which matches toSpeed. Hundredths above 1x are dropped, so 3.55 also gives 125.
            scale = i / 100 - 1;
            scale = scale * 10 + 100;
            scale += i % 100 / 10;
        }
        return scale;
    }

    private void refreshSpeed() {
        // Assets are written first, so the rebinding, editor release and view refreshes below all
        // run against the updated assets.
        saveSpeedToAssets();
        getComposition().rebindAllRelativeAssetTme();
        getTimelineController().releaseEditor();

        refreshItemViews();

        editCallback.seekTo(getCurrentTime(), false);
        bindThumbnailTouch();
        editCallback.refresh();
        refreshThumbs();
        getEventBus().post(new ResetCompositionEvent(getComposition()));
        if (speedListener != null) {
            speedListener.onSpeedChanged();
        }
    }

    private void saveSpeedToAssets() {
        reportEdit("速度");
        // Pauses playback before the speeds change.
        if (editorContext.isPlaying()) {
            getEventBus().post(new PauseEvent());
        }
        // Reads the ruler's current position, not the speed field, which keeps the opening value.
        float speed = toSpeed(rulerView.currentScale);
        // With useForAll, every asset gets the speed and voice flag before any asset is refreshed.
        // Otherwise only the selected asset changes.
        if (useForAll) {
            List<MediaAsset> assets = getComposition().getAssets();
            for (MediaAsset mediaAsset : assets) {
                mediaAsset.speed = speed;
                mediaAsset.isChangVoice = changeVoice;
            }
            for (MediaAsset mediaAsset : assets) {
                getTimelineController().refreshAsset(mediaAsset);
            }
        } else {
            if (getSelectedAsset() != null) {
                getSelectedAsset().speed = speed;
                getSelectedAsset().isChangVoice = changeVoice;
            }
            getTimelineController().refreshAsset(getSelectedAsset());
        }
    }

    /**
     * Only valid after showEditView has bound checkContainer.
     */
    public void setCheckContainerVisible(boolean checkContainerVisible) {
        checkContainer.setVisibility(checkContainerVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Told after each applied speed change, once all views have been refreshed.
     */
    public interface SpeedChangeListener extends EditorListener {
        void onSpeedChanged();
    }

    /**
     * Used to pause playback while the ruler is being scrolled.
     */
    public interface PlaybackController extends EditorListener {
        void pause();
    }
}
