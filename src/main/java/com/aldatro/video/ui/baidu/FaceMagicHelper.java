/*
 * Builds the category pager for the face-magic screen. attach turns each category into a
 * FaceMagicFragment page and a tab title, installs them in a SectionPagerAdapter and links the tab
 * strip to the pager. One shared instance, created lazily through SingletonHolder, holds the
 * activity, pager and tab strip from attach until release. attach stores the activity before
 * calling setupPager, which needs that activity's support fragment manager.
 */
package com.aldatro.video.ui.baidu;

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

public class FaceMagicHelper {
    private ViewPager viewPager;
    private JFTBaseActivity activity;
    private SmartTabLayout tabLayout;
    /**
     * Never changed in the methods here, so each attach opens on the first page.
     */
    private int currentPage = 0;

    private FaceMagicHelper() {
    }

    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes this holder class.
         */
        static final FaceMagicHelper instance = new FaceMagicHelper();
    }

    public static FaceMagicHelper getInstance() {
        return SingletonHolder.instance;
    }

    private void setupPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> titles) {
        viewPager.setAdapter(new SectionPagerAdapter(activity.getSupportFragmentManager(), fragments, titles));

        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentPage);
    }

    public void attach(JFTBaseActivity activity, SmartTabLayout tabLayout, ViewPager viewPager, PhotoMovieCategoryBean magicCategoryBean, FaceMagicFragment.FaceMagicProvider provider) {
        // A null bean returns before any field changes; a bean with no categories stores the views
        // but builds no pages.
        if (magicCategoryBean == null)
        {
            return;
        }
        this.activity = activity;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        List<PhotoMovieCategoryBean.Category> categories = magicCategoryBean.data;
        if (categories != null && categories.size() > 0)
        {
            List<JFTBaseFragment> fragments = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (PhotoMovieCategoryBean.Category category : categories)
            {
                // Every page gets the same provider, and titles stay in step with fragments by
                // index.
                fragments.add(FaceMagicFragment.newInstance(category, provider));
                titles.add(category.title);
            }
            setupPager(this.viewPager, fragments, titles);
            tabLayout.setViewPager(this.viewPager);
        }
    }

    public void release() {
        // currentPage is kept; only the references to the activity and its views are dropped.
        activity = null;
        viewPager = null;
        tabLayout = null;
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
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ties each page's id, which FragmentPagerAdapter uses to tag its fragment, to the
            // fragment instance instead of its position. A new fragment list is therefore not
            // matched by position with fragments from an earlier adapter.
            return fragments.get(position).hashCode();
        }


        /**
         * Left empty, so pages that move out of the offscreen range are not detached as the base
         * class would do.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Removes every "-android" from the title, e.g. "Cartoon-android" becomes "Cartoon".
            return titles.get(position).replaceAll("-android", "");
        }
    }
}
