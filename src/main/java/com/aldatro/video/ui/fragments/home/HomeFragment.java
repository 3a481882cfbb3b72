/*
 * Home screen of the video editor: it shows a paged grid of tool cells, a horizontal list of saved
 * drafts and a promotion animation, and sends each tap to another screen by an ARouter path. Tool
 * taps arrive in onToolClick, which usually opens a media picker first. It then either builds a
 * composition, saves it and opens an editor on its directory, or puts the picked paths in a static
 * field of the target activity before navigating. Picks that feed a popup are kept in pendingMedia
 * or pendingCompressMedia, so the picker callback must run before the popup callback reads them.
 * Drafts load from preferences on a background thread and are posted back to the main thread, and
 * base-class events refresh the VIP icon, banner, drafts and tool grid.
 */
package com.aldatro.video.ui.fragments.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alibaba.android.arouter.launcher.ARouter;

import com.airbnb.lottie.LottieAnimationView;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.adapter.MyViewPagerAdapter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.AllTemplateBean;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.CanParticipateActivityResponse;
import com.aldatro.video.model.CompressPopBean;
import com.aldatro.video.model.JumpEvent;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.model.RefreshLoginSuccessRelatedViewEvent;
import com.aldatro.video.model.RefreshPaySuccessRelatedViewEvent;
import com.aldatro.video.model.ReloadHomeToolsEvent;
import com.aldatro.video.model.ToolCell;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.ui.edit.VEditorActivity;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.puzzle.PuzzleUtils;
import com.aldatro.video.ui.edit.puzzle2.PuzzleLongActivity;
import com.aldatro.video.ui.musicalbum.MusicAlbumActivity;
import com.aldatro.video.ui.quickshear.QuickShearActivity;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.SplitPeopleDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.umeng.analytics.MobclickAgent;
import com.widget.GXViewPagerIndicator;

import hms.HmsAudioEditor;
import hms.ImageSegmenter;

import date.DateUtils;
import display.DensityUtils;

import config.ConfigStore;

import com.bumptech.glide.request.RequestOptions;

import app.editor2.CompositionHistory;
import app.editor2.ConvertFileManager;
import app.editor2.CropUtils;
import app.editor2.MediaRatioHelper;
import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;

import org.greenrobot.eventbus.EventBus;

import com.bumptech.glide.request.target.SimpleTarget;

import app.file.FileUtil;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import log.Logger;

import app.login.OneClickLoginManager;

import media.MediaFileUtils;
import media.VideoSegmenter;

import request.RequestParams;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import picker.CropConfig;

import app.popup.AudioFormatPopup;
import app.popup.CompressPopup;
import app.popup.DurationPopup;
import app.popup.GifTypePopup;

import app.puzzle.PuzzleLayoutPopup;
import puzzle.PuzzleLayouts;

import app.ui.tools.ActivityResponseListener;
import app.ui.tools.ToolCellAdapter;

import util.ClickDebounceUtil;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.StatusBarUtils;
import util.UserSession;

/**
 * Lint on resource ids in switch statements is suppressed because onViewClick switches on R.id
 * values.
 */
@SuppressLint("NonConstantResourceId")
public class HomeFragment extends JFTBaseFragment implements ToolCellAdapter.OnToolClickListener {

    /**
     * Created in onCreateView and released in onDestroyView; after unbind the bound view fields
     * below are cleared, which is why later callbacks check some of them for null.
     */
    private Unbinder unbinder;

    @BindView(R.id.iv_vip)
    ImageView ivVip;
    @BindView(R.id.iv_logo)
    ImageView ivLogo;
    @BindView(R.id.ll_chuangzuo)
    View llChuangzuo;
    @BindView(R.id.rv_drafts)
    RecyclerView rvDrafts;
    @BindView(R.id.ll_caogao)
    LinearLayout llDaogao;
    @BindView(R.id.tv_drafts_size)
    TextView tvDraftsSize;
    @BindView(R.id.indicator)
    GXViewPagerIndicator indicator;
    @BindView(R.id.rv_grid)
    ViewPager vpGrid;

    /**
     * Built once in initDraftsList and refilled by updateDrafts on every drafts refresh.
     */
    private RecyclerAdapter<AllTemplateBean.TemplateItem> draftsAdapter;
    @BindView(R.id.iv_arrow_right)
    ImageView ivArrowRight;
    /**
     * Starts as an empty list rather than null so the equals check in populateToolPages works on
     * its first call.
     */
    private List<ToolCell> toolCells = Collections.emptyList();

    @BindView(R.id.animationView)
    LottieAnimationView animationView;

    /**
     * Popup created in initPresenters; its callback exportAudioByIndex reads pendingMedia, which
     * the tool-7 picker sets just before showing it.
     */
    private GifTypePopup templateGridAdapter;
    /**
     * Set by the tool-7 video picker and read later by exportAudioByIndex; it stays null until the
     * first pick.
     */
    private LocalMedia pendingMedia;
    /**
     * Rebuilt on each image-to-video pick so its listeners capture that pick's paths.
     */
    private DurationPopup templatePopup;
    /**
     * Shown after the tool-5 picker stores pendingCompressMedia; its callback compressVideo passes
     * that stored media on.
     */
    private CompressPopup draftsPopup;
    /**
     * Holds the last video chosen for compression until the compress popup reports its settings.
     */
    private LocalMedia pendingCompressMedia;
    @Override
    public void initViews(View... contentViews) {
        super.initViews(contentViews);
        setStatusBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());

