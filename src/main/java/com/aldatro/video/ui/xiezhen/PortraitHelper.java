/*
 * Builds the paged category browser for portraits: setCategories turns each category in the
 * response into a PortrailFragment and a tab title, installs them in a ViewPager through
 * SectionPagerAdapter, and binds the SmartTabLayout to that pager. The helper is one shared
 * instance, and it holds the pager only while setCategories runs.
 */
package com.aldatro.video.ui.xiezhen;

import android.view.View;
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

public class PortraitHelper {
    /**
     * Created lazily by getInstance; the second null check inside the lock stops two threads that
     * both passed the first check from each building an instance.
     */
    private static PortraitHelper instance;
    /**
     * Set at the start of setCategories and cleared at its end, so the shared helper does not keep
     * a view alive between calls.
     */
    private ViewPager viewPager;
    /**
     * Page selected after each adapter is installed; 0 opens the first category.
     */
    private int currentPosition = 0;

    private PortraitHelper() {
    }

    public static PortraitHelper getInstance() {
        if (instance == null) {
            synchronized (PortraitHelper.class) {
                if (instance == null) {
                    instance = new PortraitHelper();
                }
            }
        }
        return instance;
    }

    private void setupPager(final JFTBaseActivity mActivity, final ViewPager viewPager,
                            List<JFTBaseFragment> fragments, List<String> titles) {
        viewPager.setAdapter(new SectionPagerAdapter(mActivity.getSupportFragmentManager(), fragments, titles));
        // Keeps one page on each side of the visible one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * Does nothing for a null response; a null or empty category list leaves the pager and tab
     * strip as they were.
     */
    public void setCategories(final JFTBaseActivity mActivity, SmartTabLayout pagerSlidingTabStrip, ViewPager viewPager, PhotoMovieCategoryBean data) {
        if (data == null)
            return;
        this.viewPager = viewPager;
        List<PhotoMovieCategoryBean.Category> categories = data.data;
        if (categories != null && categories.size() > 0) {
            List<JFTBaseFragment> fragments = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (PhotoMovieCategoryBean.Category category : categories) {
                // Each category gets its own fragment, built with a lambda that returns a new
                // empty list for any category.
                fragments.add(PortrailFragment.newInstance(category, category1 -> new ArrayList()));
                titles.add(category.title);
            }
            // The tab strip only shows when there is a choice, e.g. one category gives one title
            // and hides it, three show it.
            pagerSlidingTabStrip.setVisibility(titles.size() > 1 ? View.VISIBLE : View.GONE);
            setupPager(mActivity, this.viewPager, fragments, titles);
            // Bound after setupPager because the strip reads its pages and titles from the pager's
            // adapter.
            pagerSlidingTabStrip.setViewPager(this.viewPager);

        }
        this.viewPager = null;
    }

    public static class SectionPagerAdapter extends FragmentPagerAdapter {
        private List<JFTBaseFragment> fragments;

        private List<String> titles;

        public SectionPagerAdapter(@NonNull FragmentManager fm, List<JFTBaseFragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
            // Commits an empty transaction; allowing state loss means it does not throw if the
            // activity has already saved its state.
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
            // Item ids come from each fragment's hash code, so an id follows the fragment object
            // rather than its position.
            return fragments.get(position).hashCode();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Strips every "-android" from the title, e.g. "Retro-android" shows as "Retro".
            return titles.get(position).replaceAll("-android", "");
        }

        /**
         * Left empty, so the superclass never detaches a page that leaves the offscreen range; its
         * fragment stays attached.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }


    }
}
