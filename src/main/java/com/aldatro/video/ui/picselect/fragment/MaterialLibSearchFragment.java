/*
 * Runs a keyword search against the server and shows the results as media tiles in a two-column
 * staggered grid with pull-to-refresh and load-more. The keyboard's search action stores the
 * trimmed keyword and starts an auto refresh. The refresh listener calls loadData, which resets or
 * advances page and asks the presenter for videos or for materials, depending on searchType.
 * Replies arrive in onSuccess, which turns each item into LocalMedia and either replaces the grid
 * or appends to it, and in onErrorResponse, which steps page back. Clicks and selection changes go
 * to the injected picSelectHandler, while item taps go to a MaterialVideoPicker whose downloads
 * are cancelled in onDestroyView.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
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
import com.aldatro.video.model.VideoSearchBean;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.aldatro.video.ui.picselect.widget.CompletedView;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.scwang.smart.refresh.header.MaterialHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import listener.MaterialVideoListener;
import listener.PicSelectEventHandler;
import listener.PicSelectListener;

import log.Logger;

import app.material.LocalMediaFactory;
import app.material.MaterialVideoPicker;

import audio.task.MaterialVideoPresenter;

import request.RequestParams;

import app.model.ApiResponse;

import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;

public class MaterialLibSearchFragment extends JFTBaseFragment implements OnPhotoSelectChangedListener<LocalMedia>, PicSelectListener {
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.iv_delete)
    ImageView ivDelete;
    @BindView(R.id.picture_recycler)
    RecyclerPreloadView mRecyclerView;
    @BindView(R.id.refreshLayout)
    RefreshLayout mSwipeRefreshLayout;
    private MaterialHeader refreshHeader;
    private Unbinder unbinder;
    protected MyCustomPictureImageGridAdapter adapter;
    protected PictureSelectionConfig config;
    /**
     * Last page requested: 0 before any load, 1 after a refresh, then one more per load-more.
     * onSuccess reads it to choose between replacing and appending.
     */
    private int page = 0;
    private MaterialVideoListener searchListener;
    private VideoSearchBean searchResult;
    /**
     * Public and set from outside. 0 searches videos and 1 searches materials; any other value
     * makes loadData send no request and makes tv_ok skip switchPage.
     */
    public int searchType;
    /**
     * Set only by the search action, so load-more pages reuse the last submitted keyword.
     */
    private String keyword;
    private MaterialVideoPicker videoPicker;
    public PicSelectEventHandler picSelectHandler;

    /**
     * initData reads the config back under the same "config" key.
     */
    public static MaterialLibSearchFragment newInstance(PictureSelectionConfig selectionConfig) {
        final MaterialLibSearchFragment fragment = new MaterialLibSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("config", selectionConfig);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * page changes before the request is sent, so onSuccess sees the page the reply belongs to.
     * After a refresh and two load-mores, page is 3; if that request fails, onErrorResponse
     * returns it to 2 and the next load-more asks for 3 again. Exceptions are only logged.
     */
    private void loadData(boolean refresh) {
        try {
            if (refresh) {
                this.page = 1;
            } else {
                this.page++;
            }
            if (searchType == 0) {
                presenter.searchVideos(page, keyword, new RequestParams(false, false, this));
            } else if (searchType == 1) {
                presenter.searchMaterials(page, keyword, new RequestParams(false, false, this));
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void setupSearchListeners(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Visibility follows the trimmed text, so input of only spaces also hides the
                // delete icon.
                setDeleteVisible(!TextUtils.isEmpty(etSearch.getText().toString().trim()));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // 3 is the keyboard's search action
                if (actionId != 3) {
                    return false;
                }
                MaterialLibSearchFragment.this.keyword = etSearch.getText().toString().trim();
                if (TextUtils.isEmpty(MaterialLibSearchFragment.this.keyword)) {
                    showToast("请输入搜索内容");
                    // The empty search is consumed without a refresh, and the keyboard stays up
                    // because hideKeyboard is not reached.
                    return true;
                }
                // Fires the refresh listener set in initData, which runs loadData(true) with the
                // keyword just stored.
                mSwipeRefreshLayout.autoRefresh();
                KeyboardUtils.hideKeyboard(etSearch);
                return true;
            }
        });
    }

    private void setDeleteVisible(boolean visible) {
        // The binding's unbind sets ivDelete to null, so calls after the view is destroyed do
        // nothing.
        if (this.ivDelete != null) {
            this.ivDelete.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void onRefreshRequested(RefreshLayout refreshLayout) {
        loadData(true);
    }

    private void onLoadMoreRequested(RefreshLayout refreshLayout) {
        loadData(false);
    }

    @Override
    public void initData() {
        super.initData();
        this.videoPicker = new MaterialVideoPicker(this);
        this.config = (PictureSelectionConfig) getArguments().getSerializable("config");
        mSwipeRefreshLayout.setHeaderHeight(70f);
        refreshHeader = (MaterialHeader) mSwipeRefreshLayout.getRefreshHeader();
        refreshHeader.setColorSchemeResources(R.color.white);
        refreshHeader.setProgressBackgroundColorSchemeResource(R.color.primaryColor);
        // Pull-to-refresh reloads from page 1, and load-more fetches the next page of the same
        // keyword.
        mSwipeRefreshLayout.setOnRefreshListener(refreshLayout -> onRefreshRequested(refreshLayout));
        mSwipeRefreshLayout.setOnLoadMoreListener(refreshLayout -> onLoadMoreRequested(refreshLayout));
        mRecyclerView.addItemDecoration(new com.luck.picture.lib.decoration.GridSpacingItemDecoration(2, ScreenUtils.dip2px(getContext(), 8.0f), true));
        // 1 is the vertical orientation, giving two vertical columns that match the two-span
        // decoration above.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
        mRecyclerView.setReachBottomRow(2);
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        // Change animations are switched off and the animator is then removed entirely, so full
        // notifyDataSetChanged redraws happen without animation.
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            mRecyclerView.setItemAnimator(null);
        }

        adapter = new MyCustomPictureImageGridAdapter(getContext(), config);
        adapter.setShowCamera(false);
        adapter.setMaterialLib(true);

        adapter.setOnPhotoSelectChangedListener(this);
        adapter.setPicSelectListener(this);
        mRecyclerView.setAdapter(adapter);

        // Only a handler set through setOnHandlePicSelectFragmentEvent before initData gets the
        // adapter and recycler here. No empty view is passed.
        if (picSelectHandler != null) {
            picSelectHandler.onAdapterChanged(adapter);
            picSelectHandler.onEmptyView(null);
            picSelectHandler.onRecyclerView(mRecyclerView);
        }

        setupSearchListeners(etSearch);
        setDeleteVisible(false);
        // The keyboard opens after a 300 ms delay. The null check covers the case where unbind
        // cleared etSearch before the post ran.
        MainHandler.getInstance().postOnMainDelayed(
                () -> {
                    if (etSearch != null) {
                        KeyboardUtils.showKeyboard(etSearch);
                    }
                }, 300);
    }

    @Override
    public void onTakePhoto() {
    }

    @Override
    public void onPictureClick(LocalMedia media, int position) {
        if (picSelectHandler != null) {
            picSelectHandler.onMediaClick(media, position);
        }
    }

    @Override
    public void initViews(View... viewArray) {
        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    /**
     * Redraws every tile. Before initData creates the adapter, this does nothing.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSearchListener(MaterialVideoListener materialVideoListener) {
        this.searchListener = materialVideoListener;
    }

    /**
     * Takes no action until initData has created both the picker and the adapter. The picker
     * receives the adapter and the tile's CompletedView; the list argument is not used.
     */
    @Override
    public void onPictureItemClick(List<LocalMedia> list, int position, LocalMedia media, CompletedView completedView) {
        if (this.videoPicker != null && adapter != null) {
            this.videoPicker.onItemClick(adapter, position, media, completedView);
        }
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        super.onSuccess(apiResponse);
        // Both spinners stop before parsing, so they also stop when the reply throws or is of
        // another type.
        finishRefresh();
        try {
            if (apiResponse instanceof VideoSearchBean) {
                searchResult = (VideoSearchBean) apiResponse;

                List<LocalMedia> localMediaList = new ArrayList<>();
                // Load-more stays on only while the server reports more pages.
                mSwipeRefreshLayout.setEnableLoadMore(!searchResult.data.isEnd);
                List<VideoSearchBean.Item> itemList = searchResult.data.items;
                // A null or empty item list gives an empty list: on page 1 that clears the grid,
                // and on later pages nothing is appended.
                if (itemList != null && itemList.size() > 0) {
                    for (VideoSearchBean.Item item : searchResult.data.items) {
                        localMediaList.add(LocalMediaFactory.fromSearch(item));
                    }
                }
                if (page == 1) {
                    adapter.bindData(localMediaList);
                } else {
                    // Appends to the adapter's own list in place, then redraws everything.
                    adapter.getData().addAll(localMediaList);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onChange(List<LocalMedia> list) {
        if (picSelectHandler != null) {
            // The adapter is passed again before the new selection, so the handler sees the
            // current adapter.
            picSelectHandler.onAdapterChanged(adapter);
            picSelectHandler.onSelectionChanged(list);
        }
    }

    @Override
    public View createContentView() {
        // Returns null because onCreateView inflates the layout itself.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = getLayoutInflater().inflate(R.layout.fragment_material_select_search, null);
        // The unbinder is kept for onDestroyView. presenter and userManager are inherited fields.
        this.unbinder = ButterKnife.bind(this, inflate);
        this.presenter = new MaterialVideoPresenter(this);
        this.userManager = JFTBaseApplication.instance.getUserManager();
        getBaseActivity().setCacheManager(JFTBaseApplication.instance.getPrefs());
        // EventBus throws when the same subscriber registers twice, so a recreated view skips
        // registering again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Downloads are cancelled before the views are unbound. After this, view fields are null,
        // which the null checks elsewhere rely on.
        releasePresenter();
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // Only pages above 1 are stepped back, so a failed refresh leaves page at 1.
        if (page > 1) {
            page--;
        }
        finishRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // hidden is false when the fragment is shown again, so the keyboard reopens for a new search.
        if (!hidden && this.etSearch != null) {
            KeyboardUtils.showKeyboard(this.etSearch);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @OnClick
    public void onViewClick(View view) {
        // iv_delete only clears the text. tv_ok resets page, clears the text, marks the stored
        // result as ended, empties the grid and asks searchListener to switch to page 1 for videos
        // or 2 for materials. Any other id only reaches super. Exceptions are logged.
        try {
            super.onViewClick(view);
            final int id = view.getId();
            if (id != R.id.iv_delete) {
                if (id == R.id.tv_ok) {
                    page = 1;
                    etSearch.setText("");
                    if (searchResult != null) {
                        searchResult.data.isEnd = true;
                    }
                    if (adapter != null) {
                        adapter.bindData(new ArrayList<>());
                    }
                    if (searchListener != null) {
                        if (searchType == 0) {
                            searchListener.switchPage(1, searchType);
                        } else if (searchType == 1) {
                            searchListener.switchPage(2, searchType);
                        }
                    }
                }
                return;
            }
            // Clearing the text runs afterTextChanged, which hides the delete icon.
            etSearch.setText("");
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler picSelectEventHandler) {
        picSelectHandler = picSelectEventHandler;
    }

    public void releasePresenter() {
        // The picker exists only after initData, so calling this earlier does nothing.
        if (this.videoPicker != null) {
            this.videoPicker.cancelDownloads();
        }
    }

    public void finishRefresh() {
        // The binding's unbind sets this layout to null, so a reply arriving after onDestroyView
        // stops nothing.
        if (this.mSwipeRefreshLayout != null) {
            this.mSwipeRefreshLayout.finishRefresh();
            this.mSwipeRefreshLayout.finishLoadMore();
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

}
