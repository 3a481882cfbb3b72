/*
 * Shows remote LUT filters as a horizontal row of tiles, marks the selected one, and on a tap
 * either passes an already cached file path to the listener or downloads and unzips the filter
 * first. State shared between the adapter and the download callbacks is `selectedId`, `localPath`,
 * `isDownloading`, and each filter's `showLoading` and `progress`, which the bind step reads to
 * draw the highlight and the progress ring. `newInstance` sets the list, listener and starting
 * selection. `setupRecyclerView` needs `rvSames` already bound.
 */
package com.aldatro.video.ui.same;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.LutRemoteBean;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.widget.CirclePercentView;

import download.DownloadManager;

import app.file.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import log.Logger;

import media.MediaFileUtils;

import dialog.ProgressDialog;

import util.HashUtils;
import util.StatusBarUtils;

import util2.StringUtils;

public class LutEffectFragment extends JFTBaseFragment  {
  
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    private RecyclerAdapter<LutRemoteBean.LutRemoteFilter> adapter;
    private MediaFileUtils fileManager;
    private ProgressDialog loadingDialog;
    private boolean isFirstLoad = true;
    /**
     * The same list object passed to `newInstance` replaces this default and becomes the adapter's
     * data.
     */
    private List<LutRemoteBean.LutRemoteFilter> filters=new ArrayList<>();
    private Unbinder unbinder;
    private FilterSelectListener listener;
    /**
     * Allows one download at a time across all tiles; set in `downloadFilter` and cleared in
     * either callback.
     */
    private boolean isDownloading = false;
    /**
     * An empty string means nothing is selected; it is compared against each `filter.id` on bind
     * and on click.
     */
    private String   selectedId="";
    /**
     * Last path given to the listener; it is also sent along with a null filter when the selection
     * is cleared.
     */
    private  String localPath;

