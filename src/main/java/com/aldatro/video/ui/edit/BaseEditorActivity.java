/*
 * Base editor screen that turns touches on the video preview into selections and transforms of
 * media assets and text entities, generic over the timeline player it drives. A single tap is
 * hit-tested against the composition and filtered by the playhead time, and the result posts
 * selection or edit events and may push or pop the edit menu. Drag, scale and rotate gestures
 * become keyframed changes through ViewUtils, after which the timeline layout, the keyframe views
 * and the on-screen box are refreshed. The fields editor, composition and snapLocked are shared by
 * all of these paths, and editor and composition are dereferenced without checks, so they must be
 * set before any listener set up here receives input. Saving a draft grabs a thumbnail, stores the
 * composition and then posts the exit.
 */
package com.aldatro.video.ui.edit;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;

import butterknife.BindView;

import app.editor.preview.TimelinePlayerBase;
import app.editor2.CompositionHistory;
import app.editor2.ViewUtils;
import app.effect.PagEglRenderer;
import log.Logger;
import media.BitmapUtil;
import util.MainHandler;

import com.aldatro.video.base.JFTBaseActivity;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.CropHandler;
import com.aldatro.video.ui.edit.handler.PinPAssetHandler;
import com.aldatro.video.ui.edit.handler.StickerHandler;
import com.aldatro.video.ui.edit.handler.TextHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.TransformPopup;
import com.aldatro.video.ui.edit.menu.MenuView;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.dragview.CropView;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;

import java.util.List;

/**
 * Subclasses fix T to their player type and must fill editor and composition; the lint suppression
 * covers the resource ids used in the binding annotations below.
 */
@SuppressLint("NonConstantResourceId")
public class BaseEditorActivity<T extends TimelinePlayerBase> extends JFTBaseActivity {

