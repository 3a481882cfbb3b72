/*
 * Lists the stickers of one category in a four-column grid and hands the chosen sticker's local
 * folder to a listener. The first time the page becomes visible, setUserVisibleHint posts a list
 * request, plus a retry one second later if the grid is still empty. The StickerInfo answer fills
 * the adapter. A tap reports a folder that was already unzipped at once; otherwise it downloads
 * and unzips the sticker and slices any sprite sheet into frame PNGs with saveFrames before
 * reporting the folder. The loading flag keeps list requests from overlapping, and downloadingUrls
 * keeps the same URL from downloading twice at once.
 */
package com.aldatro.video.ui.same;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.file.FileUtil;
import app.model.ApiResponse;
import app.network2.ImageLoader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ImgFrameBean;
import com.aldatro.video.model.StickerCategoryInfo;
import com.aldatro.video.model.StickerInfo;
import com.widget.CirclePercentView;

import download.DownloadManager;

import log.Logger;

import files.FileNameUtils;

import dialog.ProgressDialog;

import util.HashUtils;
import util.MainHandler;
import util.StatusBarUtils;

import media.MediaFileUtils;

import display.DensityUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import request.RequestParams;

public class StickerFragment extends JFTBaseFragment {

    @BindView(R.id.ll_bottom_time)
    View llBottomTime;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    /**
     * requestData does nothing while this is null, so the fragment needs it from newInstance
     * before the first load.
     */
    public StickerCategoryInfo.Item category;
    /**
     * Blocks overlapping list requests. It is cleared when a StickerInfo response or an error arrives.
     */
    private boolean loading = false;
    private MediaFileUtils stickerPresenter;
    private ProgressDialog loadingDialog;
    /**
     * Starts true and is set false on the first visible hint, so the initial load and its retry
     * are scheduled only once.
     */
    private boolean pendingFirstLoad=true;
    private Unbinder unbinder;
    /**
     * When this is null, tapping an already downloaded sticker reports nothing, and a finished
     * download skips both frame slicing and the callback.
     */
    private OnStickerDownloadListener listener;

    /**
     * 当前选中的位置
     */
    private int selectedIndex = -1;

    private RecyclerAdapter<StickerInfo.Item> stickerAdapter;

    /**
     * 是否有正在下载中的贴纸
     */
    private boolean downloading=false;
    /**
     * Set.add returns false when the URL is already present, so a second tap on a sticker that is
     * still downloading is ignored.
     */
    private final Set<String> downloadingUrls = new HashSet<>();

    /**
     * 按 json 描述的帧把图片切成单帧保存，随后删除原图
     */
    private void saveFrames(StickerInfo.Item item,String filesPath){
        // The folder should contain one json frame map and one image; when several files match,
        // the last one listed wins. Any exception stops the slicing and is logged.
        try{
            File filesFile=new File(filesPath);
            if(!filesFile.exists()){
                return;
            }

            File[] files = filesFile.listFiles();
            if(files!=null&&files.length>0){
                File jsonFile=null;
                File imgFile=null;
                for (int i = 0, filesLength = files.length; i < filesLength; i++) {
                    File file = files[i];
                    // The test ignores case and checks only the end of the name, so both
                    // "frames.JSON" and "xjson" count as the map.
                    if(file.getName().toLowerCase().endsWith("json")){
                        jsonFile=file;
                    }else if(FileUtil.isImageFile(file.getAbsolutePath())){
                        imgFile=file;
                    }
                }

                if(jsonFile!=null&&imgFile!=null){
                    String json=FileUtil.readTextFile(jsonFile.getAbsolutePath());
                    Gson jsonMapper=new Gson();
                    ImgFrameBean frameBean = jsonMapper.fromJson(json, ImgFrameBean.class);
                    if(frameBean!=null&&frameBean.frames!=null&&frameBean.frames.size()>0){
                        Bitmap b= BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // If the image cannot be decoded, the method returns with the original
                        // sheet left in place.
                        if(b==null){

                            return;
                        }

                        // The canonical folder path ending in a separator; each frame's output
                        // path must start with it.
                        String basePath=filesFile.getCanonicalPath()+File.separator;
                        for (ImgFrameBean.FrameItem frame : frameBean.frames) {
                            if(frame.frame==null){
                                continue;
                            }
                            // A frame file name such as "../a.png" resolves outside the folder, so
                            // that frame is skipped and nothing is written for it.
                            if(!new File(filesPath+"/"+frame.filename).getCanonicalPath().startsWith(basePath)){
                                continue;
                            }
                            // Float coordinates are truncated, so x 10.7 becomes 10. A rectangle
                            // that reaches past the sheet makes createBitmap throw, which ends the
                            // loop in the catch below and leaves the sheet undeleted.
                            Bitmap fb=Bitmap.createBitmap(b,(int)frame.frame.x,(int)frame.frame.y,(int)frame.frame.w,(int)frame.frame.h);
                            FileUtil.saveBitmapAsPng(fb,filesPath+"/"+frame.filename);
                        }
                        // The sheet is deleted only after every frame in the loop has been
                        // handled.
                        FileUtil.deleteFile(imgFile.getAbsolutePath());
                    }

                }
            }

        }catch (Exception e){
            Logger.error(TAG, e);
        }

    }

