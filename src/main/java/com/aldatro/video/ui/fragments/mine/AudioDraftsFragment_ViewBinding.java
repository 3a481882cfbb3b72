/*
 * Finds AudioDraftsFragment's view fields by id in the given root view and routes clicks on btn_cz
 * to the fragment's onViewClick. The btn_cz view is kept so unbind can detach its listener. unbind
 * clears the fragment's fields and this object's target, so a second call throws
 * IllegalStateException.
 */
package com.aldatro.video.ui.fragments.mine;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;

import binding.ClickListener;
import binding.ViewFinder;

public class AudioDraftsFragment_ViewBinding implements Unbinder {
    private AudioDraftsFragment target;

    /**
     * Held only so unbind can remove the click listener it set.
     */
    private View btnCzView;

    @UiThread
    public AudioDraftsFragment_ViewBinding(AudioDraftsFragment target, View source) {
        this.target = target;

        target.rvSames = ViewFinder.findRequiredViewAsType(source, R.id.rv_sames, "field 'rvSames'", RecyclerView.class);
        target.rlEmpty = ViewFinder.findRequiredViewAsType(source, R.id.rl_empty, "field 'rlEmpty'", RelativeLayout.class);

        View view;
        // One lookup serves both the btnCz field and the click binding, so the description string
        // names both.
        view = ViewFinder.findRequiredView(source, R.id.btn_cz, "field 'btnCz' and method 'onViewClick'");
        target.btnCz = ViewFinder.castView(view, R.id.btn_cz, "field 'btnCz'", Button.class);
        btnCzView = view;
        view.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioDraftsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields makes the check above reject any repeated unbind.
        this.target = null;


        target.rvSames = null;
        target.rlEmpty = null;
        target.btnCz = null;

        btnCzView.setOnClickListener(null);
        btnCzView = null;
    }
}
