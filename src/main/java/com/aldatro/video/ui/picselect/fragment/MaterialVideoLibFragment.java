/*
 * Shows one material category, or the results of one keyword search, as a two-column staggered
 * grid of remote videos that the user can pull to refresh and page through. newInstance stores the
 * selection config and category as arguments, and initData reads them back, wires the refresh
 * layout and calls autoRefresh, which leads through onRefresh and loadData to a presenter request.
 * The reply arrives in onSuccess or onErrorResponse, which close the spinners, clear the loading
 * flag and then fill the grid or step the page back. pageIndex and loading are shared by these
 * steps. Item clicks go to the picker, while selection changes and the adapter itself are passed
 * on to eventHandler.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import app.material.MaterialVideoPicker;

import listener.MaterialVideoListener;
import listener.PicSelectEventHandler;
import listener.PicSelectListener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.greenrobot.eventbus.EventBus;

import log.Logger;

import app.material.LocalMediaFactory;
import audio.task.MaterialVideoPresenter;

import request.RequestParams;

import app.model.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtils;

public class MaterialVideoLibFragment extends JFTBaseFragment implements OnPhotoSelectChangedListener<LocalMedia>, PicSelectListener {
    @BindView(R.id.picture_recycler)
    RecyclerPreloadView mRecyclerView;
    @BindView(R.id.refreshLayout)
    RefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.tv_empty)
    TextView tvEmpty;
    private MaterialHeader refreshHeader;
    protected MyCustomPictureImageGridAdapter adapter;
    protected PictureSelectionConfig config;
    private MaterialVideoPicker picSelectPresenter;
    private Unbinder unbinder;
    /**
     * Set from the arguments in initData. A non-empty searchKeyword switches every request and
     * reply to the search path; otherwise id names the category to list.
     */
    public MaterialVideoGroupBean.Category category;
    /**
     * Number of the last requested page. Its first value depends on the mode (see onRefresh), and
     * onSuccess compares it with that first value to choose between replacing and appending.
     */
    private int pageIndex;
    /**
     * True from the moment loadData sends a request until onSuccess or onErrorResponse runs, so a
     * second pull or scroll cannot start an overlapping request.
     */
    private boolean loading = false;
    public PicSelectEventHandler eventHandler;
    private MaterialVideoListener materialListener;


    /**
     * Keyword searches count pages from 1 and category listings from 0. onSuccess uses the same
     * first-page values to decide between replacing and appending, and onErrorResponse uses them to
     * step back after a failed page, so these places must change together.
     */
    private void onRefresh(RefreshLayout refreshLayout) {
        // keyword search pages start at 1, category pages at 0
        if(category != null && !TextUtils.isEmpty(category.searchKeyword)){
            pageIndex = 1;
        }else{
            pageIndex = 0;
        }
        loadData(true);
    }

    /**
     * While a request is in flight, only the spinners are closed and pageIndex stays put, so it
     * still names the page being fetched. Otherwise the next page is asked for: a category list
     * showing page 0 requests page 1 with refresh false.
     */
    private void onLoadMore(RefreshLayout refreshLayout) {
        if(loading){
            finishRefresh();
            return;
        }
        pageIndex++;
        loadData(false);
    }

    /**
     * The keys "config" and "category" must match the ones read back in initData. Both objects
     * travel as Serializable fragment arguments, so they are still there when the fragment is
     * recreated.
     */
    public static MaterialVideoLibFragment newInstance(PictureSelectionConfig config, MaterialVideoGroupBean.Category category){
        Bundle selection = new Bundle();
        selection.putSerializable("config",config);
        selection.putSerializable("category", category);

        MaterialVideoLibFragment fragment = new MaterialVideoLibFragment();
        fragment.setArguments(selection);

        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        picSelectPresenter = new MaterialVideoPicker(this);
        config = (PictureSelectionConfig)getArguments().getSerializable("config");
        category = (MaterialVideoGroupBean.Category) getArguments().getSerializable("category");
        mSwipeRefreshLayout.setHeaderHeight(70.0F);
        refreshHeader =  (MaterialHeader)mSwipeRefreshLayout.getRefreshHeader();
        refreshHeader.setColorSchemeResources(R.color.white);
        refreshHeader.setProgressBackgroundColorSchemeResource(R.color.primaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        mSwipeRefreshLayout.setOnLoadMoreListener(this::onLoadMore);
        // Fires onRefresh through the listener set just above, which loads the first page.
        mSwipeRefreshLayout.autoRefresh();
        // Two columns, matching the span count of the layout manager on the next line, with
        // spacing of 8dp converted to pixels.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, ScreenUtils.dip2px(getContext(), 8),true));
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mRecyclerView.setReachBottomRow(2);
        // Change animations are turned off and then the animator is removed altogether, so the
        // full notifyDataSetChanged after each appended page redraws items without animating them.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            mRecyclerView.setItemAnimator(null);
        }

        adapter = new MyCustomPictureImageGridAdapter(getContext(), config);
        // Material mode with no camera tile. This fragment is both the selection listener and the
        // item click listener.
        adapter.setMaterialMode(true);
        adapter.setShowCamera(false);
        adapter.setOnPhotoSelectChangedListener(this);
        adapter.setOnPictureItemClickListener(this);
        mRecyclerView.setAdapter(adapter);

        // The handler only receives the adapter here if it was set before initData runs. No
        // empty-text view is passed for this grid.
        if (eventHandler != null) {
            eventHandler.onAdapterChanged(adapter);
            eventHandler.onEmptyView(null);
            eventHandler.onRecyclerView(mRecyclerView);
        }

    }

    @Override
    public void initViews(View... views) {
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false,getActivity());
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void onPictureItemClick(List<LocalMedia> displayMedias, int position, LocalMedia display, CompletedView completedView) {
        // A click on a grid item goes to the picker, together with the adapter and the item's
        // progress view, rather than to the event handler.
        picSelectPresenter.onItemClick(adapter, position, display, completedView);
    }

    /**
     * Category replies come as MaterialVideoBean and search replies as VideoSearchBean. Each
     * branch converts its items to LocalMedia through LocalMediaFactory and uses isEnd to turn
     * load-more off on both the refresh layout and the list. Page 0 (category) or page 1 (search)
     * replaces the grid through bindData, and any later page is appended: search page 3 adds its
     * items after those of pages 1 and 2. Errors while handling are logged and swallowed after the
     * spinners and the loading flag have been reset.
     */
    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        try{
            finishRefresh();
            loading = false;
            if(response instanceof MaterialVideoBean){
                MaterialVideoBean data = (MaterialVideoBean)response;
                mSwipeRefreshLayout.setEnableLoadMore(!data.data.isEnd);
                List<LocalMedia> images = new ArrayList<>();
                mRecyclerView.setEnabledLoadMore(!data.data.isEnd);
                // A null or empty result still reaches the replace-or-append step, so an empty
                // first page clears the grid.
                if(data.data.result != null && data.data.result.size() > 0){
                    for(MaterialVideoBean.Item video : data.data.result){
                        LocalMedia localMedia = LocalMediaFactory.fromMaterial(video);
                        images.add(localMedia);
                    }
                }
                if(pageIndex == 0){
                    adapter.bindData(images);
                }else{
                    adapter.getData().addAll(images);
                    adapter.notifyDataSetChanged();
                }
            } else if(response instanceof VideoSearchBean){
                VideoSearchBean data = (VideoSearchBean)response;
                mSwipeRefreshLayout.setEnableLoadMore(!data.data.isEnd);
                List<LocalMedia> images = new ArrayList<>();
                mRecyclerView.setEnabledLoadMore(!data.data.isEnd);
                if(data.data.items != null && data.data.items.size() > 0){
                    for(VideoSearchBean.Item video : data.data.items){
                        LocalMedia localMedia = LocalMediaFactory.fromSearch(video);
                        images.add(localMedia);
                    }
                }
                if(pageIndex == 1){
                    adapter.bindData(images);
                }else{
                    adapter.getData().addAll(images);
                    adapter.notifyDataSetChanged();
                }
            }
        }catch(Exception e){
            Logger.error(TAG,e);
        }
    }

    /**
     * Left empty; the adapter is built with the camera tile hidden.
     */
    @Override
    public void onTakePhoto() {

    }

    @Override
    public void onChange(List<LocalMedia> selectImages) {
        if (eventHandler != null) {
            eventHandler.onSelectionChanged(selectImages);
        }
    }

    /**
     * Inflates without a parent, binds the views and creates the data presenter that loadData
     * sends requests through. The isRegistered check keeps a recreated view from registering this
     * fragment with EventBus twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_material_video_select,null);
        unbinder = ButterKnife.bind(this, view);
        presenter = new MaterialVideoPresenter(this);
        userManager = JFTBaseApplication.instance.getUserManager();
        getBaseActivity().setCacheManager(JFTBaseApplication.instance.getPrefs());
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending downloads started by the picker are cancelled, then the bound views are cleared,
        // after which finishRefresh skips its work.
        super.onDestroyView();
        releasePresenter();
        unbinder.unbind();
    }

    /**
     * A failed load-more steps pageIndex back, so the next scroll asks for the same page again.
     * For example, if category page 3 fails, pageIndex returns to 2 and the next load-more
     * requests 3. pageIndex is never stepped below the first page, and loading is read before it
     * is cleared.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        finishRefresh();
        int firstPage = (category != null && !TextUtils.isEmpty(category.searchKeyword)) ? 1 : 0;
        if(loading && pageIndex > firstPage){
            pageIndex--;
        }
        loading = false;
    }

    /**
     * Each time the fragment is shown again, the handler is given this fragment's adapter once
     * more.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && eventHandler != null) {
            eventHandler.onAdapterChanged(adapter);
        }
    }

    public void releasePresenter() {
        if (picSelectPresenter != null) {
            picSelectPresenter.cancelDownloads();
        }
    }


    /**
     * Closes both the refresh and the load-more spinners. The null check covers replies that
     * arrive after onDestroyView has cleared the view fields.
     */
    public void finishRefresh(){
        if(mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.finishRefresh();
            mSwipeRefreshLayout.finishLoadMore();
        }
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Redraws the grid whenever the fragment becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser){
            refreshAdapter();
        }
    }

    /**
     * If a request is already running or no category is set, this only closes the spinners. A
     * non-empty search keyword takes precedence over the category id, and the refresh flag is
     * passed only with category requests.
     */
    public void loadData(boolean refresh){
        if(loading || category == null){
            finishRefresh();
            return;
        }
        loading = true;
        if(!TextUtils.isEmpty(category.searchKeyword)){
            presenter.searchVideos(pageIndex, category.searchKeyword, new RequestParams(false, false, this));
        }else{
            presenter.loadCategoryVideos(pageIndex, category.id, new RequestParams(false, refresh, category.id, this));
        }
    }

    /**
     * The adapter is re-sent before the click, so the handler acts on this fragment's list.
     */
    @Override
    public void onPictureClick(LocalMedia image, int position){
        if (eventHandler != null) {
            eventHandler.onAdapterChanged(adapter);
            eventHandler.onMediaClick(image, position);
        }
    }

    public void refreshAdapter(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    public void setMaterialListener(final MaterialVideoListener materialListener) {
        this.materialListener = materialListener;
    }
}
