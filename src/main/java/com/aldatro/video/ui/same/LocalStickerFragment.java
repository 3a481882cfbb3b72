/*
 * Shows a fixed set of animated stickers in a five-column grid and passes the picked one to a
 * StickerSelectListener as a local GIF path. The stickers are built in code, and no network
 * request fills the list. A tap records the cell position, then uses a file already in the unzip
 * download directory under a name derived from the thumbnail, or downloads it there first with a
 * progress circle on the cell. The fragment-level selectedPosition drives the highlight, and
 * clearSelection resets it from outside.
 */
package com.aldatro.video.ui.same;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.ViewHolder;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.StickerInfo;
import com.widget.CirclePercentView;

import download.DownloadManager;

import app.network2.ImageLoader;

import files.FileNameUtils;

import app.file.FileUtil;

import log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.MainHandler;
import util.StatusBarUtils;

import dialog.ProgressDialog;

import media.MediaFileUtils;

import display.DensityUtils;

public class LocalStickerFragment extends JFTBaseFragment {
    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    @BindView(R.id.ll_bottom_time)
    View llBottomTime;

    private Unbinder unbinder;
    private RecyclerAdapter<StickerInfo.Item> adapter;
    private ProgressDialog dialog;
    /**
     * Set only through newInstance; it has no deselect callback, so clearing a selection goes
     * through clearSelection.
     */
    private StickerSelectListener listener;
    private MediaFileUtils loader;
    private boolean isLoading = false;
    private boolean isFirstLoad = true;
    private boolean isRefreshing = false;
    /**
     * Highlighted cell position, -1 for none; it lives on the fragment so clearSelection can reset
     * it.
     */
    private int selectedPosition = -1;

    public interface StickerSelectListener {
        void onStickerSelected(StickerInfo.Item item, String downloadFile);
    }

    private void setupRecyclerView() {
        // Starts with nothing highlighted each time the grid is built.
        selectedPosition = -1;
        rvSames.addItemDecoration(new GridSpacingItemDecoration(5, ScreenUtils.dip2px(getContext(), 10), false));
        rvSames.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        rvSames.setItemViewCacheSize(100);
        // Five columns with six 10dp gaps. For example, a 1080 px screen where dpToPx gives 30 for
        // 10dp and 6 for 2dp gives (1080 - 180) / 5 = 180, and the image is 174.
        final int imgSize = (DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 10f) * 6) / 5;
        final int realSize = imgSize - DensityUtils.dpToPx(getActivity(), 2f);
        adapter = new RecyclerAdapter<StickerInfo.Item>(getContext(), new int[]{R.layout.item_sticker_view}) {

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Holders are never reused, so a download callback's progress view stays with its
                // own sticker.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void bindItem(final ViewHolder holder, final StickerInfo.Item item) {
                LinearLayout llCon = (LinearLayout) holder.getView(R.id.ll_con);
                // Padding is removed so the square cell is filled by the image and its highlight
                // background.
                llCon.setPadding(0, 0, 0, 0);
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) llCon.getLayoutParams();
                layoutParams.height = imgSize;
                layoutParams.width = imgSize;
                llCon.setLayoutParams(layoutParams);

                // 设置图片大小
                ImageView ivImg = (ImageView) holder.getView(R.id.iv_img);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImg.getLayoutParams();
                params.height = realSize;
                params.width = realSize;
                ivImg.setLayoutParams(params);
                ImageView ivImgBg = (ImageView) holder.getView(R.id.iv_img_bg);
                RelativeLayout.LayoutParams imgBgParams = (RelativeLayout.LayoutParams) ivImgBg.getLayoutParams();
                imgBgParams.height = imgSize;
                imgBgParams.width = imgSize;
                ivImgBg.setLayoutParams(imgBgParams);

                final CirclePercentView circlePercentView = (CirclePercentView) holder.getView(R.id.progress_circular);
                String suffix = FileNameUtils.getExtension(item.thumbnail);
                // The comparison ignores case, so a "GIF" extension also takes the animated path.
                if ("gif".equalsIgnoreCase(suffix)) {
                    ImageLoader.loadGif(LocalStickerFragment.this.getContext(), (ImageView) holder.getView(R.id.iv_img), item.thumbnail, R.drawable.img_default);
                } else {
                    // Other extensions load as static images, with img_default passed for both
                    // drawable arguments.
                    ImageLoader.load(LocalStickerFragment.this.getContext(), (ImageView) holder.getView(R.id.iv_img), item.thumbnail, R.drawable.img_default, R.drawable.img_default);
                }
                holder.setVisible(R.id.iv_img_bg, holder.getItemPosition() == selectedPosition);
                // Sticker cells show no name.
                holder.setVisible(R.id.tv_name, false);

