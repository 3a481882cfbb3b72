/*
 * Fragment that inflates a layout holding one RecyclerView and binds it with ButterKnife. The
 * binding is made after the base class creates the view and is released after the base class
 * destroys it.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;

public class ToolsPhotoMateralFragment extends JFTBaseFragment {
    @BindView(R.id.rv_items)
    RecyclerView rvItems;
    private Unbinder unbinder;
    private int mediaType = 1;

    @Override
    public void initData() {
        super.initData();

    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
    }

    @Override
    public View createContentView() {
        // With a null parent, the root element's layout_ attributes are not applied when
        // inflating.
        return getLayoutInflater().inflate(R.layout.fragment_tools_materal_layout, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Binding has to follow super.onCreateView because the views are looked up inside the
        // returned content view.
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the rvItems field. The unbinder is set only in onCreateView, so this depends on
        // that call having run first.
        unbinder.unbind();
    }
}
