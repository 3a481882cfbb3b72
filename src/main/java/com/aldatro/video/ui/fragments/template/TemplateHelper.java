/*
 * Builds the pages and tab titles for three tabbed screens from a server category response and
 * hands them to a ViewPager and SmartTabLayout. Each public setup method stores the parent
 * fragment and pager in fields, fills a fragment list and a title list in the same order, and
 * passes both to setupPager. setupPager wraps them in SectionPagerAdapter on the parent's child
 * fragment manager. The setup method then links the tab strip and clears both fields.
 * SectionPagerAdapter maps each page position to an entry in both lists, so the two must stay
 * equal in length and aligned.
 */
package com.aldatro.video.ui.fragments.template;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MaterialVideoGroupBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.ui.picselect.fragment.MaterialImageFavoriteFragment;
import com.aldatro.video.ui.picselect.fragment.MaterialImageTabFragment;
import com.aldatro.video.ui.picselect.fragment.MaterialImgLibFragment;
import com.aldatro.video.ui.picselect.fragment.MaterialLibFragment;
import com.aldatro.video.ui.picselect.fragment.MaterialVideoFavoriteFragment;
import com.aldatro.video.ui.picselect.fragment.MaterialVideoLibFragment;
import com.aldatro.video.ui.picselect.fragment.PureColorFragment;
import com.aldatro.video.ui.same.TemplateFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import util.UserSession;

/**
 * Process-wide singleton that builds tab pagers. It holds the pager and parent fragment only while
 * a setup call runs.
 */
public class TemplateHelper {
	/**
	 * The instance is created the first time getInstance reads this holder, and class
	 * initialization makes that creation happen only once.
	 */
	private static class InstanceHolder {
		static final TemplateHelper INSTANCE = new TemplateHelper();
	}

	public static TemplateHelper getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private TemplateHelper() {
	}

	private ViewPager viewPager;
	private JFTBaseFragment parentFragment;
	/**
	 * Nothing in this class assigns it, so each pager opens on its first page.
	 */
	private int currentItem = 0;