    static {
        // Runs once at class load, before any instance exists, and turns on AppCompat loading of
        // vector drawables from resources for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set when a small rotation is snapped to zero; while true, applyDragDelta drops every scale
     * and rotate delta until a callback posted 500 ms later clears it.
     */
    protected boolean snapLocked;

    /**
     * Views injected by ButterKnife binding; they stay null until the binding has run.
     */
    @BindView(R.id.rl_drag_parent)
    TransformView rlDragParent;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    /**
     * Centre guide lines; only setAlignGuides changes their visibility.
     */
    @BindView(R.id.rl_x_center)
    View rlXCenter;
    @BindView(R.id.rl_y_center)
    View rlYCenter;
    @BindView(R.id.dragLayout)
    DragLayout dragLayout;
    @BindView(R.id.menuView)
    MenuView menuView;
    @BindView(R.id.crop_view)
    CropView cropView;

    /**
     * Player that also gives access to the timeline controller, the current selection and the
     * feature handlers; most methods here use it without a null check.
     */
    protected T editor;
    protected TemplateMediaAssetsComposition composition;
    /**
     * Accepts a clip only when the playhead lies inside its timeline range, inclusive at both
     * ends: for a range of 1000 to 3000, time 3000 passes and 3001 fails, so hit tests ignore
     * anything not on screen now.
     */
    protected ViewUtils.ClipRangeFilter rangeFilter = new ViewUtils.ClipRangeFilter() {
        @Override
        public boolean isInRange(Object clip) {
            TimeRange timeRange = new TimeRange();
            if (clip instanceof MediaAsset) {
                timeRange = editor.getTimelineController().getAssetTimeRange((MediaAsset) clip);
            } else if (clip instanceof VideoTextEntity) {
                // For any object that is neither an asset nor a text, the bounds of the freshly
                // created TimeRange decide the result.
                timeRange = editor.getTimelineController().getTextTimeRange((VideoTextEntity) (clip));
            }
            long time = editor.getCurrentTime();
            return timeRange.getStartTimeL() <= time && timeRange.getEndTimeL() >= time;
        }
    };

    /**
     * Text is hit-tested and checked first, so a text wins over a media asset lying under the same
     * point.
     */
    private void handleTap(MotionEvent event, int offsetX, int offsetY) {
        try {
            // Turns the tap into preview coordinates; both callers pass zero offsets, so the raw
            // event position is used.
            Point point = new Point(event.getX() - offsetX, event.getY() - offsetY);
            // Both hit tests use the live window's current pixel size together with rangeFilter,
            // so only objects visible at the playhead can be found.
            MediaAsset mediaasset = ViewUtils.findAssetAt(composition, point, new Size(liveWindow.getWidth(), liveWindow.getHeight()), rangeFilter);
            VideoTextEntity videoTextEntity = ViewUtils.findTextAt(getTextEntities(), point,
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.editorDirectory, rangeFilter);
            EnumCenterItemType type = EditMenuManager.getInstance().getCenterItemType();
            // A text hit counts only when the centre panel is the text/emoji view or a subclass
            // allows text selection; otherwise control falls through to the media hit or to
            // deselection.
            if (videoTextEntity != null && (type == EnumCenterItemType.TextEmojiView || allowsTextSelection())) {
                // Tapping the text that is already selected opens it for editing instead of
                // selecting it again.
                if (videoTextEntity == editor.getSelectedText()) {
                    getBusRegistrar().post(new TextHandler.TextEditEvent(videoTextEntity, false));
                } else {
                    getBusRegistrar().post(new SelectedAsset(videoTextEntity, true));
                    // Cover compositions only select; otherwise the text menu is pushed and reuses
                    // the callback of the menu currently on top.
                    if (!composition.isCover)
                        EditMenuManager.getInstance().pushMenu(FuncItemType.TextItem, new SelectedAsset(videoTextEntity, true), EditMenuManager.getInstance().getTopInfo().getCallback());
                }
            } else if (mediaasset != null) {
                FuncItemType itemType = EditMenuManager.getInstance().getFuncTypeOf(mediaasset);

                // Each overlay kind can be picked only while its matching centre panel is shown;
                // for example, tapping a sticker while the picture-in-picture panel is open
                // returns here without changing the selection or deselecting.
                if (itemType == FuncItemType.TextEmoji && type != EnumCenterItemType.TextEmojiView) return;
                if (itemType == FuncItemType.StickerItem && type != EnumCenterItemType.BitmapView) return;
                if (itemType == FuncItemType.PINPItem && type != EnumCenterItemType.PInPView) return;
                if (itemType == FuncItemType.ShaperItem && type != EnumCenterItemType.ShaperView) return;
                if (itemType == FuncItemType.WatermarkingItem && type != EnumCenterItemType.WatermarkingView) return;
                if (itemType == FuncItemType.MosaicItem && type != EnumCenterItemType.MosaicView) return;

                // Ordinary assets, and overlays that passed the checks above, are selected.
                getBusRegistrar().post(new SelectedAsset(mediaasset));

                if (!composition.isCover)
                    EditMenuManager.getInstance().pushMenu(itemType, new SelectedAsset(mediaasset), EditMenuManager.getInstance().getTopInfo().getCallback());
            } else {
                // On an empty tap with something selected, a busy text decorator makes the tap a
                // no-op, so the selection it is working on is not cleared.
                if (editor != null && editor.getEditorContext() != null && editor.getEditorContext().getSelected() != null) {
                    TextHandler textHandler = (TextHandler) editor.findHandler(TextHandler.class);
                    if (textHandler != null) {
                        if (textHandler.isDecoratorBusy()) return;
                    }
                }
                // Both branches clear the selection; the second branch also pops the menu when the
                // menu holds a selected item and the composition is not a cover.
                if (composition.isCover || !EditMenuManager.getInstance().isCurrentSelected()) {
                    getBusRegistrar().post(SelectedAsset.createEmpty());
                } else {
                    getBusRegistrar().post(SelectedAsset.createEmpty());
                    EditMenuManager.getInstance().goBack();
                }
            }
        } catch (Exception e) {
            // Any failure in hit testing or event posting is only logged, and the tap then has no
            // further effect.
            Logger.error(tag, e);
        }
    }

    private void saveDraftAndExit() {
        // Posts RefreshDrafts so draft lists reload, shows the saved toast, then posts finish so
        // the activity closes after the current main-thread message.
        getBusRegistrar().post(new RefreshDrafts());
        showToast("已保存草稿");
        MainHandler.getInstance().postOnMain(this::finish);
    }

    /**
     * 释放磁吸
     */
    private void releaseSnapLock() {
        // Clears the lock; the asset rotation snap schedules this 500 ms after locking.
        snapLocked = false;
    }

    /**
     * Same effect as releaseSnapLock; the text rotation snap schedules this one.
     */
    private void releaseSnapLockDelayed() {
        snapLocked = false;
    }

    /**
     * 应用缩放/旋转到选中资产
     */
    private void applyDragDelta(float scale, float rotate, TimelineEditHandler editorContext) {
        // scale and rotate come from the gesture as per-event deltas; a selected asset is handled
        // below, and with no asset the selected text, if any, is handled here.
        if (snapLocked) return;
        if (editorContext == null || liveWindow == null) return;
        MediaAsset asset = editorContext.getSelectedAsset();
        if (asset == null) {
            VideoTextEntity entity = editorContext.getSelectedText();
            if (entity != null) {
                //判断是否需要强制旋转到正角度
                if (Math.abs(rotate) <= 3f) {
                    // Snap to upright for text: a delta of at most 3 degrees that pushes further
                    // in the direction of an angle lying strictly between 0 and 3 degrees of the
                    // same sign resets it to 0. For example, angle 2 with rotate 1.5 snaps to 0,
                    // while angle 2 with rotate -1 does not.
                    if ((rotate > 0f && entity.getAngleDegree() < 3f && entity.getAngleDegree() > 0f)
                            || (rotate < 0f && entity.getAngleDegree() > -3f && entity.getAngleDegree() < 0f)
                    ) {
                        rotate = 0f;
                        entity.setAngle(0f);
                        // Gestures are frozen only if ViewUtils treats 0 as a snap angle; the
                        // delayed release then unfreezes them.
                        snapLocked = ViewUtils.isSnapAngle(0f);
                        if (snapLocked) MainHandler.getInstance().postOnMainDelayed(this::releaseSnapLockDelayed, 500L);
                    }
                }

                NvsTimelineVideoFx fx = editor.getTimelineController().getTimelineFx(entity);

                // A text with no timeline effect cannot be transformed, so nothing is applied or
                // refreshed.
                if (fx == null) return;

                // The result is true when a keyframe changed; that path updates the text's
                // keyframes and asks every keyframe view to rebuild, while the other path only
                // refreshes the existing ones.
                boolean ischange = ViewUtils.applyTextScaleRotation(fx, editor.getCurrentTime(), entity, composition, scale, rotate);

                if (ischange) {
                    editorContext.timelineLayout.updateKeyFrameForText(entity);//通知时间线时间已变更
                    getBusRegistrar().post(new RebuildAllKeyframeView());
                } else {
                    editorContext.timelineLayout.refreshKeyFrames();//刷新所有关键帧
                }

                editorContext.getTimelineController().refreshTimeline();
                // The timeline is refreshed first, so the box is measured from the updated effect.
                updateTextEntityBox(entity);
            }
            // Stops here whether or not a text was selected, so with neither an asset nor a text
            // selected the call does nothing.
            return;
        }

        //判断是否需要强制旋转到正角度
        if (Math.abs(rotate) <= 3f) {
            // Same snap-to-upright rule as for text, applied to the asset's metadata rotation; the
            // lock is checked against the rotation that was just cleared.
            if ((rotate > 0f && asset.metadata.getRotationDegree() < 3f && asset.metadata.getRotationDegree() > 0f)
                    || (rotate < 0f && asset.metadata.getRotationDegree() > -3f && asset.metadata.getRotationDegree() < 0f)
            ) {
                rotate = 0;
                asset.metadata.rotation = 0f;
                snapLocked = ViewUtils.isSnapAngle(asset.getMetadata().getRotation());
                if (snapLocked) MainHandler.getInstance().postOnMainDelayed(this::releaseSnapLock, 500L);
            }
        }

        // A video clip takes precedence; only an asset without a clip falls back to its mosaic
        // layer, and the same scale factor is passed for both axes so scaling stays uniform.
        NvsVideoClip videoClip = editor.getTimelineController().getVideoClip(asset);
        MosaicLayer mosaicLayer = editor.getTimelineController().findMosaicOfAsset(asset);
        boolean ischange = false;

        if (videoClip != null)
            ischange = ViewUtils.applyAssetScaleRotation(videoClip, editor.getCurrentTime(), asset, scale, scale, rotate, composition.getDefaultSize(asset));
        else if (mosaicLayer != null)
            ischange = ViewUtils.applyMosaicScaleRotation(mosaicLayer, editor.getCurrentTime(), scale, scale);

        // Refreshes the asset on the timeline before the keyframe views, so they read the new
        // transform.
        editorContext.getTimelineController().refreshAsset(asset);

        if (ischange) {
            editorContext.timelineLayout.updateKeyFrameForAsset(asset);//通知时间线时间已变更
            getBusRegistrar().post(new RebuildAllKeyframeView());
        } else {
            editorContext.timelineLayout.refreshKeyFrames();//刷新所有关键帧
        }

        // resetEditor runs before refreshSelection, which redraws the boxes around the
        // still-selected asset or text.
        editorContext.resetEditor();
        refreshSelection();
    }

    /**
     * 另存草稿
     */
    protected void saveDraft() {
        try {
            // Marks the draft version before the save below, so the stored composition carries it.
            if (composition != null) composition.setVersion(2);
            saveThumbnail(this::saveDraftAndExit);
            // Runs right after saveThumbnail returns, so the player is released before the posted
            // exit runs.
            PagEglRenderer.getInstance().releasePlayer();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * 保存缩略图
     */
    protected void saveThumbnail(Runnable action) {
        try {
            if (editor != null) {
                // Grabs the frame at time 0 of the timeline; when nothing can be grabbed, the
                // composition is saved without a thumbnail.
                Bitmap bitmap = NvsStreamingContext.getInstance().grabImageFromTimeline(editor.getTimeline(), 0, new NvsRational(1, 1));
                if (bitmap == null) CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
                else {
                    int width = 320;
                    // Scales to 320 pixels wide and keeps the aspect ratio by multiplying before
                    // the integer division: a 1080x1920 frame gives 320*1920/1080 = 568. A zero
                    // width would throw, and the catch below logs it.
                    int height = width * bitmap.getHeight() / bitmap.getWidth();
                    // Passing false for the filter scales without bilinear filtering.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    CompositionHistory.Companion.getInstance().saveComposition(composition, bitmap, true);
                }
            } else {
                CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        // The action is posted even when saving failed, so the exit in saveDraft happens either
        // way.
        if (action != null) handler.post(action);
    }

    protected void deleteItem(TimelineEditHandler editor) {
        // Sends both the selected asset and the selected text, either of which may be null, and
        // leaves it to the subscriber to choose what to delete.
        getBusRegistrar().post(new DeleteMediaAsset(editor.getSelectedAsset(), editor.getSelectedText()));
    }

    protected boolean allowsTextSelection() {
        // Subclasses return true to let text taps select even when the centre panel is not the
        // text/emoji view.
        return false;
    }

    protected List<VideoTextEntity> getTextEntities() {
        // Hit testing reads text entities from here, so subclasses can supply another list.
        return composition.videoTextEntities;
    }

    /**
     * 隐藏工具弹窗
     */
    protected void hideToolPanels() {

        //裁剪
        CropHandler cropHandler = (CropHandler) editor.findHandler(CropHandler.class);
        // Without a crop handler the method returns at once and none of the other panels is
        // closed.
        if (cropHandler == null) return;
        TransformPopup shearHandler = cropHandler.getTransformPopup();
        if (shearHandler != null && shearHandler.isShowing()) {
            // Only popups that are currently showing are released; hidden ones are left alone, and
            // the same pattern repeats for each handler below.
            shearHandler.release();
        }

        //画中画
        PinPAssetHandler pinPAssetHandler = (PinPAssetHandler) editor.findHandler(PinPAssetHandler.class);
        if (pinPAssetHandler != null) {
            TransformPopup asset = pinPAssetHandler.getTrackHandler();
            if (asset != null && asset.isShowing()) {
                asset.release();
            }
        }

        //贴图
        StickerHandler stickerHandler = (StickerHandler) editor.findHandler(StickerHandler.class);
        if (stickerHandler != null) {
            TransformPopup pop = stickerHandler.getStickerPanel();
            if (pop != null && pop.isShowing()) {
                pop.release();
            }
        }

        //文字
        TextHandler textHandler = (TextHandler) editor.findHandler(TextHandler.class);
        if (textHandler != null) {
            TransformPopup pop = textHandler.getEffectSelectHandler();
            if (pop != null && pop.isShowing()) {
                pop.release();
            }
        }
    }

    /**
     * 设置变换/手势监听
     */
    protected void setupTransformListeners(TimelineEditHandler getEditorContext) {
        // 容器/预览尺寸初始化
        rlDragParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Removes itself first so the sizing below runs only on the first layout pass.
                    rlDragParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Size size = editor.getTimelineController().getVideoSize();
                    // Sizes the drag layout to the video resolution and gives the crop view a
                    // blank bitmap of the same size.
                    dragLayout.setViewSize(size);
                    cropView.setImageBitmap(BitmapUtil.createBlankBitmap(size.getWidth(), size.getHeight()));
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        });

        // Routes drag-layout callbacks: transforms go through the same path as pinch gestures, the
        // selected callback deletes the current item, and edit reopens it.
        dragLayout.setOnTransformCallback(new DragLayout.TransformCallback() {
            @Override
            public void onDrag(float scale, float rotate) {
            }

            @Override
            public void onTransform(float scale, float rotate) {
                // Goes through the snap lock and the asset/text split in applyDragDelta.
                applyDragDelta(scale, rotate, getEditorContext);
            }

            @Override
            public void onSelected() {
                deleteItem(getEditorContext);
            }

            @Override
            public void onEdit() {
                // An asset takes precedence over a text when both are selected.
                if (getEditorContext.getSelectedAsset() != null)
                    getBusRegistrar().post(new SelectedAsset(getEditorContext.getSelectedAsset()));
                else if (getEditorContext.getSelectedText() != null)
                    getBusRegistrar().post(new TextHandler.TextEditEvent(getEditorContext.getSelectedText(), false));
            }

            @Override
            public void onScaleChange(float scale, float rotate) {
                // Acts only on assets that belong to a mosaic layer; texts and plain assets return
                // without a change.
                if (getEditorContext == null || liveWindow == null) return;

                MediaAsset asset = getEditorContext.getSelectedAsset();
                if (asset == null) return;
                if (composition.getMosaics() == null) return;

                MosaicLayer mosaicLayer = null;
                // Linear search by identity, not equals, stopping at the first matching layer.
                for (MosaicLayer m : composition.getMosaics()) {
                    if (asset == m.asset) {
                        mosaicLayer = m;
                        break;
                    }
                }
                if (mosaicLayer == null) return;

                boolean ischange = ViewUtils.applyMosaicScaleRotation(mosaicLayer, getEditorContext.getCurrentTime(), scale, rotate);
                getEditorContext.getTimelineController().refreshAsset(asset);

                if (ischange) { //如果有关键帧的变化,则更新时间线视图
                    getEditorContext.timelineLayout.updateKeyFrameForAsset(asset);//通知时间线时间已变更
                    getBusRegistrar().post(new RebuildAllKeyframeView());
                } else {
                    getEditorContext.timelineLayout.refreshKeyFrames();//刷新所有关键帧
                }

                // resetEditor runs before the box update, as in the other transform paths.
                getEditorContext.resetEditor();
                updateMediaAssetBox(asset);
            }

            @Override
            public void onTouchEnd() {

            }

        });

        //画中画缩放移动旋转事件
        rlDragParent.setOnPipTouchListener(new TransformView.OnPipTouchListener() {
            /**
             * 上一次的磁吸对齐模式
             */
            private int alignMode;

            @Override
            public void onPress() {
                // Reports the start of a move/scale gesture to the editor context before any
                // movement arrives.
                if (getEditorContext != null) getEditorContext.reportEdit("移动缩放");
            }

            @Override
            public void onMove(PointF start, PointF end) {
                try {
                    // Pixel delta between the previous and current touch points; a zero move does
                    // nothing.
                    float dx = end.x - start.x;
                    float dy = end.y - start.y;
                    if (dx == 0 && dy == 0) return;

                    // alignMode holds the alignment found after the previous move (1 both centres,
                    // 2 x only, 3 y only) and makes a 3-pixel dead zone on the aligned axis so the
                    // item stays snapped. For example, mode 2 with dx 2 and dy 5 moves only
                    // vertically.
                    int newAlignmode = alignMode;

                    if (newAlignmode == 1) {
                        if (Math.abs(dx) <= 3) dx = 0;
                        if (Math.abs(dy) <= 3) dy = 0;
                    }
                    if (newAlignmode == 2) {
                        if (Math.abs(dx) <= 3) dx = 0;
                    }
                    if (newAlignmode == 3) {
                        if (Math.abs(dy) <= 3) dy = 0;
                    }

                    // A move whose deltas all fell inside the dead zone is dropped, and alignMode
                    // is kept.
                    if (dx == 0 && dy == 0) return;

                    // An asset takes precedence over a text; a clip takes precedence over a mosaic
                    // layer, as in applyDragDelta.
                    MediaAsset asset = getEditorContext.getSelectedAsset();

                    if (asset != null) {
                        NvsVideoClip videoClip = editor.getTimelineController().getVideoClip(asset);
                        MosaicLayer mosaicLayer = editor.getTimelineController().findMosaicOfAsset(asset);
                        boolean ischange = false;
                        if (videoClip != null)
                            ischange = ViewUtils.applyAssetTranslate(videoClip, editor.getCurrentTime(), asset, dx, dy, new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
                        else if (mosaicLayer != null)
                            ischange = ViewUtils.applyMosaicTranslate(mosaicLayer, editor.getCurrentTime(), dx, dy, new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));

                        //设置辅助线的显示与隐藏
                        newAlignmode = alignMode = ViewUtils.computeAlignment(asset.metadata.center, new Size(liveWindow.getWidth(), liveWindow.getHeight()));
                        // Alignment is recomputed from the new centre and stored for the next
                        // move's dead zone; the guides are updated at the same time.
                        setAlignGuides(newAlignmode);

                        getEditorContext.getTimelineController().refreshAsset(asset);

                        if (ischange) { //如果有关键帧的变化,则更新时间线视图
                            getEditorContext.timelineLayout.updateKeyFrameForAsset(asset);//通知时间线时间已变更
                            getBusRegistrar().post(new RebuildAllKeyframeView());
                        } else {
                            getEditorContext.timelineLayout.refreshKeyFrames();//刷新所有关键帧
                        }
                        getEditorContext.resetEditor();
                        updateMediaAssetBox(asset);//修正画框
                        // Any open tool popup is closed on every move that changes something.
                        hideToolPanels();
                    } else {
                        VideoTextEntity textEntity = getEditorContext.getSelectedText();
                        if (textEntity != null) {
                            NvsTimelineVideoFx fx = editor.getTimelineController().getTimelineFx(textEntity);
                            // A text without a timeline effect cannot be moved, so the move is
                            // ignored.
                            if (fx == null) return;
                            boolean ischange = ViewUtils.applyTextTranslate(fx, editor.getCurrentTime(), textEntity, composition, dx, dy, new Size(liveWindow.getWidth(), liveWindow.getHeight()));

                            // Pushes the moved text to the timeline before the keyframe views are
                            // updated.
                            getEditorContext.getTimelineController().updateTextEntity(textEntity, false);

                            if (ischange) { //如果有关键帧的变化,则更新时间线视图
                                getEditorContext.timelineLayout.updateKeyFrameForText(textEntity);//通知时间线时间已变更
                                getBusRegistrar().post(new RebuildAllKeyframeView());
                            } else {
                                getEditorContext.timelineLayout.refreshKeyFrames();//刷新所有关键帧
                            }

                            //设置辅助线的显示与隐藏
                            newAlignmode = alignMode = ViewUtils.computeAlignment(textEntity.getPosition(), new Size(liveWindow.getWidth(), liveWindow.getHeight()));
                            setAlignGuides(newAlignmode);

                            getEditorContext.resetEditor();
                            updateTextEntityBox(textEntity);//修正画框
                            hideToolPanels();
                        }
                    }

                } catch (Exception e) {
                    // An exception thrown before the alignment is recomputed leaves alignMode as
                    // it was for the next move.
                    Logger.error(tag, e);
                }
            }

            @Override
            public void onRelease() {

            }

            @Override
            public void onScaleRotate(float scale, float rotate) {
                try {
                    // Pinch gestures on the picture-in-picture layer share applyDragDelta with the
                    // drag layout and also close the tool popups.
                    applyDragDelta(scale, rotate, getEditorContext);
                    hideToolPanels();
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

            @Override
            public void onGestureEnd() {

            }
        });
    }

    /**
     * 拖动变换框
     */
    protected <T> void updateDragLayout(T asset) {
        // The method's own type parameter T hides the class's T; any object is accepted, but only
        // a MediaAsset or a VideoTextEntity has any effect.
        if (asset == null || liveWindow == null) return;

        if (asset instanceof MediaAsset) {
            MediaAsset mediaAsset = (MediaAsset) asset;
            // An asset that is no longer in the composition leaves the box hidden but still laid
            // out.
            if (composition.checkMediaAssetIsExist(mediaAsset)) {
                dragLayout.setVisibility(View.VISIBLE);
                // Controls are shown only for assets that are not in the composition's main asset
                // list.
                dragLayout.setControlsVisible(!composition.getAssets().contains(mediaAsset));//检测是否连轨;
                updateMediaAssetBox(mediaAsset);
                // The editor is reset only after the box has been placed.
                editor.resetEditor();

                //是否是马赛克
                if (composition.isMosaicLayer(mediaAsset))
                    dragLayout.showScaleHandles();
                else
                    dragLayout.hideScaleHandles();
            } else {
                dragLayout.setVisibility(View.INVISIBLE);
            }
        } else if (asset instanceof VideoTextEntity) {
            VideoTextEntity videoTextEntity = (VideoTextEntity) asset;
            if (composition.checkVideoTextIsExist(videoTextEntity)) {
                dragLayout.setVisibility(View.VISIBLE);
                // Texts never get scale handles but always get controls.
                dragLayout.hideScaleHandles();
                dragLayout.setControlsVisible(true);
                updateTextEntityBox(videoTextEntity);
                editor.resetEditor();
            } else {
                dragLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 设置触摸事件
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupTouchListener(RelativeLayout previewLayout) {
        // The preview consumes every event and reacts only to single taps.
        previewLayout.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector detector;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The detector is created on the first touch and then reused for all later events.
                if (detector == null) {
                    detector = new GestureDetector(BaseEditorActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            int offsetX = 0, offsetY = 0;
                            handleTap(e, offsetX, offsetY);
                            return super.onSingleTapUp(e);
                        }
                    });
                }

                detector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Returns false so the view's own touch handling still receives each event after the tap
        // detector and guide handling here.
        rlDragParent.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector detector;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (detector == null) {
                    detector = new GestureDetector(BaseEditorActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            try {
                                // rlDragParent lies on the live window, so taps are in its coordinates.
                                handleTap(e, 0, 0);
                            } catch (Exception e1) {
                                Logger.error(tag, e1);
                            }
                            return super.onSingleTapUp(e);
                        }
                    });
                }

                // The detector sees every event so it can recognise taps across down and up.
                detector.onTouchEvent(motionEvent);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Guides are hidden when the finger lifts or the gesture is cancelled; -1
                        // falls into the hide-all case.
                        setAlignGuides(-1);
                        break;
                }
                return false;
            }
        });
    }


