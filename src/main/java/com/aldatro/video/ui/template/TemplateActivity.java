/*
 * Runs the "make the same" template editor: it loads a template composition from filePath, swaps
 * the user's picked media into its replaceable slots, and previews the result. initLoading builds
 * the composition and trims clips joined by a matching transition, then loadTemplate downloads
 * resources and calls setupPreview. Once the video area has a size, setupPreview creates the
 * editor, timeline and text panel, then replaces assets by index; a shared counter posts
 * onAllProcessed after the last replacement, which fills the thumbnail and text lists and builds
 * the timeline. After that, tapping a thumbnail opens a crop/replace popup. A crop comes back
 * through onActivityResult with request code 1013 and a replacement through ExportResultCallback,
 * and both end in refreshAfterCrop. Export is gated on isFree and VIP status and follows a
 * separate path for the tail category.
 */
package com.aldatro.video.ui.template;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplatePlaybackController;
import app.editor.VideoTextEditor;
import app.editor2.CropUtils;
import app.editor2.EditorCleaner;
import app.editor2.ImageEffectProcessor;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MagicEffect;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsClip;
import com.wang.avi.AVLoadingIndicatorView;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.signature.ObjectKey;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import download.BatchDownloader;

import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import editor.EditorContext;

import dialog.ProgressDialog;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;

import util2.StringUtils;

import popup.PopupBuilder;
import popup.RoundDrawable;

import timeline.TrackListener;

import display.DensityUtils;
import util.FloatFormatter;

import menu.TemplateResourceDownloader;

import app.editor.TemplateEditor;

/**
 * 同款模板
 */
@Route(path = "/ui/same/TemplateMeiCeActivity")
@SuppressLint("NonConstantResourceId")
public class TemplateActivity extends BaseTempActivity implements TemplatePlaybackController.PlaybackListener {

