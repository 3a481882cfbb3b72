/*
 * Lets the user fill the image slots of a PAG animation, preview it with background music, and
 * export it. With isMainPag, the file at filePath plays directly and each picked image replaces
 * one of its slots. Otherwise filePath is a folder whose template.json is parsed on a background
 * thread, and LayerBuildTask and CompositionReadyTask build a composition of filters, overlays and
 * image transitions. Images come from the album through AlbumResultCallback or from cropping
 * through CropClickListener and onActivityResult, and both paths end in applyImageToComposition.
 * isPaused keeps the play button, the PAGView and the MediaPlayer in step, and the static helpers
 * near the end expose private state to those classes.
 */
package com.aldatro.video.ui.template;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.VideoExporter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.MaterialLimitBean;
import com.aldatro.video.model.PAGBuildBean;
import com.aldatro.video.model.TemplateBean;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.InputDialogBuilder;
import com.aldatro.video.widget.TipsDialog;
import com.aldatro.video.widget.sign.MoveLayout;
import com.meicam.sdk.NvsLiveWindow;
import com.umeng.analytics.MobclickAgent;
import com.wang.avi.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import log.Logger;

import menu.SameTextEditor;

import org.libpag.PAGComposition;
import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGView;

import dialog.ProgressDialog;

import config.ConfigStore;

import popup.PopupBuilder;
import popup.RoundDrawable;

import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;

import display.DensityUtils;

@Route(path = "/ui/same/SameEditorActivity")
public class PagTemplateActivity extends JFTBaseActivity {
    /**
     * Holds the music paths, one per extra audio loop the video needs, and is filled by
     * CompositionReadyTask.
     */
    public List<String> outputPaths = new ArrayList<>();
    @Autowired
    public String filePath;
    @Autowired
    public String moduleName;
    @Autowired
    public String musicPath;
    @Autowired
    public ArrayList<LocalMedia> medias;
    @Autowired
    public boolean isMainPag;

