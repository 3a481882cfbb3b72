/*
 * Shows one material category as a two-column staggered grid of pickable media, loaded page by
 * page from the server through a presenter. Pull-to-refresh resets the page index and load-more
 * advances it. Both go through loadData, which sends either a keyword search or a category listing
 * request. The answer arrives in onSuccess or onErrorResponse, which clear the shared requesting
 * flag and stop the spinners. onSuccess turns each returned item into a LocalMedia and either
 * replaces the adapter data (first page) or appends to it. Adapter, recycler and selection events
 * go to the host's PicSelectEventHandler, and item clicks go to a MaterialVideoPicker whose
 * downloads are cancelled when the view is destroyed.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnPhotoSelectChangedListener;
import com.luck.picture.lib.tools.ScreenUtils;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MaterialVideoBean;
import com.aldatro.video.model.MaterialVideoGroupBean;
import com.aldatro.video.model.VideoSearchBean;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.aldatro.video.ui.picselect.widget.CompletedView;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.scwang.smart.refresh.header.MaterialHeader;

import audio.task.MaterialVideoPresenter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import org.greenrobot.eventbus.EventBus;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import listener.MaterialVideoListener;
import listener.PicSelectEventHandler;
import listener.PicSelectListener;
import log.Logger;
import app.material.LocalMediaFactory;
import app.material.MaterialVideoPicker;
import app.model.ApiResponse;
import request.RequestParams;
import util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class MaterialImgLibFragment extends JFTBaseFragment implements OnPhotoSelectChangedListener<LocalMedia>, PicSelectListener {
    /**
     * Host handler for adapter, recycler, selection and click events; every use is null-checked,
     * so the fragment still loads and shows media when none is set.
     */
    public PicSelectEventHandler picSelectListener;
    @BindView(R.id.picture_recycler)
    RecyclerPreloadView mRecyclerView;
    @BindView(R.id.refreshLayout)
    RefreshLayout mSwipeRefreshLayout;
    private Unbinder unbinder;
    private MaterialHeader refreshHeader;
    protected MyCustomPictureImageGridAdapter imageAdapter;
    @BindView(R.id.tv_empty)
    TextView tvEmpty;
    protected PictureSelectionConfig selectionConfig;
    /**
     * A null category makes loadData refuse to request anything; a non-empty searchKeyword
     * switches the fragment to search mode, where pages start at 1 instead of 0.
     */
    public MaterialVideoGroupBean.Category category;
    private MaterialVideoListener eventListener;
    private MaterialVideoPicker loader;
    /**
     * True from initData until the first successful response; it reaches only category requests,
     * through the refresh listener's loadData call, and an error does not reset it.
     */
    private boolean isRefreshing;
    /**
     * Page to request next. The refresh listener overwrites this initial 1 before the first
     * request. The first page is 0 for category listings and 1 for searches, and onSuccess and
     * onErrorResponse use the same numbers.
     */
    private int pageIndex =1;
    /**
     * Set while a request is in flight so that refresh and load-more never overlap. It is cleared
     * in onSuccess and onErrorResponse.
     */
    private boolean requesting = false;

    /**
     * Both arguments go into the bundle as Serializable, so the fragment can be rebuilt from its
     * arguments; initData reads them back under the same keys.
     */
    public static MaterialImgLibFragment newInstance(PictureSelectionConfig selectionConfig, MaterialVideoGroupBean.Category category) {
        Bundle args = new Bundle();
        args.putSerializable("config", selectionConfig);
        args.putSerializable("category", category);
        MaterialImgLibFragment fragment = new MaterialImgLibFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        loader = new MaterialVideoPicker(this);
        isRefreshing = true;
        selectionConfig = (PictureSelectionConfig) getArguments().getSerializable("config");
        category = (MaterialVideoGroupBean.Category) getArguments().getSerializable("category");
        mSwipeRefreshLayout.setHeaderHeight(70f);
        // The cast requires the layout's refresh header to be a MaterialHeader; any other header
        // type throws ClassCastException here.
        refreshHeader = (MaterialHeader) mSwipeRefreshLayout.getRefreshHeader();
        refreshHeader.setColorSchemeResources(R.color.white);
        refreshHeader.setProgressBackgroundColorSchemeResource(R.color.primaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Example: a category with searchKeyword "cat" restarts at page 1, and one without
                // a keyword restarts at page 0.
                if (category != null && !TextUtils.isEmpty(category.searchKeyword)) {
                    pageIndex = 1;
                } else {
                    pageIndex = 0;
                }

                loadData(isRefreshing);
            }
        });
        // The refresh listener is installed just above, so this automatic refresh runs loadData
        // for the first page.
        mSwipeRefreshLayout.autoRefresh();
        mSwipeRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // While a request is in flight, the load-more spinner is stopped and pageIndex is
                // not advanced, so the index never skips a page that was never requested.
                if (requesting) {
                    finishRefreshAndLoad();
                    return;
                }
                pageIndex++;
                loadData(false);
            }
        });
        // Two columns with 8dp spacing, converted to pixels, to match the two spans of the layout
        // manager below.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, ScreenUtils.dip2px(getContext(), 8), true));
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL));
        mRecyclerView.setReachBottomRow(2);
        // Change animations are turned off and then the animator is removed entirely, so the
        // notifyDataSetChanged calls in onSuccess redraw items without animation; the cast
        // requires the animator to be a SimpleItemAnimator.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            mRecyclerView.setItemAnimator(null);
        }
        // The adapter runs in material mode with no camera cell, and this fragment receives both
        // its selection changes and its item clicks.
        imageAdapter = new MyCustomPictureImageGridAdapter(getContext(), selectionConfig);
        imageAdapter.setMaterialMode(true);
        imageAdapter.setShowCamera(false);
        imageAdapter.setOnPhotoSelectChangedListener(this);
        imageAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(imageAdapter);
        // The host gets the new adapter and recycler at once; onEmptyView is given null rather
        // than this fragment's tvEmpty.
        if (picSelectListener != null) {
            picSelectListener.onAdapterChanged(imageAdapter);
            picSelectListener.onEmptyView(null);
            picSelectListener.onRecyclerView(mRecyclerView);
        }

    }


    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void initViews(View... views) {
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public void onItemClick(List<LocalMedia> selection, int position, LocalMedia media, CompletedView cView) {
        loader.onItemClick(imageAdapter, position, media, cView);
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        try {
            isRefreshing = false;
            requesting = false;
            finishRefreshAndLoad();
            if (response instanceof MaterialVideoBean) {
                MaterialVideoBean mVideoBean = (MaterialVideoBean) response;
                List<LocalMedia> medias = new ArrayList<>();
                // At the end of the results, load-more is turned off both on the refresh layout
                // and on the preload recycler; the search branch below toggles only the refresh
                // layout.
                if (mVideoBean.data.isEnd) {
                    mSwipeRefreshLayout.setEnableLoadMore(false);
                } else {
                    mSwipeRefreshLayout.setEnableLoadMore(true);
                }
                if (mVideoBean.data.isEnd) {
                    mRecyclerView.setEnabledLoadMore(false);
                } else {
                    mRecyclerView.setEnabledLoadMore(true);
                }
                List<MaterialVideoBean.Item> result = mVideoBean.data.result;
                if (result != null && result.size() > 0) {
                    for (MaterialVideoBean.Item item : mVideoBean.data.result) {
                        LocalMedia localMedia = LocalMediaFactory.fromMaterial(item);
                        medias.add(localMedia);
                    }
                }
                // Example: a refresh sets pageIndex to 0, so bindData replaces the list; a later
                // load-more sets it to 1, so the items are appended.
                if (pageIndex == 0) {
                    imageAdapter.bindData(medias);
                } else {
                    // The new items are appended to the adapter's own list, and the whole grid is
                    // then redrawn.
                    imageAdapter.getData().addAll(medias);
                    imageAdapter.notifyDataSetChanged();
                }

            } else if (response instanceof VideoSearchBean) {
                VideoSearchBean mVideoBean = (VideoSearchBean) response;
                List<LocalMedia> medias = new ArrayList<>();
                if (mVideoBean.data.isEnd) {
                    mSwipeRefreshLayout.setEnableLoadMore(false);
                } else {
                    mSwipeRefreshLayout.setEnableLoadMore(true);
                }
                List<VideoSearchBean.Item> items = mVideoBean.data.items;
                if (items != null && items.size() > 0) {
                    for (VideoSearchBean.Item item : mVideoBean.data.items) {
                        LocalMedia localMedia = LocalMediaFactory.fromSearch(item);
                        medias.add(localMedia);
                    }

                }
                // Searches start at page 1, so page 1 replaces the list and later pages append to
                // it.
                if (pageIndex == 1) {
                    imageAdapter.bindData(medias);
                } else {
                    imageAdapter.getData().addAll(medias);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onChange(List<LocalMedia> selectedMedias) {
        if (picSelectListener != null) {
            picSelectListener.onSelectionChanged(selectedMedias);
        }
    }

    @Override
    public void onTakePhoto() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = getLayoutInflater().inflate(R.layout.fragment_material_img_select, null);
        unbinder = ButterKnife.bind(this, root);
        presenter = new MaterialVideoPresenter(this);
        userManager = JFTBaseApplication.instance.getUserManager();
        getBaseActivity().setCacheManager(JFTBaseApplication.instance.getPrefs());
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        releasePresenter();
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        int firstPage = (category != null && !TextUtils.isEmpty(category.searchKeyword)) ? 1 : 0;
        if (requesting && pageIndex > firstPage) {
            pageIndex--;
        }
        requesting = false;
        finishRefreshAndLoad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (picSelectListener != null) {
                picSelectListener.onAdapterChanged(imageAdapter);
            }
        }
    }

    /**
     * Cancels the loader's downloads; it is called from onDestroyView and does nothing if initData
     * never created the loader.
     */
    public void releasePresenter() {
        if (loader != null) {
            loader.cancelDownloads();
        }
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler picSelectListener) {
        this.picSelectListener = picSelectListener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            notifyAdapterChanged();
        }

    }


    /**
     * Stops both the refresh and the load-more spinners; the null check lets late callbacks run
     * safely after onDestroyView has unbound the views.
     */
    public void finishRefreshAndLoad() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.finishRefresh();
            mSwipeRefreshLayout.finishLoadMore();
        }
    }

    /**
     * Refuses to start while another request is in flight or when there is no category, and only
     * stops the spinners in that case. Otherwise it marks the request as in flight and sends a
     * keyword search or a category listing for the current pageIndex. isRefresh reaches only the
     * category request.
     */
    public void loadData(boolean isRefresh) {
        if (requesting || category == null) {
            mSwipeRefreshLayout.finishRefresh();
            mSwipeRefreshLayout.finishLoadMore();
            return;
        }
        requesting = true;
        if (!TextUtils.isEmpty(category.searchKeyword)) {//当前为搜索类型的分类
            presenter.searchMaterials(pageIndex, category.searchKeyword, new RequestParams(false, false, this));
        } else {
            presenter.requestMaterials(pageIndex, category.id, new RequestParams(false,isRefresh, category.id, this));
        }

    }


    @Override
    public void onPictureClick(LocalMedia localMedia, int num) {
        if (picSelectListener != null) {
            picSelectListener.onAdapterChanged(imageAdapter);
            picSelectListener.onMediaClick(localMedia, num);
        }
    }


    /**
     * The adapter is null until initData runs, so this can be called early without failing.
     */
    public void notifyAdapterChanged() {
        if (this.imageAdapter != null) {
            this.imageAdapter.notifyDataSetChanged();
        }
    }

    public void setEventListener(MaterialVideoListener eventListener) {
        this.eventListener = eventListener;
    }
}