    /**
     * 刷新选中资产
     */
    protected void refreshSelection() {
        // Updates boxes for both the selected asset and the selected text, each only when present.
        if (editor == null) return;

        MediaAsset mediaAsset = editor.getSelectedAsset();
        if (mediaAsset != null) updateMediaAssetBox(mediaAsset);

        VideoTextEntity videoTextEntity = editor.getSelectedText();
        if (videoTextEntity != null) updateTextEntityBox(videoTextEntity);
    }

    /**
     * 修正多媒体控件框
     */
    protected void updateMediaAssetBox(MediaAsset mediaAsset) {
        // A clip-backed asset uses the clip's transform; any other asset is boxed from the mosaic
        // layer found for it.
        NvsVideoClip videoClip = editor.getTimelineController().getVideoClip(mediaAsset);
        if (videoClip != null)
            ViewUtils.updateAssetBox(videoClip, editor.getCurrentTime(), mediaAsset, dragLayout,
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(mediaAsset));
        else
            ViewUtils.updateMosaicBox(editor.getTimelineController().findMosaicOfAsset(mediaAsset), editor.getCurrentTime(), dragLayout,
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(mediaAsset));
    }

    /**
     * 修正文字控件框
     */
    protected void updateTextEntityBox(VideoTextEntity videoTextEntity) {
        NvsTimelineVideoFx fx = editor.getTimelineController().getTimelineFx(videoTextEntity);
        // A text without a timeline effect leaves the box where it was.
        if (fx == null) return;
        ViewUtils.updateTextBox(fx, editor.getCurrentTime(), composition.editorDirectory, videoTextEntity, dragLayout, new Size(liveWindow.getWidth(), liveWindow.getHeight()));
    }

    /**
     * 磁性吸附辅助线显示
     *
     * @param alignMode 1 全部显示, 2 仅 rlXCenter, 3 仅 rlYCenter, 其他全部隐藏
     */
    public void setAlignGuides(int alignMode) {
        try {
            // GONE rather than INVISIBLE, so hidden guides take no space in the layout; any
            // exception, such as an unbound view, is only logged.
            switch (alignMode) {
                case 1:
                    rlYCenter.setVisibility(View.VISIBLE);
                    rlXCenter.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    rlYCenter.setVisibility(View.GONE);
                    rlXCenter.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    rlYCenter.setVisibility(View.VISIBLE);
                    rlXCenter.setVisibility(View.GONE);
                    break;
                default:
                    rlYCenter.setVisibility(View.GONE);
                    rlXCenter.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

}
