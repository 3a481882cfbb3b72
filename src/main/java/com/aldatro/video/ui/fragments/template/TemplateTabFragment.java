/*
 * Shows a tabbed pager of photo-movie template categories, with a banner ad area and a retry
 * button. Views are bound in onCreateView and released in onDestroyView, and initViews decides
 * whether the banner is shown. initListeners sends the category request. The reply arrives in
 * onSuccess, which hands the category bean to TemplateHelper to build the tabs, or in
 * onErrorResponse, which reveals the retry button when the network is unavailable.
 */
package com.aldatro.video.ui.fragments.template;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.NetworkUnavaliableError;
import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import app.model.ApiResponse;
import request.RequestParams;
import log.Logger;
import util.StatusBarUtils;
import util.UserSession;

@SuppressLint("NonConstantResourceId")
public class TemplateTabFragment extends JFTBaseFragment {

    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;
    @BindView(R.id.btn_refresh)
    Button btnRefresh;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_ad_close)
    View ivAdClose;
    /**
     * Holds the last category bean received; it is assigned only in onSuccess.
     */
    private PhotoMovieCategoryBean category;
    private Unbinder unbinder;

    /**
     * Retrying simply runs initListeners again, which sends a fresh category request.
     */
    private void onRefreshClick(View view) {
        initListeners();
    }

    @Override
    public void initData() {
        super.initData();
        setStatusBarVisible(true);
        setBackgroundColor(R.color.homeBackgroundColor);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        try {
            btnRefresh.setOnClickListener(view -> onRefreshClick(view));
            // The banner is shown only to a logged-in, non-VIP user whose activity has ads
            // enabled; each other case hides both the banner and its close button.
            if (!userSession.isLogin()) {
                ivAdClose.setVisibility(View.GONE);
                bannerContainer.setVisibility(View.GONE);
            } else if (!userSession.isVip()) {
                JFTBaseActivity activity = (JFTBaseActivity) getActivity();
                if ((activity != null) && (activity.isAdEnabled())) {
                    activity.loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_filter_banner), 300, 45);
                    activity.setupHidableViews(ivAdClose, bannerContainer);
                } else {
                    ivAdClose.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.GONE);
                }
            } else {
                ivAdClose.setVisibility(View.GONE);
                bannerContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure while setting up the views is logged rather than thrown, so the fragment
            // still appears.
            Logger.error(TAG, e);
        }
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_home_same, null);
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        try {
            // A response can arrive after onDestroyView has unbound the views and nulled this
            // field, hence the null check.
            if (btnRefresh != null) {
                btnRefresh.setVisibility(View.GONE);
            }

            // Responses of any other type are ignored, leaving category and the tabs unchanged.
            if (response instanceof PhotoMovieCategoryBean) {
                category = (PhotoMovieCategoryBean) response;
                TemplateHelper.getInstance().setupTemplateTabs(TemplateTabFragment.this, viewpagertab, viewpager, category);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding must come after super creates the view, and the returned unbinder is kept for
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls every bound view field; calling it a second time throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Only a network-unavailable error shows the toast and the retry button; other errors are
        // left to the superclass.
        if (error instanceof NetworkUnavaliableError) {
            showToast("网路异常，请检查网络");
            if (btnRefresh != null) {
                btnRefresh.setVisibility(View.VISIBLE);
            }
        } 
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked again on every resume, so a user who became VIP since initViews has the
        // banner hidden.
        if (UserSession.getInstance().isVip()) {
            ivAdClose.setVisibility(View.GONE);
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // Each call sends a new request; its result comes back through onSuccess or
        // onErrorResponse.
        presenter.requestPhotoMovieCategories(new RequestParams(false, true, this));
    }
}
