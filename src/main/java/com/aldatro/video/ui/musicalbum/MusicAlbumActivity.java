/*
 * Hosts the music album editor. A background task builds a template composition from the
 * statically passed selectedPaths, and a one-shot layout listener then sizes the preview and
 * builds a TemplateAlignController over it. Four tool panels (template, text, segments, music)
 * swap into displayView and each rebinds to the current player; picking a template discards the
 * text, segment and music panels so they are rebuilt. applyAssets reapplies the chosen template,
 * assets and musicConfig to the shared composition, then reconverts the assets and rebuilds the
 * player through onReadyAssets. Playback callbacks drive the time labels and seek bar, and export
 * of paid templates requires VIP.
 */
package com.aldatro.video.ui.musicalbum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.editor.TemplateAlignController;
import app.editor.TemplatePlaybackController;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DynamicTemplateBean;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.VipTipView;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.LoadingDialog;
import com.meicam.sdk.NvsLiveWindowExt;

import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.Logger;
import media.MediaFileUtils;
import app.file.FileUtil;
import util.HashUtils;
import util.MainHandler;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;
import display.DensityUtils;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/musicalbum/MusicAlbumActivity")
public class MusicAlbumActivity extends JFTBaseActivity implements TemplatePlaybackController.PlaybackListener {

