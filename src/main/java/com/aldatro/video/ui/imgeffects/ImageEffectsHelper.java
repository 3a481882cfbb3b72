/*
 * Builds the pager content from a category bean. show creates an ImageEffectsFragment for each
 * category and collects the titles. It passes both lists to a SectionPagerAdapter that setupPager
 * installs on the pager, then binds the tab layout when one is given. setupPager reads the
 * activity field, so it works only while show has that field set. The adapter holds every fragment
 * instance it was given and returns them by position.
 */
package com.aldatro.video.ui.imgeffects;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that fills a pager with one ImageEffectsFragment per category. It does
 * not keep the activity, pager or tab layout it was given after show returns.
 */
public class ImageEffectsHelper {

    /**
     * Created lazily on the first getInstance call, with a second null check inside the lock.
     */
    private static ImageEffectsHelper instance;
    private SmartTabLayout tabLayout;
    private JFTBaseActivity activity;
    private ViewPager pager;
    /**
     * Page selected after setup. Nothing in this class changes it, so the pager always opens on
     * page 0.
     */
    private int currentIndex = 0;

    private ImageEffectsHelper() {
    }

    public static ImageEffectsHelper getInstance() {
        if (instance == null) {
            synchronized (ImageEffectsHelper.class) {
                if (instance == null) {
                    instance = new ImageEffectsHelper();
                }
            }
        }
        return instance;
    }

    public void show(JFTBaseActivity activity, SmartTabLayout tabLayout, ViewPager pager, PhotoMovieCategoryBean bean, ImageEffectsFragment.ItemsProvider itemsProvider) {
        // A null bean leaves the pager untouched. A null or empty category list also builds
        // nothing, but the stored references are still cleared afterwards.
        if (bean == null) {
            return;
        }
        this.activity = activity;
        this.pager = pager;
        this.tabLayout = tabLayout;
        List<PhotoMovieCategoryBean.Category> categoryList = bean.data;
        if (categoryList != null && categoryList.size() > 0) {
            List<JFTBaseFragment> fragments = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (PhotoMovieCategoryBean.Category category : categoryList) {
                fragments.add(ImageEffectsFragment.newInstance(category, itemsProvider));
                titles.add(category.title);
            }
            setupPager(this.pager, fragments, titles);
            if (tabLayout != null) {
                tabLayout.setViewPager(this.pager);
            }
        }
        this.activity = null;
        this.pager = null;
        this.tabLayout = null;
    }

    private void setupPager(ViewPager pager, List<JFTBaseFragment> fragments, List<String> titles) {
        pager.setAdapter(new SectionPagerAdapter(activity.getSupportFragmentManager(), fragments, titles));
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(currentIndex);
    }

    public static class SectionPagerAdapter extends FragmentPagerAdapter {
        private List<JFTBaseFragment> fragments;
        private List<String> titles;

        public SectionPagerAdapter(@NonNull FragmentManager fm, List<JFTBaseFragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
            fm.beginTransaction().commitAllowingStateLoss();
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

        @Override
        public long getItemId(int position) {
            // Ids come from the fragment's hashCode, so FragmentPagerAdapter tags each page by
            // fragment instance rather than by its position.
            return fragments.get(position).hashCode();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // pages are never detached
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles must be non-null. Every "-android" is removed, so "Cartoon-android" is shown
            // as "Cartoon".
            String title = titles.get(position);
            return title.replaceAll("-android", "");
        }


    }

}
