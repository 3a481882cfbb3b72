/*
 * Searches GIFs by keyword, pages the results into a three-column grid, and downloads a chosen GIF
 * into the movie download directory before passing its local path to the edit target. showEditView
 * looks up the views and calls setupGifList, which wires the adapter, the spacing, scroll paging
 * and the search input, and then runs a first search for the current keyword. Each search goes
 * through resetSearch and loadGifs, and each response goes to showGifs, which replaces or extends
 * the shared gifs list and moves page to its size. A GIF whose file is already on disk is handed
 * over at once; otherwise the download callbacks update the item's icon and notify the listener on
 * the main thread.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import request.RequestParams;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.aldatro.video.model.SearchGifBean;
import com.aldatro.video.model.SelectedAsset;

import download.DownloadManager;

import editor.EditorContext;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import app.network.CachingResponseListener;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import display.DensityUtils;


import util.KeyboardUtils;
import util.MainHandler;

/**
 * T must implement GifSearchListener because editTarget is cast to it whenever a GIF file is
 * ready.
 */
public class GifSearchHandler<T extends GifSearchHandler.GifSearchListener> extends TimelineEditHandler<T> implements View.OnClickListener {

    /**
     * Holds the current results. The first page of a search replaces it and later pages append to
     * it, so its size becomes the offset for the next request.
     */
    private List<SearchGifBean.GifBean> gifs = new ArrayList<>();
    private TextView searchButton;
    private EditText keywordInput;
    private RecyclerView gifList;
    private RecyclerAdapter<SearchGifBean.GifBean> gifAdapter;
    private CircularProgressIndicator loadingIndicator;
    /**
     * This default is what gets searched when the popup opens, because setupGifList calls
     * resetSearch before the user has typed anything.
     */
    private String keyword = "happy";
    // 下一次请求的偏移量（已加载的条数）
    private int page;

