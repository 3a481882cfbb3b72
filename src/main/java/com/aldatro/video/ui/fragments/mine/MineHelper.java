/*
 * Keeps one process-wide instance that builds the three pages of the personal-center pager and
 * holds them for MineFragment. init stores the host fragment, tab strip and pager, creates the
 * page list and its titles, attaches an adapter through setupPager, and then links the tab strip
 * to the pager. getFragments returns that same list, which stays null until init has run and is
 * replaced on every later init.
 */
package com.aldatro.video.ui.fragments.mine;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.ui.editor.view.DraftsListFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MineHelper {
    /**
     * The page selected when setupPager attaches the adapter.
     */
    private int currentPage = 0;
    private boolean isLoaded = false;
    private boolean isReady = false;
    private static MineHelper instance;
    private List<JFTBaseFragment> fragments;
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private JFTBaseFragment fragment;

    private MineHelper() {
    }

    /**
     * Double-checked creation: the class lock is taken only while no instance exists yet.
     */
    public static MineHelper getInstance() {
        if (instance == null) {
            synchronized (MineHelper.class) {
                if (instance == null) {
                    instance = new MineHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Serves a fixed list of pages and titles matched by index, so both lists must have the same
     * length.
     */
    public static class SectionPagerAdapter extends FragmentPagerAdapter {
        private List<String> titles;
        private List<JFTBaseFragment> fragments;

        public SectionPagerAdapter(@NonNull FragmentManager fm, List<JFTBaseFragment> fragments, List<String> titles) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
            fm.beginTransaction().commitNowAllowingStateLoss();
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
            // FragmentPagerAdapter uses this id to tag and find each page, so the ids follow the
            // page objects rather than their positions.
            return fragments.get(position).hashCode();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Removes every occurrence of "-android" from the title; the titles that init passes
            // contain none, so they show unchanged.
            return titles.get(position).replaceAll("-android", "");
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages are kept alive; nothing is destroyed here.
        }
    }

    /**
     * Skips setup when the host fragment is missing or not attached to an activity, leaving the
     * pager without a new adapter.
     */
    private void setupPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> titles) {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }

        // Uses the host's child fragment manager, so the pages are children of MineFragment.
        SectionPagerAdapter adapter = new SectionPagerAdapter(fragment.getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current page loaded.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentPage);
    }

    public void init(JFTBaseFragment fragment, SmartTabLayout tabLayout, ViewPager viewPager) {
        this.fragment = fragment;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;

        // A new list is made on every init, and the previous list and its pages are no longer held
        // by this helper.
        fragments = new ArrayList<>();

        List<String> titles = new ArrayList<>();
        titles.add("视频草稿");
        titles.add("音频草稿");
        titles.add("我的收藏");

        // The order matches the titles above, and MineFragment.toggleEdit expects the drafts page
        // at index 0.
        fragments.add(new DraftsListFragment());
        fragments.add(new AudioDraftsFragment());
        fragments.add(new CollectFragment());

        setupPager(this.viewPager, fragments, titles);
        // Runs after the adapter is set, so the tab strip can read the page titles from it.
        this.tabLayout.setViewPager(this.viewPager);
    }

    public List<JFTBaseFragment> getFragments() {
        return fragments;
    }
}
