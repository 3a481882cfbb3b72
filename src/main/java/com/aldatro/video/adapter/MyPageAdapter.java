/*
 * Feeds a ViewPager from a list of ready-made page views with optional titles. Each page's View is
 * itself the key object. instantiateItem adds the view to the container and returns it,
 * isViewFromObject compares by identity, and destroyItem removes the view again.
 */
package com.aldatro.video.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import log.Logger;

public class MyPageAdapter extends PagerAdapter {
    private static final String TAG = MyPageAdapter.class.getSimpleName();

    private List<View> pages;
    private List<String> titles;

    public MyPageAdapter(List<View> pages, List<String> titles){
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Falls back to the default title when no titles list was given or when it has fewer entries
     * than there are pages.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if(titles != null && titles.size() > position) return titles.get(position);
        return super.getPageTitle(position);
    }

    /**
     * 页面加载，得到对应的页面
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // A view can have only one parent, so a page still attached elsewhere is detached
            // before it is added.
            if (pages.get(position).getParent() == null) {
                container.addView(pages.get(position));
            } else {
                ((ViewGroup) pages.get(position).getParent()).removeView(pages.get(position));
                container.addView(pages.get(position));
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return pages.get(position);
    }
}
