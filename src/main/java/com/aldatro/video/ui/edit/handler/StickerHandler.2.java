package com.aldatro.video.ui.edit.handler;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import request.RequestParams;
import app.network.CachingResponseListener;
import com.base.basemodule.activity.BaseFragment;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StickerCategoryInfo;
import com.aldatro.video.model.StickerInfo;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.LocalStickerFragment;
import com.aldatro.video.ui.same.StickerFragment;
import com.aldatro.video.widget.CenterLayoutManager;
import log.Logger2;
import editor.EditorContext;
import util2.StringUtils2;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸编辑处理器 -- 显示本地贴纸和网络贴纸
 */
public class StickerHandler<T extends StickerHandler.StickerInfoCallback> extends BaseTimelineItemHandler<T>
		implements StickerFragment.OnStickerDownloadListener, LocalStickerFragment.StickerSelectListener {

	/**
	 * Receives the chosen sticker's url, file name and frame rate. Stickers from the search panel
	 * arrive with fps 0.
	 */
	public interface StickerInfoCallback extends EditorListener {
		void onStickerApply(String url, String name, int fps);
	}

	private RecyclerView categoryRecycler;
	private CenterLayoutManager categoryLayoutManager;
	private RecyclerAdapter<StickerCategoryInfo.Item> categoryAdapter;
	private ViewPager viewPager;
	private GifSearchHandler<GifSearchHandler.GifSearchListener> presenter;
	private StickerCategoryInfo.Item emojiItem;
	private StickerCategoryInfo.Item searchItem;
	private List<StickerCategoryInfo.Item> categoryItems;
	public String targetCategoryId;

	private List<JFTBaseFragment> pageFragments = new ArrayList<>();
	private List<String> pageTitles = new ArrayList<>();

	public StickerHandler(EditorContext editorContext, RelativeLayout parentLayout,
						  TimelinePresenter<T> activity) {
		super(editorContext, parentLayout, activity);
		// Starts the category request early. showEditView loads again if no response has arrived
		// yet, and otherwise rebuilds from the cached list.
		loadCategories();
		emojiItem = new StickerCategoryInfo.Item();
		emojiItem.iconDrawable = R.drawable.sticker_emoji;
		searchItem = new StickerCategoryInfo.Item();
		searchItem.iconDrawable = R.drawable.ic_search;
	}

	/**
	 * Pager page index. Page 0 is the local emoji page, so the default of 1 opens the first
	 * network category. Strip rows sit one position later because row 0 is search.
	 */
	private int currentPage = 1;

	@Override
	public void onStickerSelected(StickerInfo.Item item, String fileName) {
		// Fragments can report a selection after the panel has left the window; those calls are
		// ignored.
		if (contentView == null || !contentView.isAttachedToWindow())
			return;
		if (editTarget != null)
			((StickerInfoCallback) editTarget).onStickerApply(item.url, fileName, item.fps);
	}

	private void applySticker(String url, String name) {
		((StickerInfoCallback) editTarget).onStickerApply(url, name, 0);
	}

	@Override
	public void showEditView(SelectedAsset clipEditInfo) {
		super.showEditView(clipEditInfo);
		// The search handler is created only once and registered as a child. Its picks go through
		// applySticker.
		if (presenter == null) {
			childHandlers.add(
					presenter = new GifSearchHandler<>(editorContext, parentLayout,
							this.createEditCallback((GifSearchHandler.GifSearchListener) this::applySticker)));
		}
		categoryRecycler = contentView.findViewById(R.ViewIds.rv_anims);
		viewPager = contentView.findViewById(R.ViewIds.viewpager);
		setupCategoryList(categoryRecycler);
		if (categoryItems == null)
			loadCategories();
		else
			refreshCategories();
	}

	private void refreshCategories() {
		if (categoryItems == null) return;
		pageFragments.clear();
		pageTitles.clear();
		// Works on a copy so that inserting the search and emoji rows never changes the loaded
		// categoryItems.
		List<StickerCategoryInfo.Item> items = new ArrayList<>(categoryItems);
		for (StickerCategoryInfo.Item item : items) {
			// Categories that are null, have an empty title, or are the emoji row get no network
			// page.
			if (item == emojiItem || item == null)
				continue;
			if (TextUtils.isEmpty(item.title))
				continue;
			pageTitles.add(item.image);
			pageFragments.add(StickerFragment.newInstance(item, this));
		}
		// The local emoji page is inserted after the loop so it is always page 0, in line with
		// strip row 1.
		pageTitles.add(0, "Emoji");
		pageFragments.add(0, LocalStickerFragment.newInstance(this));
		// The contains check stops the emoji row from being added twice. Search is then put in
		// front, giving strip order: search, emoji, categories.
		if (!categoryItems.contains(emojiItem))
			items.add(0, emojiItem);
		items.add(0, searchItem);
		if (categoryAdapter != null)
			categoryAdapter.setData(items);
		if (viewPager != null)
			setupPager(viewPager, pageFragments, pageTitles);
	}

	private void setupCategoryList(RecyclerView rv_types) {
		rv_types.setLayoutManager(categoryLayoutManager = new CenterLayoutManager(getActivity2(), LinearLayoutManager.HORIZONTAL, false));
		(categoryAdapter = new RecyclerAdapter<StickerCategoryInfo.Item>(
				getActivity2(),
				categoryItems,
				new int[]{R.layout.layout_sticker_category_type}) {

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
				// Holders are kept out of the recycle pool, so each row is rebound on its own
				// view.
				holder.setIsRecyclable(false);
				super.onBindViewHolder(holder, position, payloads);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				holder.setIsRecyclable(false);
				super.onBindViewHolder(holder, position);
			}

			@Override
			protected void convert(ViewHolder holder, StickerCategoryInfo.Item item) {
				try {
					holder.setText(R.ViewIds.tv_title, "" + item.title);
					// Rows 0 and 1 are the search and emoji entries. They show an icon instead of
					// a title.
					if (holder.getPosition() == 0 || holder.getPosition() == 1) {
						holder.setVisible(R.ViewIds.tv_title, false);
						holder.setVisible(R.ViewIds.iv_emoji, true);
						((ImageView) holder.getView(R.ViewIds.iv_emoji)).setImageResource(item.iconDrawable);
					} else {
						holder.setVisible(R.ViewIds.tv_title, true);
						holder.setVisible(R.ViewIds.iv_emoji, false);
					}
					// A strip row is highlighted when its position equals page + 1, because of the
					// search row in front.
					holder.setTextColor(R.ViewIds.tv_title,
							holder.getPosition() == currentPage + 1 ? ContextCompat.getColor(getActivity2(), R.color.primaryColor) : ContextCompat.getColor(getActivity2(), R.color.white));
					holder.getItemView().setSelected(holder.getPosition() == currentPage);
					holder.getItemView().setOnClickListener((view) -> onCategoryClick(holder, rv_types, view));
				} catch (Exception E) {
					Logger2.error(logTag4, E);
				}
			}

			private void onCategoryClick(ViewHolder holder, RecyclerView rv_types, View view) {
				currentPage = holder.getPosition();
				// Row 0 opens the search panel and leaves the pager where it is.
				if (currentPage == 0) {
					refreshPresenter();
					return;
				}
				// Maps a strip row to its pager page. For example, row 3 maps to page 2.
				currentPage = currentPage - 1;
				notifyDataSetChanged();
				viewPager.setCurrentItem(currentPage, true);
				// The scroll is delayed so it runs after the rebind that was just requested.
				scrollToCategoryDelayed(rv_types, currentPage);
			}
		}).setHasStableIds(true);
		rv_types.setAdapter(categoryAdapter);
		setupPager(viewPager, pageFragments, pageTitles);
	}

	private void setupPager(ViewPager viewPager,
							List<JFTBaseFragment> fragments, List<String> titles) {
		MineHelper.SectionPagerAdapter adapter = new MineHelper.SectionPagerAdapter(getActivity2().getSupportFragmentManager(), fragments, titles);
		viewPager.setAdapter(adapter);
		// Keeps one neighbouring page on each side alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(currentPage);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Rebinds the strip so the highlight follows pages changed by swiping.
				currentPage = position;
				if (categoryAdapter != null)
					categoryAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void scrollToCategoryDelayed(RecyclerView rv_types, int pos) {
		rv_types.postDelayed(() -> scrollToCategory(rv_types, pos), 200);
	}

	private void scrollToCategory(RecyclerView rv_types, int position) {
		if (categoryLayoutManager != null)
			categoryLayoutManager.smoothScrollToPosition(rv_types, new RecyclerView.State(), position);
	}

	private void loadCategories() {
		RequestParams param = new RequestParams(false, true, "stickerCategory", new CachingResponseListener<StickerCategoryInfo>() {
			@Override
			public void onResponse(StickerCategoryInfo response) {
				// Calls super first so the caching listener still handles the response. A null
				// response leaves the current categories unchanged.
				super.onResponse(response);
				if (response == null) {
					return;
				}
				try {
					categoryItems = response.data;
					if (StringUtils2.isNotEmpty(targetCategoryId) && categoryItems != null) {
						for (StickerCategoryInfo.Item categoryItem : categoryItems) {
							// Moves the target category to the front. The break is required:
							// continuing to iterate after remove/add would throw
							// ConcurrentModificationException.
							if (StringUtils2.equals(categoryItem.id, targetCategoryId)) {
								categoryItems.remove(categoryItem);
								categoryItems.add(0, categoryItem);
								break;
							}
						}
					}
					refreshCategories();
				} catch (Exception E) {
					Logger2.error(logTag4, E);
				}
			}
		});
		getActivity2().requestManager.execute(param);
	}

	private void refreshPresenter() {
		if (presenter != null)
			presenter.showEditView(getSelected());
	}

	@Override
	public void release() {
		super.release();
		// The search handler has its own views and must be released together with this one.
		if (presenter != null)
			presenter.release();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_sticker_info_layout;
	}

	/**
	 * Clears the selection in every page; the fragments themselves stay in the list.
	 */
	public void releaseFragments() {
		for (BaseFragment fragment : pageFragments) {
			if (fragment instanceof StickerFragment) {
				((StickerFragment) fragment).resetSelection();
			} else if (fragment instanceof LocalStickerFragment) {
				((LocalStickerFragment) fragment).clearSelection();
			}
		}
	}
}