                holder.getRootView().setOnClickListener(view -> onItemClick(holder, item, circlePercentView, view));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            /**
             * item 点击事件
             * @param holder viewHolder
             * @param item item
             * @param circlePercentView 当前item层的加载进度View
             * @param view 当前点击item的view
             */
            private void onItemClick(ViewHolder holder, StickerInfo.Item item,
                                     CirclePercentView circlePercentView, View view) {
                try {
                    // Set before the file check, so a cell is recorded as selected even while its
                    // download is still running; tapping it again selects it again rather than
                    // clearing it.
                    selectedPosition = holder.getItemPosition();

                    // Looked up under the same directory and name that loadThumbnail downloads to,
                    // so a sticker fetched once is served from disk afterwards.
                    File file = new File(FileUtil.getMovieUnzipDownloadDir() + "/" + FileUtil.nameWithExtension(item.thumbnail, "gif"));
                    if (file.exists()) {
                        if (listener != null) {
                            listener.onStickerSelected(item, file.getAbsolutePath());
                        }
                        // The highlight is redrawn only after the listener has been told.
                        notifyDataSetChanged();
                    } else {
                        loadThumbnail(circlePercentView, item);
                    }
                } catch (Exception e) {
                    Logger.error(LocalStickerFragment.this.TAG, e);
                }
            }

            private void loadThumbnail(CirclePercentView circlePercentView, StickerInfo.Item item) {
                try {
                    String url = item.thumbnail;
                    circlePercentView.setVisibility(View.VISIBLE);
                    DownloadManager.downloadNoUnzip(url, FileUtil.getMovieUnzipDownloadDir(),
                            FileUtil.nameWithExtension(url, "gif"), new DownloadManager.DownloadCallbackAdapter() {
                                private void onThumbnailDownloaded(CirclePercentView circlePercentView,
                                                                   StickerInfo.Item item, String filePath) {
                                    circlePercentView.setVisibility(View.GONE);
                                    notifyDataSetChanged();
                                    if (listener != null) {
                                        listener.onStickerSelected(item, filePath);
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    if (circlePercentView != null) {
                                        circlePercentView.setVisibility(View.GONE);
                                        // The failed cell is still recorded as selected, so this
                                        // refresh highlights it even though the listener is not
                                        // called.
                                        notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onComplete(String path) {
                                    try {
                                        // The completion work is posted to the main thread, where
                                        // it hides the progress view, refreshes the grid and calls
                                        // the listener.
                                        MainHandler.getInstance().postOnMain(() -> onThumbnailDownloaded(circlePercentView, item, path));
                                    } catch (Exception e) {
                                        Logger.error(LocalStickerFragment.this.TAG, e);
                                    }
                                }

                                @Override
                                public void onProgress(float percentage) {
                                    // Only the percentage is updated here; the circle was made
                                    // visible before the download began.
                                    circlePercentView.setPercentage(percentage);
                                }
                            });
                } catch (Exception e) {
                    Logger.error(LocalStickerFragment.this.TAG, e);
                }
            }
        };
        rvSames.setAdapter(adapter);
        // The grid is filled as soon as the adapter is attached, without any request.
        adapter.setData(createStickers());
    }

    private List<StickerInfo.Item> createStickers() {
        List<StickerInfo.Item> items = new ArrayList<>();
        // i runs from 1 to 38, giving 38 stickers numbered in order.
        for (int i = 1; i < 39 ; i++) {
            StickerInfo.Item item = new StickerInfo.Item();
            item.fps = 15;
            item.thumbnail = "http://cdn.example/animoji/" + i + ".gif";
            // The download URL is the thumbnail URL itself, and each item gets a frame rate of 15.
            item.url = item.thumbnail;
            items.add(item);
        }
        return items;
    }

    /**
     * Lets the host drop the highlight, for example after the pick is undone elsewhere; the
     * listener is not told.
     */
    public void clearSelection() {
        selectedPosition = -1;
        adapter.notifyDataSetChanged();
    }

    public static LocalStickerFragment newInstance(StickerSelectListener listener) {
        // The listener is kept only in a field, not in the arguments Bundle.
        LocalStickerFragment fragment = new LocalStickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        loader = new MediaFileUtils();
        dialog = new ProgressDialog.Builder(getActivity())
                .cancelable(false)
                .style(1)
                .backgroundColor(getResources().getColor(R.color.transparentcolor))
                .dialogColor(getResources().getColor(R.color.transparent))
                .textColor(getResources().getColor(R.color.white))
                .circleBackgroundColor(getResources().getColor(R.color.transparentcolor))
                .rimColor(getResources().getColor(R.color.white))
                .barColor(getResources().getColor(R.color.primaryColor))
                .barWidth(2f)
                .speed(200)
                .cornerRadius(6f)
                .lineCount(3)
                .speed(3)
                .animationStyle(R.style.animate_dialog_custom)
                .build();
        // Needs rvSames already bound, because setupRecyclerView reads it.
        setupRecyclerView();
    }

    @Override
    public void initView(View... views) {
        super.initView(views);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
        llBottomTime.setVisibility(View.GONE);
    }

    @Override
    public View getContentView() {
        // Uses the same layout as EffectFragment, which is why llBottomTime is hidden in initView.
        return getLayoutInflater().inflate(R.layout.fragment_effect, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Fills rvSames and llBottomTime through LocalStickerFragment_ViewBinding.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A second unbind on the same binder throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
    }
}
