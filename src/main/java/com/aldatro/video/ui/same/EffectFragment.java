/*
 * Lists the effect items of one category in a four-column grid and reports the user's pick to an
 * EffectSelectListener. newInstance sets the category and listener. lazyLoad then asks the
 * presenter for the list once, and onSuccess or onErrorResponse ends that request. Tapping an item
 * toggles its selection. A local item goes to the listener at once, and a remote one is first
 * downloaded and unzipped with a progress circle on its cell. The adapter's click handler and the
 * download callback share selectedItem, so a download that finishes late is dropped once the user
 * has picked something else.
 */
package com.aldatro.video.ui.same;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.aldatro.video.model.EffectCategoryInfoBean;
import com.aldatro.video.model.EffectInfoBean;
import com.widget.CirclePercentView;

import download.DownloadManager;

import app.model.ApiResponse;
import app.network2.ImageLoader;

import request.RequestParams;

import app.file.FileUtil;

import log.Logger;

import java.util.List;
import java.util.Objects;

import util.ClickDebounceUtil;
import util.HashUtils;
import util.StatusBarUtils;
import util.UserSession;

import dialog.ProgressDialog;

import display.DensityUtils;

/**
 * 特效素材列表
 */
@SuppressLint("NonConstantResourceId")
public class EffectFragment extends JFTBaseFragment {
    private static final String LOG_TAG = EffectFragment.class.getSimpleName();

    @BindView(R.id.rv_sames)
    RecyclerView rvSames;
    @BindView(R.id.ll_bottom_time)
    View llBottomTime;
    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView; the bound fields are
     * null outside that window.
     */
    private Unbinder unbinder;
    private RecyclerAdapter<EffectInfoBean.Item> adapter;

    private ProgressDialog dialog;
    private EffectSelectListener listener;
    private boolean isRequested = false;
    private boolean isDownloading = false;
    /**
     * The item picked most recently, or null when nothing is picked; onComplete compares against
     * it by reference before reporting a finished download.
     */
    private EffectInfoBean.Item selectedItem;
    /**
     * Its id is sent with the list request and also decides whether onSuccess inserts the two
     * magnifier items; with a null category loadEffects sends nothing.
     */
    public EffectCategoryInfoBean.Item category;

    /**
     * onEffectSelected receives the unzip directory of a downloaded effect, or an empty string for
     * a local item; onEffectDeselected fires when the selected item is tapped again.
     */
    public interface EffectSelectListener {
        void onEffectSelected(EffectInfoBean.Item item, String unzipDir);
        void onEffectDeselected();
    }

