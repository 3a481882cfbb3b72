/*
 * Shows a small popup with two toggles, mute and repeat, each drawn from a ShearState supplied by
 * the caller. The constructor greys out toggles whose state is disabled and sets each icon from
 * its selected flag. Tapping a toggle flips the flag on that same ShearState object, so the caller
 * sees the change directly, redraws the icon and reports the new value through the optional
 * OptionChangeListener; the OK icon only dismisses the popup.
 */
package com.aldatro.video.ui.quickshear;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;

import app.popup.BasePopup;

/**
 * Popup with the 无效片段 (mute) and 重复片段 (repeat) toggles, each backed by a ShearState the caller passes in.
 */
public class QuickShearPopup extends BasePopup {

    private final ShearState muteState;
    private final ShearState repeatState;
    private RelativeLayout muteLayout;
    private RelativeLayout repeatLayout;
    private ImageView muteIcon;
    private ImageView repeatIcon;
    private ImageView okView;

    private OptionChangeListener callback;

    /**
     * The view fields are used here, so findViews must already have assigned them when the
     * superclass constructor finishes; otherwise applyEnabled fails on a null view.
     */
    public QuickShearPopup(Context context, ShearState mute, ShearState repeat) {
        super(context);
        this.muteState = mute;
        this.repeatState = repeat;
        applyEnabled(muteLayout, muteState.enabled);
        // A disabled layout gets no click callbacks, so that toggle cannot be changed from the
        // popup.
        applyEnabled(repeatLayout, repeatState.enabled);
        updateMuteIcon(muteState.selected);
        updateRepeatIcon(repeatState.selected);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_quick_shear_layout;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected void bindListeners() {

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the caller's own state object, not a copy.
                muteState.selected = !muteState.selected;
                updateMuteIcon(muteState.selected);
                // Redraws the repeat icon too, although its flag did not change here.
                updateRepeatIcon(repeatState.selected);
                if (callback != null) {
                    callback.onMuteChanged(muteState.selected);
                }
            }
        });
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatState.selected = !repeatState.selected;
                updateRepeatIcon(repeatState.selected);
                if (callback != null) {
                    callback.onRepeatChanged(repeatState.selected);
                }
            }
        });
    }

    @Override
    protected void findViews(View contentView) {
        muteLayout = (RelativeLayout) contentView.findViewById(R.id.ll_mute);
        repeatLayout = (RelativeLayout) contentView.findViewById(R.id.ll_repeat);
        muteIcon = (ImageView) contentView.findViewById(R.id.iv_mute);
        repeatIcon = (ImageView) contentView.findViewById(R.id.iv_repeat);
        okView = (ImageView) contentView.findViewById(R.id.iv_ok);
        // Semi-transparent black mask; shouldDimBackground returning false keeps the window itself
        // from dimming.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    @Override
    protected void onViewReady() {
    }

    private void updateMuteIcon(boolean muted) {
        if (muted) {
            muteIcon.setImageResource(R.drawable.qs_selected_icon);
        } else {
            muteIcon.setImageResource(R.drawable.qs_unselected_icon);
        }
    }

    private void updateRepeatIcon(boolean looped) {
        if (looped) {
            repeatIcon.setImageResource(R.drawable.qs_selected_icon);
        } else {
            repeatIcon.setImageResource(R.drawable.qs_unselected_icon);
        }
    }

    private void applyEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        // Disabled toggles are drawn at half opacity as a visual cue.
        v.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * May be left unset; each toggle checks for null before calling it.
     */
    public void setCallback(OptionChangeListener listener) {
        this.callback = listener;
    }

    public interface OptionChangeListener {
        void onMuteChanged(boolean mute);

        void onRepeatChanged(boolean repeat);
    }

    /**
     * Mutable holder shared between caller and popup; its constructor is package-private, so only
     * this package can create one.
     */
    public static class ShearState {
        boolean selected;
        boolean enabled;
        int index;

        ShearState(int index, boolean selected, boolean enabled) {
            this.index = index;
            this.selected = selected;
            this.enabled = enabled;
        }
    }
}
