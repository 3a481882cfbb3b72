/*
 * A singleton that fills a ViewPager and its SmartTabLayout with one fragment per category of a
 * TTSListBean, titling each tab from the category. loadFragments builds TextReadSelectFragment
 * pages with a select listener and returns them. loadAudioFragments builds AudioSelectFragment
 * pages and returns nothing. Each call stores the activity, pager and tabs for setupPager, which
 * needs the activity's fragment manager, and clears them before returning.
 */
package com.aldatro.video.ui.edit.func;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.TTSListBean;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class AudioHelper {
    /**
     * The page selected after each setup; nothing here changes it from 0.
     */
    private int currentPage = 0;
    /**
     * Activity, pager and tabs are set by a load call and cleared again before it returns.
     */
    private JFTBaseActivity activity;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;

    private AudioHelper() {
    }

    /**
     * Drops the stored views and activity so the singleton keeps no reference after a load call
     * returns.
     */
    private void clearRefs() {
        this.activity = null;
        this.viewPager = null;
        this.tabLayout = null;
    }

    /**
     * The holder class creates the single instance the first time this is called.
     */
    public static AudioHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Requires activity to be set. Offscreen limit 1 keeps one page on each side alive, and
     * currentPage is applied after the adapter is set.
     */
    private void setupPager(ViewPager viewPager, List<JFTBaseFragment> mFragments, List<String> mTitles) {
        viewPager.setAdapter(new SectionPagerAdapter(activity.getSupportFragmentManager(), mFragments, mTitles));
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentPage);
    }

    private static final class Holder {

        static final AudioHelper INSTANCE = new AudioHelper();
    }

    /**
     * A null textData returns an empty list without touching the fields, and null or empty
     * categories also return one after clearRefs. Three categories give three fragments, and tab i
     * is titled with category i's title.
     */
    public List<JFTBaseFragment> loadFragments(JFTBaseActivity activity, SmartTabLayout tabLayout,
                                               ViewPager viewPager, TTSListBean textData, TextReadSelectFragment.SelectListener listener) {
        if (textData == null) {
            return new ArrayList<>();
        }
        this.activity = activity;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        List<TTSListBean.CategoryItem> items = textData.data.categories;
        if (items != null && items.size() > 0) {
            List<JFTBaseFragment> mFragments = new ArrayList<>();
            List<String> mTitles = new ArrayList<>();
            for (final TTSListBean.CategoryItem item : items) {
                TextReadSelectFragment bubbleSelectFragment = TextReadSelectFragment.newInstance(item);
                bubbleSelectFragment.setSelectListener(listener);
                mFragments.add(bubbleSelectFragment);
                mTitles.add(item.title);
            }
            setupPager(this.viewPager, mFragments, mTitles);
            // The tabs are attached after setupPager, so they read titles from the adapter just
            // set.
            tabLayout.setViewPager(this.viewPager);
            clearRefs();
            return mFragments;
        }
        clearRefs();
        return new ArrayList<>();
    }

    /**
     * Same steps as loadFragments, but with no listener, and the built fragments are not returned;
     * null audioDatas returns before anything is stored.
     */
    public void loadAudioFragments(JFTBaseActivity activity, SmartTabLayout tabLayout,
                                   ViewPager viewPager, TTSListBean audioDatas) {
        if (audioDatas == null) {
            return;
        }
        this.activity = activity;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        List<TTSListBean.CategoryItem> items = audioDatas.data.categories;
        if (items != null && items.size() > 0) {
            List<JFTBaseFragment> mFragments = new ArrayList<>();
            List<String> mTitles = new ArrayList<>();
            for (final TTSListBean.CategoryItem item : items) {
                mFragments.add(AudioSelectFragment.newInstance(item));
                mTitles.add(item.title);
            }
            setupPager(this.viewPager, mFragments, mTitles);
            tabLayout.setViewPager(this.viewPager);
        }
        clearRefs();
    }

    /**
     * Positions index both lists, so fragments and titles are expected to have the same size.
     */
    public static class SectionPagerAdapter extends FragmentPagerAdapter {

        private List<JFTBaseFragment> fragments;
        private List<String> titles;

        public SectionPagerAdapter(@NonNull FragmentManager fm, List<JFTBaseFragment> ffs, List<String> ts) {
            super(fm);
            this.fragments = ffs;
            this.titles = ts;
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
            // The id follows the fragment object rather than its position, so a new fragment at
            // the same position gets a different id from the one before.
            return fragments.get(position).hashCode();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }
    }
}