    private void setupRecyclerView() {
        // Cell width leaves five 15dp gaps across four columns. For example, a 1080 px screen
        // where dpToPx gives 45 for 15dp and 6 for 2dp yields (1080 - 225) / 4 = 213 by integer
        // division, and the image is 207.
        int imgSize = DensityUtils.getScreenWidth(getContext());
        imgSize = (imgSize - DensityUtils.dpToPx(getContext(), 15f) * 5) / 4;
        final int realSize = imgSize - DensityUtils.dpToPx(getContext(), 2f);
        rvSames.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(getContext(), 15), false));
        rvSames.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // Keeps up to 100 off-screen item views before they go to the shared pool.
        rvSames.setItemViewCacheSize(100);
        // A separate final copy is needed because imgSize was reassigned, and the anonymous
        // adapter can only capture effectively final locals.
        int finalImgSize = imgSize;
        adapter = new RecyclerAdapter<EffectInfoBean.Item>(getContext(), new int[]{R.layout.item_effect_view}) {
            // Position of the highlighted cell, -1 for none; it is kept in step with the
            // fragment's selectedItem in onItemClick.
            private int selectedPosition = -1;

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Keeps each bound holder from being reused for another item, so a progress view
                // captured by a running download stays tied to the item it belongs to.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void bindItem(final ViewHolder holder, EffectInfoBean.Item item) {
                LinearLayout llCon = (LinearLayout) holder.getView(R.id.ll_con);
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) llCon.getLayoutParams();
                // Only the width is forced; the height comes from the item layout.
                layoutParams.width = finalImgSize;
                llCon.setLayoutParams(layoutParams);

                // 设置图片大小
                ImageView ivImg = (ImageView) holder.getView(R.id.iv_img);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImg.getLayoutParams();
                params.height = realSize;
                params.width = realSize;
                ivImg.setLayoutParams(params);
                ImageView ivImgBg = (ImageView) holder.getView(R.id.iv_img_bg);
                RelativeLayout.LayoutParams imgBgParams = (RelativeLayout.LayoutParams) ivImgBg.getLayoutParams();
                imgBgParams.height = finalImgSize;
                imgBgParams.width = finalImgSize;
                ivImgBg.setLayoutParams(imgBgParams);

                // Preview URLs that FileUtil recognises as plain images use the static loader;
                // anything else goes through the GIF loader, with the same default drawable.
                if (FileUtil.isCommonImageFile(item.previewUrl)) {
                    EffectFragment.this.loadImageWithDefault((ImageView) holder.getView(R.id.iv_img), item.previewUrl, R.drawable.img_default);
                } else {
                    ImageLoader.loadGif(EffectFragment.this.getContext(), (ImageView) holder.getView(R.id.iv_img), item.previewUrl, R.drawable.img_default);
                }
                holder.setText(R.id.tv_name, item.name);
                // INVISIBLE rather than GONE keeps the cell's size the same whether or not it is
                // highlighted.
                ivImgBg.setVisibility(selectedPosition == holder.getItemPosition() ? View.VISIBLE : View.INVISIBLE);

                CirclePercentView circlePercentView = (CirclePercentView) holder.getView(R.id.progress_circular);
                // Set again on every bind so the listener captures this holder's current item and
                // progress view.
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
            private void onItemClick(ViewHolder holder, EffectInfoBean.Item item,
                                     CirclePercentView circlePercentView, View view) {
                try {
                    // Taps repeated within 500 ms for the same view id are ignored without
                    // changing the selection.
                    if (ClickDebounceUtil.isFastClick(view.getId(), 500)) {
                        return;
                    }
                    // Tapping the highlighted cell clears both the adapter's position and the
                    // fragment's selectedItem, then tells the listener.
                    if (selectedPosition == holder.getItemPosition()) {
                        // 如果素材已选，点击取消选择
                        if (listener != null) {
                            listener.onEffectDeselected();
                        }
                        selectedPosition = -1;
                        selectedItem = null;
                        // Rebinds every cell so the old highlight disappears.
                        notifyDataSetChanged();
                        return;
                    }
                    // Selection is recorded before any download starts, so the identity check in
                    // onComplete sees this item.
                    selectedPosition = holder.getItemPosition();
                    selectedItem = item;
                    notifyDataSetChanged();
                    if (item.isLocal()) {
                        if (listener != null) {
                            // Local items have nothing to unzip, so an empty directory is passed.
                            listener.onEffectSelected(item, "");
                        }
                    } else {
                        downloadEffect(circlePercentView, item);
                    }
                } catch (Exception e) {
                    // Any exception is logged and swallowed; the selection may already have
                    // changed by then.
                    Logger.error(LOG_TAG, e);
                }
            }
        };
        adapter.setHasStableIds(true);
        rvSames.setAdapter(adapter);
    }

    /**
     * 下载素材资源
     * @param circlePercentView 当前item层的加载进度View
     * @param item item
     */
    private void downloadEffect(final CirclePercentView circlePercentView, final EffectInfoBean.Item item) {
        // Null or empty zipUrl returns quietly: the item stays highlighted but the listener is
        // never told.
        if (TextUtils.isEmpty(item.zipUrl)) {
            return;
        }
        circlePercentView.setVisibility(View.VISIBLE);
        isDownloading = true;
        // The target name is a hash of the URL's file key, so the same zipUrl always unpacks to
        // the same name under the unzip directory.
        DownloadManager.downloadAndUnzip(item.zipUrl, FileUtil.getMovieUnzipDownloadDir(),
                HashUtils.hash(FileUtil.getFileKey(item.zipUrl)), new DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onFailure() {
                        circlePercentView.setVisibility(View.GONE);
                        isDownloading = false;
                    }

                    @Override
                    public void onComplete(String path) {
                        circlePercentView.setVisibility(View.GONE);
                        isDownloading = false;
                        // Reports only if this item is still the current selection; after a
                        // deselect or a different pick the finished download is ignored.
                        if (listener != null && selectedItem == item) {
                            listener.onEffectSelected(item, path);
                        }
                    }

                    @Override
                    public void onProgress(float percentage) {
                        // Hidden at first, shown once progress is above 0 and hidden again above
                        // 100; for example 50 shows it and 101 hides it, while 0 leaves it as it
                        // was.
                        circlePercentView.setPercentage(percentage);
                        if (percentage > 0) {
                            circlePercentView.setVisibility(View.VISIBLE);
                            if (percentage > 100) {
                                circlePercentView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Category and listener are kept only in fields, not in the arguments Bundle.
     */
    public static EffectFragment newInstance(EffectCategoryInfoBean.Item category, EffectSelectListener listener) {
        EffectFragment effectFragment = new EffectFragment();
        effectFragment.category = category;
        effectFragment.listener = listener;
        return effectFragment;
    }

    private void loadEffects(boolean refresh) {
        // isRequested blocks a second request until onSuccess receives an EffectInfoBean or the
        // request fails. Only those paths clear the flag.
        if (isRequested || category == null) {
            return;
        }
        isRequested = true;
        // The refresh flag and category id go into RequestParams together with this fragment.
        presenter.requestEffectList(UserSession.getInstance().getUserId(), category.id,
                new RequestParams(false, refresh, category.id, this));
    }

    @Override
    public void initData() {
        super.initData();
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
        // The fragment_effect layout is shared with LocalStickerFragment, and neither one uses the
        // bottom time bar.
        llBottomTime.setVisibility(View.GONE);
    }

    @Override
    public void lazyLoad() {
        super.lazyLoad();
        // Always asks for a refreshed list; a call made while a request is still pending does
        // nothing.
        loadEffects(true);
    }

    @Override
    public View getContentView() {
        // Inflated with no parent, so the root's layout params are set by whatever attaches it.
        return getLayoutInflater().inflate(R.layout.fragment_effect, null);
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        // Clearing the flag lets the next lazyLoad retry.
        isRequested = false;
    }

    @Override
    public void onSuccess(ApiResponse res) {
        super.onSuccess(res);
        if (res instanceof EffectInfoBean) {
            isRequested = false;
            boolean existPlaceholder = false;
            EffectInfoBean effectInfoBean = (EffectInfoBean) res;
            List<EffectInfoBean.Item> list = effectInfoBean.data;
            // Assumes data is non-null; an empty list skips the placeholder check.
            if (list.size() > 0) {
                // 是否有放大镜占位
                if (list.get(0).type == -1000) {
                    existPlaceholder = true;
                }
            }
            // 指定分类下插入放大镜及放大预留位
            if (Objects.equals(category.id, "5ed5044e1ee0c46a5f39b5f9") && !existPlaceholder) {
                EffectInfoBean.Item placeHolderItem = EffectInfoBean.Item.getMagnifierItem();
                list.add(0, EffectInfoBean.Item.getDashMagnifierItem());
                // Both inserts go to index 0, so the list becomes [magnifier, dash magnifier,
                // original items…]. The response's own list is changed in place.
                list.add(0, placeHolderItem);
            }
            // An empty result leaves the adapter showing its previous data.
            if (list.size() > 0) {
                adapter.setData(list);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Fills rvSames and llBottomTime through EffectFragment_ViewBinding.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A second unbind on the same binder throws IllegalStateException.
        unbinder.unbind();
    }
}
