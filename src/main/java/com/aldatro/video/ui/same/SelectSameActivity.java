/*
 * Shows template categories as swipeable tabs. initData requests the category list, and
 * onLoginResponse handles the PhotoMovieCategoryBean answer by building one TemplateFragment per
 * category. It then hands the fragments and titles to a SectionPagerAdapter, attaches that adapter
 * to viewPager and links viewPagerTab to it. Both views come from ButterKnife.bind in onCreate and
 * must be bound before a category answer is handled. finish replaces the exit transition with a
 * slide-down animation.
 */
package com.aldatro.video.ui.same;

import request.RequestParams;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.ApiResponse;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import media.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;

@Route(path = "/ui/editor/SameSelectActivity")
public class SelectSameActivity extends JFTBaseActivity {

    @BindView(R.id.viewpagertab)
    SmartTabLayout viewPagerTab;

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    private FragmentPagerAdapter sectionAdapter;
    private MediaFileUtils presenter;

    /**
     * The generated ARouter injector fills this from the launching intent's "selectedType" extra
     * when it runs.
     */
    @Autowired
    public int selectedType=0;

    @Override
    public void initData() {
        super.initData();

        // The answer to this request is handled in onLoginResponse below.
        this.activityHelper.requestPhotoMovieCategories(new RequestParams(false, false, this));
    }

    @Override
    public void initLoading() {
        super.initLoading();
        presenter = new MediaFileUtils();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        this.setTopBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        this.setTitle(getString(R.string.title_select_same));
    }

    @Override
    public void onLoginResponse(ApiResponse apiResponse) {
        super.onLoginResponse(apiResponse);

        if (apiResponse instanceof PhotoMovieCategoryBean) {
            List<PhotoMovieCategoryBean.Category> fragmentList = ((PhotoMovieCategoryBean) apiResponse).data;
            // A null or empty category list leaves the pager without an adapter, so no tabs
            // appear.
            if (fragmentList != null && fragmentList.size() > 0) {
                List<TemplateFragment> fragments = new ArrayList<>();
                List<String> titles = new ArrayList<>();
                // fragments and titles are built in parallel, so index i of each list belongs to
                // category i and the adapter can look both up by the same position.
                for (PhotoMovieCategoryBean.Category category : fragmentList) {
                    TemplateFragment fragment = TemplateFragment.newInstance(category);
                    fragments.add(fragment);
                    titles.add(category.title);
                }
                sectionAdapter = new SectionPagerAdapter(getSupportFragmentManager(), fragments, titles);
                viewPager.setAdapter(sectionAdapter);
                // Keeps one page on each side of the current page alive.
                viewPager.setOffscreenPageLimit(1);
                viewPagerTab.setViewPager(viewPager);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_same);
        ButterKnife.bind(this);

    }

    /**
     * Serves prebuilt fragments by position instead of creating them in getItem, so the pager
     * shows exactly the fragments built from the category list.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        private List<TemplateFragment> fragments;
        private List<String> titles;

        public SectionPagerAdapter(@NonNull FragmentManager fm, List<TemplateFragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);

        }


        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Removes every "-android" from the category title. For example, "Travel-android"
            // becomes the tab label "Travel".
            return titles.get(position).replaceAll("-android", "");
        }

    }

    @Override
    public void finish() {
        super.finish();
        // 0 means the activity gets no enter animation, and the closing screen slides out downward
        // using the picture library's animation.
        overridePendingTransition(0, com.luck.picture.lib.R.anim.picture_anim_down_out);
    }
}
