/*
 * Lets the user generate an image from a text prompt: they type a description, pick one reference
 * image from a horizontal strip of fixed URLs and pick an aspect ratio, then submit. submitDraw
 * checks the prompt, the selection, login and the non-VIP usage limit before asking the presenter
 * for a text-to-image result. onSuccess downloads the returned image to the temp download
 * directory, wraps it as a LocalMedia, records it in SelectedMediaStore and rebinds the two-column
 * grid of drawn images. Views are looked up in onCreateView, and initData dereferences them, so it
 * has to run after onCreateView. Grid selection changes and clicks are forwarded to the
 * PicSelectEventHandler when one is set.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.listener.OnPhotoSelectChangedListener;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.tools.ScreenUtils;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.FormatTextToImageBean;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.aldatro.video.ui.picselect.widget.CompletedView;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;

import app.editor2.ViewUtils;

import app.model.ApiResponse;

import app.popup.RatioPopup;

import app.file.FileUtil;

import audio.task.MaterialVideoPresenter;

import download.DownloadManager;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import request.RequestParams;

import com.aldatro.video.ui.edit.handler.TimelineEditHandler;

import vip.LoginHelper;

import util.HashUtils;
import util.StatusBarUtils;
import util.KeyboardUtils;
import util.UserSession;

import mediastore.SelectedMediaStore;

import listener.PicSelectEventHandler;
import listener.PicSelectListener;
import listener.MaterialVideoListener;

public class MaterialDrawFragment extends JFTBaseFragment implements OnPhotoSelectChangedListener<LocalMedia>, PicSelectListener {

    private Unbinder unbinder;
    private MyCustomPictureImageGridAdapter gridAdapter;
    private EditText contentEdit;
    private TextView drawButton;
    private MaterialVideoListener tabListener;
    private RecyclerView previewsView;
    /**
     * Reference image URLs shown in the preview strip; selectedIndex indexes into this list, so
     * its order fixes which URL each position sends.
     */
    private List<String> refImageUrls;
    private TextView ratioText;
    private RatioPopup ratioPopup;
    private RecyclerPreloadView itemsView;
    /**
     * Position of the chosen reference image in refImageUrls, starting on the first one; -1 means
     * none is chosen, which submitDraw rejects.
     */
    private int selectedIndex = 0;
    /**
     * Ratio code sent with the draw request; per setRatio, 1 is labelled 3:4, 2 is labelled 4:3
     * and any other value is labelled 1:1.
     */
    private int ratioMode = 1;

    public PicSelectEventHandler picSelectHandler;
    protected PictureSelectionConfig selectionConfig;


    private void onDrawClick(View view) {
        submitDraw();
    }

    private void onRatioClick(View view) {
        showRatioPopup();
    }

    /**
     * Called back from the ratio popup; stores the code for the next request and rewrites the
     * label, e.g. choosing 2 gives the suffix 4:3.
     */
    private void setRatio(int ratio) {
        this.ratioMode = ratio;
        this.ratioText.setText("比例 " + (ratio == 1 ? "3:4" : ratio == 2 ? "4:3" : "1:1"));
    }

    public static MaterialDrawFragment newInstance(PictureSelectionConfig config) {

        Bundle args = new Bundle();
        args.putSerializable("config", config);
        MaterialDrawFragment fragment = new MaterialDrawFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @SuppressLint("SetTextI18n")
    private void showRatioPopup() {
        // A new popup is built on every tap, with setRatio as its choice callback.
        ratioPopup = new RatioPopup(getContext(), i -> MaterialDrawFragment.this.setRatio(i));
        ratioPopup.showAtBottom(R.layout.fragment_material_draw);
    }

    /**
     * Prefixes each file name with one base address, keeping the array order, so the 22 names give
     * 22 URLs and index 0 is the first name.
     */
    private List<String> buildImageUrls() {
        String[] names = {
                "401.jpg", "101.jpg", "102.jpg", "103.jpg", "104.jpg", "106.jpg", "107.jpg", "108.jpg",
                "109.jpg", "111.jpg", "112.jpg", "113.jpg", "114.jpg", "115.jpg", "116.jpg", "117.jpg",
                "118.jpg", "119.jpg", "201.jpg", "202.jpg", "204.jpg", "301.jpg"
        };
        String base = "http://cdn.example/normal/aiimage/";
        List<String> result = new ArrayList<>();
        for (String name : names) {
            result.add(base + name);
        }
        return result;
    }

    /**
     * Guards run in order and each stops at the first failure: empty prompt, no reference
     * selected, no activity, not logged in (which starts login instead), then the usage limit for
     * non-VIP users.
     */
    private void submitDraw() {
        String content = this.contentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToast("请描述您的图像");
            return;
        }
        if (this.selectedIndex < 0) {
            showToast("请选择参考图像");
            return;
        }
        JFTBaseActivity activity = (JFTBaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (!activity.isLoggedIn()) {
            LoginHelper.getInstance().login(false);
            return;
        }
        // VIP users skip the limit check entirely; for others the stored flag decides whether
        // another draw is allowed, and hitting the limit opens the VIP purchase screen instead of
        // drawing.
        if (!UserSession.getInstance().isVip() && KeyboardUtils.isLimitReached("flag_max_draw_count", 0L)) {
            showToast("已超出制作次数限制");
            ((JFTBaseActivity) getActivity()).showVipPurchase("AI绘制");
        } else {
            // The loading indicator stays up until the download in onSuccess succeeds or fails, or
            // onErrorResponse runs; this fragment is passed in the request parameters, and those
            // are the methods that hide it.
            showLoadingAsync(TimelineEditHandler.LoadingType.AI_TEXT);
            this.presenter.textToImage(content, this.ratioMode, this.refImageUrls.get(this.selectedIndex), new RequestParams(false, false, this));
        }
    }

    /**
     * Sets up the grid of images drawn so far: two staggered columns with 8dp spacing, no camera
     * cell, and this fragment as both selection and click listener; then hands the adapter and
     * recycler to the event handler and fills the grid from SelectedMediaStore.
     */
    private void initPreviewList() {
        this.itemsView.addItemDecoration(new GridSpacingItemDecoration(2, ScreenUtils.dip2px(getContext(), 8.0f), true));
        // Orientation 1 is vertical, so the two spans are columns.
        this.itemsView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
        RecyclerView.ItemAnimator itemAnimator = this.itemsView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            this.itemsView.setItemAnimator(null);
        }
        this.gridAdapter = new MyCustomPictureImageGridAdapter(getContext(), this.selectionConfig);
        this.gridAdapter.setMaterialMode(true);
        this.gridAdapter.setShowCamera(false);
        this.gridAdapter.setOnPhotoSelectChangedListener(this);
        this.gridAdapter.setPicSelectListener(this);
        this.itemsView.setAdapter(this.gridAdapter);
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onAdapterChanged(this.gridAdapter);
            // Passes null because this grid has no empty-state view.
            this.picSelectHandler.onEmptyView(null);
            this.picSelectHandler.onRecyclerView(this.itemsView);
        }
        this.gridAdapter.bindData(SelectedMediaStore.getDrawnMedia());
    }

    @Override
    public View createContentView() {
        // The layout is inflated in onCreateView instead.
        return null;
    }

    @Override
    public void initData() {
        super.initData();
        // Uses the config passed to newInstance when there is one.
        if (getArguments() != null) {
            Serializable serializable = getArguments().getSerializable("config");
            if (serializable != null) {
                this.selectionConfig = (PictureSelectionConfig) serializable;
            }
        }
        // Without a passed config, falls back to the shared PictureSelectionConfig instance with
        // preview enabled for images, audio and video and selection turned off.
        if (this.selectionConfig == null) {
            this.selectionConfig = PictureSelectionConfig.getInstance();
            this.selectionConfig.enablePreview = true;
            this.selectionConfig.enablePreviewAudio = true;
            this.selectionConfig.enPreviewVideo = true;
            this.selectionConfig.enableSelected = false;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Orientation 0 makes the reference strip scroll horizontally.
        layoutManager.setOrientation(0);
        this.previewsView.setLayoutManager(layoutManager);
        this.refImageUrls = buildImageUrls();
        // Each row loads its image and shows the highlight background only when its position
        // equals selectedIndex.
        this.previewsView.setAdapter(new RecyclerAdapter<String>(getActivity(), this.refImageUrls, new int[]{R.layout.item_material_draw_view}) {

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, String item) {
                MaterialDrawFragment.this.loadImage((ImageView) holder.getView(R.id.iv_img), item);
                holder.setVisible(R.id.iv_img_bg,
                        MaterialDrawFragment.this.selectedIndex == holder.getItemPosition());
                holder.getConvertView().setOnClickListener(view -> onItemClick(holder, view));
            }

            // Tapping the selected reference image again clears the selection
            private void onItemClick(ViewHolder holder, View view) {
                if (MaterialDrawFragment.this.selectedIndex == holder.getItemPosition()) {
                    MaterialDrawFragment.this.selectedIndex = -1;
                } else {
                    MaterialDrawFragment.this.selectedIndex = holder.getItemPosition();
                }

                // Rebinds every row so the old highlight disappears and the new one appears;
                // refreshing only the tapped row would leave the previous highlight drawn.
                notifyDataSetChanged();
            }
        });
        this.drawButton.setOnClickListener(this::onDrawClick);
        this.ratioText.setOnClickListener(this::onRatioClick);
        initPreviewList();
    }

    @Override
    public void initViews(View... views) {
        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public void onMaterialClick(List<LocalMedia> list, int position, LocalMedia media, CompletedView completedView) {

    }

    @Override
    public void onChange(List<LocalMedia> list) {
        // Forwards the grid's selection list as it is to the handler, if one is set.
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            picSelectEventHandler.onSelectionChanged(list);
        }
    }

    @Override
    public void onPictureClick(LocalMedia media, int position) {
        PicSelectEventHandler picSelectEventHandler = this.picSelectHandler;
        if (picSelectEventHandler != null) {
            // Re-announces this grid's adapter before reporting the click, so the handler works on
            // the adapter that holds the clicked media.
            picSelectEventHandler.onAdapterChanged(this.gridAdapter);
            this.picSelectHandler.onMediaClick(media, position);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshAdapter() {
        if (this.gridAdapter != null) {
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTakePhoto() {
    }

    public PictureSelectionConfig getSelectionConfig() {
        return this.selectionConfig;
    }

    public void setTabListener(MaterialVideoListener listener) {
        this.tabListener = listener;
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler picSelectFragmentEventHandler) {
        this.picSelectHandler = picSelectFragmentEventHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no container layout params are applied to the root.
        View inflate = getLayoutInflater().inflate(R.layout.fragment_material_draw, null);
        // The base class's title-bar calls look in rootView.
        this.rootView = inflate;
        this.unbinder = ButterKnife.bind(this, inflate);
        // Presenter, user manager and cache manager are set here, before any click listener from
        // initData can submit a draw.
        this.presenter = new MaterialVideoPresenter(this);
        this.userManager = JFTBaseApplication.instance.getUserManager();
        getBaseActivity().setCacheManager(JFTBaseApplication.instance.getPrefs());
        // Checks first because EventBus throws when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.previewsView = (RecyclerView) inflate.findViewById(R.id.rv_previews);
        this.contentEdit = (EditText) inflate.findViewById(R.id.et_content);
        this.ratioText = (TextView) inflate.findViewById(R.id.tv_ratio);
        this.drawButton = (TextView) inflate.findViewById(R.id.tv_sure_draw);
        this.itemsView = (RecyclerPreloadView) inflate.findViewById(R.id.ai_items);
        ViewUtils.addClickEffect(this.drawButton);
        ViewUtils.addClickEffect(this.ratioText);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // release runs before the view bindings are dropped.
        release();
        this.unbinder.unbind();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Hides the loading indicator shown by submitDraw when the request fails.
        hideLoadingAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
    }

    @Override
    public void onSuccess(ApiResponse model) {
        super.onSuccess(model);
        if (model instanceof FormatTextToImageBean) {
            FormatTextToImageBean formatTextToImageBean = (FormatTextToImageBean) model;
            // The file is named from a hash of the result URL, so the same URL always maps to the
            // same .png name in the temp download directory.
            String imageUrl = formatTextToImageBean.data.url;
            DownloadManager.downloadNoUnzip(imageUrl, FileUtil.getTmpDownloadDir(), HashUtils.hash(imageUrl) + ".png", new DownloadManager.DownloadCallbackAdapter() {
                @Override
                public void onFailure() {
                    hideLoadingAsync();
                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onSuccess(String to) {
                    hideLoadingAsync();
                    LocalMedia media = new LocalMedia();
                    // The id is the download time in milliseconds.
                    media.setId(System.currentTimeMillis());
                    media.setPath(to);
                    media.setMaterial(true);
                    media.setPreViewUrl(to);
                    media.setRealPath(to);
                    // Width and height are read from the downloaded file itself, not from the
                    // response.
                    MediaExtraInfo imgExtra = MediaUtils.getImageSize(getContext(), to);
                    media.setWidth(imgExtra.getWidth());
                    media.setHeight(imgExtra.getHeight());
                    media.setMimeType(PictureMimeType.ofPNG());
                    // The handler receives only the new image, as a one-item list, while the grid
                    // below is rebound from the whole stored list.
                    List<LocalMedia> result = new ArrayList<>();
                    result.add(media);
                    // Storing before rebinding is what makes the new image show up in the grid
                    // rebind that follows.
                    SelectedMediaStore.addDrawnMedia(media);
                    if (picSelectHandler != null) {
                        picSelectHandler.onSelectionChanged(result);
                    }
                    gridAdapter.bindData(SelectedMediaStore.getDrawnMedia());
                    refreshAdapter();
                }
            });
        }
    }

    public void release() {
    }
}
