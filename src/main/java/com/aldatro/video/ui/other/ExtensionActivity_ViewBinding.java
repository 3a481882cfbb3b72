/*
 * Fills ExtensionActivity's download button and loading indicator from the inflated layout and
 * routes the button's clicks to onViewClick, which is how the bare @OnClick handler receives
 * btn_download taps; unbind clears the fields and detaches the listener.
 */
package com.aldatro.video.ui.other;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;
import com.wang.avi.AVLoadingIndicatorView;

public class ExtensionActivity_ViewBinding implements Unbinder {
    private ExtensionActivity target;

    private View downloadView;

    @UiThread
    public ExtensionActivity_ViewBinding(final ExtensionActivity target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the field and the click listener; findRequiredView throws when
        // btn_download is missing from the layout.
        view = Utils.findRequiredView(source, R.id.btn_download, "field 'btnDownload' and method 'onViewClick'");
        target.btnDownload = Utils.castView(view, R.id.btn_download, "field 'btnDownload'", Button.class);
        downloadView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread has processed the
        // first, so a quick double tap yields one onViewClick call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClick(v);
            }
        });
        target.avLoading = Utils.findRequiredViewAsType(source, R.id.av_loading, "field 'avLoading'", AVLoadingIndicatorView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ExtensionActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.btnDownload = null;
        target.avLoading = null;

        // The listener is removed from the saved view so later taps cannot reach the cleared
        // activity.
        downloadView.setOnClickListener(null);
        downloadView = null;
    }
}
