/*
 * Shows music-album templates in a horizontal list fetched from the activity helper, and hands a
 * template to the listener once its zip has been downloaded and unzipped. A tap on a template that
 * is not cached starts a download; the percentage circle is redrawn from each item's progress.
 * With autoPlay, the first template is downloaded automatically one second after the list arrives,
 * behind a loading dialog. The shared downloading flag lets only one download start from a tap
 * while another is running.
 */
package com.aldatro.video.ui.musicalbum;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.DynamicTemplateBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.widget.LoadingDialog;
import com.widget.CirclePercentView;

import download.DownloadManager;
import util.MainHandler;
import app.file.FileUtil;
import log.Logger;
import request.RequestParams;
import app.network.CachingResponseListener;
import util.HashUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 模板信息视图
 */
public class MusicAlbumTemplateView extends LinearLayout {

    protected final String logTag = getClass().getSimpleName();
    /**
     * Set once the auto-select has been posted and never cleared, so later responses cannot post a
     * second one.
     */
    private boolean playScheduled = false;
    /**
     * Replaced as a whole when templates arrive; begins empty so the adapter can be built before
     * the request returns.
     */
    private List<TemplateItem> items = new ArrayList<>();
    private RecyclerView recyclerView;

    private RecyclerAdapter<TemplateItem> adapter;
    /**
     * Highlighted item, compared by id in convert; set before any download finishes.
     */
    private TemplateItem selectedItem;
    /**
     * Shared by tap downloads and the auto-select download; while true, taps on uncached items
     * only show a toast.
     */
    private boolean downloading = false;
    private boolean autoPlay;
    private SelectionCallback callback;
    /**
     * Passed unchanged to every SelectionCallback call.
     */
    private List<MediaAsset> mediaAssets;
    protected LoadingDialog loadingDialog;

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }


    /**
     * The order matters: initView finds recyclerView, setupRecycler needs it, and loadTemplates
     * needs the adapter in place before its response uses it.
     */
    MusicAlbumTemplateView(JFTBaseActivity context, boolean autoPlay, List<MediaAsset> mediaAssets) {
        super(context);
        this.autoPlay = autoPlay;
        this.mediaAssets = mediaAssets;
        initView(context);
        setupRecycler();
        loadTemplates();
    }

    /**
     * Valid only because the constructor accepts nothing but a JFTBaseActivity.
     */
    private JFTBaseActivity getActivity() {
        return (JFTBaseActivity) getContext();
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 100 off-screen rows bound, so their progress circles stay as last drawn.
        recyclerView.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<TemplateItem>(getContext(), items, new int[]{R.layout.item_music_album_layout}) {
            // Highlights the tapped item at once. A download starts only when the zip hash is not
            // in the prefs cache and no other download is running; a cached item only changes the
            // highlight here.
            private void onItemClicked(TemplateItem item, CirclePercentView viewById, View itemView) {
                try {
                    selectedItem = item;
                    notifyDataSetChanged();
                    String filterPath = HashUtils.hash(item.getZip());
                    if (!JFTBaseApplication.instance.getPrefs().isCached(filterPath)) {
                        if (downloading) {
                            MusicAlbumTemplateView.this.getActivity().showToast("正在下载");
                        } else {
                            downloadItem(viewById, item);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            }

            // Called for each row on every notifyDataSetChanged, so progress and highlight come
            // from the item's fields, not from the view's earlier state.
            @Override
            protected void convert(ViewHolder viewHolder, TemplateItem item) {
                MusicAlbumTemplateView.this.getActivity().loadImageWithDefault((ImageView) viewHolder.getView(R.id.iv_img), item.getThumbnail(), R.drawable.img_default);
                viewHolder.setText(R.id.tv_name, item.getTitle());
                // An item with a null id, or no selection yet, is drawn unselected.
                if (item.getId() != null && selectedItem != null) {
                    viewHolder.setSelected(R.id.iv_img_bg, item.getId().equals(selectedItem.getId()));
                } else {
                    viewHolder.setSelected(R.id.iv_img_bg, false);
                }

                CirclePercentView viewById = (CirclePercentView) viewHolder.getView(R.id.progress_circular);
                // item.selected means a download is running for this item, not that it is
                // highlighted.
                viewById.setVisibility(item.selected ? View.VISIBLE : View.GONE);
                viewById.setPercentage(item.progress);
                // The listener is rebound on each bind, so it always holds this row's current item
                // and circle.
                viewHolder.getItemView().setOnClickListener(v -> onItemClicked(item, viewById, v));
            }
        };
        recyclerView.setAdapter(adapter);
    }





    /**
     * The response only fills the list; request errors do nothing here beyond what the listener's
     * base class does.
     */
    private void loadTemplates() {
        getActivity().activityHelper.getMusicAlbumTemplates(new RequestParams(false, true, "MusicAlbumTemplateView", new CachingResponseListener<DynamicTemplateBean>() {
            @Override
            public void onResponse(DynamicTemplateBean response) {
                super.onResponse(response);
                try {
                    // A response without data leaves the current list and the auto-select
                    // untouched.
                    if (response.data == null) {
                        return;
                    }
                    List<TemplateItem> templates = new ArrayList<>();
                    for (DynamicTemplateBean.DynamicTemplate dt : response.data) {
                        TemplateItem ti = new TemplateItem(dt);
                        templates.add(ti);
                    }
                    // Changing the field alone would not reach the adapter, so the new list is
                    // also passed with setData.
                    items = templates;
                    adapter.setData(items);
                    scheduleAutoSelect();
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            }
        }));
    }

    /**
     * Runs only with autoPlay, a non-empty list and no earlier post, so at most one auto-select
     * happens per view.
     */
    private void scheduleAutoSelect(){
        if (this.autoPlay && !playScheduled && !this.items.isEmpty()) {
            playScheduled = true;
            MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads items when it runs, one second later (1000 ms), so it picks the first
                    // item of the list current then.
                    selectItem(items.get(0));
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Download started by a tap; it shows progress in the row's circle instead of a dialog.
     */
    private void downloadItem(CirclePercentView viewById, TemplateItem item) {
        // A template with no zip URL gives no download and no callback, and leaves the downloading
        // flag unchanged.
        if (TextUtils.isEmpty(item.getZip())) {
            return;
        }
        viewById.setVisibility(View.VISIBLE);
        downloading = true;
        // Makes convert show the circle for this item while rows rebind during the download.
        item.selected = true;
        DownloadManager.downloadAndUnzip(item.getZip(), item.getDir(), HashUtils.hash(FileUtil.getFileKey(item.getZip())), new DownloadManager.DownloadCallbackAdapter() {

            @Override
            public void onFailed() {
                // On failure the item returns to its idle look, but selectedItem keeps it
                // highlighted.
                viewById.setVisibility(GONE);
                item.selected = false;
                downloading = false;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(String filter) {
                viewById.setVisibility(GONE);
                downloading = false;
                item.selected = false;
                // The listener hears only after the unzip succeeds, so it can rely on the files
                // being in item.getDir().
                if (callback != null) {
                    callback.onItemSelected(item, mediaAssets);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(float progress) {
                // Progress is kept on the item as well, because the rebind that follows redraws
                // the circle from item.progress.
                viewById.setPercentage(progress);
                item.progress = progress;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.music_album_template_layout, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv_template);
    }



    /**
     * Null-safe because hideLoading can run before showLoading has ever created the dialog.
     */
    private void dismissDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }



    /**
     * Auto-select path: always downloads, with no cache check, and blocks the screen with a
     * loading dialog in place of a row circle.
     */
    private void selectItem(TemplateItem item) {
        selectedItem = item;
        downloading = true;
        showLoading(TimelineEditHandler.LoadingType.NONE);
        adapter.notifyDataSetChanged();
        DownloadManager.downloadAndUnzip(item.getZip(), item.getDir(), HashUtils.hash(FileUtil.getFileKey(item.getZip())), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailed() {
                hideLoading();
                downloading = false;
            }

            @Override
            public void onSuccess(String filter) {
                hideLoading();
                downloading = false;
                if (callback != null) {
                    callback.onItemSelected(item, mediaAssets);
                }
            }

            @Override
            public void onProgress(float progress) {
                if (progress > 0 && progress > 100) {
                    hideLoading();
                }

            }
        });
    }

    /**
     * Posted to the main thread so download callbacks can call it whatever thread they run on.
     */
    public void hideLoading() {
        MainHandler.getInstance().postOnMain(() -> dismissDialog());
    }

    public void showLoading(TimelineEditHandler.LoadingType type) {
        // The dialog is created before the post, so applyLoadingState always finds it non-null.
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(getContext());
        }
        MainHandler.getInstance().postOnMain(() -> applyLoadingState(type));
    }

    private void applyLoadingState(TimelineEditHandler.LoadingType type) {
        this.loadingDialog.showMessage(type.message);
    }

    /**
     * Receives the chosen template and the media assets this view was built with.
     */
    public interface SelectionCallback {
        void onItemSelected(TemplateItem item, List<MediaAsset> mediaAssets);
    }
}
