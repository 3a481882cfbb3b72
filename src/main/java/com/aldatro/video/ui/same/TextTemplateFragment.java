/*
 * Shows the templates of one group as a four-column grid, requested through apiClient the first
 * time the fragment becomes visible and requested again one second later if the list is still
 * empty. Tapping a cell records selectedPosition. It then reads config.json from the template's
 * unzipped folder, named by the hash of its url, downloading and unzipping the template first when
 * that folder is absent. Fonts named in the config are batch-downloaded. The listener then
 * receives the item and folder whether fonts load, fail or the config cannot be read.
 * selectedPosition is shared by binding, the click handler and the DeleteMediaAsset event, which
 * resets it.
 */
package com.aldatro.video.ui.same;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.TextTemplateBean;
import com.aldatro.video.model.TextTemplateGroupBean;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.widget.CirclePercentView;

import download.BatchDownloader;
import download.DownloadManager;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.HashUtils;
import util.MainHandler;
import util.StatusBarUtils;

import files.FileNameUtils;

import dialog.ProgressDialog;

import util2.StringUtils;

import media.MediaFileUtils;

import app.file.FileUtil;

import app.model.ApiResponse;

import app.network2.ImageLoader;

import log.Logger;

import display.DensityUtils;

import com.google.gson.stream.JsonReader;

import request.RequestParams;

/**
 * 文字模板列表 Fragment
 * 显示指定分组下的模板，支持选择
 */
public class TextTemplateFragment extends JFTBaseFragment {

    /**
     * Filled by ButterKnife.bind in onCreateView and set back to null by unbind in onDestroyView.
     */
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;

    /**
     * Set when a request starts and cleared when a TextTemplateBean response reaches onSuccess or
     * the request fails. While it is true, requestTemplates returns at once, so overlapping calls
     * send a single request.
     */
    private boolean loading = false;
    /**
     * Its id is the key sent by requestTemplates; while it is null no request is ever sent.
     */
    public TextTemplateGroupBean.GroupItem groupItem;
    private Unbinder unbinder;
    /**
     * Created in setupRecyclerView during initData; onSuccess and handEvent use it without a null
     * check, so initData must have run before a response or event arrives.
     */
    private RecyclerAdapter<TextTemplateBean.TemplateItem> adapter;
    /**
     * Lets setUserVisibleHint start loading only on the first time the fragment becomes visible.
     */
    private boolean firstLoad = true;
    /**
     * -1 means no selection; it is compared with holder.getItemPosition() both when binding the
     * highlight and when a cell is tapped.
     */
    private int selectedPosition = -1; // 当前选中位置

    /**
     * May be null; every call site checks it before reporting a selection.
     */
    private TemplateSelectListener listener;

    /** 模板预览尺寸 */
    private int cellWidth;      // 单元格宽度（容器宽度和 imageView 宽度相同）
    /**
     * cellWidth less 10dp, computed together with cellWidth in setupRecyclerView.
     */
    private int previewSize;

