/*
 * Lets the user play a local video, capture still frames from it, and then export them all or send
 * them to a long-image puzzle screen. The FrameExtractPopup held in editor does the playback,
 * timeline and frame capture. This activity sizes the preview, wires the buttons and timeline
 * gestures to it, and shows the captured frames in a horizontal list through its FrameListener
 * callbacks. The editor is created only after the preview container's first layout pass, so every
 * handler checks it for null and does nothing until then. Export goes through VIP, login and
 * reward-ad checks whose state is kept in ConfigStore.
 */
package com.aldatro.video.ui.editor.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.edit.handler.FrameExtractPopup;
import com.aldatro.video.ui.edit.puzzle2.PuzzleLongActivity;
import com.aldatro.video.ui.edit.timeline.TouchScaleView;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;

import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.StoragePaths;
import util.TimeFormatUtils;
import util.UserSession;

import config.ConfigStore;

import log.Logger;

import media.MediaFileUtils;

import display.DensityUtils;

import com.alibaba.android.arouter.launcher.ARouter;

@Route(path = "/ui/other/ExtractImgActivity")
public class ExtractImgActivity extends JFTBaseActivity {

    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.rv_items)
    RecyclerView rvItems;
    @BindView(R.id.ll_puzzle_img)
    View llPuzzleImg;
    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.iv_close)
    ImageView ivClose;

    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.mPreviewView)
    View mPreviewView;
    @BindView(R.id.rl_content_items)
    ObservableScrollView rlContentItems;
    @BindView(R.id.rl_content_preview_items)
    ObservableScrollView rlContentPreviewItems;
    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;

    @BindView(R.id.btn_track)
    View btnTrack;
    @BindView(R.id.touchScaleView)
    TouchScaleView touchScaleView;


    /**
     * Stays null until the first layout callback in initEditorLayout builds it, and stays null for
     * good if the video's file info cannot be read.
     */
    private FrameExtractPopup<FrameExtractPopup.FrameListener> editor;
    /**
     * Kept as a field so the dialog's own sure callback can dismiss it.
     */
    private ExitInputDialog exportDialog2;
    private TemplateMediaAssetsComposition composition;
    private RecyclerAdapter<Map.Entry<Long, Bitmap>> itemAdapter;
    /**
     * Timeline zoom factor shared by the pinch callbacks, kept between 0.05 and 20 and starting at
     * 1.
     */
    private float zoomScale = 1;
    @Autowired
    public String videoUrl;


    /**
     * Builds a one-asset composition from videoUrl with its default time range, then sets
     * customRatio from the first asset's dimension and stores it as the origin ratio.
     */
    private void initComposition() {
        composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
        composition.getAssets().add(new MediaAsset(videoUrl, TimeRangeUtil.defaultTimeRange(videoUrl), composition.editorDirectory));
        if (!composition.getAssets().isEmpty()) {
            composition.customRatio = composition.quality.applyRatio(composition.getAssets().get(0).getDimension());
            composition.setOriginCustomRatio(composition.customRatio);
        }
    }

    /**
     * Defers editor setup until rlVideo has been measured, because the canvas size depends on its
     * real height.
     */
    private void initEditorLayout() {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // The listener removes itself first so it runs only once, even though the
                    // setLayoutParams call below starts another layout pass.
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (ViewUtils.getAVFileInfo(videoUrl) == null) {
                        return;
                    }
                    // The preview area is the full screen width by the measured height; the
                    // composition fits its canvas into that, and the result sizes both rlVideo and
                    // the editor, passed twice.
                    Size previewSize = new Size(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    Size viewSize = composition.getEditCanvasSize(previewSize.getWidth(), previewSize.getHeight());
                    ViewGroup.LayoutParams lp = rlVideo.getLayoutParams();
                    lp.width = viewSize.getWidth();
                    lp.height = viewSize.getHeight();
                    rlVideo.setLayoutParams(lp);
                    editor = new FrameExtractPopup<>(ExtractImgActivity.this, liveWindow, rlVideo, mTimeLineEditorLayout, composition, viewSize, viewSize, new FrameExtractPopup.FrameListener() {
                        @Override
                        public void onPlaybackProgress(long currentPosition, long totalDuration) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentPosition / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalDuration / 1000));
                        }

                        @Override
                        public void onPlaybackEnded() {
                            setPlayIcon();
                        }

                        @Override
                        public void onFramesChanged(HashMap<Long, Bitmap> frames) {
                            if (itemAdapter != null) {
                                // The list shows the frames in the map's entry order and scrolls
                                // to the last entry; the null check covers frames arriving before
                                // initItemList has built the adapter.
                                itemAdapter.setData(new ArrayList<>(frames.entrySet()));
                                rvItems.scrollToPosition(frames.size() - 1);
                            }
                        }

                        @Override
                        public void onPlaybackPaused() {
                            setPlayIcon();
                        }

                        @Override
                        public void onPlaybackStarted() {
                            setPauseIcon();
                        }
                    });
                    // The two content scroll views are locked, so they move only through the
                    // scrollTo calls in onTimelineSeek.
                    lockScrollView(rlContentItems);
                    lockScrollView(rlContentPreviewItems);
                    mTimeLineEditorLayout.hideVolume();
                    mTimeLineEditorLayout.hideCover();
                    mTimeLineEditorLayout.hideTail();
                    mTimeLineEditorLayout.hideEditTools();
                    mTimeLineEditorLayout.setCanShowSlideView(false);


                } catch (Exception e) {
                    Logger.logError(tag, e);
                }
            }
        });
        // Forces a layout pass so the global layout listener above gets a chance to fire.
        rlVideo.requestLayout();
    }

    /**
     * Each row shows one captured frame keyed by its time: tapping the row seeks to that time, and
     * the delete icon removes the frame from the editor.
     */
    private void initItemList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvItems.setLayoutManager(layoutManager);
        itemAdapter = new RecyclerAdapter<Map.Entry<Long, Bitmap>>(this, new int[]{R.layout.item_track_view}) {
            @Override
            protected void convert(ViewHolder viewHolder, Map.Entry<Long, Bitmap> item) {
                viewHolder.setImageBitmap(R.id.iv_img, item.getValue());
                viewHolder.getItemView().setOnClickListener(v -> onItemClick(item, v));
                viewHolder.setOnClickListener(R.id.iv_delete, v -> onDeleteClick(item, v));
            }
        };
        rvItems.setAdapter(itemAdapter);
    }

    private void lockScrollView(ObservableScrollView scrollView) {
        scrollView.setCanFling(false);
        scrollView.setCanScroll(false);
    }

    private void initTouchScale() {
        touchScaleView.setTouchScaleListener(new TouchScaleView.ScaleListener() {
            // Playback time captured when the pinch starts, so the timeline can return to the same
            // moment however far the zoom changes.
            private long startTime;

            @Override
            public void onScaleBegin() {
                if (editor == null) {
                    return;
                }
                startTime = editor.getCurrentTime();
            }

            @Override
            public void onScale(float scale) {
                if (editor == null) {
                    return;
                }
                // If the zoom already sits at a bound and the gesture pushes further past it, the
                // method returns early and skips the timeline rebuild.
                if (zoomScale * scale <= 0.05 && zoomScale * 100 == 5f) {
                    return;
                }
                if (zoomScale * scale >= 20 && zoomScale == 20f) {
                    return;
                }
                // Applies the pinch factor and clamps it; for example, a zoom of 15 with scale 1.5
                // gives 22.5, which is clamped to 20.
                zoomScale *= scale;
                if (zoomScale > 20) {
                    zoomScale = 20;
                } else if (zoomScale < 0.05f) {
                    zoomScale = 0.05f;
                }
                // After clamping the zoom is at least 0.05, so the fallback to 1 applies only to a
                // non-positive value.
                StoragePaths.scale = zoomScale <= 0 ? 1 : zoomScale;
                // Order matters here: widen the timeline item first, then rebuild the timeline at
                // the new scale, restore the time captured at pinch start, and finally redraw the
                // thumbnails.
                refreshTimelineScroll();
                editor.setupTimeline();
                editor.scrollToTime(startTime);
                mTimeLineEditorLayout.updateThumbnails();
            }

            private void refreshTimelineScroll() {
                if (editor == null || editor.getVideoTrack() == null) {
                    return;
                }
                long videoEOT = editor.getVideoTrack().getDuration();
                // The item width is the track duration converted to pixels through
                // ScreenUtils.scaleToInt, plus one screen width.
                int offset = ScreenUtils.scaleToInt(videoEOT, ExtractImgActivity.this) + DensityUtils.getScreenWidth(ExtractImgActivity.this);
                mTimeLineEditorLayout.getTimelineItemView().setItemWidth(offset);
            }
        });
    }

    /**
     * Handles timeline scrolling by moving both locked content views to the pixel offset for
     * scrollTime and then seeking the player.
     */
    private void onTimelineSeek(long scrollTime, int state) {
        rlContentItems.scrollTo(ScreenUtils.scaleToInt(scrollTime, this), 0);
        rlContentPreviewItems.scrollTo(ScreenUtils.scaleToInt(scrollTime, this), 0);
        if (editor != null) {
            // When paused, a plain seekToTime is used. During playback the time labels are updated
            // here directly, dividing by 1000 before formatting as onPlaybackProgress does, and
            // seekTo is called with a second argument of 0.
            if (!editor.isPlaying()) {
                editor.seekToTime(scrollTime);
            } else {
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(scrollTime / 1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration() / 1000));
                editor.seekTo(scrollTime, 0);
            }
        }


    }

    /**
     * Jumps the timeline to the captured frame's time key.
     */
    private void onItemClick(Map.Entry<Long, Bitmap> item, View v) {
        if (this.editor != null) {
            this.editor.seekTimeline(item.getKey(), 0, true);
        }
    }

    private void onDeleteClick(Map.Entry<Long, Bitmap> item, View v) {
        if (this.editor != null) {
            this.editor.removeFrame(item);
        }
    }

    private void setPlayIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    private void setPauseIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    /**
     * Any confirmation from the exit dialog finishes the activity; cancel only closes the dialog.
     */
    private void showExitDialog() {
        new ExitInputDialog(ExtractImgActivity.this, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String word) {
                finish();
            }
        }, ExitInputDialog.DialogMode.EXIT, false).show();
    }

    /**
     * Linked to the dialog's VIP button: it sends a signed-out user to login and a signed-in
     * non-VIP user to the purchase screen tagged "ExtractImgActivity".
     */
    private void onExportClick(View v) {
        if (!isLoggedIn()) {
            login(true);
            return;
        }
        if (!UserSession.getInstance().isVip()) {
            showVipPurchase("ExtractImgActivity");
            return;
        }
    }

    /**
     * Saves every captured frame and records that an export has happened, which later makes the ad
     * condition in showExportDialog possible.
     */
    private void completeExport() {
        if (editor == null) {
            return;
        }
        editor.saveAllFrames();
        ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
    }

    /**
     * Checks run in order: no editor or no captured frames stops with a toast, VIP users export at
     * once with no dialog, and everyone else gets a confirmation dialog.
     */
    private void showExportDialog(String adCodeId) {
        if (editor == null) {
            return;
        }
        if (editor.getFrames().isEmpty()) {
            showToast("您需要先截取当前画面");
            return;
        }
        if (UserSession.getInstance().isVip()) {
            completeExport();
            return;
        }

        // On the first export isNotFirstExport is false, so neither the ad label nor the reward
        // path applies, and the sure button exports directly.
        boolean isNotFirstExport = ConfigStore.getInstance().getBoolean("isNotFirstExport");
        boolean isOutFlag = KeyboardUtils.isExpired("isOutOfExportTime");

        // 满足条件时启用广告
        boolean isShowAd = isNotFirstExport && isOutFlag && isAdEnabled();

        exportDialog2 = new ExitInputDialog(ExtractImgActivity.this, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void sure(String word) {
                // The reward-ad path runs when the user has exported before and the
                // "isOutOfExportTime" stamp is expired. The export itself happens only in
                // onRewardClosed, while both callbacks store the current time under the same key
                // that isExpired is given. An empty adCodeId falls back to the export ad ID
                // resource.
                if (isNotFirstExport && isOutFlag) {
                    exportDialog2.dismiss();
                    showRewardAd(new JFTBaseActivity.RewardCallback() {
                        @Override
                        public void onRewardClosed() {
                            completeExport();
                            ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                        }

                        @Override
                        public void onRewardVerified(Object userData) {
                            ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                        }
                    }, TextUtils.isEmpty(adCodeId) ? getResources().getString(R.string.tt_ad_codeId_export_selectimg) : adCodeId);

                } else {
                    exportDialog2.dismiss();
                    completeExport();
                }
            }
        }, ExitInputDialog.DialogMode.EXIT, isShowAd);

        exportDialog2.setTitleCaption("全部导出？");
        exportDialog2.setTipsText("全部导出的图片将使用无规则命名");
        exportDialog2.setUpVipClickListener(this::onExportClick);
        // The confirm label switches to the ad wording only when isShowAd is true.
        exportDialog2.setSureText(getResources().getString(isShowAd ? R.string.ad_export : R.string.me_output));

        exportDialog2.show();
    }

    private static void openPuzzleLong() {
        ARouter.getInstance().build("/ui/func/PuzzleLongActivity").navigation();
    }

    /**
     * Hands the exported paths to the puzzle screen through its static pendingPaths field, so the
     * list must be an ArrayList or the cast throws. Navigation is posted to the main handler,
     * which keeps it on the main thread whatever thread exportFrames calls back on.
     */
    private static void openPuzzleWithList(List defaultPaths) {
        PuzzleLongActivity.pendingPaths = (ArrayList) defaultPaths;
        MainHandler.getInstance().postOnMain(ExtractImgActivity::openPuzzleLong);
    }


    private void onPuzzleClick() {
        if (editor == null) {
            return;
        }
        // The puzzle needs at least two captured frames; with zero or one frame the user gets a
        // toast.
        if (editor.getFrames().size() <= 1) {
            showToast("请至少截取两张图片");
            return;
        }
        editor.exportFrames(false, ExtractImgActivity::openPuzzleWithList);
    }

    @Override
    public void initLoading() {
        // Editor creation begins here, but the editor only exists after the layout callback set up
        // in initEditorLayout has run.
        super.initLoading();
        initComposition();
        initEditorLayout();
    }

    @Override
    public void initViews(View... view) {
        super.initViews(view);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        // The banner is requested at 300 by 45 into bannerContainer and then hidden straight away
        // by hideAd.
        loadBannerAd(
                bannerContainer, // 传递你的 FrameLayout 容器
                getResources().getString(R.string.tt_ad_codeId_extract_banner),   // 广告位ID
                300,
                45
        );
        hideAd(bannerContainer);
        initTouchScale();
        initItemList();
        mTimeLineEditorLayout.addScrollListener((scrollTime, state) -> onTimelineSeek(scrollTime, state));
        // Any touch on the timeline sets the editor flag, and the listener returns false so the
        // timeline still handles the event itself.
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editor != null) {
                    editor.setEditorFlag(true);
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_img);
        // Views must be bound here, before initViews or initLoading touch any @BindView field.
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the editor's bus listeners, then stops the shared NvsStreamingContext
        // singleton and clears its cached resources so playback does not outlive the activity.
        super.onDestroy();
        if (editor != null) {
            editor.unregisterBusListeners();
        }
        NvsStreamingContext.getInstance().stop();
        NvsStreamingContext.getInstance().clearCachedResources(false);
    }

    @OnClick
    @Override
    public void onViewClick(View v) {
        // Routes the bound views' clicks: btn_track captures the current frame, the play icon
        // toggles playback, output opens the export dialog with the export ad ID, the puzzle view
        // starts the puzzle flow, and close asks for exit confirmation.
        switch (v.getId()) {
            case R.id.btn_track:
                if (editor != null) {
                    editor.extractCurrentFrame();
                }
                break;
            case R.id.iv_video_play:
                if (editor != null) {
                    editor.togglePlayback();
                }
                break;
            case R.id.btn_output:
                showExportDialog(getResources().getString(R.string.tt_ad_codeId_export_selectimg));
                break;
            case R.id.ll_puzzle_img:
                onPuzzleClick();
                break;
            case R.id.iv_close:
                showExitDialog();
                break;
            default:
                break;
        }
    }
}
