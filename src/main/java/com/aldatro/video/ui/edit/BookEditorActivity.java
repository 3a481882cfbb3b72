/*
 * Runs a picture-and-text editing screen: it reads a template folder, builds a composition from
 * it, and connects a preview, a timeline and a drag/crop overlay to a MainEditHandler. Startup is
 * a chain: initLoading starts loadComposition on the application's executor, which posts
 * initEditor, whose keyframe conversion callback runs initTimeline, which calls setupVideoLayout;
 * editor is created only on that method's first layout pass with a non-zero size, so until then it
 * is null and most handlers check for it. Selection, cropping, playback and undo state arrive as
 * bus events in handEvent, which toggles the overlay views. The fields cropping, composition and
 * editor are shared by all these paths.
 */
package com.aldatro.video.ui.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.CropVideoClipEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.RefreshTimeEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.ResetViewRefreshEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.edit.data.GBData;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.dragview.CropView;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.yalantis.ucrop.UCrop;

import editor.EditorContext;

import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyframeConvertManager;
import app.editor2.ViewUtils;

import app.effect.PagEglRenderer;

import org.greenrobot.eventbus.Subscribe;

import app.edit.handler.MainEditHandler;

import app.popup.ExitPopup;

import com.google.gson.stream.JsonReader;

import app.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import org.greenrobot.eventbus.ThreadMode;

import display.DensityUtils;

import util.StatusBarUtils;
import util.StoragePaths;
import util.TimeFormatUtils;
import util.UserSession;

/**
 * @description 图文编辑器页面
 */
@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/edit/BookEditorActivity")
public class BookEditorActivity extends BaseEditorActivity<MainEditHandler> {

