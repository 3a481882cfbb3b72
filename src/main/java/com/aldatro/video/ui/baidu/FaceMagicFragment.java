/*
 * Shows one category of face-magic items as a two-column grid, with pull-to-refresh and paging on
 * scroll. initData builds the grid adapter, seeds it from the provider, hooks the refresh and
 * scroll listeners and requests page 0 through presenter.getMagicList. Responses arrive in
 * onSuccess or onErrorResponse; page 0 replaces the adapter's list and later pages are appended.
 * pendingRequests counts outstanding requests so that scrolling does not stack page loads, and a
 * refresh made mid-request is replayed once the count drops to zero. Tapping a tile opens a
 * preview dialog over the whole loaded list.
 */
package com.aldatro.video.ui.baidu;

import request.RequestParams;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.aldatro.video.widget.RoundedCornersTransformation;
import com.aldatro.video.widget.popwindow.MagicPreviewDialog;

import com.bumptech.glide.request.RequestOptions;

import app.model.ApiResponse;
import log.Logger;

import java.util.List;

import util.StatusBarUtils;

public class FaceMagicFragment extends JFTBaseFragment {
    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    private Unbinder unbinder;
    private RecyclerAdapter<MagicListBean.FaceMagic> adapter;
    private MagicPreviewDialog previewDialog;
    /**
     * Index of the page last requested; while it is 0, a successful response replaces the list
     * instead of extending it.
     */
    private int page = 0;
    /**
     * Raised by each loadMagicList call that sends a request and lowered by each response or
     * error, never below zero.
     */
    private int pendingRequests = 0;
    /**
     * Set by reloadFromStart when it has to wait for outstanding requests; cleared when they
     * finish and the reload is sent.
     */
    private boolean refreshPending = false;
    private FaceMagicProvider provider;

    /**
     * A null category makes loadMagicList send nothing, so the grid keeps whatever the provider
     * gave.
     */
    public PhotoMovieCategoryBean.Category category;

    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        rvSames.setLayoutManager(layoutManager);
        rvSames.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<MagicListBean.FaceMagic>(getContext(), new int[]{R.layout.same_item_layout}) {
            @Override
            protected void convert(ViewHolder holder, MagicListBean.FaceMagic mData) {
                // Adding "" turns the title into text whatever its type; a null title shows as
                // "null".
                holder.setText(R.id.tv_title, mData.title + "");
                if (FaceMagicFragment.this.getActivity() != null)
                {
                    // A missing thumbnail is derived from the preview video once and stored on the
                    // item, so later binds reuse it.
                    if (TextUtils.isEmpty(mData.thumbnail))
                    {
                        mData.thumbnail = snapshotUrlOf(mData.preview);
                    }
                    Glide.with(FaceMagicFragment.this.getActivity()).load(mData.thumbnail).apply(new RequestOptions().transform(new RoundedCornersTransformation(5))).into((ImageView) holder.getView(R.id.riv_thumbnail));
                } else
                {
                    // Without an attached activity, Glide gets no context here, and the base class
                    // loader is used instead.
                    loadImageWithDefault((ImageView) holder.getView(R.id.riv_thumbnail), mData.thumbnail, -1);
                }
                // The VIP badge shows when free is zero or below: free 0 shows it, free 1 hides
                // it.
                holder.setVisible(R.id.iv_vip,  mData.free <= 0);
                holder.getItemView().setOnClickListener(view -> {
                    onItemClick(mData, view);
                });
            }

            private void onItemClick(MagicListBean.FaceMagic item, View view) {
                FaceMagicFragment.this.onViewClick(view);
                // onViewClick sees every click first; the preview opens only when the clicked view
                // has a nonzero id.
                if (view.getId() != 0) {
                    showPreviewDialog(item);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Rows are marked non-recyclable in both bind paths, so their views are not reused
                // for other positions.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }
        };
        rvSames.setAdapter(adapter);
    }

    /**
     * Builds a frame-grab image URL by appending a fixed x-oss-process video snapshot query to the
     * video URL, e.g. "clip.mp4" becomes "clip.mp4?x-oss-process=video/snapshot,...".
     */
    private String snapshotUrlOf(String video) {
        return video + "?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast";
    }

    public static FaceMagicFragment newInstance(PhotoMovieCategoryBean.Category category, FaceMagicProvider provider) {
        // category and provider are set on the instance, not in arguments, so a fragment
        // re-created by the framework has both null: it loads nothing and gets no provider data.
        FaceMagicFragment fragment = new FaceMagicFragment();
        fragment.category = category;
        fragment.provider = provider;
        return fragment;
    }

    private void loadMagicList() {
        if (this.category != null)
        {
            pendingRequests++;
            presenter.getMagicList(category.id, page, new RequestParams(false, false, this));
        }
    }

    /**
     * A refresh made while a request is outstanding is sent once that request answers.
     */
    private void reloadFromStart() {
        if (pendingRequests > 0)
        {
            refreshPending = true;
            return;
        }
        // Page 0 makes the next successful response replace the list instead of appending to it.
        page = 0;
        loadMagicList();
    }

    private void showPreviewDialog(MagicListBean.FaceMagic item) {
        // Only one preview is kept at a time: an open one is dismissed before the new one is
        // built.
        if (previewDialog != null)
        {
            previewDialog.dismissAllowingStateLoss();
        }
        // The dialog gets the full loaded list along with the tapped item.
        previewDialog = new MagicPreviewDialog(adapter.getData(), item);
        // With no fragment manager, e.g. once detached, the dialog is built but not shown. The
        // state-loss variants avoid an exception when state is already saved.
        if (getFragmentManager() != null)
            previewDialog.showAllowingStateLoss(getFragmentManager(), "SamePreviewDialog");
    }

    @Override
    public void initData() {
        super.initData();
        setupRecyclerView();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                     @Override
                                                     public void onRefresh() {
                                                         reloadFromStart();
                                                     }
                                                 }
        );