    private void downloadSticker(CirclePercentView progress, StickerInfo.Item item) {
        // A sticker without a URL cannot be downloaded, so the tap does nothing and no spinner
        // appears.
        if(TextUtils.isEmpty(item.url)){
            return;
        }
        if(!downloadingUrls.add(item.url)){
            return;
        }
        progress.setVisibility(View.VISIBLE);
        downloading=true;

        // The unzip target is named by HashUtils.hash(item.url), and onItemClick looks for a
        // folder named from the same hash to tell whether the sticker is already on disk.
        DownloadManager.downloadAndUnzip(item.url, FileUtil.getMovieUnzipDownloadDir(), HashUtils.hash(item.url), new DownloadManager.DownloadCallbackAdapter() {

            @Override
            public void onProgress(float progressF) {
                progress.setPercentage(progressF);
                // Any positive value shows the spinner and a value above 100 hides it again. For
                // example, 50 keeps it visible, while 101 hides it and refreshes the grid.
                if(progressF>0){
                    updateProgress(progress,true);
                    if(progressF>100){
                        updateProgress(progress,false);
                    }
                }
            }

            @Override
            public void onFailure() {
                // Freeing the URL on failure lets a later tap try the download again.
                updateProgress(progress,false);
                downloading=false;
                downloadingUrls.remove(item.url);
            }

            @Override
            public void onSuccess(String path) {
                updateProgress(progress,false);
                downloading=false;
                downloadingUrls.remove(item.url);

                if(listener!=null){
                    // The frames are sliced before the listener is called, so the reported folder
                    // already holds the frame PNGs.
                    saveFrames(item, path);
                    listener.onStickerSelected(item, path);
                }

            }

        });
    }

    /**
     * Sets category and listener directly on the new instance; within this class nothing else
     * assigns them.
     */
    public static StickerFragment newInstance(StickerCategoryInfo.Item category,OnStickerDownloadListener listener) {

        StickerFragment fragment = new StickerFragment();
        fragment.category=category;
        fragment.listener=listener;
        return fragment;
    }

    private void loadInitial(){
        requestData(true);
    }
    
    /**
     * Retries the first load when the adapter has not been created yet or holds an empty list. A
     * null data list, or a request that is still loading, makes this a no-op.
     */
    private void loadIfEmpty() {
        if (stickerAdapter != null) {
            if (stickerAdapter.getData() != null && stickerAdapter.getData().size() == 0) {
                requestData(true);
            }
        } else {
            requestData(true);
        }
    }
    