    static final String TAG = TemplateActivity.class.getSimpleName();
    /**
     * Counts finished asset replacements during setupPreview and is reset to 0 before each batch.
     * onItemProcessed compares it with medias.size() to decide when the batch is done.
     */
    private final AtomicInteger processedCount = new AtomicInteger();
    @Autowired
    public String filePath;
    @Autowired
    public String templateName;
    /**
     * User-picked media, matched by index to the composition's replaceable assets. An empty list
     * skips the download and replacement steps.
     */
    @Autowired
    public ArrayList<LocalMedia> medias;
    /**
     * 0 gates export behind the VIP check in onExportClick and drives the VIP label in onResume;
     * any other value exports freely.
     */
    @Autowired
    public int isFree;
    /**
     * When equal to "flag_tail_template_tag", export uses TailExportCallback, the exit dialog sets
     * result 1015, and the export button label depends on templateName.
     */
    @Autowired
    public String categoryId;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.ll_bottom)
    LinearLayout llBottom;
    @BindView(R.id.rv_imgs)
    RecyclerView rvImgs;
    @BindView(R.id.rv_texts)
    RecyclerView rvTexts;
    @BindView(R.id.rl_bottom_action_same)
    RecyclerView rlBottomActionSame;
    public RecyclerAdapter<MediaAsset> assetAdapter;
    public RecyclerAdapter<VideoTextEntity> textAdapter;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;
    @BindView(R.id.tv_total)
    TextView tvTotal;
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.av_loading)
    AVLoadingIndicatorView avLoading;
    @BindView(R.id.tv_selected_all)
    TextView tvSelectedAll;
    @BindView(R.id.tv_split)
    TextView tvSplit;
    @BindView(R.id.iv_add)
    ImageView ivAdd;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    @BindView(R.id.iv_vip_logo)
    ImageView ivVipLogo;
    @BindView(R.id.rl_func_pics)
    RelativeLayout rlFuncPics;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.iv_ad_close)
    ImageView ivAdClose;
    @BindView(R.id.ll_vip_out)
    LinearLayout llVipOut;
    @BindView(R.id.view_center_position)
    View viewCenterPosition;
    /**
     * Asset the crop and replace actions apply to. It is set by onAssetSelected and cropAsset and
     * read later by onActivityResult and ExportResultCallback.
     */
    MediaAsset currentAsset;
    /**
     * Created only in setupPreview's layout callback; seekTo dereferences it, so seeking before
     * the preview is laid out would fail.
     */
    private EditorContext timeline;
    public ProgressDialog templateLoadingDialog;
    /**
     * A new popup is built on every thumbnail tap, and the previous one is dismissed first.
     */
    private PopupBuilder cropPopup;
    private int mediaCount;
    /**
     * Exit confirmation: in the tail category it sets result 1015 with an empty intent before
     * finishing, and it finishes in every case.
     */
    private ExitInputDialog.InputCallback confirmListener = new ExitInputDialog.InputCallback() {
        @Override
        public void sure(String input) {
            if ("flag_tail_template_tag".equals(categoryId)) {
                Intent intent = new Intent();
                setResult(1015, intent);
            }
            finish();
        }

        @Override
        public void cancel() {

        }
    };

    private void initAdapters() {
        // Thumbnail list of replaceable assets. Each item shows the asset image and its composited
        // time, and a tap opens the crop/replace popup.
        assetAdapter = new RecyclerAdapter<MediaAsset>(this, R.layout.pag_img_item_layout) {
            // Disk caching is off for these thumbnails, and the timestamp signature is fixed once,
            // when the adapter is created.
            private RequestOptions requestOptions = new RequestOptions().signature(new ObjectKey(System.currentTimeMillis())).diskCacheStrategy(DiskCacheStrategy.NONE);

            private void selectAsset(MediaAsset asset, View view) {
                onAssetSelected(view, asset);
            }

            @Override
            protected void convert(ViewHolder holder, MediaAsset asset) {
                ImageView imgView = holder.getView(R.id.iv_img);
                // No image is loaded when the asset has no composition URI or no composition
                // exists yet, but the time label is still set.
                if (!TextUtils.isEmpty(asset.getCompositionUri()) && (composition != null)) {
                    com.bumptech.glide.Glide.with(context)
                            .load(composition.getUrl(asset))
                            .apply(requestOptions)
                            .into(imgView);
                }
                // Shows the composited time rounded to two decimals, e.g. 3.14159 becomes "3.14".
                holder.setText(R.id.tv_timeUs, "" + FloatFormatter.roundTo((float) asset.getCompositedTime(), 2));
                holder.getConvertView().setOnClickListener(v -> selectAsset(asset, v));
            }

        };
        rvImgs.setAdapter(assetAdapter);
        // Text list of replaceable captions, showing each caption and its duration rounded to two
        // decimals. A tap selects it for editing.
        textAdapter = new RecyclerAdapter<VideoTextEntity>(this, R.layout.pag_txt_item_layout) {
            private void selectEntity(VideoTextEntity assetEntity, View view) {
                onTextSelected(assetEntity);
            }

            @Override
            protected void convert(ViewHolder holder, VideoTextEntity assetEntity) {
                holder.setText(R.id.tv_text, "" + assetEntity.getText());
                holder.setText(R.id.tv_timeUs_txt, "" + FloatFormatter.roundTo((float) assetEntity.getTimeRange().getDuration(), 2));
                holder.getConvertView().setOnClickListener(v -> selectEntity(assetEntity, v));
            }

        };
        rvTexts.setAdapter(textAdapter);
    }


    private void loadTemplate() {
        // The dialog stays up until releaseEditor or dismissLoadingDelayed closes it after the
        // preview is set up.
        templateLoadingDialog = KeyboardUtils.showProgressDialog(TemplateActivity.this);
        TemplateResourceDownloader downloader = JFTBaseApplication.instance.getStorage();
        // With no picked media nothing needs replacing, so the download is skipped. Otherwise
        // setupPreview runs whether the download succeeds or fails.
        if (medias.size() == 0) {
            setupPreview();
        } else {
            downloader.applyTemplate(TemplateActivity.this, composition, new BatchDownloader.BatchCallback() {

                @Override
                public void onFailure() {
                    setupPreview();
                }

                @Override
                public void onDownloadSuccess() {
                    setupPreview();
                }
            });
        }
    }


    private void initImageLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvImgs.setLayoutManager(layoutManager);
    }


    private void initTextLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvTexts.setLayoutManager(layoutManager);
    }


    private void initLayoutManagers() {
        initImageLayoutManager();
        initTextLayoutManager();
    }

    /**
     * Completion callback for each replaceAssetFiles call started by setupPreview. E.g. with 3
     * picked media, the third call reaches 3 >= 3 and posts onAllProcessed to the main thread.
     */
    private void onItemProcessed() {
        processedCount.incrementAndGet();
        if (processedCount.get() >= medias.size()) {
            handler.post(() -> onAllProcessed());
        }
    }

    /**
     * Final step after all replacements: it closes the loading dialog, then fills the lists and
     * builds the timeline.
     */
    private void onAllProcessed() {
        releaseEditor();
        dismissLoadingDelayed();
        setupAdapters(composition);
    }


    /**
     * Runs on a background executor thread. It waits up to 60 seconds for every effect in a group,
     * and on completion or timeout posts callback to the main thread. If the wait is interrupted,
     * callback runs directly on the waiting thread instead.
     */
    private static void awaitAndRun(CountDownLatch latch, Runnable callback) {
        try {
            boolean completed = latch.await(60, TimeUnit.SECONDS);
            if (!completed) {
                MainHandler.getInstance().postOnMain(callback);
                return;
            }
        } catch (InterruptedException e) {
            callback.run();
            return;
        }
        MainHandler.getInstance().postOnMain(callback);
    }

    /**
     * Called 500 ms after the timeline is built; it toggles text-panel playback, so the preview
     * starts playing.
     */
    private void seekToStart() {
        if (textPanel != null) {
            textPanel.togglePlayback();
        }
    }

    /**
     * Runs on the main thread after a video frame has been saved; 1013 is the request code that
     * onActivityResult handles to apply the crop.
     */
    private void exportCropImage(String sourceCropPath, String newPath) {
        dismissLoadingDelayed();
        CropUtils.Companion.startCrop(this, sourceCropPath, newPath, 1013);
    }


    /**
     * Runs off the main thread because it decodes a frame and writes it to disk. The frame is
     * taken at the middle of the asset's range, e.g. start 2.0 and composited time 3.0 give (2.0 +
     * 1.5) * 1E06 = 3,500,000.
     */
    private void cropImage(MediaAsset asset, String newPath) {
        Bitmap file = MediaFileUtils.getFrameBitmap(composition.getUrl(currentAsset), (long) ((asset.range.getStartTime() + (asset.getCompositedTime() / 2.0)) * 1E06));
        String sourceCropPath = FileUtil.saveBitmapToImgsDir(file, "crop_img");
        MainHandler.getInstance().postOnMain(() -> exportCropImage(sourceCropPath, newPath));
    }

    private void onCloseClick(View view) {
        showDialog(confirmListener);
    }

    /**
     * Does nothing until setupPreview has created timelineEditor. The tail category exports with
     * TailExportCallback so the path can be returned; any other category exports with fixed
     * settings.
     */
    private void startExport(String exportPath) {
        if (timelineEditor != null) {
            if ("flag_tail_template_tag".equals(categoryId)) {
                showToast("开始导出片头/片尾");
                timelineEditor.startExportWithOptions(exportPath, false, false, new TailExportCallback(this));
            } else {
                showToast("开始导出");
                timelineEditor.startExportWithParams(exportPath, new ParamsSettingBean(1920, 30, 15));
            }
        }
    }


    private void refreshImgs() {
        if (assetAdapter != null) {
            assetAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Playback stops before cropping so the preview is not running while the crop screen is open.
     */
    private void onCropClick(View view) {
        cropPopup.dismiss();
        timelineEditor.stopPlayback();
        cropAsset(currentAsset);
    }


    /**
     * Opens the picker for one item, passing the asset's original path as the prior selection. The
     * pick comes back through ExportResultCallback.
     */
    private void onReplaceClick(MediaAsset asset, View view) {
        cropPopup.dismiss();
        timelineEditor.stopPlayback();
        List<String> paths = new ArrayList<>();
        paths.add(asset.getOriginPath());
        ScreenUtils.openMediaPicker(this, 1, true, paths, new ExportResultCallback(this));
    }


    /**
     * The popup is built on each selection, so this setup runs for the selected asset. Crop
     * is hidden for video assets.
     */
    private void showCropPopupView(MediaAsset asset, View contentView, PopupBuilder popupBuilder) {
        boolean isVideo = MediaFileUtils.isVideoFile(currentAsset.getCompositionUri());
        View arrowView = contentView.findViewById(R.id.v_arrow);
        arrowView.setBackground(new RoundDrawable(13, Color.parseColor("#e0000000")));
        contentView.findViewById(R.id.tv_crop).setVisibility(isVideo ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.center_line).setVisibility(isVideo ? View.GONE : View.INVISIBLE);
        contentView.findViewById(R.id.tv_crop).setOnClickListener(v -> onCropClick(v));
        contentView.findViewById(R.id.tv_replace).setOnClickListener(v -> onReplaceClick(asset, v));
    }


    private void showProcessError() {
        showToast("模板处理异常");
    }

    /**
     * Non-free templates return early with a purchase prompt for non-VIP users. Otherwise export
     * runs through exportVideo, which supplies the path to startExport.
     */
    private void onExportClick() {
        if (isFree == 0) {
            if (!UserSession.getInstance().isVip()) {// 不是免费模板 并且不是会员
                showVipPurchase("剪同款");
                return;
            }
        }
        exportVideo(getResources().getString(R.string.tt_ad_codeId_export), exportPath -> startExport(exportPath));
    }

    /**
     * 刷新裁剪后的列表
     */
    @SuppressLint("NotifyDataSetChanged")
    void refreshAfterCrop(MediaAsset asset) {
        // Restarts the timeline so the preview reflects the new crop or file. The list refresh is
        // delayed 500 ms after that.
        if (asset != null && timelineEditor != null)
            timelineEditor.restartTimeline();
        dismissLoadingDelayed();
        if (rvImgs != null) {
            rvImgs.postDelayed(() -> refreshImgs(), 500);
        }
    }

    /**
     * Keeps three views in step: the timeline model position, the time label (timeVal / 1000), and
     * the editor's playback position.
     */
    private void seekTo(long timeVal) {
        timeline.setCurrentPosition(timeVal);
        tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(timeVal / 1000));
        timelineEditor.seekTimelineTo(timeVal, 0);
    }


    /**
     * Seeks to the caption's start only when the current time is outside its range. E.g. start 1.5
     * and durationL 2 give a range of 1,500,000 to 3,500,000; a current time of 4,000,000 seeks to
     * 1,500,000, while 2,000,000 leaves the position alone.
     */
    private void onTextSelected(VideoTextEntity assetEntity) {
        if (assetEntity == null) {
            return;
        }
        if (textPanel != null) {
            long startUs = (long) (assetEntity.getStartTime() * 1E06);
            long endUs = startUs + (assetEntity.getTimeRange().getDurationL() * 1000 * 1000);
            long currentUs = textPanel.getCurrentTime();
            if (currentUs < startUs || currentUs > endUs) {
                seekTo(startUs);
            }
            selectedEntity = assetEntity;
            // The drag overlay is shown only for captions that still exist in the composition, and
            // refreshEntityView positions it on the selected caption.
            if (composition.checkVideoTextIsExist(assetEntity)) {
                dragLayout.setVisibility(View.VISIBLE);
                rlDragParent.setVisibility(View.VISIBLE);
                refreshEntityView(assetEntity);
            } else {
                dragLayout.setVisibility(View.INVISIBLE);
                rlDragParent.setVisibility(View.INVISIBLE);
            }

            textPanel.selectTextEntity(assetEntity);
        }
    }


    /**
     * Seeks the editor to the asset and, when it has a clip, also seeks to the clip's in-point, so
     * the labels and timeline model update too. It then rebuilds the popup anchored to the tapped
     * thumbnail, offset 20 dp.
     */
    private void onAssetSelected(View view, MediaAsset asset) {
        timelineEditor.seekToAsset(asset);
        currentAsset = asset;
        NvsClip nvsCclip = timelineEditor.getVideoClip(asset);
        if (nvsCclip != null) {
            seekTo(nvsCclip.getInPoint());
        }
        if (cropPopup != null) {
            cropPopup.dismiss();
        }
        cropPopup = PopupBuilder.create().setContentView(this, R.layout.crop_select_layout)
                .setAnimationStyle(R.style.TopPopAnim).setOnViewCreated((contentView, popup) -> showCropPopupView(asset, contentView, popup)).setOutsideTouchable(true).build();
        cropPopup.showAt(view, 3, 0, 0, DensityUtils.dpToPx(this, 20));
    }

    /**
     * Used only during the initial batch, so completion goes to the shared counter rather than to
     * a refresh.
     */
    private void replaceAsset(String sourcePath, MediaAsset mediaAsset) {
        replaceAssetFiles(sourcePath, mediaAsset, () -> onItemProcessed());
    }


    /**
     * Defers editor creation until rlVideo has a non-zero size, because the canvas size comes from
     * its height and the screen width.
     */
    private void setupPreview() {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void releaseOnLayout() {
                releaseEditor();
            }

            private void setupAdaptersOnLayout() {
                setupAdapters(composition);
            }

            @Override
            public void onGlobalLayout() {
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    // The listener removes itself on the first sized layout, so the setup below
                    // runs once.
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int maxWidth = DensityUtils.getScreenWidth(getApplicationContext());
                    int maxheight = rlVideo.getHeight();
                    Size maxCanvasSize = new Size(maxWidth, maxheight);
                    Size editCanvasSize = composition.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    ViewGroup.LayoutParams layoutParams = rlVideo.getLayoutParams();
                    // rlVideo is resized to the edit canvas before the editor is created from that
                    // same size.
                    layoutParams.width = editCanvasSize.getWidth();
                    layoutParams.height = editCanvasSize.getHeight();
                    rlVideo.setLayoutParams(layoutParams);
                    timelineEditor = new TemplateEditor(TemplateActivity.this, composition, mLiveWindow, rlVideo, editCanvasSize);
                    // Must follow the TemplateEditor construction because it calls methods on
                    // timelineEditor.
                    setupBottomActions();
                    timeline = new EditorContext(TemplateActivity.this);
                    // Bridges timeline callbacks to this screen's views. Progress and range
                    // callbacks update the time labels, play state callbacks swap the play icon,
                    // and the unused hooks return null or do nothing.
                    TrackListener trackListener = new TrackListener() {
                        @Override
                        public RelativeLayout getToolbar() {
                            return rlMainVideo;
                        }

                        @Override
                        public RelativeLayout getTimelineView() {
                            return rlEditParent;
                        }

                        @Override
                        public RelativeLayout getBottomBar() {
                            return rlEditParent;
                        }

                        @Override
                        public ScrollView getScrollView() {
                            return null;
                        }

                        @Override
                        public ViewGroup getCenterView(EnumCenterItemType type) {
                            return null;
                        }

                        @Override
                        public void refreshLayout() {

                        }

                        @Override
                        public void onPlaybackProgress(long prepareTime, long totalDuration) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(prepareTime / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalDuration / 1000));

                        }

                        @Override
                        public void setTimeRange(long startTime, long prepareTime) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(prepareTime / 1000));
                            // Here startTime fills the total label, and prepareTime is also stored
                            // as the timeline position.
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(startTime / 1000));
                            timeline.setCurrentPosition(prepareTime);
                        }

                        @Override
                        public void onPlaybackPaused() {
                            showPlayIcon();
                        }

                        @Override
                        public void onPlaybackStarted() {
                            showPauseIcon();
                        }

                        @Override
                        public void setTrack(int maskLocation) {

                        }

                        @Override
                        public void onPlaybackEnded() {
                            showPlayIcon();
                        }
                    };
                    //创建文字组件
                    textPanel = new VideoTextEditor(timeline, timelineEditor, mLiveWindow, rlVideo, null, maxCanvasSize, editCanvasSize, trackListener);
                    // Replaceable assets are listed in the same order as the picked media they
                    // receive.
                    List<MediaAsset> assets = composition.getReplaceableAssets();
                    mediaCount = medias.size();
                    setupDragLayer(editCanvasSize);
                    // Closes the loading dialog on the main thread once the editor is set up;
                    // replacement continues in the background.
                    MainHandler.getInstance().postOnMain(() -> releaseOnLayout());
                    processedCount.set(0);
                    // Replacement runs only when there are picked media and enough slots for all
                    // of them. E.g. 4 slots with 3 media replaces slots 0 to 2 and leaves slot 3
                    // unchanged; 2 slots with 3 media replaces none and builds the lists directly.
                    if (assets.size() >= medias.size() && medias.size() > 0) {
                        for (int index = 0; index < medias.size(); index++) {
                            LocalMedia media = medias.get(index);
                            String tmpPath = media.getLocalPath();
                            // A compressed copy, when one exists, is used instead of the local
                            // path. The real path is kept as the origin path for the replace
                            // picker.
                            if (!TextUtils.isEmpty(media.getCompressPath())) {
                                tmpPath = media.getCompressPath();
                            }
                            MediaAsset tmpMediaAsset = assets.get(index);
                            tmpMediaAsset.setOriginPath(media.getRealPath());
                            replaceAsset(tmpPath, tmpMediaAsset);
                        }
                    } else {
                        handler.post(() -> setupAdaptersOnLayout());
                    }
                }
            }
        });
        rlVideo.requestLayout();
    }


    /**
     * Copies the source into the asset's directory under a new UUID name, then points every asset
     * of its group at the new file. Example: uri "a/b.png" with source "x.mp4" becomes
     * "a/<uuid>.mp4". If the composition or group is missing, the method returns without running
     * callback. If the copy fails, callback runs and the method returns.
     */
    void replaceAssetFiles(String sourcePath, MediaAsset mediaAsset, Runnable callback) {
        if (composition == null) {
            return;
        }
        MediaAssetsComposition.MediaAssetGroup resultMediaAssetGroup = composition.getMediaAssetGroup(mediaAsset);
        if (resultMediaAssetGroup == null) {
            showProcessError();
            Logger.error(TAG, "getMediaAssetGroup not found");
            return;
        }
        ImageEffectProcessor effectProcessor = new ImageEffectProcessor(this);
        String assetUri = mediaAsset.getCompositionUri();
        int pathIndex = assetUri.lastIndexOf("/");
        String assetDir = assetUri.substring(0, pathIndex);
        String fileName = FileNameUtils.getExtension(sourcePath);
        String fileUri = FileUtil.joinPaths(assetDir, UUID.randomUUID() + "." + fileName);
        if (FileUtil.copyFile(sourcePath, FileUtil.joinPaths(composition.editorDirectory, fileUri)) != 0) {
            showProcessError();
            Logger.error(TAG, "error copyDirFile " + sourcePath);
            callback.run();
            return;
        }
        // Counts down once per asset in the group: immediately for assets with no effect or a
        // non-image source, or when the effect finishes or fails. An effect success first copies
        // the processed image to the effect's file URI.
        CountDownLatch latch = new CountDownLatch(resultMediaAssetGroup.assets.size());
        for (MediaAsset asset : resultMediaAssetGroup.assets) {
            asset.setCompositionUri(fileUri);
            if (asset.hasMagicEffect() && FileUtil.isImageFile(sourcePath)) {
                MagicEffect effect = asset.magicEffect;
                effectProcessor.applyEffect(sourcePath, effect.type, effect.requireFace, new ImageEffectProcessor.EffectCallback() {
                    @Override
                    public void start() {
                        postLoadingState(TimelineEditHandler.LoadingType.NONE);
                    }

                    @Override
                    public void success(String magicImagePath) {
                        FileUtil.copyFile(magicImagePath, asset.magicEffect.createFileUri(composition.editorDirectory, fileUri));
                        latch.countDown();
                    }

                    @Override
                    public void error(String message) {
                        latch.countDown();
                    }
                });
            } else {
                latch.countDown();
            }
        }
        // The wait happens on the executor so the main thread is not blocked while the effects
        // run.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            awaitAndRun(latch, callback);
        });
    }

    /**
     * Fills both lists from the composition and builds the timeline, so timelineEditor must
     * already exist. It is reached from onAllProcessed or directly from setupPreview.
     */
    private void setupAdapters(TemplateMediaAssetsComposition composition) {
        dismissLoadingDelayed();
        if (composition == null) {
            return;
        }
        if (assetAdapter != null) {
            assetAdapter.setData(composition.getReplaceableAssets());
        }
        if (textAdapter != null) {
            textAdapter.setData(composition.getReplaceableTextEntity());
        }
        timelineEditor.build();
        rlVideo.postDelayed(() -> seekToStart(), 500);
    }


    private void cropAsset(MediaAsset asset) {
        if (composition != null) {
            currentAsset = asset;
            // The temporary file name comes from a hash of the current time, so each crop writes a
            // new file.
            final String cropImgPath = FileUtil.getTmpDownloadDir() + "imgs/crop_img" + HashUtils.hash("" + System.currentTimeMillis()) + ".jpg";
            // A video asset needs a still frame first, so the frame is grabbed on the executor; an
            // image asset is cropped straight from its composition URL.
            if (asset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                postLoadingState(TimelineEditHandler.LoadingType.NONE);
                JFTBaseApplication.instance.getExecutor().execute(() -> {
                    cropImage(asset, cropImgPath);
                });
            } else {
                CropUtils.Companion.startCrop(this, composition.getUrl(currentAsset), cropImgPath, 1013);
            }

        }
    }


    /**
     * Registers this screen as the playback listener and fits the font size to the preview. It
     * then picks which lists are visible: captions only when there are no replaceable assets,
     * images whenever there are any, and the switcher row only when both kinds exist.
     */
    private void setupBottomActions() {
        if (composition == null) {
            return;
        }
        timelineEditor.setPlaybackListener(this);
        composition.adjustFontSize(timelineEditor.getPreviewSize());
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        if (composition.getReplaceableAssets().isEmpty() && !composition.getReplaceableTextEntity().isEmpty()) {//只有可替换字幕
            rvTexts.setVisibility(View.VISIBLE);
        } else {
            rvTexts.setVisibility(View.GONE);
        }
        if (!composition.getReplaceableAssets().isEmpty()) {
            rvImgs.setVisibility(View.VISIBLE);
        } else {
            rvImgs.setVisibility(View.GONE);
        }
        if (composition.getReplaceableAssets().isEmpty() || composition.getReplaceableTextEntity().isEmpty()) {// 只有可替换的图片或者只有素材
            rlBottomActionSame.setVisibility(View.GONE);
        } else {
            rlBottomActionSame.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rlBottomActionSame.setLayoutManager(linearLayoutManager);
            List<VevEditorBean> list = new ArrayList<>();
            list.add(VevEditBean.getInstance().getPageImgVevBean(this));
            list.add(VevEditBean.getInstance().getPageTextVevBean(this));
            RecyclerAdapter<VevEditorBean> tmpAdapter = new RecyclerAdapter<VevEditorBean>(this, list, R.layout.item_img_action) {
                // Index of the highlighted tab. Items at this index draw at full alpha, the others
                // at 0.5.
                private int selectedIndex = 0;

                private void onActionClick(ViewHolder holder, VevEditorBean actionBean, View view) {
                    onViewClick(view);
                    selectedIndex = holder.getItemIndex();
                    notifyDataSetChanged();
                    // Type 2 shows the caption list and type 1 shows the image list; the other
                    // list is hidden.
                    rvTexts.setVisibility(actionBean.getType() == 2 ? View.VISIBLE : View.GONE);
                    rvImgs.setVisibility(actionBean.getType() == 1 ? View.VISIBLE : View.GONE);
                }

                private void resetAlpha(View v) {
                    v.setAlpha(1f);
                }

                // Dims the item while it is pressed and restores it on release or cancel. Views
                // with no id (-1) are also restored after 500 ms. Returning false lets the click
                // listener still fire.
                private boolean onActionTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.5f);
                            if (v.getId() == -1) {
                                MainHandler.getInstance().postOnMainDelayed(() -> resetAlpha(v), 500);
                            }

                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            v.setAlpha(1f);
                            break;
                    }
                    return false;
                }

                @Override
                protected void convert(ViewHolder holder, VevEditorBean actionBean) {
                    holder.setText(R.id.tv_action, actionBean.getName());
                    holder.setImageResource(R.id.iv_action_icon, actionBean.getResId());
                    holder.getView(R.id.iv_action_icon).setAlpha(selectedIndex == holder.getItemIndex() ? 1f : 0.5f);
                    holder.getConvertView().setOnClickListener(v -> onActionClick(holder, actionBean, v));
                    holder.getConvertView().setOnTouchListener((v, event) -> onActionTouch(v, event));
                }

            };

            rlBottomActionSame.setAdapter(tmpAdapter);
        }
    }


    /**
     * Only closes the template loading dialog and clears the reference, so a later call does
     * nothing.
     */
    private void releaseEditor() {
        if (templateLoadingDialog != null) {
            templateLoadingDialog.dismiss();
            templateLoadingDialog = null;
        }
    }

    @Override
    public void onPlaybackProgress(long currentTimeUs, long totalDurationUs) {
        tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentTimeUs / 1000));
        tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalDurationUs / 1000));
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // The composition is built from filePath, so the Autowired injection must have run before
        // this point.
        composition = new TemplateMediaAssetsComposition(filePath);
        composition.isTemplate = true;
        int count = composition.getAssets().size();
        // For each neighbouring pair joined by the same transition type, both ranges are shortened
        // by the transition's duration. E.g. a first clip of 5.0 with a tail duration of 0.5
        // becomes 4.5, and the next clip loses its own header duration.
        for (int index = 0; index < count; index++) {
            MediaAsset asset1 = composition.getAssets().get(index);
            if ((index + 1) < count) {
                MediaAsset asset2 = composition.getAssets().get(index + 1);
                if (asset1.videoTranslationPair.tail != MediaAsset.ClipTranslationType.none//第一个片段的转场不为空，第二个片段的接片转场不为空
                        && asset2.videoTranslationPair.header == asset1.videoTranslationPair.tail) {
                    asset1.range = new TimeRange(asset1.range.getStartTime(), asset1.range.getDuration() - asset1.videoTranslationPair.tailDuration);
                    asset2.range = new TimeRange(asset2.range.getStartTime(), asset2.range.getDuration() - asset2.videoTranslationPair.headerDuration);
                }
            }
        }
        // The adapters and layout managers are set before loadTemplate, because loading ends up
        // filling these lists.
        initAdapters();
        initLayoutManagers();
        loadTemplate();
    }

    @Override
    public void onPlaybackEnded() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        ivClose.setOnClickListener(this::onCloseClick);
        viewCenterPosition.setZ(10f);
        ivAdd.setZ(10f);
        setupTouchHandling(rlVideo);
    }


    public void showPlayIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    public void showPauseIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    @Override
    public void onPlaybackPaused() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // Rebinds the caption list when text positions change, so the displayed values are
        // refreshed.
        if (event instanceof RefreshRectPositionEvent) {
            if (textAdapter != null) {
                textAdapter.notifyDataSetChanged();
        }
        }
    }

    @Override
    public void onPlaybackStarted() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1013:
                // The crop screen may return no data, e.g. when it is cancelled; then nothing
                // changes.
                if (data == null) {
                    break;
                }
                try {
                    // Missing extras default to 0 or false, so a partial result still overwrites
                    // every field.
                    float x = data.getFloatExtra("crop_x", 0F);
                    float y = data.getFloatExtra("crop_y", 0F);
                    float width = data.getFloatExtra("crop_width", 0F);
                    float height = data.getFloatExtra("crop_height", 0F);
                    float rotation = data.getFloatExtra("crop_rotation", 0F);
                    boolean flip_X = data.getBooleanExtra("crop_flip_X", false);
                    boolean flip_Y = data.getBooleanExtra("crop_flip_Y", false);
                    if (currentAsset != null && composition != null) {
                        MediaAssetsComposition.MediaAssetGroup resultMediaAssetGroup = composition.getMediaAssetGroup(currentAsset);
                        if (resultMediaAssetGroup != null) {
                            List<MediaAsset> assets = resultMediaAssetGroup.assets;
                            if (assets != null) {
                                // The crop applies to every asset in the selected asset's group,
                                // so all slots sharing the file show the same crop.
                                for (MediaAsset asset : assets) {
                                    asset.metadata.croppedRect = new Rect(x, y, width, height);
                                    asset.metadata.flipY = flip_Y;
                                    asset.metadata.flipX = flip_X;
                                    // Degrees are converted to radians, e.g. 90 becomes π/2 ≈
                                    // 1.5708.
                                    asset.metadata.rotation = (float) (rotation / 180.0 * Math.PI);
                                }
                                refreshAfterCrop(currentAsset);
                            }
                        }

                    }
                } catch (Exception e) {
                    Logger.exception(TAG, e);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_mei_ce2);
        onInitComplete();
        ButterKnife.bind(this);
        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timelineEditor != null)
            timelineEditor.release();
        if (null != composition) {
            // Deletes the file at each replaceable asset's composition URL, which after
            // replacement is the copied file.
            for (MediaAsset asset : composition.getReplaceableAssets()) {
                File file = new File(composition.getUrl(asset));
                if (file.exists()) {
                    file.delete();
                }
                File zipFile = new File(composition.getUrl(asset));
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        }
        EditorCleaner.getInstance().cleanUp();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed on key release: it closes any loading UI and asks for exit confirmation
        // instead of closing at once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismissLoadingDelayed();
            if (templateLoadingDialog != null)
                templateLoadingDialog.dismiss();
            showDialog(confirmListener);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The VIP logo and label reflect the current VIP state on every resume, so returning from
        // a purchase updates them.
        if (isFree == 0) {
            ivVipLogo.setVisibility(UserSession.getInstance().isVip() ? View.GONE : View.VISIBLE);
            if (UserSession.getInstance().isVip()) {
                btnOutput.setText("导出");
            } else {
                btnOutput.setText("VIP导出");
            }
        } else {
            ivVipLogo.setVisibility(View.GONE);
            btnOutput.setText("导出");
        }
        // In the tail category the button label depends only on whether templateName contains the
        // intro marker, and it replaces the VIP label set above.
        if ("flag_tail_template_tag".equals(categoryId)) {
            if (StringUtils.isNotEmpty(templateName) && templateName.contains("片头")) {
                btnOutput.setText("导出片头");
            } else {
                btnOutput.setText("导出片尾");
            }
        }
        if (timelineEditor != null) {
            timelineEditor.refreshTimeline();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping playback here means the preview is not playing when the screen comes back.
        if (timelineEditor != null) {
            timelineEditor.stopPlayback();
        }
    }

    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.btn_output:
                onExportClick();
                break;
            case R.id.iv_video_play:
                // Play/pause works only after setupPreview has created textPanel.
                if (textPanel != null) {
                    prepareTogglePlay();
                    textPanel.togglePlayback();
                }
                break;
        }
    }
}