    @SuppressLint("WrongConstant")
    public GifSearchHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> uiEditorPresenter) {
        super(editorContext, parentLayout, uiEditorPresenter);
    }

    /**
     * Hides the search button and shows the spinner while the request runs. Setting page to 0
     * makes showGifs replace the list instead of appending to it.
     */
    private void resetSearch() {
        searchButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        page = 0;
        loadGifs();
    }

    /**
     * The keyboard's search key hides the keyboard and reuses the button's click path, so the
     * empty-keyword check and the reset run the same way. Other actions return false, so their
     * default handling goes ahead.
     */
    private boolean onKeywordAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            KeyboardUtils.hideKeyboard(keywordInput);
            searchButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * page is sent as the offset, meaning the number of items already loaded. A response without
     * data throws inside the try; it is logged and the indicators are swapped back, so the list stays as it was.
     */
    private void loadGifs() {
        // The listener's base onResponse runs first. After that the results go through showGifs,
        // which decides between replacing and appending.
        getActivity().activityHelper.searchGifs(keyword, page, new RequestParams(false, false, new CachingResponseListener<SearchGifBean>() {
            @Override
            public void onResponse(SearchGifBean response) {
                super.onResponse(response);
                try {
                    showGifs(response.data.gifs);
                } catch (Exception e) {
                    Logger.logError(logTag, e);
                    searchButton.setVisibility(View.VISIBLE);
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        }));
    }

    /**
     * Before the content view exists, this defers to the base class. Afterwards it ignores walkDen
     * and returns the height of the window's decor view in pixels.
     */
    @Override
    public float adjustDensity(float walkDen) {
        if (contentView == null)
            return super.adjustDensity(walkDen);
        return getActivity().getWindow().getDecorView().getHeight();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_select_gif;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // lv_top closes the popup. tv_search starts a new search from the typed keyword.
        if (id == R.id.lv_top) {
            release();
        } else if (id == R.id.tv_search) {
            keyword = keywordInput.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                getActivity().showToast("请输入搜索关键字");
                return;
            }
            resetSearch();
        }
    }

    /**
     * Must run after showEditView has looked up gifList, keywordInput, searchButton and
     * loadingIndicator, because it uses each of them.
     */
    protected void setupGifList() {
        Context context = editorContext.getContext();
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        // Takes the screen width minus four 3 dp gaps and splits it into three columns. For
        // example, 1080 px at density 3 gives 9 px gaps, so (1080 - 36) / 3 = 348 px per cell.
        int itemWidth = DensityUtils.getScreenWidth(context) - 4 * DensityUtils.dpToPx(context, 3);
        itemWidth /= 3;
        // Cells are square. Only the height is applied in bindItem; the width comes from the
        // grid's span.
        int itemHeight = itemWidth;
        gifList.setLayoutManager(manager);
        gifList.setAdapter(gifAdapter = new RecyclerAdapter<SearchGifBean.GifBean>(context,
                new int[]{R.layout.popup_select_gif_item}) {
            // Puts the icon into its spinning, disabled state on the main thread and starts the
            // download. The file name comes from originalUrl with a gif extension, which is the
            // same path that onItemClick and bindItem check, so a finished file is found on later
            // taps and binds.
            private void startDownload(ImageView downloadView, String originalUrl) {
                try {
                    String dir = FileUtil.getMovieUnzipDownloadDir();
                    MainHandler.getInstance().postOnMain(() -> showDownloading(downloadView));
                    downloadView.setVisibility(View.VISIBLE);
                    DownloadManager.downloadNoUnzip(originalUrl, dir, FileUtil.nameWithExtension(originalUrl, "gif"), new DownloadManager.DownloadCallbackAdapter() {

                        @Override
                        public void onProgress(float progress) {
                        }

                        // Re-enables the icon, shows the completed image and stops the spin. It
                        // then rebinds the list so each item reflects the file now on disk, and
                        // passes the URL and local path to the listener. The popup stays open
                        // here, unlike the already-downloaded path in onItemClick.
                        private void onDownloaded(ImageView downloadView, String originalUrl, String gifPath) {
                            downloadView.setEnabled(true);
                            downloadView.setImageResource(R.drawable.icon_gif_download_cmp);
                            downloadView.clearAnimation();
                            notifyDataSetChanged();
                            ((GifSearchListener) editTarget).onGifDownloaded(originalUrl, gifPath);
                        }

                        @Override
                        public void onSuccess(String zipPath) {
                            try {
                                // The path reported on success is passed on as the GIF file path.
                                // All view changes are posted to the main thread.
                                MainHandler.getInstance().postOnMain(() -> this.onDownloaded(downloadView, originalUrl, zipPath));
                            } catch (Exception e) {
                                Logger.logError(logTag, e);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // Puts the idle icon back, enabled and no longer spinning, so the user
                            // can tap it again to retry.
                            downloadView.setEnabled(true);
                            downloadView.clearAnimation();
                            editorContext.getContext().showToast("下载失败");
                            downloadView.setImageResource(R.drawable.icon_gif_download);
                        }

                    });
                } catch (Exception e) {
                    Logger.logError(logTag, e);
                }
            }

            private Animation createRotateAnimation() {
                // Rotates a full turn around the view's centre every 500 ms and repeats without
                // end. The download callbacks stop it with clearAnimation.
                RotateAnimation rotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnim.setRepeatMode(Animation.INFINITE);
                rotateAnim.setRepeatCount(Animation.INFINITE);
                rotateAnim.setDuration(500);
                return rotateAnim;
            }

            // When the file saved for originalUrl with a gif extension already exists, it is handed over and the
            // popup closes. Otherwise a download starts and the popup stays open.
            private void onItemClick(SearchGifBean.GifBean item, ImageView downloadView, View vv) {
                String zipPath = FileUtil.getMovieUnzipDownloadDir() + "/" + FileUtil.nameWithExtension(item.originalUrl, "gif");
                if (new File(zipPath).exists()) {
                    ((GifSearchListener) editTarget).onGifDownloaded(item.originalUrl, zipPath);
                    release();
                    return;
                }
                startDownload(downloadView, item.originalUrl);
            }

            private void onDownloadClick(ImageView downloadView, SearchGifBean.GifBean item, View vv) {
                startDownload(downloadView, item.originalUrl);
            }

            // A disabled icon ignores its own taps while the download runs. The rotation starts
            // only if no animation is attached, so a repeated call does not restart the spin.
            private void showDownloading(ImageView downloadView) {
                downloadView.setEnabled(false);
                downloadView.setImageResource(R.drawable.icon_gif_downloading);
                if (downloadView.getAnimation() == null) {
                    downloadView.startAnimation(createRotateAnimation());
                }
            }

            @Override
            protected void bindItem(ViewHolder vh, SearchGifBean.GifBean item) {
                // Holders are recycled, so every bind resets the icon to the idle image and hides
                // it. The icon becomes visible only once a download starts on that holder.
                editorContext.getContext().loadImage(vh.getView(R.id.iv_gif), item.previewUrl);
                RelativeLayout itemLayout = vh.getView(R.id.rl_item);
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) itemLayout.getLayoutParams();
                lp.height = itemHeight;
                itemLayout.setLayoutParams(lp);
                ImageView downloadView = vh.getView(R.id.iv_download);
                downloadView.setImageResource(R.drawable.icon_gif_download);
                downloadView.setVisibility(View.INVISIBLE);
                vh.getItemView().setOnClickListener(vv -> onItemClick(item, downloadView, vv));
                String zipPath = FileUtil.getMovieUnzipDownloadDir() + "/" + FileUtil.nameWithExtension(item.originalUrl, "gif");
                // An item whose file already exists only switches to the completed image and
                // returns early, so it gets no download-icon listener here.
                if (new File(zipPath).exists()) {
                    downloadView.setImageResource(R.drawable.icon_gif_download_cmp);
                    return;
                }
                downloadView.setOnClickListener(vv -> this.onDownloadClick(downloadView, item, vv));
            }
        });
        // Adds 3 dp on every side of every cell, which puts 6 dp between neighbouring cells.
        gifList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = DensityUtils.dpToPx(context, 3);
                outRect.right = DensityUtils.dpToPx(context, 3);
                outRect.top = DensityUtils.dpToPx(context, 3);
                outRect.bottom = DensityUtils.dpToPx(context, 3);
            }

        });
        gifList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // 滑动状态改变时回调
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The cast works because GridLayoutManager extends LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                //adapter总个数
                int itemCount = recyclerView.getAdapter().getItemCount();
                // 获取到显示的最后一个ItemPosition
                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                // 获取可视ItemView的个数
                int visibleItemCount = recyclerView.getChildCount();
                // 只要newState == RecyclerView.SCROLL_STATE_IDLE就说明滑动停止了,不需要判断其他状态
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItemPosition == itemCount - 1
                        && visibleItemCount > 0) {
                    // page already equals the number of items loaded, so this request asks for the
                    // next batch. For example, after 24 items the offset sent is 24.
                    loadGifs();
                }
            }
        });
        keywordInput.setOnEditorActionListener((v, actionId, event) -> onKeywordAction(v, actionId, event));
        this.searchButton.setOnClickListener(this);
        // Runs the first search so the popup opens with results.
        resetSearch();
    }

    @Override
    public void showEditView(SelectedAsset item) {
        super.showEditView(item);
        // Forces the popup content to fill its parent's height before the views inside it are
        // looked up.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentView.setLayoutParams(layoutParams);
        this.gifList = contentView.findViewById(R.id.rv_gifs);
        this.searchButton = contentView.findViewById(R.id.tv_search);
        this.keywordInput = contentView.findViewById(R.id.et_key);
        this.loadingIndicator = contentView.findViewById(R.id.pi_searching);
        contentView.findViewById(R.id.lv_top).setOnClickListener(this);
        setupGifList();
    }

    /**
     * Called with each search response. It first restores the button and hides the spinner. A null
     * list leaves both the data and page unchanged. For example, with page 0 and 20 items, gifs
     * becomes that list and page becomes 20; a following response of 20 is appended, which makes
     * page 40.
     */
    public void showGifs(List<SearchGifBean.GifBean> gifs) {
        searchButton.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
        if (gifs == null)
            return;
        if (this.page == 0)
            this.gifs = gifs;
        else
            this.gifs.addAll(gifs);
        this.page = this.gifs.size();
        // The adapter is created in setupGifList, so a response that arrives earlier only updates
        // the list and page.
        if (gifAdapter != null)
            this.gifAdapter.setData(this.gifs);
    }

    /**
     * The edit target receives the remote URL and the local file path each time a GIF is ready,
     * whether it was just downloaded or was already on disk.
     */
    public interface GifSearchListener extends EditorListener {
        void onGifDownloaded(String url, String path);
    }

}