    /**
     * Paths set by the caller before launch and read once in loadProjectAssets, where each becomes
     * a MediaAsset; null or empty leaves the asset list empty.
     */
    public static ArrayList<String> selectedPaths;
    /**
     * Confirming the exit dialog finishes the activity; cancelling keeps the editor open.
     */
    private final ExitInputDialog.InputCallback dialogCallback = new ExitInputDialog.InputCallback() {
        @Override
        public void sure(String text) {
            MusicAlbumActivity.this.finish();
        }

        @Override
        public void cancel() {

        }
    };
    /**
     * Filled from the "templateFolder" intent extra by the generated ARouter injector;
     * loadProjectAssets substitutes a temp directory when it is empty.
     */
    @Autowired
    public String templateFolder;
    /**
     * Template chosen in the template panel; null until the first choice, and applyAssets and
     * custom music import do nothing while it is null.
     */
    private TemplateItem templateBundle;
    private DynamicTemplateBean.DynamicTemplate dynamicTemplate;
    /**
     * Shared composition edited by the panels and rendered by the player; it is created on a
     * background thread, so it is null until loadProjectAssets has run.
     */
    private TemplateMediaAssetsComposition composition;
    private MusicAlbumTemplateView templateView;
    private MusicAlbumAssetsView assetsView;
    private MusicAlbumMusicView musicView;
    private MusicAlbumTextView textView;
    /**
     * Preview and export controller; each onReadyAssets layout pass releases it and replaces it
     * with a new one.
     */
    private TemplateAlignController player;
    private List<MediaAsset> assets = new ArrayList<>();
    /**
     * rlVideo size at its first usable layout; kept afterwards because rlVideo is then resized to
     * the canvas and would report the shrunk size.
     */
    private Size canvasSize;
    /**
     * Panel currently attached to displayView; refreshCurrentView and onActivityResult dispatch on
     * its type.
     */
    private View currentView;
    /**
     * True while the user drags the seek bar: drag changes then seek the player, and playback
     * progress stops moving the bar.
     */
    private boolean seeking = false;
    /**
     * Music choice and trim that persist across applyAssets calls; reset when a new template is
     * picked.
     */
    private MusicConfig musicConfig = new MusicConfig();
    /**
     * Passed to setThemeComposition on the first apply after a template choice, then cleared.
     */
    private boolean firstLoad = true;

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.ll_display_view)
    LinearLayout displayView;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_total_time)
    TextView tvTotalTime;
    @BindView(R.id.seekbar)
    SeekBar seekBar;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    @BindView(R.id.rg_tool)
    RadioGroup toolView;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.vipTipsView)
    VipTipView vipTipsView;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initLoading() {
        super.initLoading();
        // The banner is loaded and then hidden straight away.
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        // Composition building runs off the main thread, so the template panel below is created
        // before it finishes and composition may still be null here.
        JFTBaseApplication.instance.getExecutor().execute(this::loadProjectAssets);
        toolView.setOnCheckedChangeListener(this::onToolChanged);
        ivClose.setOnClickListener(this::onCloseClicked);
        ivVideoPlay.setOnClickListener(this::togglePlay);
        btnOutput.setOnClickListener(this::onExportClicked);
        //设置默认界面
        showTemplateView();
        if (currentView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            displayView.addView(currentView, layoutParams);
        }
        // Progress is a percentage of the timeline, 0 to 100.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes made by updateSeekBar; only drags between start and stop
                // tracking seek the player.
                if (!seeking) {
                    return;
                }
                // Maps percent to timeline time: progress 50 on a 30000 ms timeline seeks to 15000
                // ms, and the label shows 15 seconds.
                long targetMs = (long) (player.timeline.getDuration() * (progress / 100f));
                player.seekTo(targetMs);
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(targetMs / 1000L));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
            }
        });
    }

    private void onReadyAssets() {
        // Player construction waits until rlVideo is laid out with a nonzero size, because the
        // canvas is fitted to that height.
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rlVideo.getHeight() > 0 &&  rlVideo.getWidth() > 0) {
                    // The listener is removed once a usable size arrives, so the resize below
                    // cannot trigger another rebuild from it.
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (null == canvasSize) {
                        canvasSize = new Size(rlVideo.getWidth(), rlVideo.getHeight());
                    }
                    // Width is the full screen width and height the first measured rlVideo height;
                    // the composition fits its canvas into these bounds.
                    Size size = composition.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), canvasSize.getHeight());
                    ViewGroup.LayoutParams pp = rlVideo.getLayoutParams();
                    pp.width = size.getWidth();
                    pp.height = size.getHeight();
                    rlVideo.setLayoutParams(pp);
                    // This path runs again after every asset conversion, so the previous
                    // controller is released before it is replaced.
                    if (null != player) {
                        player.release();
                    }
                    player = new TemplateAlignController(MusicAlbumActivity.this, composition, liveWindow, rlVideo, size);
                    player.setPlaybackListener(MusicAlbumActivity.this);
                    player.setLooping(false);
                    // Font sizes are fitted to the preview size (the video size build() will make) so the first
                    // render uses them.
                    composition.adjustFontSize(player.getPreviewSize());
                    player.build();
                    // Refreshes the VIP tips now that composition exists, then rebinds the visible
                    // panel to the new player.
                    onLoginSuccess();
                    refreshCurrentView();
                }
            }
        });
        // Forces a layout pass so the listener fires even when the view has already been laid out.
        rlVideo.requestLayout();
    }

    /**
     * Each branch detaches the current panel and selects a new one; for an unrecognised id
     * currentView is unchanged, so the panel removed there is added back below.
     */
    private void onToolChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_template: {
                if (currentView != null) {
                    displayView.removeView(currentView);
                }
                showTemplateView();
                break;
            }
            case R.id.rb_text: {
                if (currentView != null) {
                    displayView.removeView(currentView);
                }
                showTextView();
                break;
            }
            case R.id.rb_segment: {
                if (currentView != null) {
                    displayView.removeView(currentView);
                }
                showAssetsView();
                break;
            }
            case R.id.rb_music: {
                if (currentView != null) {
                    displayView.removeView(currentView);
                }
                showMusicView();
                break;
            }
            default:
                if (currentView != null) {
                    displayView.removeView(currentView);
                }
                break;
        }
        if (currentView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            displayView.addView(currentView, layoutParams);
        }
    }

    private void onCloseClicked(View v) {
        showDialog(dialogCallback);
    }

    /**
     * The panel is reused across tab switches and only rebound to the current player; its callback
     * is reinstalled every time.
     */
    private void showAssetsView() {
        if (assetsView == null) {
            assetsView = new MusicAlbumAssetsView(this, assets, composition, player);
        } else {
            assetsView.setEditCallback(player);
        }
        currentView = assetsView;
        assetsView.setCallback(new MusicAlbumAssetsView.AssetsCallback() {
            @Override
            public void onAssetsChanged(List<MediaAsset> list) {
                // The edited list replaces the activity's list, so later reapplies (template pick,
                // music changes) use it.
                assets = list;
                // 设置完参数后重新设置下
                applyAssets(assets);
            }

            @Override
            public void onAssetSelected(MediaAsset asset) {
                // The rebind and reconversion end in onReadyAssets, which builds a fresh player,
                // and then this panel is refreshed against it.
                composition.refreshAllBindAsset();
                handler.post(()->{
                    KeyframeConvertManager.getInstance().convertAssets(MusicAlbumActivity.this, composition, composition.getAssets(), ()->{
                        onReadyAssets();
                        onLoginSuccess();
                        refreshCurrentView();
                    });
                });
            }
        });
    }
    private void showMusicView() {
        if (musicView == null) {
            musicView = new MusicAlbumMusicView(this, musicConfig, composition, player);
            // A reload from the music panel reapplies the whole template with the current assets
            // and musicConfig.
            musicView.setOnReloadCallback(()->{
                applyAssets(assets);
            });
        } else {
            musicView.setEditCallback(player);
        }
        currentView = musicView;
    }
    private void showTextView() {
        if (textView == null) {
            // Works directly on the composition's text entities, which are what the player
            // renders.
            textView = new MusicAlbumTextView(this, composition.videoTextEntities, composition, player);
            textView.setRefreshCallback(()->{
                // After a text edit, the whole timeline plays from the start.
                player.playTimeline(0, player.timeline.getDuration());
            });
        } else {
            textView.setConfig(player);
        }
        currentView = textView;
    }
    private void showTemplateView() {
        if (templateView == null) {
            templateView = new MusicAlbumTemplateView(this, dynamicTemplate == null, assets);
        }
        currentView = templateView;
        // Choosing a template drops the other panels so they are recreated against the reapplied
        // composition, resets music to the template default and marks the next apply as a first
        // load.
        templateView.setCallback((templateItem, data) -> {
            this.templateBundle = templateItem;
            // 重新载入音乐更新其他界面
            textView = null;
            assetsView = null;
            musicView = null;
            musicConfig.reset();
            firstLoad = true;
            applyAssets(data);
        });
    }

    /**
     * Music selection held between reapplies; path is relative to the template root, and trimRange
     * is a fraction of the track from 0 to 1.
     */
    public static class MusicConfig {
        public String path;
        public String name;
        public Range<Float> trimRange;
        public long durationMs;
        public String compositionUri;
        {
            path = "";
            name = "默认音乐";
            trimRange = new Range<Float>(0.0f, 1.0f);
            durationMs = 0;
            compositionUri = "";
        }

        /**
         * For example, durationMs 60000 with trimRange 0.25..0.75 gives a start of 15000 and an
         * end of 45000.
         */
        public long getStartMs() {
            return (long)(durationMs * trimRange.getLower());
        }
        public long getEndMs() {
            return (long)(durationMs * trimRange.getUpper());
        }
        /**
         * Restores the initializer's values; an empty path means applyAssets attaches no custom
         * music.
         */
        public void reset() {
            name = "默认音乐";
            trimRange = new Range<Float>(0.0f, 1.0f);
            path = "";
            compositionUri = "";
            durationMs = 0;
        }
    }

    /**
     * Runs on the executor thread and only creates the composition and collects assets; the
     * conversion step is posted back through handler.
     */
    private void loadProjectAssets() {
        if (TextUtils.isEmpty(templateFolder)) {
            templateFolder = MediaFileUtils.ensureTempDir("");
        }
        composition = new TemplateMediaAssetsComposition(templateFolder);
        if (null != selectedPaths && !selectedPaths.isEmpty()) {
            for (String p : selectedPaths) {
                MediaAsset asset = new MediaAsset(p, TimeRangeUtil.defaultTimeRange(p), composition.editorDirectory);
                assets.add(asset);
            }
        }
        handler.post(()->{
            awaitAssetsThenLayout();
        });
    }

    /**
     * Converts the composition's assets, then sizes the preview and builds the player in
     * onReadyAssets.
     */
    private void awaitAssetsThenLayout() {
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), this::onReadyAssets);
    }

    /**
     * Same conversion as awaitAssetsThenLayout; posted after applyAssets so the player is rebuilt
     * for the changed composition.
     */
    private void awaitAssetsThenRefresh() {
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), this::onReadyAssets);
    }

    @Override
    protected void onPaySuccessRefresh() {
        super.onPaySuccessRefresh();
        // After purchase, the banner and its close button are hidden.
        if (null != bannerContainer) {
            bannerContainer.setVisibility(View.GONE);
        }
        View closeBtn = findViewById(R.id.iv_ad_close);
        if (null != closeBtn) {
            closeBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoginSuccess() {
        super.onLoginSuccess();
        boolean v = UserSession.getInstance().isVip();
        // Tips and ads are hidden for VIP users and also while composition does not exist yet;
        // onReadyAssets calls this again once it does.
        if (v || composition == null) {
            vipTipsView.setVisibility(View.GONE);
            if (null != bannerContainer) {
                bannerContainer.setVisibility(View.GONE);
            }
            View closeBtn = findViewById(R.id.iv_ad_close);
            if (null != closeBtn) {
                closeBtn.setVisibility(View.GONE);
            }
        } else {
            vipTipsView.setVisibility(View.VISIBLE);
        }
        // The callback is set on every call, whichever branch ran.
        vipTipsView.setCallback(this::showVipTips);
    }

    private void showVipTips() {
        showVipPurchase("VipTopTips");
    }

    /**
     * Reapplies the chosen template to the composition with the given assets, and does nothing
     * until a template has been picked.
     */
    private void applyAssets(List<MediaAsset> list)
    {
        if (null == templateBundle) {
            return;
        }
        // Copied so the composition does not share the caller's list.
        ArrayList<MediaAsset> assetList = new ArrayList<>(list);
        // The loading dialog shown here is dismissed by the next playback progress callback.
        showLoadingOnMain(TimelineEditHandler.LoadingType.NONE);
        TemplateProject templateInfo = templateBundle.getInfo();
        templateInfo.resetFolders(composition.editorDirectory);
        composition.setAssets(assetList);
        // Computed before the theme is applied; migrate takes its width in dp.
        Size size = computeCanvasSize();
        MusicAlbumComposition comp = templateInfo.loadComposition(composition.editorDirectory);
        // When the template yields no composition, the theme and music steps are skipped and only
        // the assets are rebound.
        if (comp != null) {
            // Attached music is cleared before the theme is applied, so any music present
            // afterwards comes from the template.
            composition.setAttachedMusic(new ArrayList<>());
            templateInfo.copyProjectTo(composition.editorDirectory);
            composition.setThemeComposition(comp, true, firstLoad);
            firstLoad = false;
            CompositionHistory.Companion.setCurrentType(3);
            composition.setVersion(1);
            composition.migrate(DensityUtils.pxToDp(JFTBaseApplication.instance, size.getWidth()));
            // Template music keeps the user's trim; TimeRange takes a start and a length, so a 60
            // s track with trim 0.25..0.75 starts at 15 and lasts 30.
            if (!composition.getAttachedMusic().isEmpty()) {
                MediaAssetsComposition.AttachedMusic music = composition.getAttachedMusic().get(0);
                musicConfig.compositionUri = music.getCompositionUri(composition.editorDirectory);
                music.musicTrimRange = new TimeRange(
                        music.music.duration * musicConfig.trimRange.getLower(),
                        music.music.duration * (musicConfig.trimRange.getUpper() - musicConfig.trimRange.getLower())
                );
            }
            // A custom track chosen by the user replaces the template music when its file exists
            // under the template root.
            if (!musicConfig.path.isEmpty()) {
                String musicPath = templateInfo.getRootDir() + "/" + musicConfig.path;
                if (FileUtil.fileExists(musicPath)) {
                    MediaAssetsComposition.Music music = new MediaAssetsComposition.Music();
                    music.name = musicConfig.name;
                    // Converts milliseconds to whole seconds, so 61500 ms becomes 61; a failed
                    // read gives 0.
                    music.duration = (int) (getAudioDuration(musicPath) / 1000f);
                    music.setUrl(musicPath, composition.editorDirectory);
                    MediaAssetsComposition.AttachedMusic am = new MediaAssetsComposition.AttachedMusic();
                    am.music = music;
                    am.musicTrimRange = new TimeRange(
                            music.duration * musicConfig.trimRange.getLower(),
                            music.duration * (musicConfig.trimRange.getUpper() - musicConfig.trimRange.getLower())
                    );
                    ArrayList<MediaAssetsComposition.AttachedMusic> musics = new ArrayList<>();
                    musics.add(am);
                    musicConfig.compositionUri = am.getCompositionUri(composition.editorDirectory);
                    composition.setAttachedMusic(musics);
                }
            }
            // Every attached track is set to loop, whether it came from the template or from the
            // user.
            for (MediaAssetsComposition.AttachedMusic am : composition.getAttachedMusic()) {
                am.loop = true;
            }
        }
        composition.refreshAllBindAsset();
        // Conversion and the player rebuild are posted rather than run inline.
        handler.post(this::awaitAssetsThenRefresh);
    }

    /**
     * Returns the duration metadata in milliseconds, or 0 when the source cannot be set, the key
     * is missing or the value is not a number; the retriever is released in every case.
     */
    public static long getAudioDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null) {
                retriever.setDataSource(path);
            }
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    private void onExportClicked(View v) {
        tryExport();
    }

    /**
     * Paid templates need VIP to export; with no template selected, export goes ahead.
     */
    private void tryExport() {
        if (null != templateBundle) {
            if (!templateBundle.getFree() && !UserSession.getInstance().isVip()) {
                showToast("此模板需要购买VIP才能导出");
                showVipPurchase("音乐相册导出");
                return;
            }
        }
        // startExportTo is handed to exportVideo as the callback that receives the output path.
        exportVideo(getResources().getString(R.string.tt_ad_codeId_export), this::startExportTo);
    }

    private void startExportTo(String path) {
        showToast("开始导出");
        // With no player yet, the export request ends after the toast.
        if (null != player) {
            player.startExport(path);
        }
    }

    @Override
    public void handEvent(BaseEvent object) {
        super.handEvent(object);
        // A selection event rebinds the visible panel and rewinds the preview to the start.
        if (object instanceof SelectedAsset) {
            refreshCurrentView();
            player.seekTo(0);
        }
    }

    /**
     * Rebinds whichever panel is visible to the current player, since the player is replaced on
     * every rebuild, then reloads that panel's content; the template panel takes no player and is
     * left alone.
     */
    private void refreshCurrentView() {
        if (currentView == null) {
            return;
        }
        if (currentView instanceof MusicAlbumAssetsView) {
            MusicAlbumAssetsView assetsView = (MusicAlbumAssetsView) currentView;
            assetsView.setEditCallback(player);
            assetsView.refresh();
        } else if (currentView instanceof MusicAlbumTextView) {
            MusicAlbumTextView textView = (MusicAlbumTextView) currentView;
            textView.setConfig(player);
            textView.refreshList();
        } else if (currentView instanceof MusicAlbumMusicView) {
            MusicAlbumMusicView musicView = (MusicAlbumMusicView) currentView;
            musicView.setEditCallback(player);
            musicView.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before the editor's temporary state is cleaned up.
        if (null != player) {
            player.release();
        }
        EditorCleaner.getInstance().cleanUp();
    }

    /**
     * Skips posting when no dialog exists; dismissAlbumLoading checks again on the main thread
     * because the field can change before the post runs.
     */
    public void dismissLoadingOnMain() {
        if (albumLoadingDialog == null) {
            return;
        }
        MainHandler.getInstance().postOnMain(this::dismissAlbumLoading);
    }

    protected LoadingDialog albumLoadingDialog;

    private void dismissAlbumLoading() {
        if (albumLoadingDialog != null) {
            albumLoadingDialog.dismiss();
            albumLoadingDialog = null;
        }
    }

    public void showLoadingOnMain(TimelineEditHandler.LoadingType loadingType) {
        MainHandler.getInstance().postOnMain(() -> showAlbumLoadingDialog(loadingType));
    }

    /**
     * The dialog is created once and reused, and nothing is shown while the activity is finishing.
     */
    private void showAlbumLoadingDialog(TimelineEditHandler.LoadingType type) {
        if (albumLoadingDialog == null) {
            albumLoadingDialog = new LoadingDialog(this);
        }
        if (!isFinishing()) {
            albumLoadingDialog.showMessage(type.message);
        }
    }

    /**
     * Before the first layout, the raw screen size is returned; afterwards the composition fits
     * the screen width and the first measured rlVideo height, as in onReadyAssets.
     */
    private Size computeCanvasSize()
    {
        if(canvasSize == null)
            return new Size(DensityUtils.getScreenWidth(getApplicationContext()), DensityUtils.getScreenHeight(getApplicationContext()));
        Size size = new Size(DensityUtils.getScreenWidth(getApplicationContext()), canvasSize.getHeight());
        return composition.getEditCanvasSize(size.getWidth(), size.getHeight());
    }

    /**
     * The play button icon follows playback: a pause icon while playing, a play icon when paused
     * or ended.
     */
    @Override
    public void onPlaybackStarted() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    @Override
    public void onPlaybackPaused() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void onPlaybackEnded() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void onPlaybackProgress(long positionMs, long totalMs) {
        // 隐藏loading
        dismissLoadingOnMain();
        tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(positionMs / 1000L));
        tvTotalTime.setText(TimeFormatUtils.formatMinutesSeconds(totalMs / 1000L));
        updateSeekBar(totalMs, positionMs);
    }

    /**
     * Skipped while the user is dragging, so progress updates do not move the bar under their
     * finger.
     */
    private void updateSeekBar(long duration, long currentPosition) {
        if (seeking) {
            return;
        }
        int progress = 0;
        // Percent rounded up: 5001 ms of 20000 ms gives 25.005 and then 26; a zero duration leaves
        // 0.
        float _t = duration / 1000f;
        if (_t != 0) {
            progress = (int)(Math.ceil((currentPosition / 1000f) / _t * 100));
        }
        seekBar.setProgress(progress);
    }

    private void togglePlay(View v) {
        if (null != player) {
            player.togglePlayback();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A crop result goes to the segment panel only if that panel is showing; once a panel
            // is attached, the crop_img files are deleted either way.
            if (requestCode == 10021 && resultCode == Activity.RESULT_OK) {
                if (currentView == null) {
                    return;
                }
                // 裁剪图片返回
                if (currentView instanceof MusicAlbumAssetsView) {
                    ((MusicAlbumAssetsView) currentView).onCropResult(data);
                }
                //删除原始截图
                FileUtil.deleteImgsWithPrefix("crop_img");
            } else if (requestCode ==  10081){
                //选择音乐返回
                if (resultCode == 1008 && data != null) {
                    MediaFileUtils.FileInfo audioInfo = (MediaFileUtils.FileInfo)data.getSerializableExtra("audioInfo");
                    // A missing source file or no chosen template ends the import without changes.
                    if (!FileUtil.fileExists(audioInfo.path)) {
                        return;
                    }
                    if (null == this.templateBundle) {
                        return;
                    }
                    // The file is copied into the template's custom folder under a hash of its
                    // source path, so the same source always maps to the same file name.
                    String destDir = templateBundle.getPath() + "/custom";
                    // The extension is the text after the last dot of the last path segment, so
                    // /music/song.m4a gives m4a.
                    String[] pathParts = audioInfo.path.split("/");
                    String extension = "mp3";
                    if (pathParts.length > 0) {
                        String[] nameParts = pathParts[pathParts.length - 1].split("\\.");
                        if (nameParts.length > 0) {
                            extension = nameParts[nameParts.length - 1];
                        }
                    }
                    String destFile = HashUtils.hash(audioInfo.path) + "." + extension;
                    String dest = destDir + "/" + destFile;
                    FileUtil.copyFile(audioInfo.path, dest);
                    musicConfig.reset();
                    // The path stays relative to the template root, which applyAssets prepends
                    // when it rebuilds the music.
                    musicConfig.path = "custom/"+destFile;
                    musicConfig.compositionUri = musicConfig.path;
                    musicConfig.name = audioInfo.name;
                    musicConfig.durationMs = audioInfo.durationUs * 1000L;
                    if (null != musicView) {
                        musicView.refresh();
                    }
                    // 直接重新应用音乐项目
                    applyAssets(assets);
                }
            }
        } catch (Exception exception) {
            // Any failure while handling a result is logged and not rethrown.
            Logger.error(tag, exception);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_album_layout);
        // Views must be bound before anything uses the @BindView fields.
        ButterKnife.bind(this);
        // 加载广告
        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        onInitComplete();
    }
}
