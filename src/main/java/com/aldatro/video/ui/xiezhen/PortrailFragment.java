/*
 * Shows one category's portrait effects as a two-column staggered grid with swipe-to-refresh and
 * paging. Items may first be seeded from a MagicListProvider, and then loadMagicList requests the
 * page number held in page. onSuccess replaces the data for page 0 and appends for later pages.
 * Scrolling near the end bumps page and loads again, while refresh resets it to 0. Tapping an item
 * opens a preview dialog over the whole current list.
 */
package com.aldatro.video.ui.xiezhen;

import request.RequestParams;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MagicListBean;
import com.aldatro.video.model.PhotoMovieCategoryBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;
import com.aldatro.video.widget.popwindow.PortraitPreviewDialog;

import app.model.ApiResponse;

import display.DensityUtils;

import com.bumptech.glide.request.RequestOptions;

import log.Logger;

import util.StatusBarUtils;

import java.util.List;

/**
 * Created through newInstance, which sets category and magicProvider; the plain constructor leaves
 * both null.
 */
public class PortrailFragment extends JFTBaseFragment {
    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private Unbinder unbinder;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    /**
     * Zero-based page index shared by refresh, scroll paging and onSuccess, which uses it to
     * choose between replacing and appending.
     */
    private int page = 0;