    private void requestData(boolean showLoading) {
        // loading stays true until onSuccess receives a StickerInfo or onErrorResponse runs, so
        // until then every later call returns without requesting.
        if (!loading && category != null) {
            loading = true;
            presenter.requestStickerList(category.id, new RequestParams(false, showLoading, category.id, this));
        }
    }
    
    /**
     * The loading parameter shadows the field. The grid is refreshed only when the spinner is
     * being hidden, and stickerAdapter must already exist.
     */
    private void updateProgress(CirclePercentView progress, boolean loading) {
        if (!loading) {
            stickerAdapter.notifyDataSetChanged();
        }
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
    
    private void setupRecyclerView() {
        selectedIndex = -1;

        int spanCount = 4; // 每行显示的图片数量
        int spacing = 10; // 图片之间的间距
        int displayWidth = DensityUtils.getScreenWidth(getActivity()); // 屏幕宽度
        int view_scale = 1; // 每个项目视图的缩放比例

        // The column count 4 and the 10dp gap are written out here and also used through spanCount
        // and spacing in the width math below, so changing the grid means changing both places.
        rvSames.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(getContext(), 10), false));
        rvSames.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        rvSames.setItemViewCacheSize(100);

        // Example at density 3 on a 1080px screen: 10dp is 30px, so itemWidth is (1080 - 30 * 5) /
        // 4 = 232px, with five gaps for four columns.
        int itemWidth = (displayWidth - DensityUtils.dpToPx(getActivity(), spacing) * (spanCount + 1))/4;
        int itemPadding = 0;
        // The image is 2dp smaller than its cell, so in the example above it is 232 - 6 = 226px.
        int imageWidth = itemWidth - DensityUtils.dpToPx(getActivity(), 2 * view_scale);

        stickerAdapter = new RecyclerAdapter<StickerInfo.Item>(getContext(), new int[]{R.layout.item_sticker_view}) {


            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Marks each bound holder as non-recyclable, so RecyclerView does not give its
                // views, including a running spinner, to another item.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void bindItem(ViewHolder holder, StickerInfo.Item item) {

                LinearLayout ll_con = (LinearLayout) holder.getView(R.id.ll_con);
                ll_con.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                GridLayoutManager.LayoutParams ll_conParam = (GridLayoutManager.LayoutParams) ll_con.getLayoutParams();
                ll_conParam.height = itemWidth;
                ll_conParam.width = itemWidth;
                ll_con.setLayoutParams(ll_conParam);

                ImageView iv_img = (ImageView) holder.getView(R.id.iv_img);
                RelativeLayout.LayoutParams iv_imgParam = (RelativeLayout.LayoutParams) iv_img.getLayoutParams();
                iv_imgParam.height = imageWidth;
                iv_imgParam.width = imageWidth;
                iv_img.setLayoutParams(iv_imgParam);


                ImageView ivImgBg = (ImageView) holder.getView(R.id.iv_img_bg);
                RelativeLayout.LayoutParams iv_imgBgParam = (RelativeLayout.LayoutParams) ivImgBg.getLayoutParams();
                iv_imgBgParam.height = itemWidth;
                iv_imgBgParam.width = itemWidth;
                ivImgBg.setLayoutParams(iv_imgBgParam);

                // Thumbnails ending in .gif, in any letter case, load as animations; all others
                // load as still images, and both use img_default as the placeholder.
                if ("gif".equalsIgnoreCase(FileNameUtils.getExtension(item.thumbnail))) {
                    ImageLoader.loadGif(StickerFragment.this.getContext(), (ImageView) holder.getView(R.id.iv_img), item.thumbnail, R.drawable.img_default);
                } else {
                    ImageLoader.load(StickerFragment.this.getContext(), (ImageView) holder.getView(R.id.iv_img), item.thumbnail, R.drawable.img_default, R.drawable.img_default);
                }

                CirclePercentView progress = (CirclePercentView) holder.getView(R.id.progress_circular);
                // Only the holder whose position equals selectedIndex shows the highlight
                // background.
                holder.setVisible(R.id.iv_img_bg, holder.getItemPosition() == selectedIndex);
                holder.setVisible(R.id.tv_name, false);
                // The listener is attached again on every bind and captures this holder's own
                // progress view, so download progress shows on the tapped cell.
                holder.getConvertView().setOnClickListener(view -> onItemClick(holder, item,progress,view));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            private void onItemClick(ViewHolder holder, StickerInfo.Item item,CirclePercentView progress,View view) {
                try{

                    // The selection is recorded first. For a sticker that must be downloaded, the
                    // highlight appears when updateProgress refreshes the grid as the spinner
                    // hides.
                    selectedIndex=holder.getItemPosition();

                    // An existing folder is taken as an earlier unzip, so the sticker is reported
                    // without downloading it again.
                    File itemFilesFile= new File(FileUtil.getMovieUnzipDownloadDir() +  HashUtils.hash(item.url));
                    if(itemFilesFile.exists()){
                        if(listener!=null){
                            listener.onStickerSelected(item, itemFilesFile.getAbsolutePath());
                        }
                        notifyDataSetChanged();
                    }else {
                        downloadSticker(progress,item);
                    }


                }catch (Exception e){
                    Logger.error(StickerFragment.this.TAG, e);
                }

            }
        };

