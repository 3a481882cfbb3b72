/*
 * Fetches the list of template categories and passes it to ToolsTemplateHelper, which fills the
 * tab strip and view pager. initListeners sends the request. A success hides the refresh button
 * and binds the tabs. A network-unavailable error shows a toast and reveals the button, and
 * tapping it sends the request again through initListeners.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.NetworkUnavaliableError;
import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ToolsTemplateTypeBean;
import com.aldatro.video.ui.fragments.template.ToolsTemplateHelper;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import app.model.ApiResponse;
import log.Logger;
import request.RequestParams;

@SuppressLint("NonConstantResourceId")
public class ToolsTemplateTabFragment extends JFTBaseFragment {

    private Unbinder unbinder;
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.btn_refresh)
    Button btnRefresh;

    /**
     * Holds the last category response that arrived.
     */
    private ToolsTemplateTypeBean templateType;

    @Override
    public void initData() {
        super.initData();
        setLoadingVisible(false);
    }

    private void onRefreshClick(View v) {
        // Re-runs initListeners, which also repeats the base class's initListeners before sending
        // the category request again.
        initListeners();
    }

    @Override
    public void initViews(View... value) {
        super.initViews(value);
        btnRefresh.setOnClickListener(this::onRefreshClick);
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_home_tools_tempate_tab, null);
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        // Any exception from hiding the button or binding the tabs is logged rather than thrown.
        try {
            if (btnRefresh != null) {
                btnRefresh.setVisibility(View.GONE);
            }
            if (response instanceof ToolsTemplateTypeBean) {
                templateType = (ToolsTemplateTypeBean) response;
                ToolsTemplateHelper.getInstance().bindTemplates(this, viewpagertab, viewpager, templateType);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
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
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Only a network-unavailable error shows the toast and the retry button; other errors get
        // just the base handling.
        if (error instanceof NetworkUnavaliableError) {
            showToast("网路异常，请检查网络");
            if (btnRefresh != null) {
                btnRefresh.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Each call sends a new category request; a repeated success binds the tabs again with the
        // new response.
        presenter.loadTemplateTypes(new RequestParams(false, true, this));
    }
}