    private void loadMagicList() {
        // Without a category no request is made and a running refresh spinner is stopped.
        if(category != null){
            // This fragment is the request listener, so the reply arrives in onSuccess or
            // onErrorResponse below.
            templateApi.getMagicList(category.id, page, new RequestParams(false, false, this));
        } else if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private RecyclerAdapter<MagicListBean.FaceMagic> adapter;

    public interface MagicListProvider{
        List<MagicListBean.FaceMagic> getMagicList(PhotoMovieCategoryBean.Category category);
    }

    /**
     * Set by newInstance; while it is null, loadMagicList sends nothing.
     */
    public PhotoMovieCategoryBean.Category category;
    private MagicListProvider magicProvider;
    private PortraitPreviewDialog previewDialog;

    private void showPreviewDialog(MagicListBean.FaceMagic item) {
        // Any earlier preview is dismissed first, so a repeat tap replaces it.
        if (previewDialog != null) previewDialog.dismissAllowingStateLoss();
        // The dialog gets the adapter's full current list together with the tapped item.
        previewDialog = new PortraitPreviewDialog(adapter.getData(), item);
        // Without a fragment manager the dialog is built but not shown.
        if (getFragmentManager() != null)
            previewDialog.showAllowingStateLoss(getFragmentManager(), "SamePreviewDialog");
    }

    private void initRecyclerView() {
        StaggeredGridLayoutManager layoutManager;
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE keeps the layout manager from moving items to fill gaps between
        // columns of uneven height.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvSames.setLayoutManager(layoutManager);
        // A 100-view cache plus non-recyclable holders keeps bound item views and their images
        // from being reused for other positions.
        rvSames.setItemViewCacheSize(100);
        // Usable width is screen width minus 40dp, and each column gets half. For example, a
        // 1080px screen at density 3 gives 1080 - 120 = 960, so cells are 480px wide.
        int SCREEN_MAX_WIDTH = ScreenUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 40.0F);
        adapter = new RecyclerAdapter<MagicListBean.FaceMagic>(getContext(), new int[]{R.layout.same_item_layout}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Marked before the base bind, in both onBindViewHolder overloads.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void convert(ViewHolder holder, final MagicListBean.FaceMagic item) {
                ImageView mImageView = (ImageView) holder.getView(R.id.riv_thumbnail);
                ViewGroup.LayoutParams params = mImageView.getLayoutParams();
                params.width = SCREEN_MAX_WIDTH / 2;
                // A missing or non-positive ratio (width over height) defaults to 9/16, and the
                // default is written back into the item.
                if (item.ratio <= 0) {
                    item.ratio = 9f/16;
                }
                // Height is width divided by ratio; with 480px and 9/16 this is 480 / 0.5625 =
                // 853px after truncation.
                params.height = (int) (params.width / item.ratio);
                mImageView.setLayoutParams(params);
                holder.setText(R.id.tv_title, "" + item.title);
                // The title text is filled in but kept hidden.
                holder.setVisible(R.id.tv_title, false);
                if(getActivity() != null){
                    // Without a thumbnail, a snapshot URL built from the preview video is stored
                    // on the item and then loaded.
                    if (TextUtils.isEmpty(item.thumbnail)) {
                        item.thumbnail = snapshotUrl(item.preview);
                    }
                    Glide.with(getActivity()).load(item.thumbnail)
                            .apply(new RequestOptions().transform(new RoundedCornersTransformation(5)))
                            .into((ImageView) holder.getView(R.id.riv_thumbnail));
                }else{
                    // Without an attached activity, the base class loader is used instead of
                    // Glide.
                    loadImageWithDefault(mImageView, item.thumbnail, -1);
                }

                // A free value of zero or less marks a VIP item and shows the VIP badge.
                boolean isVip = item.free <= 0;
                holder.setVisible(R.id.iv_vip, isVip);
                holder.getItemView().setOnClickListener(view -> {
                    // onViewClick runs first; an item view whose id is 0 stops there and opens no
                    // preview.
                    onViewClick(view);
                    if(view.getId() == 0){
                        return;
                    }
                    showPreviewDialog(item);
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }
        };
        rvSames.setAdapter(adapter);
    }

    private String snapshotUrl(String preview) {
        // Appends an OSS video snapshot processing query to the preview URL, asking for a JPG
        // frame in fast mode.
        return preview + "?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast";
    }

    public static PortrailFragment newInstance(PhotoMovieCategoryBean.Category category, MagicListProvider magicProvider) {
        PortrailFragment fragment = new PortrailFragment();
        fragment.category = category;
        fragment.magicProvider = magicProvider;
        return fragment;
    }


    private void refresh() {
        // Page 0 makes the next successful non-empty reply replace the list instead of appending.
        page = 0;
        loadMagicList();
    }

    @Override
    public void initData() {
        super.initData();
        initRecyclerView();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        // Seeded items show at once; the page 0 request below replaces them when it returns items.
        if(magicProvider != null) {
            List<MagicListBean.FaceMagic> items = magicProvider.getMagicList(category);
            adapter.setData(items);
        }
        // Distance from the end, in items, at which the next page is preloaded.
        final int PRELOAD_COUNT = 20;
        rvSames.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private void loadMore() {
                try {
                    // page is advanced before the request; if loadMagicList throws, the error is
                    // logged and page stays advanced.
                    ++page;
                    loadMagicList();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                    int totalItemCount = layoutManager.getItemCount();
                    int lastItem = -1;
                    // Takes the highest of the per-column fully visible positions, or -1 when none
                    // is fully visible.
                    for (int pos : layoutManager.findLastCompletelyVisibleItemPositions(null)) {
                        lastItem = Math.max(lastItem, pos);
                    }
                    //check lastItem
                    if (lastItem == layoutManager.getItemCount() - 1) {
                        loadMore();
                    } else {
                        if (totalItemCount > PRELOAD_COUNT) {
                            // With more than 20 items, the preload fires only when the last
                            // visible position is exactly total minus 20, for example position 30
                            // of 50.
                            if (lastItem == totalItemCount - PRELOAD_COUNT) {
                                loadMore();
                            }
                        } else {
                            // With 20 items or fewer, every onScrolled call that is not handled
                            // above triggers loadMore.
                            loadMore();
                        }
                    }
                }
            }

        });
        // Initial request for page 0, issued after the scroll listener is attached.
        loadMagicList();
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
        try {
            // The spinner stops before the reply is checked, so it also stops for other response
            // types.
            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
            if (response instanceof MagicListBean) {
                MagicListBean listResponse = (MagicListBean) response;
                // A null or empty item list leaves the current data untouched, including on
                // refresh.
                if (listResponse.data.Items != null && listResponse.data.Items.size() > 0) {
                    if (page == 0) {
                        adapter.setData(listResponse.data.Items);
                    } else {
                        adapter.addItems(listResponse.data.Items);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflaterInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflaterInflater, container, savedInstanceState);
        // Binds the fields to the view made by the base class and keeps the Unbinder for
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound fields are null, which the null checks on mSwipeRefreshLayout in
        // the reply handlers guard against.
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
    }

}
