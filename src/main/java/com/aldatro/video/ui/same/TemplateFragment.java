/*
 * Shows one category's templates in a two-column staggered grid, loading pages through the base
 * class's api and receiving the results in onSuccess or onErrorResponse. The loading flag keeps
 * one request in flight at a time. The cursor selects the page: zero replaces the list, and a
 * later value, taken from the lowest item order when the user scrolls to the bottom, appends fresh
 * results. Swiping down, the refresh button and a RefreshSameEvent all reload the list, and an
 * empty list shows the refresh button and clicks it up to three times. Tapping an item opens a
 * preview dialog, which is dismissed when the fragment is hidden or stopped.
 */
package com.aldatro.video.ui.same;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.adapter.MySameItemAdapter;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.model.RefreshSameEvent;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.popwindow.MagicPreviewDialog;
import com.aldatro.video.widget.popwindow.SamePreviewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ads.FeedAdLoader;
import app.model.ApiResponse;
import request.RequestParams;
import display.DensityUtils;
import log.Logger;
import util.HashUtils;
import util.StatusBarUtils;
import util2.StringUtils;

@SuppressLint("NonConstantResourceId")
public class TemplateFragment extends JFTBaseFragment {
    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    @BindView(R.id.btn_refresh)
    Button btnRefresh;

    private Unbinder unbinder;
    private MySameItemAdapter adapter;
    /**
     * Set directly by newInstance rather than through arguments, and fetchData does nothing while
     * it is null.
     */
    public PhotoMovieCategoryBean.Category category;

    private static final int SPAN_COUNT = 2;

    /**
     * Zero means the first page; otherwise it holds the order value of the oldest loaded item and
     * is sent as the page position and as part of the cache key.
     */
    private double cursor = 0;

    /**
     * Set when a request starts and cleared on a list response, on an error, or when the tail
     * category skips its request, so fetchData and loadMoreIfAtBottom start no second request
     * meanwhile.
     */
    private boolean loading = false;
    private boolean useCache = true;

    /**
     * Only ever incremented, so updateEmptyState clicks the refresh button by itself at most three
     * times per fragment instance.
     */
    private int emptyRetryCount = 0;

    public static TemplateFragment newInstance(PhotoMovieCategoryBean.Category category) {
        TemplateFragment fragment = new TemplateFragment();
        fragment.category = category;
        return fragment;
    }

    private SamePreviewDialog previewDialog;

    /**
     * Returns the furthest last-visible position across the spans; an empty span reports
     * RecyclerView.NO_POSITION (-1) and loses to any real position, and an empty array gives
     * Integer.MIN_VALUE.
     */
    private int findMaxValue(int[] inputArray) {
        int maxValue = Integer.MIN_VALUE;

        for (int i : inputArray) {
            if (i > maxValue) {
                maxValue = i;
            }
        }

        return maxValue;
    }

    private String sessionId;

    /**
     * Built lazily from a hash of the current time and reused for every template request until
     * resetAndLoad clears it, so a swipe refresh starts a new session.
     */
    private String getSessionId() {
        if (TextUtils.isEmpty(sessionId))
            sessionId = HashUtils.hash(System.currentTimeMillis() + "");
        return sessionId;
    }

