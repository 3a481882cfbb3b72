/*
 * Connects ImageEffectsPreviewFragment to its layout and routes taps on surfaceView to the
 * fragment's onViewClick. The constructor finds the image view and both text views. It keeps the
 * clickable view so that unbind can remove its listener. unbind clears the fragment's fields and
 * the listener, and throws IllegalStateException if called a second time.
 */
package com.aldatro.video.ui.imgeffects;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class ImageEffectsPreviewFragment_ViewBinding implements Unbinder {
    private ImageEffectsPreviewFragment target;

    private View clickableView;

    @UiThread
    public ImageEffectsPreviewFragment_ViewBinding(final ImageEffectsPreviewFragment target, View source) {
        this.target = target;

        View view;
        view = ViewFinder.findRequiredView(source, R.id.surfaceView, "field 'surfaceView' and method 'onViewClick'");
        target.surfaceView = ViewFinder.castView(view, R.id.surfaceView, "field 'surfaceView'", ImageView.class);
        // Kept so that unbind can detach the listener, which captures target.
        clickableView = view;
        // The listener passes on the clicked view, so onViewClick can switch on its id.
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClick(clicked);
            }
        });
        target.tvTitle = ViewFinder.findRequiredViewAsType(source,
                R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvDesc = ViewFinder.findRequiredViewAsType(source,
                R.id.tv_desc, "field 'tvDesc'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ImageEffectsPreviewFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.surfaceView = null;
        target.tvTitle = null;
        target.tvDesc = null;

        // Removing the listener drops the view's reference to the fragment through the anonymous
        // listener.
        clickableView.setOnClickListener(null);
        clickableView = null;

    }
}
