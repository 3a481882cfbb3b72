/*
 * Portrait screen that requests the category list on start. When a PhotoMovieCategoryBean reply
 * arrives, it hands the tab layout, pager and categories to PortraitHelper, which builds the
 * pages. Exceptions while doing so are logged, not thrown. FaceMagicHelper's shared instance is
 * released when the activity is destroyed.
 */
package com.aldatro.video.ui.xiezhen;

import request.RequestParams;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.ui.baidu.FaceMagicHelper;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import app.model.ApiResponse;

import log.Logger;

import util.StatusBarUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 写真
 */
@Route(path = "/xiezhen/PortraitActivity")
public class PortraitActivity extends JFTBaseActivity {

    @Override
    public void initData() {
        super.initData();
        // This activity is passed as the request's listener; the categories reply is handled in
        // onLoginResponse.
        activityHelper.loadCategories(new RequestParams(false, true, this));
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle("写真");
    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        try {
            if (response instanceof PhotoMovieCategoryBean) {
                // Relies on viewpager and viewpagertab having been bound in onCreate before the
                // reply arrives.
                PortraitHelper.getInstance().setCategories(this, viewpagertab, viewpager, (PhotoMovieCategoryBean)response);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.viewpagertab)
    SmartTabLayout viewpagertab;

    private HashMap<PhotoMovieCategoryBean.Category, List<ImageEffectsListBean.Item>> categoryItems = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protrait);
        // Binding after setContentView lets ButterKnife find the pager and tab views in the
        // inflated layout.
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released after the base teardown, when the screen is going away.
        FaceMagicHelper.getInstance().release();
    }
}