        ViewUtils.addClickEffect(llChuangzuo);
    }

    @Override
    public View createContentView() {
        // Inflates with no parent; the base class places the returned view into the screen.
        return getLayoutInflater().inflate(R.layout.fragment_home, null);
    }

    @Override
    public void initData() {
        // The base setup runs before the views are configured, so any state it prepares is ready.
        super.initData();
        // The arrow tint needs resources from an attached context, so it is skipped while the
        // fragment has none.
        if (getContext() != null) {
            KeyboardUtils.tintDrawable(ivArrowRight.getDrawable(), getResources().getColorStateList(R.color.color6b6b6b));
        }

        // Sets up the audio editor's key here so it is ready before tool 33 opens the editor from
        // onActivityResult.
        HmsAudioEditor.getInstance().initApiKey();

        // Popups must exist before any tool click can show them, so they are built before the tool
        // grid is filled.
        initPresenters();
        populateToolPages();
        initDraftsList();
        refreshActivityBanner();
    }

    private void initDraftsList() {
        // Drafts scroll sideways in one row.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.HORIZONTAL);
        rvDrafts.setLayoutManager(manager);
        // Each row is bound by convert from one draft item; the adapter's data comes from
        // updateDrafts.
        draftsAdapter = new RecyclerAdapter<AllTemplateBean.TemplateItem>(getActivity(), new int[]{R.layout.cz_drafts_layout}) {
            @Override
            protected void convert(ViewHolder holder, AllTemplateBean.TemplateItem item) {
                // Type 0 drafts get no label: getTypeLabel returns an empty string for them and
                // the label view is hidden.
                holder.setVisible(R.id.iv_book_title, item.type != 0);
                holder.setText(R.id.iv_book_title, getTypeLabel(item.type));

                // The time-based signature gives each load a new cache key and disk caching is
                // off, so a thumbnail rewritten under the same path is fetched again instead of
                // being served from an older cache entry.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.img_default)
                        .error(R.drawable.img_default)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .signature(new ObjectKey(System.currentTimeMillis())).diskCacheStrategy(DiskCacheStrategy.NONE);
                // Loads into the holder's thumbnail view through a custom target rather than into
                // the view directly, setting the drawable once Glide delivers it.
                Glide.with(HomeFragment.this.getContext()).load(item.thumbnailImg).apply(options).into(new SimpleTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        ((ImageView) holder.getView(R.id.riv_thumbnail)).setImageDrawable(resource);
                    }

                });
                // Label reads "updated at" followed by the formatted creation time, where
                // createTime is used as epoch milliseconds by java.util.Date.
                holder.setText(R.id.tv_time, "" + "更新于" + DateUtils.format(new Date(item.createTime)));
                holder.getConvertView().setOnClickListener(v -> {
                    // Passes the click to onViewClick first so the base class click handling runs;
                    // the switch in onViewClick ignores ids it does not list.
                    HomeFragment.this.onViewClick(v);
                    // Draft type picks the editor screen; each route receives the draft folder,
                    // under a key that differs by screen. Types with no case here, such as 6, do
                    // nothing.
                    switch (item.type) {
                        case 0:
                            ARouter.getInstance().build("/ui/edit/ActivityVEditor").withString("type_template_file", item.templateFolder).navigation();
                            break;
                        case 1:
                            ARouter.getInstance().build("/ui/edit/BookEditorActivity").withString("type_template_file", item.templateFolder).navigation();
                            break;
                        case 2:
                            ARouter.getInstance().build("/ui/edit/ActivityPuzzle").withString("type_template_file", item.templateFolder).navigation();
                            break;
                        case 4:
                            // Type 4 drafts need a logged-in user: without one the login flow
                            // starts and navigation is skipped; if the activity is null the draft
                            // opens anyway.
                            JFTBaseActivity act = (JFTBaseActivity) HomeFragment.this.getActivity();
                            if (act != null && !act.isLoggedIn()) {
                                act.login(false);
                                break;
                            }
                            ARouter.getInstance().build("/ui/textVideo/TextVideoEditActivity")
                                    .withBoolean("isFromDraft", true)
                                    .withString("templateFolder", item.templateFolder)
                                    .navigation();
                            break;
                        case 3:
                            ARouter.getInstance().build("/ui/musicalbum/MusicAlbumActivity")
                                    .withString("templateFolder", item.templateFolder)
                                    .navigation();
                            break;
                        case 5:
                            ARouter.getInstance().build("/ui/edit/ActivityPuzzleImg")
                                    .withString("type_template_file", item.templateFolder)
                                    .navigation();
                            break;
                    }
                });
            }

            // Maps draft types to their display labels; type 0 and unknown types get an empty
            // string, matching the hidden label for type 0.
            private String getTypeLabel(int type) {
                switch (type) {
                    case 1:
                        return "书单视频";
                    case 2:
                        return "视频拼图";
                    case 4:
                        return "文字成片";
                    case 3:
                        return "音乐相册";
                    case 5:
                        return "图片拼接";
                    default:
                        return "";
                }
            }
        };
        rvDrafts.setAdapter(draftsAdapter);
    }

    private void initPresenters() {

        // Both popups report back through method references: the GIF popup to exportAudioByIndex
        // and the compress popup to compressVideo.
        templateGridAdapter = new GifTypePopup(getContext(), this::exportAudioByIndex);
        draftsPopup = new CompressPopup(getContext(), this::compressVideo);
    }

    @Override
    public void handEvent(BaseEvent event) {
        // Base handling runs first; each event type then refreshes only the parts of the screen it
        // affects.
        super.handEvent(event);
        if (event instanceof RefreshPaySuccessRelatedViewEvent) {
            // The VIP badge is shown to users who are not VIP and hidden for VIP users.
            ivVip.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
            refreshActivityBanner();
            // Only a payment event triggers the segment check, after the banner is refreshed.
            checkSegmentVip();
        } else if (event instanceof RefreshLoginSuccessRelatedViewEvent) {
            ivVip.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
            refreshActivityBanner();
        } else if (event instanceof RefreshDrafts) {
            refreshDrafts();
        } else if (event instanceof ReloadHomeToolsEvent) {
            populateToolPages();
        }
    }

    private void populateToolPages() {
        // Rebuilds the pager only when the tool list differs from the one shown, so repeated
        // reload events with an unchanged list leave the current pages in place.
        List<ToolCell> next = VevEditBean.getInstance().getMainDefaultToolCells(getContext());
        if (this.toolCells.equals(next)) {
            return;
        }

        this.toolCells = next;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<View> views = new ArrayList<>();
        // A page holds three rows of the configured column count; for example, with 4 columns a
        // page holds 12 cells, and 25 tools give ceil(25 / 12) = 3 pages.
        final int toolCellCountInOnePage = getResources().getInteger(R.integer.HomePageHeaderColumn) * 3;
        for (int index = 0; index < Math.ceil(next.size() * 1.0 / toolCellCountInOnePage); index++) {
            // Each grid receives the whole list plus its page index, and ToolCellAdapter picks
            // that page's slice itself.
            int page = index;
            // Inflated with the pager as parent but not attached, so the grid gets the pager's
            // layout params while MyViewPagerAdapter controls when it is added.
            GridView gridView = (GridView) inflater.inflate(R.layout.item_viewpager, vpGrid, false);
            gridView.setAdapter(new ToolCellAdapter(getContext(), next, page, this));
            views.add(gridView);
        }
        vpGrid.setAdapter(new MyViewPagerAdapter(views));

        // Pager height is fixed at 307 dp converted to pixels, with 10 dp margins on the left and
        // right.
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 307, getResources().getDisplayMetrics()));
        int margin = DensityUtils.dpToPx(JFTBaseApplication.instance, 10.0F);
        lp.setMargins(margin, 0, margin, 0);
        vpGrid.setLayoutParams(lp);
        // The indicator is bound after the new adapter is set so it counts the rebuilt pages.
        indicator.setUpWidthViewPager(vpGrid);
    }

    @Override
    public void onToolClick(View view, ToolCell tool) {
        // Fast repeated taps on the same view id are dropped before anything is recorded or
        // opened.
        if (ClickDebounceUtil.isFastClick(view.getId())) {
            return;
        }
        int type = tool.type;
        // Usage of the tool type is recorded before dispatch, so a tap counts even if the user
        // later cancels a picker.
        VevEditBean.getInstance().statisticsFunc(getContext(), type);
        switch (type) {
            case 1:
                showImgToVideo();
                break;
            case 5:
                // Picks one video without compression; the compress popup is shown only when a
                // video was actually chosen, so compressVideo always has pendingCompressMedia from
                // this pick.
                ScreenUtils.openVideoPickerNoCompressPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (result != null && result.size() > 0) {
                            pendingCompressMedia = result.get(0);
                            draftsPopup.showAtBottom(R.layout.activity_veditor);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 6:
                // The format chosen in the popup is passed to exportAudioFile.
                new AudioFormatPopup(getActivity(),
                        this::exportAudioFile).showAtBottom(R.layout.fragment_home);
                break;
            case 7:
                // Sends the analytics event before the picker opens, so a cancelled pick is still
                // counted.
                MobclickAgent.onEventObject(getActivity(), "MAKE_GIF", null);
                ScreenUtils.openVideoPickerNoCompressPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        if (result != null && result.size() > 0) {
                            pendingMedia = result.get(0);
                            // Shown only after pendingMedia is set, which exportAudioByIndex
                            // depends on.
                            templateGridAdapter.showAtBottom(R.layout.activity_veditor);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 11:
                // With the record-audio permission already granted the history screen opens at
                // once; otherwise checkPermissions shows the rationale message and runs
                // openRecorderHistory if the request succeeds.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    checkPermissions("音频录制需要打开录音权限，永久拒绝需要手动开启！",
                            () -> openRecorderHistory(),
                            Manifest.permission.RECORD_AUDIO);
                } else {
                    ARouter.getInstance().build("/ui/func/VideoRecorderHistoryActivity").navigation();
                }
                break;
            case 12:
                openPickedVideo("/ui/other/ExtractImgActivity", 1);
                break;
            case 13:
                ARouter.getInstance().build("/ui/img/SignActivity").navigation();
                break;
            case 17:
                // Picks a single image and hands it to SegmentPickListener for segmentation.
                ScreenUtils.openSingleImagePickerPermission(getActivity(), 1, new SegmentPickListener());
                break;
            case 18:
                ARouter.getInstance().build("/ui/HWImageEditRenderActivity").navigation(getActivity());
                break;
            case 20:
                ARouter.getInstance().build("/ui/same/FaceMagicActivity").navigation();
                break;
            case 21:
                ARouter.getInstance().build("/ui/same/MultTextAudioActivity").navigation();
                break;
            case 22:
                ARouter.getInstance().build("/ui/same/AudioTextActivity").navigation();
                break;
            case 23:
                ARouter.getInstance().build("/ui/same/ImageEffectsActivity").navigation();
                break;
            case 24:
                ARouter.getInstance().build("/ui/book/BookTemplateActivity").navigation();
                break;
            // 文案提词器
            case 25:
                ARouter.getInstance().build("/ui/teleprompter/TeleprompterActivity").withBoolean("Flag_open_camera", true).navigation();
                break;
            case 26:
                pickImageToCrop();
                break;
            case 27:
                openResultPicker();
                break;
            case 28:
                ScreenUtils.openVideoPickerNoCompressPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> list) {
                        if (list != null && list.size() > 0) {
                            // Segments the real file path of the first picked video; nothing
                            // further happens here with the result.
                            VideoSegmenter.getInstance().segmentVideo(list.get(0).getRealPath());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 29:
                pickImageForFix();
                break;
            case 30:
                pickFaceMaskVideo();
                break;
            case 31:
                new PuzzleLayoutPopup(getActivity(),
                        this::openPuzzleFromRects)
                        .showAtBottom(R.layout.fragment_home);
                break;
            case 32:
                // Allows any number of picks of any media type; the local paths go to
                // MusicAlbumActivity through its static field, which must be set before
                // navigating.
                ScreenUtils.openAllPickerNoCompressPermission(getActivity(), Integer.MAX_VALUE, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            ArrayList<String> paths = new ArrayList<>();
                            for (LocalMedia localMedia : result) {
                                paths.add(localMedia.getLocalPath());
                            }
                            MusicAlbumActivity.selectedPaths = paths;
                            ARouter.getInstance().build("/ui/musicalbum/MusicAlbumActivity").navigation();
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 33:
                selectAudio();
                break;
            case 34:
                ARouter.getInstance().build("/ui/script/WordScriptActivity").navigation();
                break;
            case 35:
                ARouter.getInstance().build("/ui/textVideo/TextVideoActivity").navigation();
                break;
            case 36:
                // Asks for legacy storage and the newer per-type media read permissions together,
                // so one request covers both older and newer platform versions, then opens the
                // image puzzle.
                checkPermissions("该功能需要打开用户存储权限用于存储结果数据，永久拒绝需要手动开启！",
                        this::openPuzzleImage,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO);
                break;
            case 37:
                mosaicFromPick();
                break;
            case 38: {
                // Non-VIP users get three quick-cut uses: counts 0, 1 and 2 pass the check below
                // and count 3 fails it, while VIP users skip the check.
                ConfigStore api = new ConfigStore();
                if (!UserSession.getInstance().isVip() && api.getInt("quick_shear_times_key") > 2) {
                    showToast("试用次数已用完，请升级VIP后无限使用");
                    return;
                }
                ScreenUtils.openVideoPickerNoCompressPermission(getActivity(), Integer.MAX_VALUE, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            ArrayList<String> paths = new ArrayList<>();
                            for (LocalMedia localMedia : result) {
                                paths.add(localMedia.getLocalPath());
                            }
                            // The counter rises only when the picker returns a result, so
                            // cancelling the picker does not use up a trial.
                            api.putInt("quick_shear_times_key", api.getInt("quick_shear_times_key") + 1);
                            // The target screen reads its paths from this static field, so it is
                            // set before navigation; the activity is started for a result with the
                            // request code QuickShearActivity defines.
                            QuickShearActivity.pendingPaths = paths;
                            ARouter.getInstance().build("/ui/quickshear/QuickShearActivity").navigation(getActivity(), QuickShearActivity.requestCodeEdit);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            }
            case 39:
                openVideoEditorFromPick();
                break;
            case 40:
                ARouter.getInstance().build("/ui/func/AIDrawActivity").navigation();
                break;
            case 41:
                // Picks up to nine items with cropping turned off by disableCrop, then hands the
                // local paths to PuzzleLongActivity through its static field.
                ScreenUtils.openPickerWithConfigPermission(getActivity(), 9, true, HomeFragment::disableCrop,
                        new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(List<LocalMedia> list) {
                                try {
                                    ArrayList<String> paths = new ArrayList<>();
                                    for (LocalMedia localMedia : list) {
                                        paths.add(localMedia.getLocalPath());
                                    }
                                    PuzzleLongActivity.pendingPaths = paths;
                                    ARouter.getInstance().build("/ui/func/PuzzleLongActivity").navigation();
                                } catch (Exception e) {
                                    Logger.error(TAG, e);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                break;
            case 42:
                ARouter.getInstance().build("/ui/func/AudioAccompanyActivity").navigation();
                break;
            default:
                break;
        }
    }

    /**
     * Used as the picker's config hook for the long puzzle so picked items skip the crop step.
     */
    private static void disableCrop(CropConfig config) {
        config.setCropEnabled(false);
    }

    private void openResultPicker() {
        // The result for request code 10010 goes to the hosting activity, not to this fragment's
        // onActivityResult.
        ScreenUtils.openPickerForResult((JFTBaseActivity) getActivity(), 10010);
    }

    private void openPuzzleFromRects(Rect[][] rects) {
        // Builds a puzzle composition from the chosen layout's rectangles and saves it before
        // opening the puzzle editor on its folder, so the editor finds it on disk.
        TemplateMediaAssetsComposition composition = PuzzleUtils.createComposition((JFTBaseActivity) getActivity(), rects);
        CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
        ARouter.getInstance().build("/ui/edit/ActivityPuzzle").withString("type_template_file", composition.editorDirectory).navigation();
    }

    /**
     * Opens a video picker and sends the first picked video's local path, under the key videoUrl,
     * to the given route; the route argument names one screen but any route path works.
     */
    private void openPickedVideo(String logoAnimationActivity, int maxCount) {
        ScreenUtils.openVideoPickerPermission(getActivity(), maxCount, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && result.size() > 0) {
                    String path = result.get(0).getLocalPath();
                    ARouter.getInstance().build(logoAnimationActivity).withString("videoUrl", path).navigation();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Builds a one-video composition from the pick and opens the video editor on it with initial
     * tool 109 selected.
     */
    private void openVideoEditorFromPick() {
        ScreenUtils.openVideoPickerPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && result.size() > 0) {
                    String path = result.get(0).getLocalPath();
                    // Clip range runs from zero to the video length in seconds; for example a
                    // duration of 12500 becomes 12.5.
                    MediaAsset asset = new MediaAsset(path, new TimeRange((double) 0, result.get(0).getDuration() / 1000.0F), null);
                    asset.setOriginPath(result.get(0).getRealPath());

                    // The composition gets a fresh temporary folder, which becomes its editor
                    // directory.
                    TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
                    // Without a known size no aspect ratio can be computed, so the pick is dropped
                    // and the editor is not opened.
                    if (asset.getDimension() == null) {
                        return;
                    }
                    // The canvas takes the video's own aspect ratio; for example 1920 x 1080 gives
                    // about 1.778.
                    composition.customRatio = (float) asset.getDimension().getWidth() / asset.getDimension().getHeight();
                    composition.getAssets().add(asset);
                    // Saved before navigating because the editor loads the composition from its
                    // folder.
                    CompositionHistory.Companion.getInstance().saveComposition(composition, null, false);
                    ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                            .withString("type_template_file", composition.editorDirectory)
                            .withInt("tools_init_selected", 109)
                            .navigation();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Same setup as openVideoEditorFromPick, plus a face-mask effect covering the whole clip, then
     * opens the editor with initial tool 25 selected.
     */
    private void pickFaceMaskVideo() {
        ScreenUtils.openVideoPickerPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && result.size() > 0) {
                    String path = result.get(0).getLocalPath();
                    MediaAsset asset = new MediaAsset(path, new TimeRange((double) 0, result.get(0).getDuration() / 1000.0F), null);
                    asset.setOriginPath(result.get(0).getRealPath());

                    TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
                    if (asset.getDimension() == null) {
                        return;
                    }
                    composition.customRatio = (float) asset.getDimension().getWidth() / asset.getDimension().getHeight();
                    composition.getAssets().add(asset);

                    VideoEffects effects = new VideoEffects();
                    effects.faceMask = new VideoEffects.FaceMask(true);
                    // The effect spans from zero to the asset's composited time, so it covers the
                    // whole clip.
                    effects.range = new TimeRange((double) 0, asset.getCompositedTime());
                    effects.type = VideoEffects.EffectsType.faceMask;
                    composition.getEffects().add(effects);
                    CompositionHistory.Companion.getInstance().saveComposition(composition, null, false);
                    ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                            .withString("type_template_file", composition.editorDirectory)
                            .withInt("tools_init_selected", 25)
                            .navigation();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Picks one image and opens the image-fix screen with its local path.
     */
    private void pickImageForFix() {
        ScreenUtils.openSingleImagePickerPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && result.size() > 0) {
                    String path = result.get(0).getLocalPath();
                    ARouter.getInstance().build("/ui/edit/func/ImageFixActivity")
                            .withString("imageUrl", path)
                            .navigation();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void openPuzzleImage() {
        // Builds the composition for a 1 by 1 layout from PuzzleLayouts and opens the image puzzle
        // editor on its folder.
        MediaAssetsComposition composition = PuzzleUtils.createComposition((JFTBaseActivity) getActivity(), PuzzleLayouts.getInstance().getLayout(1, 1));
        ARouter.getInstance().build("/ui/edit/ActivityPuzzleImg").withString("type_template_file", composition.editorDirectory).navigation();
    }

    /**
     * Called by the compress popup with the chosen settings; compresses the video kept in
     * pendingCompressMedia by the tool-5 picker.
     */
    private void compressVideo(CompressPopBean bean, boolean isMute, boolean isCompressChange) {
        ConvertFileManager.getInstance().compressVideo(
                ((JFTBaseActivity) getActivity()), pendingCompressMedia, bean, isMute, isCompressChange);
    }

    /**
     * Picks one video, grabs a frame from its middle, saves it as an image and opens the crop
     * screen on that image with request code 10021.
     */
    private void pickImageToCrop() {
        ScreenUtils.openVideoPickerNoCompressPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    // An empty or null result makes this throw, and the catch below logs it.
                    LocalMedia localMedia = result.get(0);
                    NvsAVFileInfo info = ViewUtils.getAVFileInfo(localMedia.getRealPath());
                    // A file the media info reader cannot parse returns null, so the user is told
                    // the format is unsupported and asked to choose again.
                    if (info == null) {
                        showToast("视频格式不支持，请重新选择");
                        return;
                    }
                    // The loading indicator is shown before the background work and hidden on the
                    // main thread when it ends.
                    showLoadingAsync(TimelineEditHandler.LoadingType.NONE);
                    JFTBaseApplication.instance.getExecutor().execute(() -> {
                        // Frame extraction and file writing run on the app executor to keep them
                        // off the main thread; the frame is taken at half the reported duration.
                        String imgPathResult = FileUtil.saveBitmapToImgsDir(
                                MediaFileUtils.getFrameBitmap(localMedia.getRealPath(), info.getDuration() / 2), "crop_img");
                        String imgPath = FileUtil.getTmpDownloadDir() + "imgs/crop_img" + "imgPathResult.jpg";
                        MainHandler.getInstance().postOnMain(() -> {
                            hideLoadingAsync();
                            // The fragment may have left its activity while the frame was being
                            // saved, so the crop starts only if an activity is still attached.
                            if (getActivity() != null) {
                                CropUtils.Companion cropUtils = CropUtils.Companion;
                                // Records the source video path in CropUtils before the crop
                                // starts.
                                cropUtils.setCurrentPath(localMedia.getRealPath());
                                cropUtils.startCrop(getActivity(),
                                        imgPathResult,
                                        imgPath,
                                        10021);
                            }
                        });
                    });

                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Static so it can serve as the permission callback in the tool-11 case without holding the
     * fragment.
     */
    private static void openRecorderHistory() {
        ARouter.getInstance().build("/ui/func/VideoRecorderHistoryActivity").navigation();
    }

    private void selectAudio() {
        // Opens the audio picker with its selection settings and a slide-up transition; the chosen
        // audio comes back to onActivityResult under REQUEST_SELECT_AUDIO.
        ARouter.getInstance().build("/ui/editor/AudioSelectActivity").withInt("selectedType", 0)
                .withInt("selectFrom", 1)
                .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                .navigation(getActivity(), REQUEST_SELECT_AUDIO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result carrying code 1008 for the audio request is handled; the file info is read
        // from the audioInfo extra and opened in the audio editor.
        if (requestCode == REQUEST_SELECT_AUDIO && resultCode == 1008) {
            if (data != null) {
                MediaFileUtils.FileInfo audioInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                HmsAudioEditor.getInstance().openEditorWithFile(getContext(), audioInfo);
            }
        }
    }

    private void exportAudioFile(String format) {
        // Extracts audio in the chosen format; ExportResultListener shows the rename dialog on
        // success or a failure message on error.
        ConvertFileManager.extractAudio(((JFTBaseActivity) getActivity()), format, new ExportResultListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the view first and ButterKnife binds the annotated fields to it,
        // so those fields are usable only after this call.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinding after the base teardown releases the bound views so the fragment does not keep
        // them once its view is gone.
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Request code shared by selectAudio and onActivityResult; the two must match for the picked
     * audio to be handled.
     */
    private static final int REQUEST_SELECT_AUDIO = 10012;

    @Override
    @OnClick({R.id.iv_arrow_right, R.id.iv_vip, R.id.ll_chuangzuo, R.id.btn_output,
            R.id.iv_course})
    public void onViewClick(View v) {
        // The base handling runs first for every click, including draft rows passed in from the
        // drafts adapter.
        super.onViewClick(v);
        switch (v.getId()) {
            case R.id.iv_course:
                // Opens the tutorial page in the in-app web screen, with the title meaning
                // "Tutorial".
                ARouter.getInstance().build("/ui/other/WebActivity")
                        .withString("loadUrl", "http://tutorials.example/course/android.html")
                        .withString("title", "教程")
                        .navigation();
                break;
            case R.id.btn_output:
            // The output button and the arrow both post the same jump event for other parts of the
            // app to handle.
            case R.id.iv_arrow_right:
                EventBus.getDefault().post(new JumpEvent(3));
                break;
            case R.id.iv_vip:
                JFTBaseActivity activity = (JFTBaseActivity) getActivity();
                if (activity != null) {
                    // Passes a source label meaning "home page" to the VIP purchase screen.
                    activity.showVipPurchase("首页");
                }
                break;
            case R.id.ll_chuangzuo:
                // Creating a video first asks for storage and media permissions and then opens the
                // mixed media picker.
                requestVideoCreatePermission();
                break;
            default:
                break;
         }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drafts, the VIP badge and the banner are refreshed on each resume so changes made in
        // other screens show up on return.
        refreshDrafts();
        ivVip.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
        refreshActivityBanner();
        // A visible gift animation is restarted on resume because playback does not resume by
        // itself.
        if (animationView != null && animationView.getVisibility() == View.VISIBLE) {
            playGiftAnimation();
        }
    }

    private void checkSegmentVip() {
        // Requests user token info only when the pending flag is set and the user is VIP;
        // otherwise it returns without any network call.
        if (!userManager.isPendingFlagQ()) {
            return;
        }
        if (!userManager.isVip()) {
			return;
		}
		OneClickLoginManager.getInstance().requestUserTokenInfo((JFTBaseActivity) getActivity());
	}

    private void refreshActivityBanner() {
		// Hides the banner and skips the server call unless the user is VIP and neither the closed
		// nor the joined flag is set in ConfigStore.
		if (!userManager.isVip() ||
				ConfigStore.getInstance().getBoolean("activity_closed_20221112") ||
				ConfigStore.getInstance().getBoolean("activity_joined_20221112")) {
			animationView.setVisibility(View.GONE);
			return;
		}

        // Asks the server whether the user can take part; the fragment's activity is given to the
        // response listener.
        templateApi.canParticipateActivity(new RequestParams(false, false,
                new ActivityResponseListener<CanParticipateActivityResponse>((JFTBaseActivity) getActivity()) {
                    @Override
                    protected void onSuccess(CanParticipateActivityResponse response) {
                        // A response without data leaves the banner as it was.
                        if (response.data == null) {
                            return;
                        }
                        // The banner is shown and animated only when the server reports the user
                        // can take part.
                        animationView.setVisibility(response.data.result ? View.VISIBLE : View.GONE);
                        if (response.data.result) {
                            playGiftAnimation();
                        }
                        // This analytics event is sent on every successful response with data,
                        // before any tap on the banner.
                        MobclickAgent.onEvent(HomeFragment.this.getActivity(), "clickJoinVipActivity");
                        // A tap opens the VIP screen with the activity title from this response.
                        animationView.setOnClickListener(
                                v -> ARouter.getInstance().build("/ui/home/VipActivity").withString("activity_name", response.data.title).navigation()
                        );
                    }
                }));
    }

    private void playGiftAnimation() {
        // Loads the Lottie file from assets each time it is called, which resets the animation
        // before it plays.
        animationView.setAnimation("giftbox.json");
        // play in reverse
        animationView.setSpeed(-1f);
        animationView.playAnimation();
    }

    @SuppressLint("SetTextI18n")
    private void refreshDrafts() {
        // Reading drafts from preferences runs in the background; loadDraftsAsync posts the result
        // back to the main thread.
        MainHandler.getInstance().runInBackground(this::loadDraftsAsync);
    }

    /**
     * Handles the single-image pick for tool 17: segments the image, then offers the cut-out in a
     * dialog.
     */
    private class SegmentPickListener implements OnResultCallbackListener<LocalMedia> {

        @Override
        public void onResult(List<LocalMedia> result) {
            if (result != null && result.size() > 0) {

                // Segmentation runs through ImageSegmenter, which calls showSegmentationResult
                // with the result.
                ImageSegmenter.getInstance().loadImageAndSegment(
                        ((JFTBaseActivity) getActivity()),
                        result.get(0).getLocalPath(), this::showSegmentationResult);
            }
        }

        private void showSegmentationResult(MLImageSegmentation result) {
            // The dialog opens only when segmentation produced a foreground; if it did not,
            // nothing is shown.
            if (result.foreground != null) {
                SplitPeopleDialog dialog = new SplitPeopleDialog(getActivity());
                dialog.setAvatar(result.foreground);
                dialog.setListener(new SegmentSaveListener(result));
                dialog.show();
            }
        }

        @Override
        public void onCancel() {

        }

        /**
         * Holds the segmentation result so the dialog's save action can write its foreground
         * bitmap.
         */
        private class SegmentSaveListener implements SplitPeopleDialog.SplitPeopleListener {

            private final MLImageSegmentation segmentation;

            public SegmentSaveListener(MLImageSegmentation segmentation) {
                this.segmentation = segmentation;
            }

            @Override
            public void onDiscard() {
                // Discarding the cut-out opens the licence photo screen.
                ARouter.getInstance().build("/ui/img/LicencePhotoActivity").navigation();
            }

            @Override
            public void save() {
                // Writes the cut-out to the gallery, then shows a message saying it was saved and
                // can be viewed in the album.
                MediaSaver.saveBitmap(getActivity(), segmentation.foreground);
                showToast("保存成功, 请至相册查看");
            }
        }
    }

    private AllTemplateBean loadCachedTemplates() {
        // Drafts are read from the cached template list in preferences; a missing object or item
        // list becomes empty so callers never get null.
        AllTemplateBean all = JFTBaseApplication.instance.getPrefs().getObject("templateAllItem", AllTemplateBean.class);
        if (all == null) {
            all = new AllTemplateBean();
        }
        if (all.items == null) {
            all.items = new ArrayList<>();
        }
        // Type 6 items are removed with the iterator, since removing from the list inside a
        // for-each loop would throw.
        Iterator<AllTemplateBean.TemplateItem> itemIterator = all.items.iterator();
        while (itemIterator.hasNext()) {
            AllTemplateBean.TemplateItem item = itemIterator.next();
            if (item.type == 6) {
                itemIterator.remove();
            }
        }
        return all;
    }

    private void updateDrafts(AllTemplateBean result) {
        // The adapter or layout may be gone if the view was destroyed while the background load
        // ran, so each is checked before use.
        if (draftsAdapter != null) {
            draftsAdapter.setData(result.items);
        }
        if (llDaogao != null) {
            // The drafts section is shown with its count when at least one draft exists and hidden
            // otherwise.
            if (result.items != null && result.items.size() > 0) {
                llDaogao.setVisibility(View.VISIBLE);
                tvDraftsSize.setText("" + result.items.size());
            } else {
                llDaogao.setVisibility(View.GONE);
            }
        }
    }

    private void loadDraftsAsync() {
        // Runs off the main thread; only the view update is posted back to it.
        final AllTemplateBean allTemplateBean = loadCachedTemplates();
        MainHandler.getInstance().postOnMain(() -> updateDrafts(allTemplateBean));
    }

    private class ExportResultListener implements ConvertFileManager.PickCallback {
        @Override
        @SuppressLint("IntentReset")
        public void onSuccess(LocalMedia media, String transcodeFilePath) {
            // On success the user is offered a rename dialog for the output file, then the loading
            // indicator is hidden.
            MediaSaver.showRenameDialog(transcodeFilePath, getActivity());
            hideLoadingAsync();
        }

        @Override
        public void onError(LocalMedia media, String error) {
            // On error a failure message from resources is shown and the loading indicator is
            // hidden, so neither path leaves it on screen.
            showToast(getResources().getString(R.string.me_output_audio_fail));
            hideLoadingAsync();
        }
    }

    /**
     * Handles the create-button picker: wraps each picked item's local and real path and hands the
     * list to VEditorActivity through its static field.
     */
    private class VEditorPickListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(List<LocalMedia> result) {
            try {
                ArrayList<LocalMedia.DeliveryModel> urls = new ArrayList<>();
                for (LocalMedia localMedia : result) {
                    urls.add(new LocalMedia.DeliveryModel(localMedia.getLocalPath(), localMedia.getRealPath()));
                }
                // The editor reads this static list when it opens, so it must be set before
                // navigation.
                VEditorActivity.pendingMedia = urls;
                // The aspect label is taken from the first picked item only; an empty result makes
                // urls.get(0) throw, which the catch logs.
                ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                        .withString("type_radio", MediaRatioHelper.Companion.getAspectLabel(urls.get(0).localPath))
                        .navigation();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Asks for storage and media permissions with a message saying they are needed to save
     * exported work, then runs pickAudioForDelivery.
     */
    private void requestVideoCreatePermission() {
        checkPermissions("视频创作需要存储权限，用于存储导出后的创作结果",
                this::pickAudioForDelivery,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
    }

    private void pickAudioForDelivery() {
        ArrayList<String> list = new ArrayList<>();
        // Opens the mixed picker with an empty pre-selected list, so nothing starts selected;
        // results go to VEditorPickListener.
        ScreenUtils.openAllPickerSelectedWithPermission(getActivity(), list, new VEditorPickListener());
    }

    private void showImgToVideo() {
        // Allows any number of images; a non-empty pick goes on to the duration popup.
        ScreenUtils.openSingleImagePickerPermission(getActivity(), Integer.MAX_VALUE, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && result.size() > 0) {
                    ArrayList<String> paths = new ArrayList<>();
                    for (LocalMedia localMedia : result) {
                        paths.add(localMedia.getLocalPath());
                    }
                    showTemplatePopup(paths);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Empty or null paths return early, so the composition code can read the first asset without
     * checking.
     */
    private void showTemplatePopup(ArrayList<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // A new popup is made for each pick so both callbacks use this pick's paths; a chosen
        // value goes straight to the conversion and a custom choice asks for a frame rate.
        templatePopup = new DurationPopup(getContext(), new DurationPopup.DurationListener() {
            @Override
            public void onDurationSelected(int duration) {
                convertImagesToVideo(paths, duration);
            }

            @Override
            public void onDefine() {
                askFrameRate(paths);
            }
        });
        templatePopup.showAtBottom(R.layout.fragment_home);
    }

    private void exportAudioByIndex(int audioIndex) {
        // Converts the video kept in pendingMedia, passing the index the GIF popup reported.
        ConvertFileManager.getInstance().convertVideo((JFTBaseActivity) getActivity(),
                pendingMedia.getLocalPath(), audioIndex);
    }

    private void askFrameRate(ArrayList<String> paths) {
        // Reads a custom frames-per-second value; empty text, zero, negatives and text that fails
        // to parse all show the same "enter a valid number" message and stop.
        ExitInputDialog dialog = new ExitInputDialog(getContext(), new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String input) {
                try {
                    if (TextUtils.isEmpty(input)) {
                        showToast("请输入合法数字");
                        return;
                    }
                    int step = Integer.parseInt(input);
                    if (step <= 0) {
                        showToast("请输入合法数字");
                        return;
                    }
                    convertImagesToVideo(paths, step);
                } catch (Exception e) {
                    showToast("请输入合法数字");
                }
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        // Title means "frame rate"; the hint asks for the number of frames per second, and the
        // input type opens a numeric keyboard.
        dialog.setTitleCaption("帧率");
        dialog.setContentHint("请输入每秒帧数");
        dialog.setContentInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.show();
    }

    private void convertImagesToVideo(ArrayList<String> paths, int step) {
        try {

            // The composition is written to its own temporary folder, which the editor opens
            // later.
            MediaAssetsComposition desire = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
            //	填充素材
            List<MediaAsset> all = desire.getAssets();
            // Each image lasts one frame, in microseconds; for example step 25 gives 1 / 25 *
            // 1,000,000 = 40,000.
            long frameDuration = (long) (1.0 / step * 1000 * 1000);
            for (String path : paths) {
                MediaAsset asset = new MediaAsset(path, TimeRangeUtil.defaultTimeRange(path), desire.editorDirectory);
                // Every image gets the same range, zero to frameDuration, which replaces the default
                // range built on the line above.
                asset.range = TimeRange.fromMicrosecond(0, frameDuration);

                all.add(asset);
            }

            // The canvas ratio comes from the first image's size as adjusted by the quality
            // setting, and is stored as both the current and the original ratio.
            desire.setOriginCustomRatio(desire.customRatio = desire.quality.applyRatio(desire.getAssets().get(0).getDimension()));
            // Equals 5 * step; for example step 25 gives 125, so the timeline gets wider for
            // shorter frames.
            desire.pixelPerMicrosecondFactor = 5f / (1f / step);
            // The factor is added to the JSON by hand after toJson, so the written file is sure to
            // contain it.
            JsonObject json = (JsonObject) desire.toJson();
            String filePath = FileUtil.joinPaths(desire.editorDirectory, "composition.json");
            json.addProperty("pixelPerMicrosecondFactor", desire.pixelPerMicrosecondFactor);
            // Any composition file already in the folder is deleted before the new one is written.
            if (new File(filePath).exists()) {
                new File(filePath).delete();
            }
            FileUtil.writeStringToFile(filePath, json.toString());

            ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                    .withString("type_template_file", desire.editorDirectory)
                    .navigation();
        } catch (Exception e) {
            // Failures anywhere in the build are logged by message only, and the editor is not
            // opened.
            Logger.log("showImgToVideo", e.getMessage());
        }
    }

    /**
     * Builds a one-video composition with a mosaic layer over the whole clip, then opens the
     * editor with initial tool 25 and second tool 56 selected.
     */
    private void mosaicFromPick() {
        ScreenUtils.openVideoPickerPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && result.size() > 0) {
                    String path = result.get(0).getLocalPath();
                    MediaAsset asset = new MediaAsset(path, new TimeRange((double) 0, result.get(0).getDuration() / 1000.0F), null);
                    asset.setOriginPath(result.get(0).getRealPath());

                    TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
                    if (asset.getDimension() == null) {
                        return;
                    }
                    composition.customRatio = (float) asset.getDimension().getWidth() / asset.getDimension().getHeight();
                    composition.getAssets().add(asset);

                    // The mosaic is a shape asset with no file path, sharing the video's range and
                    // the composition folder.
                    MediaAsset mosaicAsset = new MediaAsset("", new TimeRange((double) 0, result.get(0).getDuration() / 1000.0F), composition.editorDirectory,
                            MediaAsset.AssetType.SHAPE);
                    MosaicLayer mosaicLayer = new MosaicLayer(mosaicAsset, false);
                    // Size values are fractions; landscape video (ratio above 1, such as 1.778)
                    // gets 0.2 by 0.4, while portrait or square gets 0.4 by 0.2.
                    if (composition.customRatio > 1) {
                        mosaicLayer.size = new Point(0.2, 0.4);
                    } else {
                        mosaicLayer.size = new Point(0.4, 0.2);
                    }
                    // The mosaic is stretched 1.5 times horizontally and centred at 65% across and
                    // 75% down.
                    mosaicLayer.asset.metadata.scaleX = 1.5f;
                    mosaicLayer.asset.metadata.center = new Point(0.65, 0.75);
                    composition.mosaics.add(mosaicLayer);

                    // Saved before navigating so the editor loads the composition with the mosaic
                    // already in place.
                    CompositionHistory.Companion.getInstance().saveComposition(composition, null, false);
                    ARouter.getInstance().build("/ui/edit/ActivityVEditor")
                            .withString("type_template_file", composition.editorDirectory)
                            .withInt("tools_init_selected", 25)
                            .withInt("tools_init_second_selected", 56)
                            .navigation();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
