/*
 * Fills MyCollectActivity's grid and empty-state text from the inflated layout and clears both on
 * unbind; the lookups throw if either id is missing, and a second unbind throws because target is
 * already null.
 */
package com.aldatro.video.ui.other;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.douchuangzuo.ttcreate.R;

public class MyCollectActivity_ViewBinding implements Unbinder {
    private MyCollectActivity target;

    @UiThread
    public MyCollectActivity_ViewBinding(MyCollectActivity target, View source) {
        this.target = target;

        target.rvSames = Utils.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
        target.tvNoCollected = Utils.findRequiredViewAsType(source, R.id.tv_no_collected, "field 'tvNoCollected'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MyCollectActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.rvSames = null;
        target.tvNoCollected = null;
    }
}
