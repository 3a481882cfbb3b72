/*
 * Shows the device media grid for the picker with All, Video and Picture tabs, but loads nothing
 * itself. Choosing a tab records it and tells eventHandler through onTabSelected, and the handler
 * fills the adapter it was given. initData builds the grid from the selection config passed to
 * newInstance and picks the starting tab from the choose mode and template flags. In page mode,
 * callbacks for scrolling near the end are forwarded as onLoadMore. Selection changes, camera
 * requests and media clicks also go to eventHandler, and setNeedsRefresh makes the next showing
 * re-select the current tab.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.animators.AlphaInAnimationAdapter;
import com.luck.picture.lib.animators.SlideInBottomAnimationAdapter;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnPhotoSelectChangedListener;
import com.luck.picture.lib.listener.OnRecyclerViewPreloadMoreListener;
import com.luck.picture.lib.tools.ScreenUtils;
import com.luck.picture.lib.tools.StringUtils;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;

import java.util.List;

import listener.PicSelectEventHandler;

import util.StatusBarUtils;

public class PicSelectFragment extends JFTBaseFragment implements OnPhotoSelectChangedListener<LocalMedia>, OnRecyclerViewPreloadMoreListener {
    @BindView(R.id.tv_empty)
    TextView mTvEmpty;
    @BindView(R.id.tv_all)
    TextView tvAll;
    @BindView(R.id.tv_video)
    TextView tvVideo;
    @BindView(R.id.tv_pic)
    TextView tvPic;
    @BindView(R.id.rl_1)
    View rlTop;
    @BindView(R.id.picture_recycler)
    RecyclerPreloadView mRecyclerView;
    protected MyCustomPictureImageGridAdapter adapter;
    protected PictureSelectionConfig config;
    public PicSelectEventHandler eventHandler;
    private Unbinder unbinder;
    protected boolean needsRefresh = false;
    /**
     * Tab id: 0 is all, 1 is video, 2 is pictures.
     */
    private int currentTab = 0;

    /**
     * Marks exactly one tab as selected and reports its id. Any id other than 0 or 1 selects
     * pictures.
     */
    private void selectTab(int id){
        currentTab = id;
        if(id == 0){
            tvAll.setSelected(true);
            tvVideo.setSelected(false);
            tvPic.setSelected(false);
        }else if(id == 1){
            tvAll.setSelected(false);
            tvVideo.setSelected(true);
            tvPic.setSelected(false);
        }else{
            tvAll.setSelected(false);
            tvVideo.setSelected(false);
            tvPic.setSelected(true);
        }
        if(eventHandler != null){
            eventHandler.onTabSelected(id);
        }
    }

    public static PicSelectFragment newInstance(PictureSelectionConfig selection){
        Bundle config = new Bundle();
        config.putSerializable("config",selection);

        PicSelectFragment fragment = new PicSelectFragment();
        fragment.setArguments(config);

        return fragment;
    }
    @Override
    public void initData() {
        super.initData();
        config = (PictureSelectionConfig)getArguments().getSerializable("config");
        int chooseMode = config.chooseMode;
        StringUtils.tempTextFont(mTvEmpty, chooseMode);
        // A span count of 0 or below falls back to one column in both the decoration and the
        // layout manager, so the two agree. For example, imageSpanCount 4 gives four columns and 0
        // gives one.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(config.imageSpanCount <= 0 ? 1 : config.imageSpanCount,
                ScreenUtils.dip2px(getContext(), 8), false));
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), config.imageSpanCount <= 0 ? 1 : config.imageSpanCount));

        // In page mode the list calls onRecyclerViewPreloadMore when scrolling comes within two
        // rows of the bottom. Otherwise the list is given a fixed size.
        if (!config.isPageStrategy) {
            mRecyclerView.setHasFixedSize(true);
        } else {
            mRecyclerView.setReachBottomRow(2);
            mRecyclerView.setOnRecyclerViewPreloadListener(this);
        }
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            mRecyclerView.setItemAnimator(null);
        }

        adapter = new MyCustomPictureImageGridAdapter(getContext(), config);
        adapter.setOnPhotoSelectChangedListener(this);
        // Mode 1 wraps the adapter in a fade-in animation and mode 2 in a slide-in one. The
        // handler is still given the unwrapped adapter.
        int animationMode =config.animationMode;
        if (animationMode == 1) {
            mRecyclerView.setAdapter(new AlphaInAnimationAdapter(adapter));
        } else if (animationMode == 2) {
            mRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(adapter));
        } else {
            mRecyclerView.setAdapter(adapter);
        }

        if (eventHandler != null) {
            eventHandler.onAdapterChanged(adapter);
            eventHandler.onEmptyView(mTvEmpty);
            eventHandler.onRecyclerView(mRecyclerView);
        }

        // Image-only and video-only modes start on their own tab and hide the tab bar, while mixed
        // mode starts on the video tab with the bar shown. The template and book-template flags
        // then switch to pictures, so the handler may receive more than one onTabSelected here:
        // video mode with isTemplate sends 1 and then 2.
        if(chooseMode == PictureMimeType.ofImage()){
            selectTab(2);
            rlTop.setVisibility(View.GONE);
        }else if(chooseMode == PictureMimeType.ofVideo()){
            selectTab(1);
            rlTop.setVisibility(View.GONE);
        }else{
            selectTab(1);
        }

        if (config.isTemplate) {
            selectTab(2);
        }
        if (config.isBookTemp) {
            selectTab(2);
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
    public void onTakePhoto() {
        if (eventHandler != null) {
            eventHandler.onTakePhoto();
        }
    }

    @Override
    public void onChange(List<LocalMedia> selectImages) {
        if (eventHandler != null) {
            eventHandler.onSelectionChanged(selectImages);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_pic_select,null);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * When shown again, the handler gets this adapter back, and a pending refresh re-selects the
     * current tab so the handler reloads it. Both steps need a handler to be set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && eventHandler != null) {
            eventHandler.onAdapterChanged(adapter);
            if(needsRefresh){
                selectTab(currentTab);
                needsRefresh = false;
            }
        }
    }

    @Override
    public void onRecyclerViewPreloadMore() {
        // 分页模式，RecyclerView预加载回调
        if (eventHandler != null) {
            eventHandler.onLoadMore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPictureClick(LocalMedia image, int position) {
        if (eventHandler != null) {
            eventHandler.onMediaClick(image, position);
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Clicking the tab that is already selected does nothing, so the handler is not asked to
     * reload it.
     */
    @OnClick({R.id.tv_all, R.id.tv_pic, R.id.tv_video})
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()){
            case R.id.tv_all:
                if(!tvAll.isSelected()){
                    selectTab(0);
                }
                break;
            case R.id.tv_pic:
                if(!tvPic.isSelected()){
                    selectTab(2);
                }
                break;
            case R.id.tv_video:
                if(!tvVideo.isSelected()){
                    selectTab(1);
                }
                break;
            default:
                break;
        }
    }
}
