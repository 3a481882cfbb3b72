/*
 * Lists book templates in a two-column grid and turns a tapped template into an editing session.
 * refreshTemplates asks activityHelper for templates; the answer comes back through
 * onLoginResponse, which fills the adapter. A tap downloads and unzips the template's archive
 * behind a progress dialog. Parsing then runs on a background thread: the unzipped folder is
 * copied to a temp directory, composition.json is removed from the copy, editor.json is parsed
 * into a TemplateMediaAssetsComposition, and the composition is checked for replaceable assets.
 * Storage then fetches the resources and reports to a DownloadCallback. Error toasts are posted
 * back to the main thread. Non-VIP users may also see a banner ad.
 */
package com.aldatro.video.ui.book;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BookTemplateBean;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.widget.RoundedCornersTransformation;

import app.model.ApiResponse;

import dialog.ProgressDialog;

import download.DownloadManager;

import com.bumptech.glide.request.RequestOptions;

import app.file.FileUtil;

import com.google.gson.stream.JsonReader;

import log.Logger;

import media.MediaFileUtils;

import request.RequestParams;

import util.ClickDebounceUtil;
import util.DirDeleter;
import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Route(path = "/ui/book/BookTemplateActivity")
public class BookVideoActivity extends JFTBaseActivity {

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_ad_close)
    View ivAdClose;

    @BindView(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    private RecyclerAdapter<BookTemplateBean.BookTemplate> adapter;

    private ProgressDialog downloadProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_video);
        ButterKnife.bind(this);
    }

    @Override
    public void initLoading() {
        super.initLoading();

        JFTBaseApplication.instance.getStorage().startMaskDownload(this);

        try {
            // The banner shows only for non-VIP users when ads are enabled; in every other case
            // both the banner and its close button are hidden. Ad errors are caught and logged so
            // that the refresh and grid setup below still run.
            if(!userManager.isVip()) {
                if(!isAdEnabled()) {
                    ivAdClose.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.GONE);

                } else {
                    String codeIdEditorBanner = getResources().getString(R.string.tt_ad_codeId_editor_banner);
                    loadBannerAd(bannerContainer, codeIdEditorBanner, 300, 45);

                    setupHidableViews(ivAdClose, bannerContainer);
                }
            } else {
                ivAdClose.setVisibility(View.GONE);
                bannerContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }

        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by a pull is stopped in onLoginResponse or onErrorResponse.
                refreshTemplates();
            }
        });

        initRecyclerView();
    }

    private void initRecyclerView() {

        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 2);
        rvSames.setLayoutManager(linearLayoutManager);
        // A cache of up to 100 item views, together with setIsRecyclable(false) in both bind
        // overloads, keeps each bound row's view from being reused for another position.
        rvSames.setItemViewCacheSize(100);

        adapter = new RecyclerAdapter<BookTemplateBean.BookTemplate>(this, new int[]{R.layout.same_item_layout}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            @Override
            protected void bindItem(ViewHolder holder, BookTemplateBean.BookTemplate template) {
                holder.setVisible(R.id.tv_title, false);
                // A missing thumbnail is replaced by a snapshot URL built from the preview and
                // written back to the template, so later binds reuse it. For example, "a.mp4"
                // becomes "a.mp4?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast".
                if(TextUtils.isEmpty(template.thumbnail)) {
                    template.thumbnail = buildSnapshotUrl(template.preview);
                }

                RoundedCornersTransformation cornerTransform = new RoundedCornersTransformation(5);
                Glide.with(BookVideoActivity.this).load(template.thumbnail).apply(new RequestOptions()
                        .transform(cornerTransform))
                        .into((ImageView) holder.getView(R.id.riv_thumbnail));

                // The VIP badge appears on templates that are not free.
                holder.setVisible(R.id.iv_vip, !template.free);

                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rapid repeat taps are dropped, so a burst of clicks starts only one
                        // download.
                        if(!ClickDebounceUtil.isFastClick()) {
                            onTemplateSelected(template);
                        }
                    }
                });
            }
        };

        rvSames.setAdapter(adapter);
    }

    private String buildSnapshotUrl(String path) {
        return path + "?x-oss-process=video/snapshot,t_1000,f_jpg,m_fast";
    }

    private void onTemplateSelected(BookTemplateBean.BookTemplate template) {
        downloadTemplate(template);
    }

    public void downloadTemplate(BookTemplateBean.BookTemplate template) {
        downloadTemplateFiles(template);
    }

    private void onTemplateDownloaded(String templateFile, BookTemplateBean.BookTemplate onlineTemplate) {
        parseTemplateAsync(templateFile, onlineTemplate);
    }

    // region 1. 模板下载
    private void downloadTemplateFiles(BookTemplateBean.BookTemplate template) {
        downloadProgressDialog = KeyboardUtils.showProgressDialog(this);
        downloadProgressDialog.setProgress(0, 100, "下载中");

        // The folder name is a hash of the template URL, so each URL always maps to the same
        // directory under unzip/.
        String savePath = FileUtil.getMovieDownloadDir() + "unzip/";

        String url = template.url;
        String name = HashUtils.hash(url);

        DownloadManager.downloadAndUnzip(url, savePath, name, new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailure() {
                // The dialog can be null, so it is checked before being dismissed in each
                // callback.
                if(downloadProgressDialog != null)
                    downloadProgressDialog.dismiss();
                showToast("下载失败");
            }

            @Override
            public void onSuccess(String filePath) {
                if(downloadProgressDialog != null)
                    downloadProgressDialog.dismiss();
                // filePath is the unzipped folder, which becomes srcPath for parsing.
                onTemplateDownloaded(filePath, template);
            }

            @Override
            public void onProgress(float progress) {
                if(downloadProgressDialog != null) {
                    // Progress at or above 100 is shown as complete. Otherwise the float is
                    // truncated, for example 42.7 is shown as 42.
                    if(progress >= 100) {
                        downloadProgressDialog.setProgress(100, 100, "下载完成");
                    } else {
                        downloadProgressDialog.setProgress((int) progress, 100, "下载中");
                    }
                }
            }
        });
    }

    // endregion

    // region 2.模板解析
    private void parseTemplateAsync(String templateFile, BookTemplateBean.BookTemplate template) {
        // Copying and parsing run off the main thread. Every UI step after this point is posted
        // back with postOnMain or goes through the storage callback.
        MainHandler.getInstance().runInBackground(() -> parseTemplate(templateFile, template));
    }

    private void parseTemplate(final String srcPath, BookTemplateBean.BookTemplate template) {
        // 临时文件夹
        String cacheFolder = MediaFileUtils.ensureTempDir("");
        // 复制到临时文件夹
        FileUtil.copyDirectory(srcPath, cacheFolder);

        // 删除composition.json
        String compositionJson = FileUtil.joinPaths(cacheFolder, "composition.json");
        if(FileUtil.fileExists(compositionJson)) {
            FileUtil.deleteFile(compositionJson);
        }

        String editorJson = FileUtil.joinPaths(cacheFolder, "editor.json");
        String editorContent = FileUtil.readTextFile(editorJson);
        // 解析失败的情况下提示用户
        if(TextUtils.isEmpty(editorContent)) {
            // 删除本地非法的配置文件
            FileUtil.deleteDownloadedFile(template.url);
            DirDeleter.delete(new File(cacheFolder));
            MainHandler.getInstance().postOnMain(() -> showParseError());
            return;
        }

        TemplateMediaAssetsComposition composition = null;
        // try-with-resources closes the reader on every path, including the early return when no
        // durations are found.
        try (JsonReader jsonReader = new JsonReader(new FileReader(editorJson))) {
            JsonObject jsonElement = new JsonParser().parse(jsonReader).getAsJsonObject();
            // The composition is given srcPath, the downloaded folder, while cacheFolder is what
            // later goes to DownloadCallback.
            composition = new TemplateMediaAssetsComposition(srcPath, jsonElement);

            List<Float> durations = getDurations(composition);
            // A template with no replaceable assets is rejected with the template error toast.
            if(durations.size() <= 0) {
                MainHandler.getInstance().postOnMain(() -> showTemplateError());
                return;
            }

            // On success of the storage batch, DownloadCallback opens the editor with cacheFolder.
            JFTBaseApplication.instance.getStorage().applyTemplate(this, composition, new DownloadCallback(this, cacheFolder));
        } catch (FileNotFoundException e) {
            Logger.error(tag, e);
        } catch (JsonParseException | IllegalStateException e) {
            Logger.error(tag, e);
            FileUtil.deleteDownloadedFile(template.url);
            DirDeleter.delete(new File(cacheFolder));
            MainHandler.getInstance().postOnMain(() -> showParseError());
        } catch (IOException e) {
            Logger.error(tag, e);
        }
    }

    /**
     * 获得可替换的素材的文件时间
     */
    public static List<Float> getDurations(TemplateMediaAssetsComposition composition) {

        // A null asset list gives an empty list, which parseTemplate treats as an invalid
        // template. Otherwise there is one entry per replaceable asset, each range duration cast
        // to float.
        List<MediaAsset> replaceableAssets = composition.getReplaceableAssets();
        composition.getReplaceableAssets();
        if(replaceableAssets == null) {
            return new ArrayList<Float>();
        }

        List<Float> durations = new ArrayList<Float>();
        for (MediaAsset replaceableAsset : replaceableAssets) {
            durations.add((float)replaceableAsset.getRange().getDuration());
        }
        return durations;
    }
    // endregion

    // region 3. 提示操作
    private void showParseError() {
        showToast("书单解析异常, 请重新下载");
    }
    private void showTemplateError() {
        showToast("模版解析异常");
    }
    @Override
    public void initData() {
        super.initData();

        // Makes the first load; later loads come from pull-to-refresh.
        refreshTemplates();
    }
    public void refreshTemplates() {
        activityHelper.loadBookTemplates(new RequestParams(false, true, this));
    }
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.book_template));
    }

    @Override
    public void onLoginResponse(ApiResponse response) {
        super.onLoginResponse(response);
        try {
            // The spinner stops on every response. Only a BookTemplateBean with non-null data
            // replaces the grid contents; any other response leaves the list unchanged.
            if(mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setRefreshing(false);

            if(response instanceof BookTemplateBean) {
                if(((BookTemplateBean) response).data != null) {
                    if(adapter != null) {
                        adapter.setData(((BookTemplateBean) response).data);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        if(mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }
}
