/*
 * Connects MagicPreviewFragment's bound fields and surface click handler to the inflated layout,
 * and undoes that in unbind. The constructor looks up each view by ID, failing when one is missing
 * or of the wrong type, and sends surfaceView clicks to onViewClick. unbind may run only once: it
 * drops the target, sets each bound field to null and removes the click listener, and a second
 * call throws.
 */
package com.aldatro.video.ui.baidu;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class MagicPreviewFragment_ViewBinding implements Unbinder {

    private MagicPreviewFragment target;

    /**
     * Kept so unbind can remove the click listener from the same view.
     */
    private View clickView;

    @UiThread
    public MagicPreviewFragment_ViewBinding(MagicPreviewFragment target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.surfaceView, "field 'surfaceView' and method 'onViewClick'");
        target.surfaceView = Utils.castView(view, R.id.surfaceView, "field 'surfaceView'", SurfaceView.class);
        clickView = view;
        // The debouncing listener drops a click that arrives right after another, so a quick
        // double tap does not toggle playback twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        target.avLoading = Utils.findRequiredViewAsType(source, R.id.avLoading, "field 'avLoading'", LinearLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'tvDesc'", TextView.class);
        target.ivPause = Utils.findRequiredViewAsType(source, R.id.iv_pause, "field 'ivPause'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MagicPreviewFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.surfaceView = null;
        target.avLoading = null;
        target.tvTitle = null;
        target.tvDesc = null;
        target.ivPause = null;

        clickView.setOnClickListener(null);
        clickView = null;
    }
}