	/**
	 * Reads the parentFragment field for the child FragmentManager, so it must run after a setup
	 * method sets that field and before it clears it. An offscreen limit of 1 keeps one page on
	 * each side of the current page attached.
	 */
	private void setupPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> mTitles) {
		SectionPagerAdapter pagerAdapter = new SectionPagerAdapter(parentFragment.getChildFragmentManager(), fragments, mTitles);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(currentItem);
	}

	/**
	 * A null response returns before any field is touched. An empty or null category list leaves
	 * the pager and tabs unchanged.
	 */
	public void setupTemplateTabs(JFTBaseFragment parentFragment, SmartTabLayout tabLayout, ViewPager viewPager, PhotoMovieCategoryBean responseBean) {
		if (null == responseBean) {
			return;
		}
		// Stored only for setupPager, and cleared again at the end of this method.
		this.parentFragment = parentFragment;
		this.viewPager = viewPager;

		List<PhotoMovieCategoryBean.Category> categories = responseBean.data;
		if (null != categories && categories.size() > 0) {
			List<JFTBaseFragment> fragments = new ArrayList<>();
			List<String> mTitles = new ArrayList<>();

			// One page per category, with its title taken from category.title in the same order.
			for (PhotoMovieCategoryBean.Category category : categories) {
				fragments.add(TemplateFragment.newInstance(category));
				mTitles.add(category.title);
			}
			// For example, with categories [A, B, C] and a magic order of 1, the titles become [A,
			// magic, B, C]. With an order of 3 or more, the else branch appends the page, giving
			// [A, B, C, magic]. A negative order or a disabled flag adds no page.
			if (UserSession.getInstance().isMagicEnabled() && UserSession.getInstance().getMagicOrder() >= 0) {
				if (UserSession.getInstance().getMagicOrder() < mTitles.size()) {
					mTitles.add(UserSession.getInstance().getMagicOrder(), parentFragment.getResources().getString(R.string.video_change_face));
					fragments.add(UserSession.getInstance().getMagicOrder(), new TemplateMagicFragment());
				} else {
					mTitles.add(parentFragment.getResources().getString(R.string.video_change_face));
					fragments.add(new TemplateMagicFragment());
				}
			}
			// This fixed page is added after any magic page, so it is the last tab.
			mTitles.add("搜索");
			fragments.add(new TemplateSearchFragment());

			setupPager(this.viewPager, fragments, mTitles);
			tabLayout.setViewPager(this.viewPager);
		}
		// Cleared on both the filled path and the empty-category path, so the singleton holds no
		// fragment or pager once the method returns.
		this.parentFragment = null;
		this.viewPager = null;
	}

	/**
	 * Appends a PureColorFragment, a favourites page and one page per category to the caller's
	 * list, in that order, while the titles go into a new list. Positions only line up if the
	 * passed list starts empty. Each page gets the given MaterialImageTabFragment as its listener
	 * through both setters.
	 */
	public void setupImageTabs(PictureSelectionConfig selectionConfig, List<JFTBaseFragment> fragments, MaterialImageTabFragment fragment, SmartTabLayout tabLayout, ViewPager viewPager, MaterialVideoGroupBean responseBean) {
		if (null == responseBean) {
			return;
		}
		this.parentFragment = fragment;
		this.viewPager = viewPager;

		List<MaterialVideoGroupBean.Category> categories = responseBean.data;
		if (null != categories && categories.size() > 0) {
			List<String> mTitles = new ArrayList<>();

			// Each fixed title is added next to its own page, so every title's index equals its
			// fragment's index.
			mTitles.add("纯色");
			PureColorFragment pureColorFragment = PureColorFragment.newInstance(selectionConfig);
			pureColorFragment.setOnHandlePicSelectFragmentEvent(fragment);
			fragments.add(pureColorFragment);

			MaterialImgLibFragment favoriteFragmentFragment = MaterialImageFavoriteFragment.newInstance(selectionConfig);
			favoriteFragmentFragment.setEventListener(fragment);
			favoriteFragmentFragment.setOnHandlePicSelectFragmentEvent(fragment);
			fragments.add(favoriteFragmentFragment);
			mTitles.add("收藏");

			for (MaterialVideoGroupBean.Category category : categories) {
				MaterialImgLibFragment materialImgLibFragment = MaterialImgLibFragment.newInstance(selectionConfig, category);
				materialImgLibFragment.setEventListener(fragment);
				materialImgLibFragment.setOnHandlePicSelectFragmentEvent(fragment);
				fragments.add(materialImgLibFragment);
				mTitles.add(category.title);
			}

			setupPager(this.viewPager, fragments, mTitles);
			tabLayout.setViewPager(this.viewPager);
		}
		this.parentFragment = null;
		this.viewPager = null;
	}

	/**
	 * Works like setupImageTabs but without the pure-colour page. A favourites page comes first,
	 * then one page per category, all appended to the caller's list and given the
	 * MaterialLibFragment as listener through both setters.
	 */
	public void setupVideoTabs(PictureSelectionConfig selectionConfig, List<JFTBaseFragment> photoVideoFragments, MaterialLibFragment fragment, SmartTabLayout tabLayout, ViewPager viewPager, MaterialVideoGroupBean responseBean) {
		if (null == responseBean) {
			return;
		}
		this.parentFragment = fragment;
		this.viewPager = viewPager;

		List<MaterialVideoGroupBean.Category> categories = responseBean.data;
		if (null != categories && categories.size() > 0) {
			List<String> mTitles = new ArrayList<>();

			MaterialVideoLibFragment favoriteFragment = MaterialVideoFavoriteFragment.newInstance(selectionConfig);
			favoriteFragment.setMaterialListener(fragment);
			favoriteFragment.setOnHandlePicSelectFragmentEvent(fragment);
			photoVideoFragments.add(favoriteFragment);
			mTitles.add("收藏");

			for (MaterialVideoGroupBean.Category category : categories) {
				MaterialVideoLibFragment videoLibFragment = MaterialVideoLibFragment.newInstance(selectionConfig, category);
				videoLibFragment.setMaterialListener(fragment);
				videoLibFragment.setOnHandlePicSelectFragmentEvent(fragment);
				photoVideoFragments.add(videoLibFragment);

				mTitles.add(category.title);
			}

			setupPager(this.viewPager, photoVideoFragments, mTitles);
			tabLayout.setViewPager(viewPager);
		}
		this.parentFragment = null;
		this.viewPager = null;
	}

	/**
	 * Serves pages that were built in advance, in list order. It keeps both lists by reference and
	 * never creates a fragment itself.
	 */
	public static class SectionPagerAdapter extends FragmentPagerAdapter {
		private List<JFTBaseFragment> fragments;
		private List<String> titles;

		public SectionPagerAdapter(@NonNull FragmentManager fm, List<JFTBaseFragment> tabs, List<String> mTitles) {
			super(fm);
			this.fragments = tabs;
			this.titles = mTitles;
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
			// FragmentPagerAdapter uses this id to name and find a page's fragment in the manager.
			// Deriving the id from the fragment object rather than from the position keeps a
			// rebuilt list from picking up the fragment that used to sit at the same index.
			return fragments.get(position).hashCode();
		}

		@Nullable
		@Override
		public CharSequence getPageTitle(int position) {
			// Removes every "-android" substring from the title; for example, "Travel-android"
			// becomes "Travel".
			return titles.get(position).replaceAll("-android", "");
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Pages are kept alive; nothing is destroyed here.
		}
	}
}