        rvSames.setAdapter(stickerAdapter);
    }

    /**
     * Must not run before initData has created stickerAdapter, because it refreshes the grid
     * directly.
     */
    public void resetSelection(){
        selectedIndex =-1;
        stickerAdapter.notifyDataSetChanged();
    }

    @Override
    public void initData() {
        super.initData();
        stickerPresenter = new MediaFileUtils();
        loadingDialog = new ProgressDialog.Builder(getActivity()).cancelable(false).style(1)
                .backgroundColor(getResources().getColor(R.color.transparentcolor))
                .dialogColor(getResources().getColor(R.color.transparent))
                .textColor(getResources().getColor(R.color.white))
                .circleBackgroundColor(getResources().getColor(R.color.transparentcolor))
                .rimColor(getResources().getColor(R.color.white))
                .barColor(getResources().getColor(R.color.primaryColor))
                .barWidth(2.0F).speed(200).cornerRadius(6.0F).lineCount(3).speed(3)
                .animationStyle(R.style.animate_dialog_custom).build();

        // setupRecyclerView uses rvSames, so the views must already be bound when initData runs.
        setupRecyclerView();
    }

    @Override
    public void initViews(View... v) {
        super.initViews(v);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, this.getActivity());

        // The shared fragment_effect layout includes a bottom time bar that this screen hides.
        llBottomTime.setVisibility(View.GONE);

    }

    @Override
    public View createContentView() {
        return this.getLayoutInflater().inflate(R.layout.fragment_effect, null);
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        super.onSuccess(apiResponse);
        // Only a StickerInfo answer clears loading. A null or empty list keeps whatever the
        // adapter already holds.
        if (apiResponse instanceof StickerInfo) {
            loading = false;
            List<StickerInfo.Item> samesLsit = ((StickerInfo) apiResponse).data;
            if (samesLsit != null && samesLsit.size() > 0) {
                stickerAdapter.setData(samesLsit);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);
        // The Unbinder is kept so onDestroyView can release the bound views.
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
        loading = false;

    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fires only on the first visible hint. The list is requested right away, and loadIfEmpty
        // runs 1000 ms later to request again if the grid is still empty, for example after a
        // failed first request.
        if(isVisibleToUser&&pendingFirstLoad) {
            pendingFirstLoad=false;
            MainHandler.getInstance().postOnMain(this::loadInitial);
            MainHandler.getInstance().postOnMainDelayed(this::loadIfEmpty, 1000);
        }
    }

    /**
     * Receives the chosen sticker and the path of the local folder that holds its unzipped files.
     */
    public interface OnStickerDownloadListener{
        void onStickerSelected(StickerInfo.Item item,String downloadPath);
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }
}