    /**
     * 下载模板，完成后解析配置并通知回调
     */
    private void downloadPreview(CirclePercentView circlePercentView, TextTemplateBean.TemplateItem item) {
        // Without a url the tap leaves only the new selectedPosition: no ring, no download and no
        // listener call.
        if (TextUtils.isEmpty(item.url)) return;

        circlePercentView.setVisibility(View.VISIBLE);
        // The folder name HashUtils.hash(item.url) is the same name the click handler checks, so a
        // template unzipped once is parsed directly on later taps.
        DownloadManager.downloadAndUnzip(
                item.url,
                FileUtil.getMovieUnzipDownloadDir(),
                HashUtils.hash(item.url),
                new DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onProgress(float progress) {
                        circlePercentView.setPercentage(progress);
                        // A progress of 0 leaves visibility as it was; any value above 100 hides
                        // the ring, so 50 shows it at 50% while 101 hides it.
                        if (progress > 0) {
                            circlePercentView.setVisibility(View.VISIBLE);
                            if (progress > 100) {
                                circlePercentView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String path) {
                        // path is the unzipped folder and becomes the directory handed to the
                        // listener.
                        parseTemplateConfig(item, path);
                    }

                    @Override
                    public void onFailure() {
                        // A failed download does not reach the listener; the grid is only rebound.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 解析模板配置文件并触发选中回调
     */
    private void parseTemplateConfig(TextTemplateBean.TemplateItem item, String directory) {
        File file = new File(directory);
        try {
            JsonObject data;
            // Reads <directory>/config.json; a missing file or malformed JSON throws into the
            // outer catch, which still reports the selection.
            try (JsonReader reader = new JsonReader(new FileReader(file + File.separator + "config" + ".json"))) {
                data = new JsonParser().parse(reader).getAsJsonObject();
            }

            // A set, so a font url named both at the top level and in a text entry is downloaded
            // only once.
            Set<String> fontUrlSet = new HashSet<>();

            if (data.has("fontUrl")) {
                String fontUrl = data.get("fontUrl").getAsString();
                if (StringUtils.isNotEmpty(fontUrl)) {
                    fontUrlSet.add(fontUrl);
                }
            }

            if (data.has("textDecorator")) {
                // Each custom text inside textDecorator may name its own font, added alongside the
                // top-level fontUrl.
                VideoTextEntity.TextDecorator textDecorator = new VideoTextEntity.TextDecorator(data.get("textDecorator").getAsJsonObject());
                List<VideoTextEntity.PagTextInfo> pagTextInfoList = textDecorator.pagCustomTexts;
                if (pagTextInfoList != null) {
                    for (VideoTextEntity.PagTextInfo pagTextInfo : pagTextInfoList) {
                        if (StringUtils.isNotEmpty(pagTextInfo.fontUrl)) {
                            fontUrlSet.add(pagTextInfo.fontUrl);
                        }
                    }
                }
            }

            if (!fontUrlSet.isEmpty()) {
                List<BatchDownloader.DownloadRequest> requests = new ArrayList<>();

                for (String url : fontUrlSet) {
                    // Each font is saved in the fonts folder under the base name of
                    // FileUtil.getFileKey(url).
                    requests.add(new BatchDownloader.DownloadRequest(
                            url,
                            FileUtil.getFontsDownloadDir(),
                            FileNameUtils.getBaseName(FileUtil.getFileKey(url)),
                            false,
                            true
                    ));
                }
                // Both outcomes rebind the grid and report the selection, so a failed font
                // download never stops the template from being chosen.
                BatchDownloader.downloadAll(requests, new BatchDownloader.BatchCallback() {
                    @Override
                    public void onDownloadSuccess() {
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (listener != null) listener.onTemplateSelected(item, directory);
                    }

                    @Override
                    public void onFailure() {
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (listener != null) listener.onTemplateSelected(item, directory);
                    }
                });
            } else {
                // No fonts to fetch, so the selection is reported at once.
                if (adapter != null) adapter.notifyDataSetChanged();
                if (listener != null) listener.onTemplateSelected(item, directory);
            }
        } catch (Exception e) {
            // The listener still gets the folder here, so it must cope with a directory whose
            // config could not be read.
            Logger.error(TAG, e);
            if (adapter != null) adapter.notifyDataSetChanged();
            if (listener != null) listener.onTemplateSelected(item, directory);

        }
    }

    /**
     * 模板选择回调接口
     */
    public interface TemplateSelectListener {
        void onTemplateSelected(TextTemplateBean.TemplateItem template, String directory);
    }

    /**
     * 创建模板列表 Fragment
     *
     * @param groupItem 模板分组项
     * @param listener  选择结果回调
     * @return Fragment 实例
     */
    public static TextTemplateFragment newInstance(TextTemplateGroupBean.GroupItem groupItem,
                                                   TemplateSelectListener listener) {

        TextTemplateFragment fragment = new TextTemplateFragment();
        fragment.groupItem = groupItem;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * 加载模板数据（首次调用）
     */
    private void loadTemplates() {
        requestTemplates(true);
    }

    /**
     * 延迟后检查数据是否获取到，如果没有则重新请求
     */
    private void retryLoadIfEmpty() {
        if (adapter != null) {
            // Retries only when the list exists and is empty; a null data list skips the retry. If
            // the first request is still in flight, requestTemplates returns at once because of
            // loading.
            if (adapter.getData() != null && adapter.getData().size() == 0) {
                requestTemplates(true);
            }
        } else {
            requestTemplates(true);
        }
    }

    /**
     * 请求模板列表数据
     */
    private void requestTemplates(boolean enableCallBack) {
        if (loading) return;
        // With no groupItem, loading stays false and nothing is sent.
        if (groupItem != null) {
            loading = true;
            // This fragment is passed as the receiver; loading is cleared again in onSuccess for a
            // TextTemplateBean and in onErrorResponse.
            apiClient.getTemplates(groupItem.id, new RequestParams(false, enableCallBack,
                    TextTemplateFragment.this));
        }
    }

    private void setupRecyclerView() {
        // 计算单元格尺寸，4列布局
        cellWidth = (DensityUtils.getScreenWidth(getContext()) - DensityUtils.dpToPx(getContext(), 10) * 5) / 4;
        previewSize = cellWidth - DensityUtils.dpToPx(getContext(), 10); // 减去边距

        rvSames.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(getContext(), 10), false));
        GridLayoutManager layoutManagers = new GridLayoutManager(getActivity(), 4);
        rvSames.setLayoutManager(layoutManagers);
        rvSames.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<TextTemplateBean.TemplateItem>(getContext(),
                new int[]{R.layout.text_template_item_layout}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Every bound holder is marked non-recyclable, so its views are not reused for
                // another position and the click listener and ring captured in convert stay tied
                // to this item.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            @Override
            protected void convert(ViewHolder holder, TextTemplateBean.TemplateItem templateItem) {
                try {
                    ImageView imageView = holder.getView(R.id.iv_img);
                    FrameLayout rlCon = holder.getView(R.id.rl_con);
                    // The casts expect rl_con inside a LinearLayout and iv_img inside a
                    // FrameLayout; if either fails, the catch below skips the rest, leaving the
                    // cell without an image or click listener.
                    LinearLayout.LayoutParams paranm = (LinearLayout.LayoutParams) rlCon.getLayoutParams();
                    paranm.width = cellWidth;
                    paranm.height = cellWidth;
                    rlCon.setLayoutParams(paranm);
                    // 容器和 imageView 使用相同尺寸
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    params.width = cellWidth;
                    params.height = cellWidth;
                    imageView.setLayoutParams(params);
                    // Lower-casing makes "a.GIF" take the gif loader like "a.gif"; any other
                    // extension uses the static loader.
                    String ext = FileNameUtils.getExtension(templateItem.preview).toLowerCase();
                    if ("gif".equals(ext)) {
                        ImageLoader.loadGif(TextTemplateFragment.this.getContext(), holder.getView(R.id.iv_img), templateItem.preview, R.drawable.img_default);
                    } else {
                        ImageLoader.load(TextTemplateFragment.this.getContext(), holder.getView(R.id.iv_img), templateItem.preview, R.drawable.img_default, R.drawable.img_default);
                    }

                    // The ring's id is R.id.progress_circular, so the item layout must use
                    // that id.
                    CirclePercentView circlePercentView = holder.getView(R.id.progress_circular);
                    // The highlight is recomputed on every bind, so notifyDataSetChanged is what
                    // moves it.
                    holder.getView(R.id.iv_img_bg).setSelected(holder.getItemPosition() == selectedPosition);
                    holder.getConvertView().setOnClickListener(v -> {
                        try {
                            // 如果是已经选中的，直接刷新UI状态，不需要重复下载
                            if (selectedPosition == holder.getItemPosition()) {
                                // Tapping the selected cell again only rebinds, with no download
                                // and no second listener call.
                                notifyDataSetChanged();
                                return;
                            }
                            // Set before the download, so the highlight shows on the next rebind,
                            // which parseTemplateConfig triggers when it finishes.
                            selectedPosition = holder.getItemPosition();
                            // If this folder already exists the template is parsed straight away;
                            // otherwise downloadPreview fetches it and shows progress on this
                            // cell's ring.
                            File file = new File(FileUtil.getMovieUnzipDownloadDir() + HashUtils.hash(templateItem.url));
                            if (file.exists()) {
                                parseTemplateConfig(templateItem, file.getAbsolutePath());

                            } else {
                                downloadPreview(circlePercentView, templateItem);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    });
                } catch (Exception e) {
                    Logger.warn("TextTemplate", e.getMessage());
                }
            }
        };

        rvSames.setAdapter(adapter);
    }

    @Override
    public void initData() {
        // setupRecyclerView runs at the end of this method, so the adapter exists only after
        // initData.
        super.initData();
        new MediaFileUtils();


        new ProgressDialog.Builder(this.getActivity())
                .cancelable(false)
                .style(1)
                .backgroundColor(getResources().getColor(R.color.transparentcolor) )
                .dialogColor(getResources().getColor(R.color.transparent) )
                .textColor(getResources().getColor(R.color.white)    )
                .circleBackgroundColor(getResources().getColor(R.color.transparentcolor) )
                .barColor(getResources().getColor(R.color.white)        )
                .barColor(getResources().getColor(R.color.primaryColor)        )
                .barWidth(2f)
                .speed(200)
                .cornerRadius(6f)
                .lineCount(3)
                .speed(3)
                .animationStyle(R.style.animate_dialog_custom)
                .build();
        // 初始化 RecyclerView
        setupRecyclerView();

    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View createContentView() {
        // rv_sames in this layout is bound afterwards in onCreateView.
        return getLayoutInflater().inflate(R.layout.fragment_text_template, null);
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public void onSuccess(ApiResponse message) {
        super.onSuccess(message);

        // Other response types go to super only; loading is cleared here only for a
        // TextTemplateBean.
        if (message instanceof TextTemplateBean) {
            loading = false;
            TextTemplateBean response = (TextTemplateBean) message;
            List<TextTemplateBean.TemplateItem> items = response.data;
            // A null or empty list keeps whatever was shown, leaving the single delayed retry to
            // request again.
            if (items != null && items.size() > 0) {

                adapter.setData(items);

            }

        }

    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        if (event instanceof DeleteMediaAsset) {
            DeleteMediaAsset message = (DeleteMediaAsset) event;
            // Deleting a media asset clears the template selection and redraws the grid without a
            // highlight.
            if (message.entity != null) {
                selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 视图创建时绑定控件
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding needs the view returned by super; the Unbinder is kept for onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * 视图销毁时解绑控件
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets rvSames back to null; unbinding a second time throws IllegalStateException.
        unbinder.unbind();
    }

    /**
     * 请求失败时的处理
     *
     * @param error 错误信息
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        // Cleared before super so that a later requestTemplates is not blocked after a failure.
        loading = false;
        super.onErrorResponse(error);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // First visibility only: load on the main thread now, then check 1000 ms later whether
        // data arrived.
        if (isVisibleToUser && firstLoad) {
            firstLoad = false;
            MainHandler.getInstance().postOnMain(this::loadTemplates);
            MainHandler.getInstance().postOnMainDelayed(this::retryLoadIfEmpty, 1000);
        }
    }


}
