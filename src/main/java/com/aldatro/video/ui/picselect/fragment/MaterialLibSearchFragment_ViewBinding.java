/*
 * Connects the fragment's view fields and click handlers to the inflated layout, then undoes that
 * on unbind. The constructor looks up four views by id and assigns them to the fragment's fields.
 * It routes clicks on iv_delete and tv_ok to onViewClick. unbind clears the same fields and
 * listeners, and it can run only once.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import binding.ClickListener;
import binding.ViewFinder;

import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.widget.RecyclerPreloadView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

public class MaterialLibSearchFragment_ViewBinding implements Unbinder {
    private MaterialLibSearchFragment target;
    private View deleteView;
    private View okView;

    @UiThread
    public MaterialLibSearchFragment_ViewBinding(final MaterialLibSearchFragment materialLibSearchFragment, View view) {
        this.target = materialLibSearchFragment;
        materialLibSearchFragment.mRecyclerView = ViewFinder.findRequiredViewAsType(view, R.id.picture_recycler, "field 'mRecyclerView'", RecyclerPreloadView.class);
        materialLibSearchFragment.mSwipeRefreshLayout = ViewFinder.findRequiredViewAsType(view, R.id.refreshLayout, "field 'mSwipeRefreshLayout'", RefreshLayout.class);
        materialLibSearchFragment.etSearch = ViewFinder.findRequiredViewAsType(view, R.id.et_search, "field 'etSearch'", EditText.class);
        // iv_delete is looked up once, used as the click target and cast to ImageView for the
        // field. The View is kept so unbind can detach its listener.
        View findViewById = ViewFinder.findRequiredView(view, R.id.iv_delete, "field 'ivDelete' and method 'onViewClick'");
        materialLibSearchFragment.ivDelete = ViewFinder.castView(findViewById, R.id.iv_delete, "field 'ivDelete'", ImageView.class);
        this.deleteView = findViewById;
        findViewById.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                materialLibSearchFragment.onViewClick(view);
            }
        });
        // tv_ok has no field, only a click listener. Both listeners call the same onViewClick,
        // which branches on the view id.
        View findViewById2 = ViewFinder.findRequiredView(view, R.id.tv_ok, "method 'onViewClick'");
        this.okView = findViewById2;
        findViewById2.setOnClickListener(new ClickListener() {
            @Override
            public void doClick(View view) {
                materialLibSearchFragment.onViewClick(view);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MaterialLibSearchFragment materialLibSearchFragment = this.target;
        if (materialLibSearchFragment != null) {
            // target is cleared first, so a second unbind finds null and throws
            // IllegalStateException.
            this.target = null;
            // After these assignments the fragment's view fields are null, which is why its
            // methods check them before use.
            materialLibSearchFragment.mRecyclerView = null;
            materialLibSearchFragment.mSwipeRefreshLayout = null;
            materialLibSearchFragment.etSearch = null;
            materialLibSearchFragment.ivDelete = null;
            this.deleteView.setOnClickListener(null);
            this.deleteView = null;
            this.okView.setOnClickListener(null);
            this.okView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