    public static LutEffectFragment newInstance(List<LutRemoteBean.LutRemoteFilter> filters, VideoFilter videoFilter, FilterSelectListener listener) {
        LutEffectFragment fragment = new LutEffectFragment();
        fragment.filters = filters;
        fragment.listener = listener;
        // A null `videoFilter` leaves the selection empty.
        if(videoFilter != null) {
            fragment.selectedId = videoFilter.id;
        }
        return fragment;
    }
    private void setupRecyclerView() {

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvSames.setLayoutManager(linearLayoutManager);
        //设置缓存的个数
        rvSames.setItemViewCacheSize(100);
        //固定大小
        rvSames.setHasFixedSize(true);
        //设置可以设置局部刷新
        ((SimpleItemAnimator ) Objects.requireNonNull(rvSames.getItemAnimator())).setSupportsChangeAnimations(false);

        (adapter=new RecyclerAdapter<LutRemoteBean.LutRemoteFilter>(getContext(),filters,new int[]{R.layout.item_lut_effect_view}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Holders marked not recyclable stay out of the recycled pool, so every tile keeps
                // its own views while the full-list refreshes from progress ticks run.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder,  LutRemoteBean.LutRemoteFilter filter) {
                {
                    loadImageWithDefault((ImageView) holder.getView(R.id.iv_img), filter.demoImageUrl, R.drawable.img_default);
                    holder.setText(R.id.tv_name, filter.title);
                    View ivImgBg= holder.getView(R.id.iv_img_bg);
                    // `filter.id` must be non-null here and in `onItemClick`.
                    if(filter.id.equals(selectedId)){
                        ivImgBg.setVisibility(View.VISIBLE);
                    }else {
                        ivImgBg.setVisibility(View.INVISIBLE);
                    }
                    final    CirclePercentView circlePercentView= (CirclePercentView) holder.getView(R.id.progress_circular);
                    // The ring is visible only while a download for this filter is in progress;
                    // its percentage is the last value stored by `onProgress`.
                    circlePercentView.setVisibility(filter.showLoading ?View.VISIBLE:View.GONE);
                    circlePercentView.setPercentage(filter.progress);
                    holder.getItemView().setOnClickListener(v -> onItemClick(filter, circlePercentView, v));

                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            private void onItemClick(LutRemoteBean.LutRemoteFilter filter,CirclePercentView circlePercentView,View view) {
                try {
                    // Tapping the selected tile again deselects it and tells the listener with a
                    // null filter.
                    if(filter.id.equals(selectedId))
                    {
                        selectedId = "";
                        if (listener != null) {
                            listener.onFilterSelected(null, localPath);
                        }
                        notifyDataSetChanged();
                        return;
                    }
                    // The selection moves before any download starts, so `onSuccess` can later
                    // check whether this filter is still the chosen one.
                    selectedId = filter.id;
                    notifyDataSetChanged();

                    String srcName= HashUtils.hash(filter.androidUrl);
                    //直接存在
                    if(JFTBaseApplication.instance.getFileCache().contains(srcName)){
                        String path=  MediaFileUtils.getDownloadPath(filter.androidUrl);
                        if (listener != null) {
                            localPath = path;
                            listener.onFilterSelected(filter, path);
                        }
                    }else {
                        // While any download runs, tapping an uncached tile only shows a toast,
                        // but the selection has already switched to it above.
                        if (isDownloading){
                            showToast("正在下载");
                            return;
                        }
                        downloadFilter(circlePercentView, filter);
                    }
                } catch (Exception ex) {
                    // Any exception, such as a null id, is logged and the click is otherwise
                    // ignored.
                    Logger.error(TAG,ex);
                }
            }
        }).setHasStableIds(true);
        rvSames.setAdapter(adapter);
    }

    private void downloadFilter(CirclePercentView circlePercentView, LutRemoteBean.LutRemoteFilter filter) {
        // An empty URL returns at once, with no spinner and `isDownloading` unchanged.
        if(TextUtils.isEmpty(filter.androidUrl)){return;}
        filter.showLoading=true;
        isDownloading = true;
        DownloadManager.downloadAndUnzip(filter.androidUrl, FileUtil.getDownloadCacheDir(), HashUtils.hash(FileUtil.getFileKey(filter.androidUrl)), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailure() {
                // The selection is kept on failure, so the tile stays highlighted without a file.
                isDownloading = false;
                filter.showLoading=false;
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(String path) {
                isDownloading = false;
                filter.showLoading=false;
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // 下载完成后自动应用
                if (listener != null && filter.id.equals(selectedId)) {
                    localPath = path;
                    listener.onFilterSelected(filter, path);
                }
            }

            @Override
            public void onProgress(float progress) {
                // The progress is stored on the filter so the next bind draws it. Each tick
                // refreshes the whole list.
                filter.progress = progress;
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void initData() {
        super.initData();
        fileManager=new MediaFileUtils();
        loadingDialog = new ProgressDialog.Builder(getActivity())
                .cancelable(false)
                .style(1)
                .backgroundColor(getResources().getColor(R.color.transparentcolor))
                .dialogColor(getResources().getColor(R.color.transparent))
                .textColor(getResources().getColor(R.color.white))
                .circleBackgroundColor(getResources().getColor(R.color.transparentcolor))
                .rimColor(getResources().getColor(R.color.white))
                .barColor(getResources().getColor(R.color.primaryColor))

                .barWidth(2.0F)
                .speed(200)
                .cornerRadius(6.0F)
                .lineCount(3)
                .speed(3)
                .animationStyle(R.style.animate_dialog_custom)
                .build();


        // The adapter is created here, so `updateSelectedId` does nothing until this has run.
        setupRecyclerView();

    }


    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        util.StatusBarUtils.setLightMode(false,getActivity());
    }


    /**
     * This changes the highlight only when the id differs and something is already selected. With
     * `selectedId` empty, the call is ignored. The listener is not called.
     */
    public void updateSelectedId(String id) {
        if (adapter != null && !StringUtils.isEqual(id,selectedId) && !StringUtils.isEmpty(selectedId)) {
            selectedId = id;
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public View createContentView() {

        return getLayoutInflater().inflate( R.layout.fragment_lut_effect,null);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The returned binding is kept so `onDestroyView` can clear the bound view.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first visible call clears the flag; later calls leave it false.
        if(isVisibleToUser && isFirstLoad){
            isFirstLoad=false;
        }
    }
    @Override
    public void initListeners() {
        super.initListeners();
    }

    // 定义回调接口
    public interface FilterSelectListener {
        void onFilterSelected(LutRemoteBean.LutRemoteFilter filter, String filePath);
    }
}
