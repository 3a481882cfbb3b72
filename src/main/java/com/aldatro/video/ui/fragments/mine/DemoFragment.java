/*
 * Hosts a SmartTabLayout and a ViewPager bound by ButterKnife, and in initData hands both, along
 * with the fragment itself, to MineHelper's singleton init. initViews hides the status bar and
 * turns light mode off. onDestroyView releases the bindings.
 */
package com.aldatro.video.ui.fragments.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import util.StatusBarUtils;

public class DemoFragment extends JFTBaseFragment {
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    private Unbinder unbinder;

    @Override
    public void initData() {
        super.initData();
        // Passes the views bound in onCreateView. Before that binding they are still null.
        MineHelper.getInstance().init(this, viewpagertab, viewpager);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());

    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_demo, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bindings made in onCreateView, which sets both view fields to null.
        unbinder.unbind();
    }
}
