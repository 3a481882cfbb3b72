/*
 * Binds the activity's eleven view fields to views found by id in a source view, and clears them
 * again on unbind. Each lookup passes a text naming the target field along with the expected view
 * class. The binding holds the activity until unbind. After that, a second unbind call fails
 * instead of silently doing nothing.
 */
package com.aldatro.video.ui.img;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.meicam.sdk.NvsLiveWindowExt;
import com.warkiz.widget.IndicatorSeekBar;

import binding.ViewFinder;

public class GifCustomActivity_ViewBinding implements Unbinder {
    private GifCustomActivity target;

    @UiThread
    public GifCustomActivity_ViewBinding(GifCustomActivity target, View source) {
        this.target = target;
        // The order of lookups does not matter, since each one writes an independent field; adding
        // a view field means adding a lookup here and a matching null assignment in unbind.
        target.ivClose = ViewFinder.findRequiredViewAsType(source, R.id.iv_close, "field 'ivClose'", ImageView.class);
        target.btnCrop = ViewFinder.findRequiredViewAsType(source, R.id.btn_crop, "field 'btnCrop'", TextView.class);
        target.liveWindow = ViewFinder.findRequiredViewAsType(source, R.id.liveWindow, "field 'liveWindow'", NvsLiveWindowExt.class);
        target.rlMainVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_main_video, "field 'rlMainVideo'", RelativeLayout.class);
        target.rlVideo = ViewFinder.findRequiredViewAsType(source, R.id.rl_video, "field 'rlVideo'", RelativeLayout.class);
        target.ivVideoPlay = ViewFinder.findRequiredViewAsType(source, R.id.iv_video_play, "field 'ivVideoPlay'", ImageView.class);
        target.sizeTextView = ViewFinder.findRequiredViewAsType(source, R.id.tv_size, "field 'sizeTextView'", TextView.class);
        target.rateTextView = ViewFinder.findRequiredViewAsType(source, R.id.tv_rate, "field 'rateTextView'", TextView.class);
        target.rateSeekBar = ViewFinder.findRequiredViewAsType(source, R.id.bubbleSeekBar, "field 'rateSeekBar'", IndicatorSeekBar.class);
        target.fpsSeekBar = ViewFinder.findRequiredViewAsType(source, R.id.bubbleSeekBar02, "field 'fpsSeekBar'", IndicatorSeekBar.class);
        target.actionButton = ViewFinder.findRequiredViewAsType(source, R.id.ll_action, "field 'actionButton'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GifCustomActivity target = this.target;
        // A null target means unbind already ran, so repeated calls are rejected with an
        // exception.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // The target reference is cleared before the fields, so the binding no longer holds
            // the activity even if a later assignment is changed.
            this.target = null;
            target.ivClose = null;
            target.btnCrop = null;
            target.liveWindow = null;
            target.rlMainVideo = null;
            target.rlVideo = null;
            target.ivVideoPlay = null;
            target.sizeTextView = null;
            target.rateTextView = null;
            target.rateSeekBar = null;
            target.fpsSeekBar = null;
            target.actionButton = null;
        }
    }
}
