/*
 * Fetches face-magic categories and shows them as swipeable tabs, with an optional banner ad.
 * onCreate binds the layout views through ButterKnife, requests a reward video ad and calls
 * onInitComplete. initData sends the category request through activityHelper, and the answer comes
 * back through onLoginResponse. A MagicCategoryBean answer goes to the shared FaceMagicHelper,
 * which builds one FaceMagicFragment per category inside the bound ViewPager and tab strip.
 * onDestroy releases the helper so it drops its references to this activity and its views.
 */
package com.aldatro.video.ui.baidu;

import request.RequestParams;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.MagicCategoryBean;
import com.aldatro.video.model.MagicListBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import app.model.ApiResponse;
import log.Logger;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/same/FaceMagicActivity")
public class FaceMagicActivity extends JFTBaseActivity {
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;

    @BindView(R.id.viewpager)
    ViewPager viewpager;

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;

    @BindView(R.id.iv_ad_close)
    View ivAdClose;

    @Override
    public void initData() {
        super.initData();
        activityHelper.request(new RequestParams(false, true, this));
    }

    @Override
    public void initLoading() {
        super.initLoading();
        try
        {
            // VIP users and users with ads disabled get both the banner and its close button
            // hidden; only non-VIP users with ads enabled get a banner.
            if (!userManager.isVip())
            {
                if (!isAdEnabled())
                {
                    ivAdClose.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.GONE);
                } else
                {
                    // Fills the container with the editor banner ad, then registers the close
                    // button and the container together with setupHidableViews.
                    loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
                    setupHidableViews(ivAdClose, bannerContainer);
                }
            } else
            {
                ivAdClose.setVisibility(View.GONE);
                bannerContainer.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            // Any failure while setting up the ad is logged, and the screen carries on without it.
            Logger.error(tag, e);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_magic_face));
    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        // The base class handles every response first; only a MagicCategoryBean builds the pager
        // here.
        if (response instanceof MagicCategoryBean)
        {
            MagicCategoryBean magicCategoryBean = (MagicCategoryBean) response;
            // The provider returns a new empty list, so each fragment starts empty and fills from
            // its own getMagicList request.
            FaceMagicHelper.getInstance().attach(this, viewpagertab, viewpager, asPhotoMovieCategory(magicCategoryBean), new FaceMagicFragment.FaceMagicProvider() {
                @Override
                public List<MagicListBean.FaceMagic> provideMagics(PhotoMovieCategoryBean.Category category) {
                    return new ArrayList<>();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_magic);
        ButterKnife.bind(this);

        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        onInitComplete();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is a process-wide singleton, so releasing it here stops it from keeping this
        // destroyed activity and its views reachable.
        FaceMagicHelper.getInstance().release();
    }

    /**
     * Returns the same object with no conversion; this compiles only because MagicCategoryBean is
     * assignable to PhotoMovieCategoryBean.
     */
    private PhotoMovieCategoryBean asPhotoMovieCategory(MagicCategoryBean magicCategoryBean) {
        return magicCategoryBean;
    }
}