    @Override
    public void initData() {
        super.initData();
        initRecyclerView();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        initRefreshLayout();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_same, null);
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        // Checked because onDestroyView sets the bound views to null while a request may still
        // answer.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        if (response instanceof PhotoMovieListBean) {
            loading = false;
            PhotoMovieListBean photoMovieListBean = (PhotoMovieListBean) response;
            List<PhotoMovieListBean.PhotoMovieItem> items = photoMovieListBean.data;
            // A response that arrives before initRecyclerView has built the adapter is dropped,
            // and the empty-state check is skipped too.
            if (adapter == null) return;
            if (items != null && items.size() > 0) {
                // Cursor zero replaces the list, even with a cached copy, while a later page is
                // appended only from a network response, so a cached page cannot repeat items
                // already shown; null or empty data leaves the list unchanged.
                if (cursor == 0) adapter.setItems(items);
                else if (!response.isCache()) adapter.addItems(items);
            }
        }
        updateEmptyState();
    }


    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        if (event instanceof RefreshSameEvent) {
            // Reloads the current cursor without the cache; the running-request guard in fetchData
            // still applies.
            fetchData(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound fields are null, which the null checks in the response callbacks
        // rely on.
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        super.onErrorResponse(e);
        loading = false;
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        updateEmptyState();
    }

    // Shows the refresh button when the list is empty and retries automatically a few times
    private void updateEmptyState() {
        if (adapter == null || btnRefresh == null) return;
        // The click runs onRefreshButtonClick, which reloads page zero without the cache; if that
        // also ends empty, this method runs again from the callback until the retry limit is
        // reached.
        if (adapter.getPhotoMovieItems() == null || adapter.getPhotoMovieItems().size() == 0) {
            btnRefresh.setVisibility(View.VISIBLE);
            if (emptyRetryCount < 3) {
                emptyRetryCount++;
                btnRefresh.performClick();
            }
        } else {
            btnRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (previewDialog != null && hidden) previewDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (previewDialog != null) previewDialog.dismissAllowingStateLoss();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        cursor = 0;
        fetchData(useCache);
    }

    private void resetAndLoad() {
        cursor = 0;
        sessionId = "";
        // Passes the field, which stays true, so a swipe refresh may be answered from the cache;
        // the parameter of fetchData shadows this field.
        fetchData(useCache);
    }

    private void onRefreshButtonClick(View v) {
        try {
            mSwipeRefreshLayout.setRefreshing(true);
            cursor = 0;
            fetchData(false);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void setAdapterData(List objInfos) {
        adapter.setAds(objInfos);
    }

    private void loadThumbnails() {
        // Ad thumbnail width is the screen width minus 40dp, split into SPAN_COUNT * 3 parts; on a
        // 1080px screen at density 3 this is (1080 - 120) / 6 = 160px.
        int width = (ScreenUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 40.0F)) / (SPAN_COUNT * 3);
        // The loaded feed ads arrive in setAdapterData, which hands the list to the adapter.
        FeedAdLoader.getInstance().loadFeedAd(new Size(width, 0), this::setAdapterData);
    }

    private void fetchData(boolean useCache) {
        if (!loading && category != null) {
            loading = true;
            switch (category.id) {
                case "flag_tail_template_tag":
                    // The tail template category is requested only while the adapter is empty;
                    // otherwise the loading flag and the spinner are cleared at once.
                    if (adapter.getPhotoMovieItems().isEmpty()) {
                        // The cache key joins the category id and the cursor with '@', so each
                        // page is cached separately.
                        api.getTailTemplateList(cursor, new RequestParams(false, useCache, category.id + "@" + cursor, this));
                    } else {
                        loading = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                default:
                    api.getTemplateList(getSessionId(), category.category, cursor, new RequestParams(false, useCache, category.id + "@" + cursor, this));
                    break;
            }
        } else {
            // A request is already running or no category is set, so only the spinner is stopped.
            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        }
        // Runs whether or not a request was started above, so ads are requested again on every
        // first-page or uncached call.
        if (!useCache || cursor == 0) {
            loadThumbnails();
        }
    }

    private void showPreview(PhotoMovieListBean.PhotoMovieItem photoMovieItem) {
        if (previewDialog != null) previewDialog.dismissAllowingStateLoss();
        // Items with a face-magic project id open a MagicPreviewDialog holding just that entry; it
        // is not kept in previewDialog, so onHiddenChanged and onStop do not dismiss it.
        if (photoMovieItem.faceMagic != null && StringUtils.isNotEmpty(photoMovieItem.faceMagic.projectId)) {
            MagicPreviewDialog dialog = new MagicPreviewDialog(new ArrayList<>(Collections.singleton(photoMovieItem.faceMagic)), photoMovieItem.faceMagic);
            if (getFragmentManager() != null) dialog.showAllowingStateLoss(getFragmentManager(), "SamePreviewDialog");
        } else {
            // This preview gets the whole loaded list, the tapped item and the category id.
            previewDialog = new SamePreviewDialog(adapter.getPhotoMovieItems(), photoMovieItem, category.id);
            if (getFragmentManager() != null) previewDialog.showSafely(getFragmentManager(), "SamePreviewDialog");
        }
    }

    private void initRecyclerView() {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(SPAN_COUNT, StaggeredGridLayoutManager.VERTICAL);
        // Items are not moved between spans to fill gaps, so the grid does not rearrange while
        // pages are appended.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvSames.setLayoutManager(layoutManager);
        rvSames.setItemViewCacheSize(100);
        adapter = new MySameItemAdapter(getContext(), photoMovieItem -> {
            showPreview(photoMovieItem);
        });
        rvSames.setAdapter(adapter);
        rvSames.setOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean isScrollingDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int[] lastVisibleItemPositions = new int[layoutManager.getSpanCount()];
                    layoutManager.findLastVisibleItemPositions(lastVisibleItemPositions);
                    int lastVisibleItemPosition = findMaxValue(lastVisibleItemPositions);

                    // More is loaded only when scrolling settles with the last adapter item
                    // visible and the last scroll movement was downward.
                    if (lastVisibleItemPosition == layoutManager.getItemCount() - 1) {
                        if (isScrollingDown) {
                            loadMoreIfAtBottom();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll step, so it holds the direction of the last movement
                // before the state turns idle.
                isScrollingDown = dy > 0;
            }

            // The next page starts from the lowest order among the loaded items
            private void loadMoreIfAtBottom() {
                try {
                    if (loading) return;
                    // Keeps the smallest order among the loaded items: orders 50, 40, 45 give
                    // cursor 50, then 40, and it stays at 40. When the cursor is zero, the first
                    // item seeds it.
                    for (PhotoMovieListBean.PhotoMovieItem photoMovieItem : adapter.getPhotoMovieItems()) {
                        if (cursor == 0) cursor = photoMovieItem.order;
                        if (cursor >= photoMovieItem.order) cursor = photoMovieItem.order;
                    }
                    // Bypasses the cache, and because the cursor is now non-zero, onSuccess
                    // appends the result.
                    fetchData(false);
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    private void initRefreshLayout() {
        // A swipe may be answered from the cache and starts a new session, while the button always
        // bypasses the cache.
        mSwipeRefreshLayout.setOnRefreshListener(this::resetAndLoad);
        btnRefresh.setOnClickListener(this::onRefreshButtonClick);
    }
}
