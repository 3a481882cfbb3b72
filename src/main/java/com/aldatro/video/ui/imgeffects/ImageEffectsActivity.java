/*
 * Shows the image-effects screen as a single page. initData starts the request for the effects
 * list. When an ImageEffectsListBean reaches onLoginResponse, toCategoryBean groups every item
 * into one category and ImageEffectsHelper fills the pager with a fragment for it. The
 * categoryItems map is the state shared between those two steps: toCategoryBean fills it, and the
 * ItemsProvider given to the helper reads it back through getCategoryItems when a fragment loads.
 * initLoading decides separately whether the banner ad and its close button are shown, and
 * onDestroy releases the face-effect helper.
 */
package com.aldatro.video.ui.imgeffects;

import request.RequestParams;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ImageEffectsListBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.ui.baidu.FaceMagicHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import log.Logger;

import util.StatusBarUtils;

import app.model.ApiResponse;

@Route(path = "/ui/same/ImageEffectsActivity")
public class ImageEffectsActivity extends JFTBaseActivity {

    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_ad_close)
    View ivAdClose;
    /**
     * Items per category, written by toCategoryBean and read by the fragments through
     * getCategoryItems. Lookups depend on the equals and hashCode of Category.
     */
    private HashMap<PhotoMovieCategoryBean.Category, List<ImageEffectsListBean.Item>> categoryItems = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_effects);
        // Binding has to come after setContentView, because the views are looked up in the layout
        // it inflated.
        ButterKnife.bind(this);
        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        onInitComplete();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        String title = getResources().getString(R.string.tools_img_effects);
        setTitle(title);
    }

    @Override
    public void initData() {
        super.initData();
        // Starts the request for the effects list. The list is handled in onLoginResponse when it
        // comes back as an ImageEffectsListBean.
        activityHelper.loadImageEffects(new RequestParams(false, true, this));
    }

    /**
     * Always returns a bean with a non-null data list. The list is empty when the response, its
     * data or its items are missing, and otherwise holds exactly one category. Each item is
     * appended to that category's list in categoryItems in response order. For example, three
     * items give data of size 1 and a three-element list in the map.
     */
    private PhotoMovieCategoryBean toCategoryBean(ImageEffectsListBean listData) {
        PhotoMovieCategoryBean categoryBean = new PhotoMovieCategoryBean();
        categoryBean.data = new ArrayList<>();
        if (listData == null || listData.data == null || listData.data.items == null) {
            return categoryBean;
        }
        Map<String, PhotoMovieCategoryBean.Category> categoryMap = new LinkedHashMap<>();
        // all items go into one "ALL" category, titled after the first item
        for (ImageEffectsListBean.Item item : listData.data.items) {
            PhotoMovieCategoryBean.Category category = categoryMap.get("ALL");
            if (category == null) {
                category = new PhotoMovieCategoryBean.Category();
                category.title = item.title;
                categoryMap.put("ALL", category);
            }
            // The list is looked up for every item. The first item therefore creates and stores
            // it, and each later item appends to the same list.
            List<ImageEffectsListBean.Item> items = categoryItems.get(category);
            if (items == null) {
                items = new ArrayList<>();
                categoryItems.put(category, items);
            }
            items.add(item);
        }
        categoryBean.data.addAll(categoryMap.values());
        return categoryBean;
    }

    /**
     * Never returns null. An unknown category gets an empty list that is stored, so later calls
     * for that category share the same list and its fragment shows an empty grid.
     */
    private List<ImageEffectsListBean.Item> getCategoryItems(PhotoMovieCategoryBean.Category category) {
        List<ImageEffectsListBean.Item> items = categoryItems.get(category);
        if (items == null) {
            items = new ArrayList<>();
            categoryItems.put(category, items);
        }
        return items;
    }


    @Override
    public void initLoading() {
        super.initLoading();
        try {
            // The banner is loaded only for non-VIP users when ads are enabled. In both other
            // cases the container and its close button are hidden, so no empty banner space stays
            // on screen.
            if (!userManager.isVip()) {
                if (isAdEnabled()) {
                    loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
                    setupHidableViews(ivAdClose,bannerContainer);
                } else {
                    ivAdClose.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.GONE);
                }
            } else {
                ivAdClose.setVisibility(View.GONE);
                bannerContainer.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Logger.error(tag, e);
        }
    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        // Other response types are left to the base class; only an effects list rebuilds the
        // pager.
        if (response instanceof ImageEffectsListBean) {
            ImageEffectsListBean listBean = (ImageEffectsListBean)response;
            // The tab layout argument is null, so the helper binds no tabs. The provider defers to
            // getCategoryItems, so each fragment reads the lists that toCategoryBean has just
            // filled.
            ImageEffectsHelper.getInstance().show(this, null, viewpager, toCategoryBean(listBean), new ImageEffectsFragment.ItemsProvider(){
                @Override
                public List<ImageEffectsListBean.Item> getItems(PhotoMovieCategoryBean.Category category) {
                    return getCategoryItems(category);
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared face-effect helper after the base class teardown.
        FaceMagicHelper.getInstance().release();
    }
}
