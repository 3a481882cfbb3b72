/*
 * Binds TransPagFragment's rvSames by looking up the required RecyclerView by id in the source
 * view. unbind nulls that field and drops the stored target.
 */
package com.aldatro.video.ui.same;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import butterknife.internal.Utils;

public class TransPagFragment_ViewBinding implements Unbinder {
    private TransPagFragment target;

    @UiThread
    public TransPagFragment_ViewBinding(TransPagFragment target, View source) {
        this.target = target;

        target.rvSames = Utils.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TransPagFragment target = this.target;
        // The target is cleared on the first unbind, so a second call throws here instead of
        // touching a released fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvSames = null;
    }
}