    /**
     * While true, a crop is in progress, and updateDragVisibility and onMainVideoTouch leave the
     * drag box hidden. A CropVideoClipEvent sets it and any SelectedAsset event clears it.
     */
    private boolean cropping = false;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rl_drag_parent)
    TransformView rlDragParent;
    @BindView(R.id.rl_tip_layout)
    View rlTipLayout;
    @BindView(R.id.ll_back_func)
    View llBackFunc;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;
    @BindView(R.id.dragLayout)
    DragLayout dragLayout;
    @BindView(R.id.mPreviewView)
    View mPreviewView;
    @BindView(R.id.crop_view)
    CropView cropView;
    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_recallPre)
    ImageView ivRecallPre;
    @BindView(R.id.iv_recallNext)
    ImageView ivRecallNext;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.rl_x_center)
    View rlXCenter;
    @BindView(R.id.rl_y_center)
    View rlYCenter;
    /**
     * Filled by the generated Autowired class from the "type_radio" extra; it keeps its prior
     * value when the extra is missing.
     */
    @Autowired(name = "type_radio")
    public String typeRadio;
    @BindView(R.id.rl_bottom_action)
    RecyclerView rlBottomAction;

    /**
     * Template folder path, filled from the "type_template_file" extra. loadComposition joins file
     * names onto it, and with no extra it stays empty.
     */
    @Autowired(name = "type_template_file")
    public String templateFile = "";
    /**
     * Set by loadComposition when the template folder already holds composition.json. In that case
     * exitEditor saves the draft directly instead of asking through ExitPopup.
     */
    private boolean hasCompositionJson = false;
    /**
     * Mirrors KeyBoardEvent.keyBoardNeedHide; while it is false, isTouchOutsideEditText always
     * answers false.
     */
    private boolean allowTouch = true;

    @BindView(R.id.tv_oom_tips)
    TextView tvOOMTips;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.mBookPageRecyclerView)
    RecyclerView mBookPageRecyclerView;
    @BindView(R.id.rl_edit_parent2)
    RelativeLayout rlEditParent2;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initLoading() {
        super.initLoading();
        //广告banner
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        // The banner is loaded into bannerContainer and then kept hidden.
        hideAd(bannerContainer);
        CompositionHistory.Companion.setCurrentType(1);
        // Undo and redo start disabled until a ResetViewRefreshEvent reports the history state.
        setRecallEnabled(false, false);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditor();
            }
        });
        // The template loads away from the calling thread; the editor itself is built later from
        // the result.
        loadTemplateAsync();
    }

    /**
     * editor is null until setupVideoLayout has run, so an export requested before layout only
     * shows the toast.
     */
    private void startExport(String outputPath) {
        showToast("开始导出");
        if (editor != null)
            editor.exportProject(outputPath);
    }

    private void onExportClick() {
        // A template that needs VIP opens the purchase screen for a non-VIP user and stops here.
        // Otherwise exportVideo gets the export ad code and startExport as its callback for the
        // output path.
        if (composition != null && composition.needVip() && !UserSession.getInstance().isVip()) {
            showVipPurchase("BookEditorActivity");
            return;
        }
        exportVideo(getResources().getString(R.string.tt_ad_codeId_export), (outputPath) -> startExport(outputPath));
    }

    /**
     * Disabled buttons are drawn at half alpha and enabled ones fully opaque; a null view is
     * skipped.
     */
    private void setRecallEnabled(boolean can_previous, boolean can_next) {
        if (ivRecallPre != null) {
            ivRecallPre.setEnabled(can_previous);
            ivRecallPre.setAlpha(can_previous ? 1f : 0.5f);
        }
        if (ivRecallNext != null) {
            ivRecallNext.setEnabled(can_next);
            ivRecallNext.setAlpha(can_next ? 1f : 0.5f);
        }
    }

    /**
     * Shows the drag box only when the playhead lies inside the selected asset's time range, ends
     * included. With a range of 1,000,000 to 3,000,000 and a current time of 3,000,000 it stays
     * visible; at 3,000,001 it becomes invisible. Nothing changes while cropping or with no
     * selection, and errors are only logged.
     */
    private void updateDragVisibility() {
        try {
            if (cropping)
                return;
            if (editor == null || editor.getSelected() == null)
                return;
            if (editor.getSelectedAsset() == null)
                return;
            TimeRange range = editor.getTimelineController().getAssetTimeRange(editor.getSelectedAsset());
            long start = range.getStartTimeL();
            long end = range.getEndTimeL();
            long current = editor.getCurrentTime();
            if (current >= start && current <= end)
                rlDragParent.setVisibility(View.VISIBLE);
            else
                rlDragParent.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            Logger.logError(tag, ex);
        }
    }

    private void exitEditor() {
        // With composition.json present the draft is saved without a prompt. Otherwise ExitPopup
        // offers two choices: onAlbumClick leaves without saving, and onCameraClick saves the
        // draft.
        if (hasCompositionJson) {
            saveDraft();
        } else {
            ExitPopup exitPopup = new ExitPopup(this, new ExitPopup.ExitListener() {
                @Override
                public void onAlbumClick() {
                    finish();
                }

                @Override
                public void onCameraClick() {
                    try {
                        saveDraft();
                    } catch (Exception e) {
                        Logger.logError(tag, e);
                    }
                }
            });
            exitPopup.showAtBottom(R.layout.activity_book_editor);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        // A tap on the preview background clears the selection through onPreviewClick.
        mPreviewView.setOnClickListener(this::onPreviewClick);
        dragLayout.setCanMove(false);

        JFTBaseApplication.instance.getStorage().prepareResources(this, null);
        cropView.setCropMode(CropView.CropMode.FREE);
        // The touch listeners reference the views bound above, so they are attached last.
        setupTouchListeners();
    }

    /**
     * 处理 tap 点击事件，找到点击位置的 asset 或 text entity
     */
    private void handleTap(MotionEvent e, int offsetX, int offsetY) {
        // The offsets shift the tap into live-window coordinates, and both callers pass 0. Both
        // searches use the live window's current size and rangeFilter, so what counts as hit
        // depends on the current time range.
        Point clickPoint = new Point(e.getX() - offsetX, e.getY() - offsetY);
        MediaAsset asset = ViewUtils.findAssetAt(composition, clickPoint, new Size(liveWindow.getWidth(), liveWindow.getHeight()), rangeFilter);
        VideoTextEntity entity = ViewUtils.findTextAt(composition.videoTextEntities, clickPoint, new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.editorDirectory, rangeFilter);
        // A text entity under the point wins over a media asset and is posted with the flag true.
        // Otherwise the asset is posted even when null, so tapping empty space clears the
        // selection.
        if (entity != null)
            getBusRegistrar().post(new SelectedAsset(entity, true));
        else
            getBusRegistrar().post(new SelectedAsset(asset));
    }

    /**
     * 设置触摸监听器（GestureDetector tap / dragParent touch / rlVideo touch）
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        // rlVideo returns true, so it consumes every event of the gesture. Its GestureDetector is
        // created on the first touch and reused afterwards.
        rlVideo.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector detector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector == null) {
                    detector = new GestureDetector(BookEditorActivity.this, new SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            handleTap(e, 0, 0);
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                detector.onTouchEvent(event);
                return true;
            }
        });

        // Returning false here lets rlDragParent's own onTouchEvent still receive each event after
        // tap detection has seen it.
        rlDragParent.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector detector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector == null) {
                    detector = new GestureDetector(BookEditorActivity.this, new SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // rlDragParent lies on the live window, so taps are in its coordinates.
                            handleTap(e, 0, 0);
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                detector.onTouchEvent(event);
                int action = event.getAction();
                // On finger up or cancel, -1 falls into setAlignGuides' default branch and hides
                // both center guides.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    setAlignGuides(-1);
                return false;
            }
        });
    }

    /**
     * 异步加载模板
     */
    private void loadTemplateAsync() {
        // Loading runs through the application's executor. loadComposition hands its result back
        // through handler.
        JFTBaseApplication.instance.getExecutor().execute(() -> loadComposition());
    }

    /**
     * 初始化时间线编辑器（addTouchListener + setupVideoLayout）
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTimeline() {
        // 时间线滚动监听
        mTimeLineEditorLayout.addScrollListener((timeUs, source) -> onTimelineScroll(timeUs, source));
        // 时间线 touch listener 用于取消选择
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            private GestureDetector detector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the timeline sets the editor flag before gesture detection, taps
                // and scrolls alike.
                if (editor != null)
                    editor.setEditorFlag(true);
                if (detector == null) {
                    detector = new GestureDetector(BookEditorActivity.this, new SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // A single tap posts a null selection, which clears both asset and
                            // text selection in handEvent.
                            getBusRegistrar().post(new SelectedAsset((MediaAsset) null));
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                detector.onTouchEvent(event);
                // Returning false leaves the timeline free to handle the touch as a scroll.
                return false;
            }
        });
        rlMainVideo.setOnTouchListener((v, event) -> onMainVideoTouch(v, event));
        // setupVideoLayout runs after the listeners are registered; editor only exists once its
        // layout callback has fired.
        setupVideoLayout();
    }

    private void initEditor() {
        // Assets are first converted by KeyframeConvertManager; the timeline, and with it the
        // editor, is set up only in the completion callback. onDestroy cancels pending
        // conversions.
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), () -> initTimeline());
    }

    private void loadComposition() {
        try {
            // There are two formats. If composition.json exists, the composition loads straight
            // from the folder. Otherwise editor.json is read and patched below before being passed
            // to the constructor.
            hasCompositionJson = FileUtil.fileExists(FileUtil.joinPaths(templateFile, "composition.json"));
            if (!hasCompositionJson) {
                String jsonPath = FileUtil.joinPaths(templateFile, "editor.json");
                JsonParser parser = new JsonParser();
                JsonObject object;
                // try-with-resources closes the reader. A missing file throws
                // FileNotFoundException, which is caught below and only logged, so initEditor is
                // never posted and no editor is built.
                try (JsonReader reader = new JsonReader(new FileReader(jsonPath))) {
                    object = parser.parse(reader).getAsJsonObject();
                }
                // 补全分辨率
                JsonArray sizeJson = new JsonArray();
                // A customRatio becomes the size pair [ratio × 1080, 1080]. For example, 0.75
                // gives [810.0, 1080], replacing any existing "size".
                if (object.has("customRatio")) {
                    sizeJson.add(object.get("customRatio").getAsDouble() * 1080.0);
                    sizeJson.add(1080);
                    object.add("size", sizeJson);
                }
                // 补全图片地址
                if (object.has("layers")) {
                    JsonArray layers = object.get("layers").getAsJsonArray();
                    for (int k = 0; k < layers.size(); k++) {
                        JsonElement element = layers.get(k);
                        JsonObject layerObject = element.getAsJsonObject();
                        if (layerObject.has("asset")) {
                            JsonObject assetObject = layerObject.get("asset").getAsJsonObject();
                            String id = ModelUtils.getString(assetObject.get("id"), "");
                            String compositionUri = ModelUtils.getString(assetObject.get("compositionUri"), "");
                            // Only assets that have an id and no compositionUri are filled in. A
                            // leading slash is not doubled: ids "/p1" and "p1" both yield
                            // "assets/p1.jpg". realPath is added only when absent, as templateFile
                            // + "/assets/p1.jpg".
                            if (TextUtils.isEmpty(compositionUri) && !TextUtils.isEmpty(id)) {
                                if (id.startsWith("/")) {
                                    assetObject.addProperty("compositionUri", "assets" + id + ".jpg");
                                    if (!assetObject.has("realPath")) {
                                        assetObject.addProperty("realPath", templateFile + "/" + "assets" + id
                                                + ".jpg");
                                    }
                                } else {
                                    assetObject.addProperty("compositionUri", "assets/" + id + ".jpg");
                                    if (!assetObject.has("realPath")) {
                                        assetObject.addProperty("realPath", templateFile + "/" + "assets"
                                                + "/" + id + ".jpg");
                                    }
                                }
                            }
                        }
                    }
                }
                // Top-level assets get the same compositionUri rule but no realPath, because every
                // asset's real path is rebuilt after parsing.
                if (object.has("assets")) {
                    JsonArray assets = object.get("assets").getAsJsonArray();
                    for (int k = 0; k < assets.size(); k++) {
                        JsonElement element = assets.get(k);
                        JsonObject assetObject = element.getAsJsonObject();
                        String id = ModelUtils.getString(assetObject.get("id"), "");
                        String compositionUri = ModelUtils.getString(assetObject.get("compositionUri"), "");
                        if (TextUtils.isEmpty(compositionUri) && !TextUtils.isEmpty(id)) {
                            if (id.startsWith("/"))
                                assetObject.addProperty("compositionUri", "assets" + id + ".jpg");
                            else
                                assetObject.addProperty("compositionUri", "assets" + "/" + id + ".jpg");
                        }
                    }
                }
                if (object.has("videoTextEntities")) {
                    JsonArray textEntities = object.get("videoTextEntities").getAsJsonArray();
                    for (int k = 0; k < textEntities.size(); k++) {
                        JsonElement element = textEntities.get(k);
                        JsonObject textObject = element.getAsJsonObject();
                        float textSpace = ModelUtils.getFloat(textObject.get("textSpace"), 0f);
                        float lineSpace = ModelUtils.getFloat(textObject.get("lineSpace"), 1.0f);
                        // Editor values are rescaled: textSpace 40 becomes 2.0 and lineSpace 10
                        // becomes 1.5. A missing textSpace gives 0, and a missing lineSpace,
                        // defaulting to 1.0, gives 1.05. Every entry is rewritten, so this patch
                        // may run only once on a given object.
                        textObject.addProperty("textSpace", textSpace / 20f);
                        textObject.addProperty("lineSpace", lineSpace / 20f + 1f);
                    }
                }
                composition = new TemplateMediaAssetsComposition(templateFile, object);
            } else {
                composition = new TemplateMediaAssetsComposition(templateFile);
            }
            // Set in both branches, because the real-path rebuilding below and later selection
            // lookups read editorDirectory.
            composition.editorDirectory = templateFile;
            // A factor of 0 or below falls back to 1, so the shared scale is never zero or
            // negative.
            StoragePaths.scale = composition.pixelPerMicrosecondFactor <= 0 ? 1f : composition.pixelPerMicrosecondFactor;
            for (MediaAsset asset : composition.getAssets()) {
                // Overrides whatever realPath the JSON held, joining editorDirectory and
                // compositionUri with the platform separator.
                asset.setRealPath(composition.editorDirectory + File.separator + asset.getCompositionUri());
            }
            for (LayerAssetComposition layerAssetComposition : composition.getLayers()) {
                // Null layers and layers without an asset are skipped; the others take their path
                // from composition.getUrl.
                if (layerAssetComposition != null && layerAssetComposition.asset != null)
                    layerAssetComposition.asset.setRealPath(composition.getUrl(layerAssetComposition.asset));
            }
            // initEditor is posted only after the composition is fully prepared; an IOException
            // anywhere above skips it.
            handler.post(() -> initEditor());
        } catch (FileNotFoundException e) {
            Logger.logError(tag, e);
        } catch (IOException e) {
            Logger.logError(tag, e);
        }
    }

    private void onTimelineScroll(long timeUs, int reason) {
        if (editor != null) {
            // Drag visibility is refreshed on every scroll. The labels and the seek below happen
            // only while playing.
            updateDragVisibility();
            if (!editor.isPlaying())
                return;
            // Times are divided by 1000 before formatting; for example, timeUs 65,000,000 is
            // passed on as 65,000.
            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(timeUs / 1000));
            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration() / 1000));
            editor.seekTo(timeUs, 0);
        }
    }

    private boolean onMainVideoTouch(View v, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On finger up or cancel, with an asset selected and no crop running, the drag box
                // comes back and cropView is hidden.
                if (editor != null && !cropping && editor.getSelectedAsset() != null) {
                    rlDragParent.setVisibility(View.VISIBLE);
                    cropView.setVisibility(View.GONE);
                }
            }
            // Every path returns true, so rlMainVideo keeps receiving the rest of the gesture.
            return true;
        } catch (Exception e) {
            Logger.logError(tag, e);
            return true;
        }
    }

    private void onPreviewClick(View v) {
        getBusRegistrar().post(new SelectedAsset((MediaAsset) null));
    }

    @Override
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
        // While the keyboard must stay up, touches are never reported as outside the edit text.
        if (allowTouch)
            return super.isTouchOutsideEditText(v, event);
        return false;
    }

    @Override
    public void setAlignGuides(int doAlign) {
        try {
            // rlXCenter and rlYCenter are the two center lines: 1 shows both, 2 shows only
            // rlXCenter, 3 shows only rlYCenter, and any other value, including -1, hides both.
            switch (doAlign) {
                case 1:  //水平垂直居中
                {
                    rlYCenter.setVisibility(View.VISIBLE);
                    rlXCenter.setVisibility(View.VISIBLE);
                    break;
                }
                case 2://水平居中
                {
                    rlYCenter.setVisibility(View.GONE);
                    rlXCenter.setVisibility(View.VISIBLE);
                    break;
                }
                case 3:  //垂直居中
                {
                    rlYCenter.setVisibility(View.VISIBLE);
                    rlXCenter.setVisibility(View.GONE);
                    break;
                }
                default: {
                    rlYCenter.setVisibility(View.GONE);
                    rlXCenter.setVisibility(View.GONE);
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.logError(tag, ex);
        }
    }

    @Override
    public void handEvent(BaseEvent event) {
        // Base handling runs first. Any exception in a branch below is logged and ends that
        // branch.
        super.handEvent(event);
        try {
            if (event instanceof SelectedAsset) {
                // Any selection, including a cleared one, ends cropping and hides cropView.
                cropping = false;
                final MediaAsset selectedMediaAsset = ((SelectedAsset) event).selectedMediaAsset;
                // llBackFunc is hidden for a null selection and shown only for an asset in
                // composition.getAssets(). A non-null asset outside that list leaves its
                // visibility unchanged.
                if (selectedMediaAsset == null)
                    llBackFunc.setVisibility(View.GONE);
                if (composition.getAssets().contains(selectedMediaAsset))
                    llBackFunc.setVisibility(selectedMediaAsset != null ? View.VISIBLE : View.GONE);
                cropView.setVisibility(View.INVISIBLE);
                VideoTextEntity entity = ((SelectedAsset) event).entity;
                if (selectedMediaAsset == null && entity == null) {
                    rlDragParent.setVisibility(View.INVISIBLE);
                } else {
                    rlDragParent.setVisibility(View.VISIBLE);
                    // A text entity takes priority over the asset when the drag box is fitted, and
                    // the edit button is hidden either way.
                    if (entity != null)
                        updateDragLayout(entity);
                    else
                        updateDragLayout(selectedMediaAsset);
                    dragLayout.hideEditButton();
                }
            } else if (event instanceof RefreshTimeEvent) {
                // 刷新进度监听
                RefreshTimeEvent timeEvent = (RefreshTimeEvent) event;
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(timeEvent.currentTime / 1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(timeEvent.duration / 1000));
            } else if (event instanceof StartEvent) {
                if (editor != null)
                    editor.resumePlayback();
            } else if (event instanceof PauseEvent) {
                if (editor != null)
                    editor.pausePlaybackIfPlaying();
            } else if (event instanceof CropVideoClipEvent) {
                cropping = true;
                // cropView has just become visible and has no layout yet, so the rect is applied
                // on the next global layout. The listener removes itself first so it runs only
                // once.
                Rect rect = ((CropVideoClipEvent) event).rect;
                rlDragParent.setVisibility(View.INVISIBLE);
                cropView.setVisibility(View.VISIBLE);
                cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            cropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            cropView.setCropRect(rect.x, rect.y, rect.width, rect.height);
                        } catch (Exception e) {
                            Logger.logError(tag, e);
                        }
                    }
                });
            } else if (event instanceof ResetViewRefreshEvent) {
                // The history's previous/next flags drive the undo and redo buttons through
                // setRecallEnabled.
                setRecallEnabled(((ResetViewRefreshEvent) event).isHasPre(), ((ResetViewRefreshEvent) event).isHasNext());
            } else if (event instanceof ResetCompositionEvent) {
                // A null composition is ignored and the current one is kept.
                if (((ResetCompositionEvent) event).getComposition() != null) {
                    this.composition = ((ResetCompositionEvent) event).getComposition();
                }
            } else if (event instanceof RefreshRectPositionEvent) {
                // The selected asset's box is refreshed if there is one; otherwise the selected
                // text's box is updated, and with neither nothing happens.
                if (editor.getSelectedAsset() != null) {
                    refreshSelection();
                } else {
                    VideoTextEntity entity = editor.getSelectedText();
                    if (entity != null)
                        updateTextEntityBox(entity);
                }
            } else if (event instanceof DeleteMediaAsset) {
                if (editor != null) {
                    VideoTextEntity textEntity = ((DeleteMediaAsset) event).entity;
                    // Only a text entity is removed from the composition here; refreshAfterEdit
                    // runs whether or not one was removed.
                    if (textEntity != null)
                        composition.videoTextEntities.remove(textEntity);
                    editor.refreshAfterEdit();
                }
            }
        } catch (Exception e) {
            Logger.logError(tag, e);
        }
    }

    @Override
    @OnClick
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_video_play: {
                if (editor != null)
                    editor.togglePlayback();
                break;
            }
            case R.id.btn_output: {
                onExportClick();
                break;
            }
            case R.id.iv_add: {
                if (editor != null) {
                    // Playback is paused before the picker opens.
                    editor.pausePlaybackIfPlaying();
                }
                List<LayerAssetComposition> layerAssets = composition.getLayers();
                List<String> addedPaths = new ArrayList<>();
                // Paths of existing layers go to the picker as already-added entries. Layers or
                // layer assets that are null are skipped.
                for (LayerAssetComposition layerAssetComposition : layerAssets) {
                    if (layerAssetComposition != null && layerAssetComposition.asset != null)
                        addedPaths.add(layerAssetComposition.asset.getOriginPath());
                }
                // Picked media go to editor.insertLocalMedia; cancelling does nothing.
                com.aldatro.video.utils.ScreenUtils.openAllPickerWithPermission(BookEditorActivity.this, 9, addedPaths, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            if (editor != null) {
                                editor.insertLocalMedia(result);
                            }
                        } catch (Exception e) {
                            Logger.logError(tag, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            }
            case R.id.ll_back_func: {
                // Same effect as tapping the timeline: the selection is cleared.
                getBusRegistrar().post(new SelectedAsset((MediaAsset) null));
                break;
            }
            case R.id.iv_recallPre: {
                // Both buttons are passed on each call, to initUndoButtons for the previous button
                // and to initRedoButtons for the next button.
                if (editor != null)
                    editor.initUndoButtons(ivRecallPre, ivRecallNext);
                break;
            }
            case R.id.iv_recallNext: {
                if (editor != null)
                    editor.initRedoButtons(ivRecallPre, ivRecallNext);
                break;
            }
        }
    }

    public void setupVideoLayout() {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with a zero size are ignored. The first sized pass removes the
                // listener, so the editor is built only once.
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The container takes the screen width and rlVideo's measured height. The
                    // composition fits its canvas into that, and rlVideo is then resized to the
                    // canvas.
                    Size containerSize = new Size(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    Size size = composition.getEditCanvasSize(containerSize.getWidth(), containerSize.getHeight());

                    ViewGroup.LayoutParams params = rlVideo.getLayoutParams();
                    params.width = size.getWidth();
                    params.height = size.getHeight();
                    rlVideo.setLayoutParams(params);

                    // The host callbacks work as follows: progress and time-range updates set the
                    // two time labels, pause and end show the play icon, start shows the pause
                    // icon, clearPreview reruns updateDragVisibility, and overlays go into
                    // rlEditParent.
                    editor = new MainEditHandler<>(new EditorContext(BookEditorActivity.this), liveWindow, rlVideo,
                            mTimeLineEditorLayout, composition, containerSize, size, new MainEditHandler.EditorHost() {
                        @Override
                        public void onPlaybackProgress(long currentPosition, long totalDuration) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentPosition / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalDuration / 1000));
                        }

                        @Override
                        public void onPlaybackEnded() {
                            showPlayIcon();
                        }

                        @Override
                        public void updateTimeRange(long totalDuration, long currentPosition) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentPosition / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalDuration / 1000));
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
                        public void clearPreview() {
                            updateDragVisibility();
                        }

                        @Override
                        public RelativeLayout getOverlayContainer() {
                            return rlEditParent;
                        }
                    });
                    // Font sizes are fitted to the preview size before the action list, the
                    // transform listeners and the page list are bound to the new editor.
                    composition.adjustFontSize(editor.getTimelineController().getPreviewSize());
                    editor.setupActionList(rlBottomAction);
                    setupTransformListeners(editor);
                    editor.setupPageList(mBookPageRecyclerView);
                }
            }
        });
        // Requests a layout pass so the listener above fires even when the view has already been
        // laid out.
        rlVideo.requestLayout();
    }


    public void showPlayIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    public void showPauseIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handKeyBoardHideEvent(KeyBoardEvent event) {
        // Runs on the main thread, so allowTouch is only written there.
        this.allowTouch = event.keyBoardNeedHide;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // 音频选择结果
            if (requestCode == 10081) {
                // An audio result is used only with result code 1008 and non-null data, and the
                // file info is passed to the editor.
                if (resultCode == 1008) {
                    if (data == null)
                        return;
                    MediaFileUtils.FileInfo fileInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                    if (editor != null) {
                        editor.addMusicFromFile(fileInfo);
                    }
                }
            // 裁窗结果
            } else if (requestCode == 10021) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Missing crop extras default to 0.
                        float offsetX = data.getFloatExtra("crop_x", 0);
                        float offsetY = data.getFloatExtra("crop_y", 0);
                        float width = data.getFloatExtra("crop_width", 0);
                        float height = data.getFloatExtra("crop_height", 0);
                        MediaAsset asset = editor.getSelectedAsset();
                        if (asset != null) {
                            this.editor.reportEdit("裁窗");
                            // The edit is recorded first; then the new crop rect is stored, the
                            // asset is redrawn on the timeline, and the drag box is laid out to
                            // match.
                            asset.metadata.croppedRect = new Rect(offsetX, offsetY, width, height);
                            editor.getTimelineController().refreshAsset(asset);
                            ViewUtils.updateAssetLayout(asset, dragLayout, new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
                        }
                    }
                    // The "crop_img" files are deleted on every RESULT_OK, even when data was
                    // null.
                    FileUtil.deleteImgsWithPrefix("crop_img");
                }
            // UCrop 裁剪结果
            } else if (requestCode == 1013) {
                if (data != null) {
                    final Uri output = UCrop.getOutput(data);
                    if (output != null) {
                        if (editor != null && editor.getSelectedAsset() != null) {
                            String path = output.getPath();
                            // The cropped file becomes the selected asset's real path. Reposting
                            // the selection then reruns handEvent to redraw its box.
                            this.editor.getSelectedAsset().setRealPath(path, composition.editorDirectory, MediaAsset.AssetType.Asset);
                            editor.getTimelineController().refreshAsset(editor.getSelectedAsset());
                            getBusRegistrar().post(new SelectedAsset(this.editor.getSelectedAsset()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(tag, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before ButterKnife.bind so that the @BindView fields resolve.
        setContentView(R.layout.activity_book_editor);
        ButterKnife.bind(this);
        // This is the same code string that onExportClick hands to exportVideo.
        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        onInitComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The editor's bus listeners are dropped first, then the shared instances are reset:
        // menus, pending keyframe conversions, thumbnails, the renderer's player and the streaming
        // context cache.
        if (editor != null) {
            editor.unregisterBusListeners();
        }
        EditMenuManager.getInstance().reset();
        KeyframeConvertManager.getInstance().cancelAll();
        VideoThumbnailLoader.instance.clearAll();
        PagEglRenderer.getInstance().releasePlayer();
        NvsStreamingContext.getInstance().clearCachedResources(false);

        EditorCleaner.getInstance().cleanUp();
        GBData.release();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on release, goes through exitEditor, and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            exitEditor();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editor != null) {
            // The editor is reset on resume only once setupVideoLayout has created it.
            editor.resetEditor();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Posts the same PauseEvent that handEvent answers by pausing playback if it is playing.
        getBusRegistrar().post(new PauseEvent());
    }

}