        // The provider's list is shown before any network answer; a later page-0 response with
        // items replaces it.
        if (provider != null)
        {
            List<MagicListBean.FaceMagic> data = provider.provideMagics(this.category);
            adapter.setData(data);
        }

        rvSames.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int threshold = 20;

            private void loadNextPage() {
                // Only one page request runs at a time: a scroll while any request is outstanding
                // is ignored, and the page number is not advanced.
                if (pendingRequests > 0) return;
                try
                {
                    page = page + 1;
                    loadMagicList();
                } catch (Exception e)
                {
                    Logger.error(TAG, e);
                }
            }

            // Requests the next page once the last item, or the item `threshold` from the end, is fully visible
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // GridLayoutManager extends LinearLayoutManager, so the grid set up in
                // setupRecyclerView passes this check.
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int total = linearLayoutManager.getItemCount();
                    int lastItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // An empty list also matches here, because the last visible position is -1 and
                    // the item count minus one is also -1.
                    if (lastItemPosition == linearLayoutManager.getItemCount() - 1)
                    {
                        loadNextPage();
                    } else
                    {
                        // Example: with 50 items and threshold 20, a load fires when position 30
                        // is the last fully visible item. With 20 or fewer items, every scroll
                        // callback loads unless a request is still pending.
                        if (total > threshold)
                        {
                            if (lastItemPosition == total - threshold)
                            {
                                loadNextPage();
                            }
                        } else
                        {
                            loadNextPage();
                        }
                    }
                }
            }
        });

        // The counter is reset before the first load, which drops any count left from an earlier
        // initData call.
        pendingRequests = 0;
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
        // The guard keeps the count from going negative for responses that were never counted,
        // such as those arriving after the reset in initData.
        if (pendingRequests > 0) pendingRequests--;
        // When a refresh was deferred, this response is dropped and a fresh page-0 request is
        // sent; the spinner stays on until that one answers.
        if (refreshPending && pendingRequests == 0)
        {
            refreshPending = false;
            reloadFromStart();
            return;
        }
        try
        {
            if (mSwipeRefreshLayout != null)
            {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if (response instanceof MagicListBean)
            {
                MagicListBean magicListBean = (MagicListBean) response;
                // A null or empty Items list leaves the adapter untouched. An exception, e.g. from
                // null data, is logged by the catch.
                if (magicListBean.data.Items != null && magicListBean.data.Items.size() > 0)
                {
                    if (page == 0)
                    {
                        adapter.setData(magicListBean.data.Items);
                    } else
                    {
                        adapter.addData(magicListBean.data.Items);
                    }
                }
            }
        } catch (Exception e)
        {
            Logger.error(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind clears the bound view fields; calling it twice throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Errors follow the same counting and deferred-refresh rule as onSuccess but change no
        // data.
        if (pendingRequests > 0) pendingRequests--;
        if (refreshPending && pendingRequests == 0)
        {
            refreshPending = false;
            reloadFromStart();
            return;
        }
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public interface FaceMagicProvider {
        List<MagicListBean.FaceMagic> provideMagics(PhotoMovieCategoryBean.Category category);
    }
}