    @BindView(R.id.rl_func_video)
    RelativeLayout rlFuncVideo;
    @BindView(R.id.rl_bottom_action_same)
    RecyclerView rlBottomActionSame;
    @BindView(R.id.rl_func_text)
    RelativeLayout rlFuncText;
    @BindView(R.id.rl_func_pics)
    RelativeLayout rlFuncPics;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.rv_texts)
    RecyclerView rvTexts;
    @BindView(R.id.rl_bottom_action)
    RecyclerView rlBottomAction;
    @BindView(R.id.mLiveWindow)
    NvsLiveWindow mLiveWindow;
    @BindView(R.id.v_center_position)
    View viewCenterPosition;
    @BindView(R.id.svg_move_layout)
    MoveLayout svgMoveLayout;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.tv_split)
    TextView tvSplit;
    @BindView(R.id.iv_clip)
    ImageView ivClip;
    @BindView(R.id.clip_layout)
    RelativeLayout clipLayout;
    @BindView(R.id.iv_text)
    ImageView ivText;
    @BindView(R.id.ll_bottom)
    LinearLayout llBottom;
    @BindView(R.id.iv_ad_close)
    ImageView ivAdClose;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.ll_edit_container)
    LinearLayout llEditContainer;
    @BindView(R.id.tv_selected_all)
    TextView tvSelectedAll;
    @BindView(R.id.tv_total)
    TextView tvTotal;

    @BindView(R.id.tv_tips)
    TextView tvTips;
    @BindView(R.id.rv_imgs)
    RecyclerView rvImgs;
    @BindView(R.id.iv_add)
    ImageView ivAdd;
    @BindView(R.id.av_loading)
    AVLoadingIndicatorView avLoading;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;

    @BindView(R.id.iv_suggestion)
    ImageView ivSuggestion;
    /**
     * Created in initPagView and set to null in onDestroy. Code posted to run later checks it for
     * null before use.
     */
    private PAGView pagView;
    private RecyclerAdapter<ImageItem> imgAdapter;
    private LinkedHashMap<Long, Bitmap> bitmapCache;
    private LinkedBlockingQueue<Runnable> mainQueue;
    private LinkedBlockingQueue<Runnable> workQueue;
    private ProgressDialog exportJob;
    /**
     * In template mode this holds every built layer. loadTemplateAsync creates it and
     * LayerBuildTask fills it; it is never set in main mode.
     */
    private PAGBuildBean pagBuildBean;
    private TemplateBean templateBean;
    private MediaPlayer musicPlayer;
    private TipsDialog suggestionDialog;
    private RecyclerAdapter<VevEditorBean> bottomActionAdapter;
    private SameTextEditor controllerMenu;
    private PopupBuilder cropPopup;
    /**
     * CropClickListener saves this item together with clickedIndex and clickedSubIndex, because
     * the crop screen returns only the output file and onActivityResult needs to know where it
     * goes.
     */
    private ImageItem pendingImageItem;
    /**
     * Starts as true, so the first togglePlayback starts playback.
     */
    private boolean isPaused = true;
    /**
     * The number of image slots the count label shows as the limit. It is never set above 15.
     */
    private int maxImageCount = 0;
    private boolean initialized = true;
    private boolean isLoading = false;
    private int pageIndex = 1;
    private boolean isVideoPlaying = false;
    /**
     * Two seconds in PAG microseconds, used as the base length of one image transition slot.
     */
    private static long MAX_TRANSITION_DURATION = 2000000L;
    private boolean hasVideo = false;
    /**
     * Keeps startProgressUpdater from launching a second background loop each time the animation
     * starts again.
     */
    private boolean progressUpdaterStarted = false;
    /**
     * PAG files that contain text layers, handed to the text editor. No file is added twice.
     */
    private List<PAGFile> addedPagFiles = new ArrayList<>();
    private int clickedIndex = 0;
    private int clickedSubIndex = 0;
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            pagView.flush();
        }
    };

    private void setupEmptyViews() {
    }

    /**
     * Sets up the horizontal list of image slots. A slot with a path shows its image and an empty
     * one shows the add icon; tapping a slot opens the crop-or-replace popup for it.
     */
    private void initImgAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvImgs.setLayoutManager(layoutManager);
        imgAdapter = new RecyclerAdapter<ImageItem>(this, new int[]{R.layout.pag_img_item_layout}) {
            @Override
            protected void convert(@NonNull ViewHolder holder, ImageItem item) {
                if (!TextUtils.isEmpty(item.path)) {
                    loadImage((ImageView) holder.getView(R.id.iv_img), item.path);
                } else {
                    holder.setImageResource(R.id.iv_img, R.drawable.icon_image_add_2);
                }
                // The tag is the position at bind time, while the click handler asks the holder
                // again so it gets the position at click time.
                holder.getRootView().setTag(holder.getItemPosition());
                holder.getRootView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImagePopup(v, item, holder.getItemPosition());
                    }
                });
            }
        };
        rvImgs.setAdapter(imgAdapter);
    }

    /**
     * Sets up the horizontal row of editor actions from VevEditBean. Taps on a cell go to
     * onViewClick.
     */
    private void initBottomActionAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rlBottomAction.setLayoutManager(layoutManager);
        bottomActionAdapter = new RecyclerAdapter<VevEditorBean>(this, VevEditBean.getInstance().getSelectedEditorCell(this), new int[]{R.layout.item_action}) {
            @Override
            protected void convert(@NonNull ViewHolder holder, VevEditorBean item) {
                holder.setText(R.id.tv_action, item.getName());
                holder.setImageResource(R.id.iv_action_icon, item.getResId());
                holder.getRootView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onViewClick(view);
                    }
                });
                holder.getRootView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Pressing dims the cell to half opacity, and up or cancel restores
                            // it. Views without an id are also restored 500 ms after the press,
                            // whatever happens next.
                            case MotionEvent.ACTION_DOWN: {
                                v.setAlpha(0.5f);
                                if (v.getId() == View.NO_ID) {
                                    MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            v.setAlpha(1f);
                                        }
                                    }, 500);
                                }
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                v.setAlpha(1f);
                                break;
                            }
                        }
                        // Returning false leaves the event unconsumed, so the click listener still
                        // fires.
                        return false;
                    }
                });
            }
        };
        rlBottomAction.setAdapter(bottomActionAdapter);
    }

    @Override
    public void initLoading() {
        super.initLoading();
        suggestionDialog = new TipsDialog(this);
        // The player and the image adapter are created before initPagView because both
        // loadPagAnimation and loadTemplateAsync use them. The text editor's callback ignores play
        // toggles.
        musicPlayer = new MediaPlayer();
        musicPlayer.setLooping(true);
        initImgAdapter();
        initPagView();
        initBottomActionAdapter();
        controllerMenu = new SameTextEditor(new SameTextEditor.TextEditCallback() {
            @Override
            public void onPlayToggled(boolean isPlaying) {
            }
        });
    }

    @Override
    public void initViews(View... v) {
        super.initViews(v);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, PagTemplateActivity.this);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
        // Raising the elevation draws the center marker and the add button above the preview's
        // other children.
        viewCenterPosition.setZ(10);
        ivAdd.setZ(10);
        setupEmptyViews();
        ivText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The text editor receives the PAG files with text layers and the current
                    // paused state.
                    controllerMenu.showSameTextView(pagView, PagTemplateActivity.this, rlFuncText, addedPagFiles, isPaused);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        });
    }

    @Override
    public void backPressed(View v) {
        super.backPressed(v);
    }

    @Override
    public void finish() {
        super.finish();
        // Uses no enter animation and the picture library's slide-down for the exit.
        overridePendingTransition(0, com.luck.picture.lib.R.anim.picture_anim_down_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 must match the request code passed to ScreenUtils.startCrop in CropClickListener.
        // The result goes to the item and indices saved before the crop was opened.
        if (requestCode == 1010 && data != null) {
            try {
                Uri uri = UCrop.getOutput(data);
                if (uri != null && pendingImageItem != null) {
                    String path = uri.getPath();
                    pendingImageItem.path = path;
                    applyImageToComposition(clickedIndex, pendingImageItem, clickedSubIndex);
                    imgAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the screen directly, without calling super and without the exit dialog.
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the preview plays or an export runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_same_editor);
        ButterKnife.bind(this);
        onInitComplete();
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        hideAd(bannerContainer);
        MobclickAgent.onEvent(this, "Pag_Plat");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainQueue = new LinkedBlockingQueue<>();
        // Dropping the view makes tasks posted to run later, such as CompositionReadyTask and the
        // progress updates, see null and return.
        if (pagView != null) {
            pagView = null;
        }
        if (musicPlayer != null) {
            try {
                // stop then release frees the player, and later users check musicPlayer for null.
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses the preview and music together through the same path as the
        // play button.
        if (!isPaused) {
            togglePlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the export progress dialog when one was set and the screen stops being visible.
        if (exportJob != null) {
            exportJob.dismiss();
        }
    }

    @OnClick({R.id.iv_close, R.id.iv_suggestion, R.id.btn_output, R.id.iv_video_play})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_suggestion:
                suggestionDialog.setContentText("模版分：固定数量素材替换和不定数量素材替换\n" +
                        "\t不定数量替换，约束为最多15张 \n" +
                        "\t固定数量尽量都填充；\n" +
                        "4.建议替换素材后，自己先预览一遍；");
                suggestionDialog.show();
                break;
            case R.id.iv_close:
                finish();
                break;
            case R.id.btn_output:
                showExportDialog(getResources().getString(R.string.tt_ad_codeId_export));
                break;
            case R.id.iv_video_play:
                // In template mode, play needs a built composition, which exists only after images
                // have been applied.
                if (isMainPag) {
                    togglePlayback();
                } else {
                    if (pagView == null || pagView.getComposition() == null) {
                        showToast("请先选择素材");
                        return;
                    }
                    togglePlayback();
                }
                break;
        }
    }

    /**
     * Closes the popup, marks playback paused and opens a single-image picker. The result arrives
     * in AlbumResultCallback with the same item and slot index.
     */
    private void replaceImageFromAlbum(ImageItem item, int index, View view) {
        cropPopup.dismiss();
        pauseVideoIcon();
        ScreenUtils.openSingleImagePickerPermission(this, 1, new AlbumResultCallback(this, view, item, index));
    }

    private void bindCropPopup(ImageItem item, int index, View view, PopupBuilder popupBuilder) {
        // Draws the popup's arrow with a rounded dark background and wires its crop and replace
        // entries to the slot that opened it.
        view.findViewById(R.id.v_arrow).setBackground(new RoundDrawable(13, Color.parseColor("#e0000000")));
        view.findViewById(R.id.tv_crop).setOnClickListener(new CropClickListener(this, item, index));
        view.findViewById(R.id.tv_replace).setOnClickListener(view1 -> replaceImageFromAlbum(item, index, view1));
    }

    private void showImagePopup(View view, ImageItem item, int index) {
        // A new popup is built on every slot tap and kept in cropPopup so the entry handlers can
        // dismiss it. It is shown with a vertical offset of minus 40 dp from the slot.
        cropPopup = PopupBuilder.create().setContentView(this, R.layout.crop_select_layout).setAnimationStyle(R.style.TopPopAnim).setOnViewCreated((v, popupBuilder) -> {
            bindCropPopup(item, index, v, popupBuilder);
        }).setFocusable(true).build();
        cropPopup.showAt(view, 3, 0, 0, -DensityUtils.dpToPx(this, 40.0F));
    }

    private void showExitDialog() {
        new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String input) {
                finish();
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.EXIT, false).show();
    }

    private void showExportDialog(String codeId) {
        InputDialogBuilder inputDialogBuilder = new InputDialogBuilder(this);
        inputDialogBuilder.build();
        inputDialogBuilder.setCancelable(false);
        inputDialogBuilder.setNegButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialogBuilder.dismiss();
            }
        });
        // The ad path applies only after a first export and once the time stored under
        // isOutOfExportTime is reported expired. The ad label and VIP button also require ads to
        // be enabled.
        final boolean isNotFirstExport = ConfigStore.getInstance().getBoolean("isNotFirstExport");
        final boolean isOutOfExportTime = KeyboardUtils.isExpired("isOutOfExportTime");
        final boolean isShowRewardVideoAd = isNotFirstExport && isOutOfExportTime && isAdEnabled();
        if (isShowRewardVideoAd) {
            inputDialogBuilder.setVipButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-out user is sent to login. A logged-in user who is not VIP is sent
                    // to the purchase screen.
                    if (!isLoggedIn()) {
                        login(true);
                    } else {
                        if (!UserSession.getInstance().isVip()) {
                            showVipPurchase("PagTemplate");
                        }
                    }
                }
            });
        }
        inputDialogBuilder.setPosButton(isShowRewardVideoAd ? getResources().getString(R.string.ad_export) : getResources().getString(R.string.me_output), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNotFirstExport && isOutOfExportTime) {
                    inputDialogBuilder.dismiss();
                    // After the ad, the current time is stored as the new start of the export
                    // window, and the export itself runs only when the ad is closed.
                    showRewardAd(new RewardCallback() {
                        @Override
                        public void onRewardVerified(@Nullable Object data) {
                            ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                        }

                        @Override
                        public void onRewardClosed() {
                            stopPlayback();
                            ConfigStore.getInstance().putLong("isOutOfExportTime", System.currentTimeMillis());
                        }
                    }, TextUtils.isEmpty(codeId) ? getResources().getString(R.string.tt_ad_codeId_export) : codeId);
                } else {
                    // The first export skips the ad, records that it happened and exports at once.
                    inputDialogBuilder.dismiss();
                    ConfigStore.getInstance().putBoolean("isNotFirstExport", true);
                    stopPlayback();
                }
            }
        });
        inputDialogBuilder.setCanceledOnTouchOutside(false);
        inputDialogBuilder.setTitleText(getResources().getString(R.string.title_output_name2));
        inputDialogBuilder.show();
    }

    /**
     * After stop, a MediaPlayer must be reset and given its source again before it can be prepared
     * and started. This restarts the music from the beginning on each animation loop, and prepare
     * runs synchronously on the calling thread.
     */
    private void restartMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.reset();
                musicPlayer.setDataSource(musicPath);
                musicPlayer.setLooping(true);
                musicPlayer.prepare();
                musicPlayer.start();
            } catch (IOException e) {
                Logger.error(tag, e);
            }
        }
    }

    private void startProgressUpdater() {
        if (progressUpdaterStarted) {
            return;
        }
        progressUpdaterStarted = true;
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread until the activity is destroyed. While playback is
                // on, it posts an update of the current-time label about every 10 ms.
                while (!isDestroyed()) {
                    try {
                        if (!isPaused) {
                            Thread.sleep(10);
                            MainHandler.getInstance().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (pagView == null) {
                                        return;
                                    }
                                    if (!isVideoPlaying) {
                                        double progress = pagView.getProgress();
                                        // Progress is a fraction of the duration. Example: 0.25 of
                                        // 12,000,000 microseconds is 3,000,000, shown as 3000 ms.
                                        double total = progress * pagView.duration();
                                        tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(((long) total) / 1000));
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        Logger.error(tag, e);
                    }
                }
            }
        });
    }

    /**
     * Decides the editing UI from the file's image and text slots. With only one kind, the
     * matching list is shown directly; with both, an action row is built to switch between them.
     */
    private void setupBottomActions(PAGFile composition) {
        try {
            int imgCount = composition.numImages();
            int textCount = composition.numTexts();
            List<VevEditorBean> actionBeans = new ArrayList<>();
            if (imgCount > 0) {
                actionBeans.add(VevEditBean.getInstance().getPageImgVevBean(this));
                // setupImageItems makes one empty slot item per image slot in the file.
                setupImageItems(composition);
            }
            if (textCount > 0) {
                actionBeans.add(VevEditBean.getInstance().getPageTextVevBean(this));
                // Text slots make the file available to the text editor and reveal the text
                // button.
                addPagFile(composition);
            }
            if (actionBeans.size() <= 1) {
                rlBottomActionSame.setVisibility(View.GONE);
                if (imgCount > 0) {
                    rvImgs.setVisibility(View.VISIBLE);
                    rvTexts.setVisibility(View.GONE);
                } else {
                    rvTexts.setVisibility(View.VISIBLE);
                    rvImgs.setVisibility(View.GONE);
                }
            } else {
                rlBottomActionSame.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                rlBottomActionSame.setLayoutManager(layoutManager);
                // A new adapter is built each time with the image and text actions. Its taps and
                // press dimming behave like the main action row.
                RecyclerAdapter<VevEditorBean> bottomActionEditAdapter = new RecyclerAdapter<VevEditorBean>(this, actionBeans, new int[]{R.layout.item_img_action}) {
                    @Override
                    protected void convert(@NonNull ViewHolder holder, VevEditorBean item) {
                        holder.setText(R.id.tv_action, item.getName());
                        holder.setImageResource(R.id.iv_action_icon, item.getResId());
                        holder.getRootView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onViewClick(view);
                            }
                        });
                        holder.getRootView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        v.setAlpha(0.5f);
                                        if (v.getId() == View.NO_ID) {
                                            MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    v.setAlpha(1f);
                                                }
                                            }, 500);
                                        }
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        v.setAlpha(1f);
                                        break;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                };
                rlBottomActionSame.setAdapter(bottomActionEditAdapter);
            }
            rlBottomActionSame.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(tag, e);
        }


    }

    private void loadPagAnimation() {
        if (pagView == null) {
            return;
        }
        // The file is loaded here only to count image and text slots. setPath loads the copy the
        // view plays, and its composition is the PAGFile that applyImageToComposition and
        // setImagesFromMedia cast.
        PAGFile pagFile = PAGFile.Load(filePath);
        setupBottomActions(pagFile);
        pagView.setRepeatCount(-1);
        pagView.setPath(filePath);
        pagView.setVideoEnabled(true);
        // duration is in microseconds, and dividing by 1000 gives milliseconds for the label.
        tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(pagView.duration() / 1000));
        pagView.addListener(new PAGView.PAGViewListener() {
            @Override
            public void onAnimationStart(PAGView pagView) {
                startProgressUpdater();
            }

            @Override
            public void onAnimationEnd(PAGView pagView) {
            }

            @Override
            public void onAnimationCancel(PAGView pagView) {
            }

            @Override
            public void onAnimationRepeat(PAGView pagView) {
                restartMusic();
            }

            @Override
            public void onAnimationUpdate(PAGView pagView) {
            }
        });
        try {
            // The player is prepared but not started, since togglePlayback starts it. Media passed
            // at launch are applied after the slots exist, because setImagesFromMedia writes into
            // the adapter's items.
            musicPlayer.setDataSource(musicPath);
            musicPlayer.prepare();
            if (medias != null && medias.size() > 0) {
                setImagesFromMedia(medias);
            }
        } catch (IOException e) {
            Logger.error(tag, e);
        }
    }

    private void loadImagesAsync(List<ImageItem> pagImgs, boolean autoPlay) {
        // Does nothing for an empty list, so the loader is shown only when a LayerBuildTask will
        // run and later hide it.
        if (pagImgs == null || pagImgs.size() == 0) {
            return;
        }
        avLoading.show();
        MainHandler.getInstance().runInBackground(new LayerBuildTask(this, pagImgs, autoPlay));
    }

    private void setupImageItems(PAGFile pagFile) {
        try {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rvImgs.setLayoutManager(layoutManager);
            int imgCount = pagFile.numImages();
            List<ImageItem> items = new ArrayList<>();
            for (int i = 0; i < imgCount; i++) {
                items.add(new ImageItem());
            }
            // Example: a file with 20 slots gets 20 items, but the label shows a limit of 15.
            maxImageCount = pagFile.numImages() <= 15 ? pagFile.numImages() : 15;
            imgAdapter.setData(items);
            updateSelectedCount();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void updateSelectedCount() {
        // Counts the items whose path is not empty and shows that count over maxImageCount.
        int selected = 0;
        if (imgAdapter != null) {
            ArrayList<ImageItem> imgItems = imgAdapter.getData();
            for (ImageItem item : imgItems) {
                if (!TextUtils.isEmpty(item.path)) {
                    selected++;
                }
            }
        }
        tvTotal.setText("可选：" + selected + "/" + maxImageCount);
    }

    /**
     * Template mode maps adapter index to built layers. Transition file k shows image k in slot 0
     * and image k+1 in slot 1. So index 0 replaces the opening-credits image and slot 0 of the
     * first transition, and index n>0 replaces slot 1 of transition n-1 and slot 0 of transition n.
     */
    private void applyImageToComposition(int index, ImageItem item, int subIndex) {
        imgAdapter.notifyDataSetChanged();
        if (!isMainPag) {
            // Only items with a path are used, so gaps in the slot list close up and positions in
            // pagImgs can differ from adapter positions.
            List<ImageItem> pagImgs = new ArrayList<>();
            ArrayList<ImageItem> imgItems = imgAdapter.getData();
            for (ImageItem i : imgItems) {
                if (!TextUtils.isEmpty(i.path)) {
                    pagImgs.add(i);
                }
            }
            // No composition yet means nothing has been built, so the whole template is built from
            // the filled items and then played.
            if (pagView.getComposition() == null) {
                loadImagesAsync(pagImgs, true);
            } else {
                // The bounds checks let an index touch only the files that exist. Example: with 3
                // transition files, index 3 updates slot 1 of file 2 and skips the missing file 3.
                if (index > 0) {
                    if (pagBuildBean != null && pagBuildBean.imgPagFiles != null && (index - 1) < pagBuildBean.imgPagFiles.size()) {
                        pagBuildBean.imgPagFiles.get(index - 1).replaceImage(1, PAGImage.FromPath(item.path));
                    }
                    if (pagBuildBean != null && pagBuildBean.imgPagFiles != null && index < pagBuildBean.imgPagFiles.size()) {
                        pagBuildBean.imgPagFiles.get(index).replaceImage(0, PAGImage.FromPath(item.path));
                    }
                } else {
                    if (pagBuildBean != null && pagBuildBean.startPAGFile != null) {
                        pagBuildBean.startPAGFile.replaceImage(0, PAGImage.FromPath(item.path));
                        if (pagBuildBean.imgPagFiles != null && pagBuildBean.imgPagFiles.size() > 0) {
                            pagBuildBean.imgPagFiles.get(0).replaceImage(0, PAGImage.FromPath(item.path));
                        }
                    }
                }
            }
        } else {
            try {
                // In main mode, the image is decoded to a bitmap and placed in slot subIndex of
                // the file that setPath loaded.
                PAGComposition composition = pagView.getComposition();
                if (composition != null) {
                    ((PAGFile) composition).replaceImage(subIndex, decodeImage(item.path));
                }
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        }
    }

    /**
     * Sets only the icon and isPaused and does not stop the view or the music, so the next
     * togglePlayback calls play and start.
     */
    public void pauseVideoIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
        isPaused = true;
    }

    public void playVideoIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
        isPaused = false;
    }

    /**
     * Keeps only files with text layers, each of them once, and shows the text button when one is
     * added. Files without text are ignored.
     */
    private void addPagFile(PAGFile pagFile) {
        if (pagFile == null || pagView == null) {
            return;
        }
        if ((pagFile.numTexts() > 0)) {
            if (addedPagFiles.contains(pagFile)) {
                return;
            } else {
                addedPagFiles.add(pagFile);
                ivText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initPagView() {
        bitmapCache = new LinkedHashMap<>();
        mainQueue = new LinkedBlockingQueue<>();
        workQueue = new LinkedBlockingQueue<>();
        RelativeLayout contentView = findViewById(R.id.background_view);
        pagView = new PAGView(this);
        // The view is 720x1280, the same size as the compositions that CompositionReadyTask makes.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(720, 1280);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pagView.setLayoutParams(layoutParams);
        contentView.addView(pagView);
        if (isMainPag) {
            loadPagAnimation();
        } else {
            loadTemplateAsync();
        }
    }

    private void setImagesFromMedia(ArrayList<LocalMedia> medias) {
        try {
            isVideoPlaying = false;
            rlFuncPics.setVisibility(View.VISIBLE);
            rlFuncVideo.setVisibility(View.GONE);
            if (medias != null && medias.size() > 0) {
                if (pagView == null) {
                    return;
                }
                if (isMainPag) {
                    // Main mode writes into the existing slot items by position, so medias must
                    // not outnumber them. An overflow throws and is logged below, and the slots
                    // already written keep their new images.
                    ArrayList<ImageItem> pagImgs = imgAdapter.getData();
                    for (int i = 0; i < medias.size(); i++) {
                        pagImgs.get(i).path = medias.get(i).getLocalPath();
                        PAGComposition composition = pagView.getComposition();
                        if (composition != null) {
                            ((PAGFile) composition).replaceImage(i, decodeImage(pagImgs.get(i).path));
                        }
                    }
                    imgAdapter.notifyDataSetChanged();
                } else {
                    // Template mode replaces the whole image list with the picked media and starts
                    // building in the background.
                    List<ImageItem> pagImgs = new ArrayList<>();
                    for (int i = 0; i < medias.size(); i++) {
                        ImageItem pagImg = new ImageItem();
                        pagImg.path = medias.get(i).getLocalPath();
                        pagImgs.add(pagImg);
                    }
                    loadImagesAsync(pagImgs, true);
                    imgAdapter.setData(pagImgs);
                }
                updateSelectedCount();
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * LayerBuildTask reads this as the transition slot length in microseconds.
     */
    static long getTransitionThreshold() {
        return MAX_TRANSITION_DURATION;
    }

    private void loadTemplateAsync() {
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder resultBuilder = new StringBuilder();
                    String templatePath = filePath + File.separator + "template.json";
                    File file = new File(templatePath);
                    InputStreamReader reader =
                            new InputStreamReader(new FileInputStream(file));
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String line;
                    // Lines are concatenated with no separator before parsing.
                    while ((line = bufferedReader.readLine()) != null) {
                        resultBuilder.append(line);
                    }
                    bufferedReader.close();
                    reader.close();
                    Gson jsonMapper = new Gson();
                    templateBean = jsonMapper.fromJson(resultBuilder.toString(),
                            TemplateBean.class);
                    MaterialLimitBean limitBean = templateBean.getMaterial_limit();
                    pagBuildBean = new PAGBuildBean();
                    // The maps are created here when the new bean does not provide them, because
                    // LayerBuildTask puts into both.
                    if (pagBuildBean.pagLayerLinkedHashMap == null) {
                        pagBuildBean.pagLayerLinkedHashMap = new LinkedHashMap<>();
                    }
                    if (pagBuildBean.overLayPAGLayerLinkedHashMap == null) {
                        pagBuildBean.overLayPAGLayerLinkedHashMap = new LinkedHashMap<>();
                    }
                    // Example: max_counts 20 becomes 15, and a missing limit or a limit of 0 gives
                    // 15.
                    if (limitBean != null && limitBean.max_counts > 0) {
                        maxImageCount = limitBean.max_counts <= 15 ? limitBean.max_counts : 15;
                    } else {
                        maxImageCount = 15;
                    }
                    List<ImageItem> items = new ArrayList<>();
                    for (int i = 0; i < maxImageCount; i++) {
                        items.add(new ImageItem());
                    }
                    // Adapter and player work is posted to the main thread. Media from launch are
                    // applied there once the empty slots exist.
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            imgAdapter.setData(items);
                            updateSelectedCount();
                            try {
                                musicPlayer.setDataSource(musicPath);
                                musicPlayer.prepare();
                                if (medias != null && medias.size() > 0) {
                                    setImagesFromMedia(medias);
                                }
                            } catch (Exception e) {
                                Logger.error(tag, e);
                            }
                        }
                    });
                    hasVideo = templateBean.getHasVideo() == 1;
                } catch (Exception no) {
                    Logger.error(tag, no);
                    // A read or parse error shows a toast, and templateBean or pagBuildBean may
                    // then stay unset.
                    MainHandler.getInstance().postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            showToast("模版格式出错");
                        }
                    });
                }
            }
        });
    }

    private PAGImage decodeImage(String path) {
        // Returns null when the file cannot be decoded into a bitmap.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return null;
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return PAGImage.FromBitmap(bitmap);
    }

    private void stopPlayback() {
        // Halts the preview and the music, then exports the current composition through
        // VideoExporter with musicPath as the audio and mLiveWindow as its window.
        isPaused = true;
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
        if ((pagView.isPlaying())) {
            pagView.stop();
        }
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
        if (isVideoPlaying) {
            pauseVideoIcon();
        }
        if(pagView == null){
            return;
        }
        new VideoExporter(this, pagView.getComposition()).startExport("test",musicPath,mLiveWindow);
    }

    private void togglePlayback() {
        // Flips isPaused and keeps the icon, the PAGView and the music player in step. The music
        // resumes from where it was paused.
        try {
            if(pagView == null){
                return;
            }
            if (isPaused) {
                isPaused = false;
                ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
                pagView.play();
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
                if (isVideoPlaying) {
                    playVideoIcon();
                }
            } else {
                isPaused = true;
                ivVideoPlay.setImageResource(R.drawable.icon_video_play);
                if ((pagView.isPlaying())) {
                    pagView.stop();
                }
                if (musicPlayer != null) {
                    musicPlayer.pause();
                }
                if (isVideoPlaying) {
                    pauseVideoIcon();
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * These static helpers give the package's callback and task classes access to private state
     * and methods.
     */
    static MediaPlayer getMusicPlayer(PagTemplateActivity activity) {
        return activity.musicPlayer;
    }

    static boolean isPaused(PagTemplateActivity activity) {
        return activity.isPaused;
    }

    static PAGBuildBean getPagBuildBean(PagTemplateActivity activity) {
        return activity.pagBuildBean;
    }

    static PAGView getPagView(PagTemplateActivity activity) {
        return activity.pagView;
    }

    static PopupBuilder getCropPopup(PagTemplateActivity activity) {
        return activity.cropPopup;
    }

    static TemplateBean getTemplateBean(PagTemplateActivity activity) {
        return activity.templateBean;
    }

    static void setClickedSubIndex(PagTemplateActivity activity, int index) {
        activity.clickedSubIndex = index;
    }

    static void setClickedIndex(PagTemplateActivity activity, int index) {
        activity.clickedIndex = index;
    }

    static void setPendingImageItem(PagTemplateActivity activity, ImageItem item) {
        activity.pendingImageItem = item;
    }

    static void addPagFileTo(PagTemplateActivity activity, PAGFile pagFile) {
        activity.addPagFile(pagFile);
    }

    static void togglePlaybackOf(PagTemplateActivity activity) {
        activity.togglePlayback();
    }

    static void restartMusicOf(PagTemplateActivity activity) {
        activity.restartMusic();
    }

    static void applyImageAt(PagTemplateActivity activity, int index, ImageItem item, int subIndex) {
        activity.applyImageToComposition(index, item, subIndex);
    }

    static void startProgressUpdaterOf(PagTemplateActivity activity) {
        activity.startProgressUpdater();
    }

    /**
     * An empty path marks an unfilled slot. When isBitmap is true, LayerBuildTask uses bitmap
     * instead of path, and each instance holds a reference to its activity.
     */
    public class ImageItem {
        public String path = "";
        public boolean isBitmap = false;
        public Bitmap bitmap;
    }
}
