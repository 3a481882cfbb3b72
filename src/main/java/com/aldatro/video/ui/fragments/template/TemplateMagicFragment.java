/*
 * Shows a paged two-column grid of MagicListBean items fetched through the presenter, with
 * pull-to-refresh, loading of further pages as the user scrolls, and a preview dialog on tap.
 * initData builds the grid and requests page 0. On scroll, loadNextPage raises pageIndex and
 * requestMagicList sends the request. onSuccess replaces the list for page 0 and appends the items
 * for any other page. canLoadMore gates scroll loads, requestInFlight marks an outstanding
 * request, and refreshPending holds a refresh that was asked for during one.
 */
package com.aldatro.video.ui.fragments.template;

import android.annotation.SuppressLint;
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
import com.aldatro.video.widget.RoundedCornersTransformation;
import com.aldatro.video.widget.popwindow.MagicPreviewDialog;

import app.model.ApiResponse;

import request.RequestParams;

import com.bumptech.glide.request.RequestOptions;

import log.Logger;

import util.StatusBarUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NonConstantResourceId")
public class TemplateMagicFragment extends JFTBaseFragment {

    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    /**
     * The page to request next. A value of 0 makes the response replace the list instead of
     * extending it.
     */
    private int pageIndex = 0;
    /**
     * Goes false as soon as a request is sent and stays false until onSuccess sets it back while
     * the views are still bound. This blocks scroll-triggered loads in the meantime.
     */
    private final AtomicBoolean canLoadMore = new AtomicBoolean(true);
    private boolean requestInFlight;
    /**
     * Set when a refresh is asked for while a request is outstanding. The next response or error
     * then starts the refresh instead of being applied.
     */
    private boolean refreshPending;
    private Unbinder unbinder;
    private MagicPreviewDialog previewDialog;
    private RecyclerAdapter<MagicListBean.FaceMagic> adapter;

    /**
     * Dismisses any earlier dialog first, so only one preview is open at a time. The dialog
     * receives the adapter's full item list and the tapped item. If there is no FragmentManager,
     * nothing is shown.
     */
    private void showPreviewDialog(MagicListBean.FaceMagic newTemplate) {
        if (null != previewDialog) {
            previewDialog.dismissAllowingStateLoss();
        }
        previewDialog = new MagicPreviewDialog(adapter.getData(), newTemplate);
        if (getFragmentManager() != null) {
            previewDialog.showAllowingStateLoss(getFragmentManager(), "SamePreviewDialog");
        }
    }

    private void initRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        rvSames.setLayoutManager(gridLayoutManager);
        rvSames.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<MagicListBean.FaceMagic>(getContext(), new int[]{R.layout.same_item_layout}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Marking each bound holder as not recyclable stops RecyclerView from reusing its
                // view for another position. Both bind overloads do this.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void convert(ViewHolder holder, MagicListBean.FaceMagic item) {
                holder.setText(R.id.tv_title, "" + item.title);

                if (getActivity() != null) {
                    // A missing thumbnail is built from the preview URL and stored on the item, so
                    // later binds reuse it.
                    if (TextUtils.isEmpty(item.thumbnail)) {
                        item.thumbnail = appendSnapshotParams(item.preview);
                    }
                    ImageView imageView = holder.getView(R.id.riv_thumbnail);
                    Glide.with(getActivity()).load(item.thumbnail).apply(new RequestOptions().transform(new RoundedCornersTransformation(5))).into(imageView);
                } else {
                    // Without an activity, the image goes through loadImageWithDefault with the
                    // stored thumbnail. That thumbnail may still be empty, because the step above
                    // that builds it is skipped.
                    loadImageWithDefault(holder.getView(R.id.riv_thumbnail), item.thumbnail, -1);
                }

                // The VIP marker shows when free is zero or negative.
                holder.setVisible(R.id.iv_vip, item.free <= 0);
                holder.getConvertView().setOnClickListener((v) -> {
                    onItemClick(item, v);
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            private void onItemClick(MagicListBean.FaceMagic item, View v) {
                onViewClick(v);

                // After onViewClick runs, a view whose id is 0 opens no preview.
                if (0 == v.getId()) return;
                showPreviewDialog(item);
            }
        };
        rvSames.setAdapter(adapter);
        rvSames.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int itemThreshold = 10;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the list nears its end.
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // GridLayoutManager is a LinearLayoutManager, so this branch applies to the
                    // grid. With the threshold of 10 and 25 items, a load starts when the last
                    // fully visible position is 24 or exactly 15. With 10 items or fewer, every
                    // scroll event tries a load. An empty list gives -1, which equals itemCount -
                    // 1, so that also triggers a load.
                    int itemCount = lm.getItemCount();
                    int lastItemPosition = lm.findLastCompletelyVisibleItemPosition();
                    if (lastItemPosition == lm.getItemCount() - 1) {
                        loadNextPage();
                    } else if (itemCount > itemThreshold) {
                        if (lastItemPosition == (itemCount - itemThreshold)) {
                            loadNextPage();
                        }
                    } else {
                        loadNextPage();
                    }
                }
            }

            // Checks canLoadMore before raising pageIndex, so a blocked call leaves the page
            // number unchanged.
            private void loadNextPage() {
                try {
                    if (!canLoadMore.get()) return;
                    pageIndex++;
                    requestMagicList();
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * Appends a fixed query string to the preview URL to form the thumbnail URL.
     */
    private String appendSnapshotParams(String url) {
        return url + "?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast";
    }

    /**
     * Pull-to-refresh ignores canLoadMore and restarts at page 0, so its response replaces the
     * list. A refresh made while a request is outstanding is sent once that request answers.
     */
    private void reloadFromStart() {
        if (requestInFlight) {
            refreshPending = true;
            return;
        }
        pageIndex = 0;
        requestMagicList();
    }

    /**
     * Clears canLoadMore and sets requestInFlight before sending, so scroll loads and refreshes
     * wait until onSuccess or onErrorResponse runs.
     */
    private void requestMagicList() {
        canLoadMore.set(false);
        requestInFlight = true;
        presenter.loadMagicList(pageIndex, new RequestParams(false, true, this));
    }

    @Override
    public void initData() {
        super.initData();

        initRecyclerView();
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(this::reloadFromStart);

        requestMagicList();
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
        // Clearing requestInFlight before the pending check lets reloadFromStart send its request
        // at once. The response that just arrived is dropped.
        requestInFlight = false;
        if (refreshPending) {
            refreshPending = false;
            reloadFromStart();
            return;
        }
        try {
            if (null != mSwipeRefreshLayout) {
                mSwipeRefreshLayout.setRefreshing(false);
                canLoadMore.set(true);
            }

            if (response instanceof MagicListBean) {
                MagicListBean bean = (MagicListBean) response;
                // Page 0, from the first load or a refresh, replaces the items; any other page is
                // appended.
                if (pageIndex == 0) {
                    adapter.setData(bean.data.Items);
                } else {
                    adapter.addData(bean.data.Items);
                }
            }
        } catch (Exception e) {
            // Any exception while applying the response, such as one thrown by a null data field,
            // is logged, and the list keeps its earlier items.
            Logger.logError(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        requestInFlight = false;
        // Same hand-off as in onSuccess: a queued refresh is sent instead of handling the error.
        if (refreshPending) {
            refreshPending = false;
            reloadFromStart();
            return;
        }
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
