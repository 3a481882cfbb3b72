/*
 * Builds the tabs of a template pager from a ToolsTemplateTypeBean: one ToolsTemplateFragment and
 * one title per list item, handed to a SectionPagerAdapter that the SmartTabLayout then follows.
 * The singleton stores the host fragment and pager in fields only while bindTemplates runs,
 * because setupPager reads the fragment field to reach its child fragment manager; both fields are
 * cleared afterwards.
 */
package com.aldatro.video.ui.fragments.template;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ToolsTemplateTypeBean;
import com.aldatro.video.ui.picselect.tools.fragment.ToolsTemplateFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具箱：应用模板tab页面
 */
public class ToolsTemplateHelper {
    /**
     * Process-wide singleton. The fragment and pager are held only while bindTemplates sets up the pager.
     */
    private JFTBaseFragment fragment;
    private ViewPager viewPager;
    /**
     * Nothing here changes this value, so the pager always opens on the first tab.
     */
    private int currentIndex = 0;

    public static ToolsTemplateHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        static final ToolsTemplateHelper INSTANCE = new ToolsTemplateHelper();
    }

    private ToolsTemplateHelper() {
    }

    private void setupPager(ViewPager pager, List<JFTBaseFragment> fragments, List<String> titles) {
        // Using the host's child fragment manager makes the pages children of that fragment, which
        // is why this.fragment must be set before this method runs.
        final SectionPagerAdapter adapter = new SectionPagerAdapter(fragment.getChildFragmentManager(),
                fragments, titles);
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(currentIndex);
    }

    public void bindTemplates(JFTBaseFragment fragment, SmartTabLayout viewpagertab, ViewPager viewPager, ToolsTemplateTypeBean category) {
        // A null category returns at once. A null or
        // empty list leaves the pager untouched.
        if (category == null) {
            return;
        }
        List<ToolsTemplateTypeBean.Item> categories = category.data.list;

        if ((categories != null) && (categories.size() > 0)) {
            List<JFTBaseFragment> fragments = new ArrayList<>();
            List<String> titles = new ArrayList<>();

            for (ToolsTemplateTypeBean.Item item : categories) {
                fragments.add(ToolsTemplateFragment.newInstance(item));
                titles.add(item.getCategoryName());
            }

            // These fields must be set before setupPager and are cleared right after, so the
            // singleton does not keep the host fragment or pager past this call.
            this.fragment = fragment;
            this.viewPager = viewPager;
            setupPager(this.viewPager, fragments, titles);
            // The tab layout is attached after the adapter is set, so it can read the page titles
            // from it.
            viewpagertab.setViewPager(this.viewPager);
            this.fragment = null;
            this.viewPager = null;
        }
    }

    public static class SectionPagerAdapter extends FragmentPagerAdapter {
        private List<JFTBaseFragment> fragments;
        private List<String> titles;

        public SectionPagerAdapter(@NonNull FragmentManager manager, List<JFTBaseFragment> fragments, List<String> titles) {
            super(manager);
            this.fragments = fragments;
            this.titles = titles;
            manager.beginTransaction().commitAllowingStateLoss();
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
        public long getItemId(int location) {
            // FragmentPagerAdapter tags each fragment by this id, so new fragment instances from a
            // later binding are not matched to fragments kept from an earlier one.
            return fragments.get(location).hashCode();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Strips the suffix from the shown title, for example "Travel-android" becomes
            // "Travel".
            return titles.get(position).replaceAll("-android", "");
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        }
    }
}
