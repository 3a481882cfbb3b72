/*
 * Connects a live preview window, two edit-box overlays and a transform view so that taps select a
 * cell, text or puzzle shape, and gestures move, scale and rotate it. Taps reach selectAtPoint
 * with no offset from the root view and with a computed offset through GestureTapListener;
 * selectAtPoint either shows the shape editor or posts a SelectedAsset event on the bus. Gesture
 * callbacks registered in bindTransformCallbacks feed applyScaleRotation or the inline move
 * handler. These write to the shared ConfigManager shape mode when one is set; otherwise they
 * write to the selected asset's layer group, clip or mosaic, or to the selected text's effect, and
 * then refresh keyframes and redraw the overlay. editContext and composition are read without null
 * checks by nearly every handler, so they must be assigned before touches or callbacks arrive.
 */
package com.aldatro.video.ui.edit.puzzleimg;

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

import app.editor.overlay.PuzzleImgEditHandler;
import app.editor.preview.TimelinePlayerBase;
import app.editor2.CompositionHistory;
import app.editor2.ViewUtils;
import log.Logger;
import config.ConfigManager;
import util.MainHandler;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.CropHandler;
import com.aldatro.video.ui.edit.handler.PinPAssetHandler;
import com.aldatro.video.ui.edit.handler.StickerHandler;
import com.aldatro.video.ui.edit.handler.TextHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.TransformPopup;
import com.aldatro.video.ui.edit.puzzle.PuzzleUtils;
import com.aldatro.video.ui.edit.puzzleimg.widget.PuzzleDragView;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.JYVideoRelativeLayout;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;

import java.util.List;

/**
 * T is the concrete preview controller type held in editContext, which exposes the timeline
 * controller, handlers, current time and selection used by every gesture path below.
 */
@SuppressLint("NonConstantResourceId")
public class BasePuzzleImgActivity<T extends TimelinePlayerBase> extends JFTBaseActivity {

    // ================================================================================
    // UI 控件绑定
    // ================================================================================

    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;          // 预览区域视图
    /**
     * Receives move and scale/rotate touches through its OnPipTouchListener, and its first layout
     * hands the preview size to both edit boxes.
     */
    @BindView(R.id.rl_drag_parent)
    TransformView rlDragParent;  // 拖拽容器
    /**
     * Edit box used for main-layer assets and for a bound puzzle shape; it is hidden whenever an
     * effect-layer asset or text is selected.
     */
    @BindView(R.id.dragLayout)
    PuzzleDragView dragLayout;          // 编辑框控件
    /**
     * Edit box used for effect-layer assets, mosaics and text; the edit button and scale handles
     * are toggled on it per selection type.
     */
    @BindView(R.id.dragLayoutLayer)
    DragLayout dragLayoutLayer;

    protected  T editContext;   // 预览控制器
    protected TemplateMediaAssetsComposition composition;     // 工程组合数据


    /**
     * Hit tests keep only items whose time range contains the play-head time, with both ends
     * inclusive. For example, a range of 1000 to 3000 accepts play-head times 1000 and 3000 but
     * rejects 3001.
     */
    protected ViewUtils.ClipRangeFilter timeRangeFilter = new ViewUtils.ClipRangeFilter() {
        @Override
        public boolean isInRange(Object asset) {
            // Objects that are neither MediaAsset nor VideoTextEntity are tested against a default
            // TimeRange.
            TimeRange assetTimeRange = new TimeRange();
            if (asset instanceof MediaAsset) {
                assetTimeRange = editContext.getTimelineController().getAssetTimeRange((MediaAsset) asset);
            } else if (asset instanceof VideoTextEntity) {
                assetTimeRange = editContext.getTimelineController().getTextTimeRange((VideoTextEntity) asset);
            }
            long currentPlayHeadTime = editContext.getCurrentTime();
            if (assetTimeRange.getStartTimeL() <= currentPlayHeadTime && assetTimeRange.getEndTimeL() >= currentPlayHeadTime) {
                return true;
            }
            return false;
        }
    };

    static {
        // Lets AppCompat inflate vector drawables from resources, so drawables referenced by this
        // screen's views load on older API levels; it runs once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * 角度是否已吸附到 0°
     */
    protected boolean rotationSnapped = false;

    /**
     * 点击预览区域：按点击位置选中素材、字幕或拼图形状
     */
    private void selectAtPoint(MotionEvent event, int offsetX, int offsetY) {
        try {
            // Subtracting the offsets turns view coordinates into liveWindow coordinates. The root
            // listener passes 0,0, while GestureTapListener passes the container's horizontal gap
            // and half its vertical gap.
            Point point = new Point(event.getX() - offsetX, event.getY() - offsetY);
            MediaAsset asset = ViewUtils.findAssetAt(composition, point,
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), timeRangeFilter);
            // The canvas picture (the blank placeholder) lies under every cell: a tap there picks the cell.
            if (composition.getAssets().contains(asset)) asset = null;
            // Text is hit-tested separately from assets, so both may be found; the branches below
            // give the asset priority.
            VideoTextEntity text = ViewUtils.findTextAt(composition.videoTextEntities, point,
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.editorDirectory, timeRangeFilter);
            PuzzleImgEditHandler puzzleHandler = (PuzzleImgEditHandler) editContext.findHandler(PuzzleImgEditHandler.class);
            // Shape editing is considered only when the tap hit no cell asset and no text, and
            // ConfigManager reports the point inside a shape.
            if (asset == null && text == null && ConfigManager.getInstance().isInShape(point)) {
                editContext.resetEditor();
                PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getShapeMode();
                dragLayoutLayer.setVisibility(View.GONE);
                // With a shape mode bound, the main box shows the shape and the method returns.
                // Without one, both boxes are hidden and control falls through to clear the
                // selection.
                if (shapeMode != null) {
                    rlDragParent.setVisibility(View.VISIBLE);
                    dragLayout.setVisibility(View.VISIBLE);
                    dragLayout.bindShapeMode(shapeMode, composition.getVideoPreviewSize());
                    puzzleHandler.showShapeEditor();
                    return;
                }
                rlDragParent.setVisibility(View.GONE);
                dragLayout.setVisibility(View.GONE);
                puzzleHandler.hideShapeEditor();
            }
            // Every path that reaches here leaves shape editing and clears the shared shape mode,
            // so later move and scale gestures act on the asset or text instead of a shape.
            puzzleHandler.hideShapeEditor();
            ConfigManager.getInstance().setShapeMode(null);
            // Tapping the asset or text that is already selected toggles it off by posting an
            // empty selection instead of re-selecting it.
            if (asset != null && editContext.getSelectedAsset() == asset) {
                getBusRegistrar().post(SelectedAsset.createEmpty());
                return;
            }
            if (text != null && editContext.getSelectedText() == text) {
                getBusRegistrar().post(SelectedAsset.createEmpty());
                return;
            }
            // An asset wins over text when both were hit; hitting neither posts an empty
            // selection.
            if (asset != null) {
                getBusRegistrar().post(new SelectedAsset(asset));
            } else if (text != null) {
                getBusRegistrar().post(new SelectedAsset(text));
            } else {
                getBusRegistrar().post(SelectedAsset.createEmpty());
            }
        } catch (Exception e) {
            // Any failure during the hit test is logged and the tap is dropped without changing
            // the selection.
            Logger.error(tag, e);
        }
    }

    /**
     * 素材变换回调：缩放 + 旋转（处理吸附逻辑）
     */
    private void applyScaleRotation(float scaleFactor, float deltaDegrees,TimelineEditHandler  editHandler) {
        // While a snap is held, every scale/rotate step is ignored, including pure scaling; a task
        // posted 500 ms after the snap clears the flag.
        if (rotationSnapped) return;
        if(editHandler==null || liveWindow == null) return;

        // A bound shape takes the whole gesture. The factor multiplies only scaleX, and the
        // degrees add to rotation: scaleX 1.0 with factor 1.2 becomes 1.2, and rotation 10 with
        // delta 5 becomes 15.
        PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getShapeMode();
        if(shapeMode!=null){
            shapeMode.setScaleX(shapeMode.getScaleX()*scaleFactor);
            shapeMode.setRotation(shapeMode.getRotation()+deltaDegrees);
            editContext.resetEditor();
            return;
        }

        MediaAsset asset = editHandler.getSelectedAsset();
        if (asset != null) {
            // Snaps when a step of at most 3° has the same sign as a current rotation strictly
            // between 0 and ±3°. For example, rotation 2° with delta +1° resets the rotation to 0
            // and drops the step.
            if (Math.abs(deltaDegrees) <= 3 && ((deltaDegrees > 0 && asset.metadata.getRotationDegree() < 3 && asset.metadata.getRotationDegree() > 0) ||
                    (deltaDegrees < 0 && asset.metadata.getRotationDegree() > -3 && asset.metadata.getRotationDegree() < 0))) {
                deltaDegrees = 0;
                asset.metadata.rotation = 0;
                // The hold starts only if ViewUtils counts the new rotation as a snap angle;
                // otherwise gestures keep flowing immediately.
                rotationSnapped = ViewUtils.isSnapAngle( asset.getMetadata().getRotation());
                if (rotationSnapped) {
                    MainHandler.getInstance().postOnMainDelayed(() -> clearRotationSnapForAsset(), 500);
                }
            }
            // For a main-layer asset, the scale and rotation go through PuzzleUtils to each layer
            // that findLayers returns for the asset's layer composition, and each layer is re-laid
            // out on the timeline. Keyframes are not touched on this path.
            if (isMainLayerAsset(asset)) {
                NvsVideoClip mainVideoClip = editContext.getTimelineController().getVideoClip(asset);
                if (mainVideoClip != null) {
                    LayerAssetComposition layerComposition = editContext.getTimelineController().findLayerComposition(asset);
                    List<LayerAssetComposition> effectLayers = PuzzleUtils.findLayers(composition, layerComposition);
                    if (effectLayers != null) {
                        for (LayerAssetComposition effectLayer : effectLayers) {
                            PuzzleUtils.applyLayerTransform(composition, effectLayer, scaleFactor, deltaDegrees);
                            editHandler.getTimelineController().applyAssetTransformLayout(effectLayer.getAsset());
                        }
                        editHandler.resetEditor();
                        refreshCurrentAsset();

                    }

                }
                // Main-layer assets always stop here, even when no clip or layer list was found
                // and nothing was applied.
                return;
            }
            // Other assets transform their video clip at the current time or, when they have no
            // clip, their mosaic. The same factor is used for both axes, so the aspect ratio is
            // kept.
            NvsVideoClip clip = editContext.getTimelineController().getVideoClip(asset);
            MosaicLayer mosaic = editContext.getTimelineController().findMosaicOfAsset(asset);
            boolean edited = false;
            if (clip != null) {
                edited = ViewUtils.applyAssetScaleRotation(clip, editContext.getCurrentTime(), asset, scaleFactor, scaleFactor, deltaDegrees, composition.getDefaultSize(asset));
            } else if (mosaic != null) {
                edited = ViewUtils.applyMosaicScaleRotation(mosaic, editContext.getCurrentTime(), scaleFactor, scaleFactor);
            }
            editHandler.getTimelineController().applyAssetTransformLayout(asset);
            // A true result means a keyframe was written at the current time, so that keyframe is
            // updated and all keyframe views are rebuilt; otherwise the existing marks are just
            // refreshed.
            if (edited) {
                editHandler.timelineLayout.updateKeyFrameForAsset(asset);
                getBusRegistrar().post(new RebuildAllKeyframeView());
            } else {
                editHandler.timelineLayout.refreshKeyFrames();
            }
            editHandler.resetEditor();
            refreshCurrentAsset();
            return;
        }
        // Text is handled only when no asset is selected.
        VideoTextEntity text = editHandler.getSelectedText();
        if (text != null) {
            // Applies the same 3° snap rule to the text angle; snapping sets the angle to exactly
            // 0.
            if (Math.abs(deltaDegrees) <= 3 && ((deltaDegrees > 0 && text.getAngleDegree() < 3 && text.getAngleDegree() > 0) ||
                    (deltaDegrees < 0 && text.getAngleDegree() > -3 && text.getAngleDegree() < 0))) {
                deltaDegrees = 0;
                text.setAngle(0f);
                rotationSnapped = ViewUtils.isSnapAngle(0f);
                if (rotationSnapped) {
                    MainHandler.getInstance().postOnMainDelayed(() -> clearRotationSnapForEntity(), 500);
                }
            }
            NvsTimelineVideoFx effect = editContext.getTimelineController().getTimelineFx(text);
            // Text without a timeline effect cannot be transformed, so the gesture is dropped
            // without refreshing anything.
            if (effect == null) {
                return;
            }
            if (ViewUtils.applyTextScaleRotation(effect, editContext.getCurrentTime(), text, composition, scaleFactor, deltaDegrees)) {
                editHandler.timelineLayout.updateKeyFrameForText(text);
                getBusRegistrar().post(new RebuildAllKeyframeView());
            } else {
                editHandler.timelineLayout.refreshKeyFrames();
            }
            editHandler.getTimelineController().refreshTimeline();
            refreshTextOverlay(text);
        }
    }

    /**
     * Saves the composition to history with a thumbnail of the frame at time 0, grabbed with a 1:1
     * pixel aspect ratio. Without an editContext, or when the grab returns null, it is saved with
     * no thumbnail. The null-grab case also posts runnable.
     */
    protected void captureTimelineFrame(Runnable runnable) {
        try {
            if (editContext != null) {
                Bitmap grabImageFromTimeline = NvsStreamingContext.getInstance().grabImageFromTimeline
                        (editContext.getTimeline(), 0, new NvsRational(1, 1));
                if (grabImageFromTimeline == null) {
                    CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
                    if(runnable!=null){
                        handler.post(runnable);
                    }
                    return;
                }
                // The thumbnail is fixed at 320 px wide, and its height keeps the frame's aspect
                // ratio using integer math. A 1080x1920 frame gives 1920*320/1080 = 568, so the
                // thumbnail is 320x568.
                int outWidth = 320;

                // 新建一个新的输出图片
                int outHeight = grabImageFromTimeline.getHeight() * outWidth / (grabImageFromTimeline.getWidth());

                // Passing false scales with nearest-neighbour sampling and no bilinear filtering.
                Bitmap newBM = Bitmap.createScaledBitmap(grabImageFromTimeline, outWidth, outHeight, false);

                CompositionHistory.Companion.getInstance().saveComposition(composition, newBM, true);
            }else{
                CompositionHistory.Companion.getInstance().saveComposition(composition, null, true);
            }

        } catch (Exception e) {
            // A failed grab, scale or save is only logged; the runnable below is still posted.
            Logger.error(tag, e);
        }
        // This is reached after a normal save, after a save without editContext, and after an
        // exception. The null-grab branch returned after posting, so runnable is posted at most
        // once per call.
        if(runnable!=null){
            handler.post(runnable);
        }

    }


    /**
     * Runs from the delayed task posted after an asset rotation snap and re-enables scale/rotate
     * handling.
     */
    private void clearRotationSnapForAsset() {
        rotationSnapped = false;
    }


    /**
     * Runs from the delayed task posted after a text angle snap, with the same effect as the asset
     * version.
     */
    private void clearRotationSnapForEntity() {
        rotationSnapped = false;
    }

    /**
     * 获取编辑框容器：判断素材属于主视频层还是特效层，返回对应的编辑框
     *
     * @param asset 媒体素材
     * @return 主视频层返回 dragLayout，特效层返回 dragLayoutLayer
     */
    private JYVideoRelativeLayout getDragLayerFor(MediaAsset asset) {
        return isMainLayerAsset(asset) ? dragLayout : dragLayoutLayer;
    }

    /**
     * 删除选中素材或文字
     */
    protected void deleteSelection(TimelineEditHandler editHandler) {
        // Posts both the selected asset and the selected text in one event; either may be null,
        // and the receiver decides what to delete.
        getBusRegistrar().post(new DeleteMediaAsset(editHandler.getSelectedAsset(), editHandler.getSelectedText()));
    }



    /**
     * 重新测量所有编辑面板中显示的标尺
     */
    protected void refreshEditPanels() {
        // Only a missing CropHandler ends the refresh early. Each other handler is skipped on its
        // own when absent, and a ruler is re-measured only while its popup is showing.
        CropHandler cropHandler = (CropHandler) editContext.findHandler(CropHandler.class);
        if (cropHandler == null) {
            return;
        }
        TransformPopup shearController = cropHandler.getTransformPopup();
        if (shearController != null && shearController.isShowing()) {
            shearController.refreshRulerByMode();
        }

        PinPAssetHandler pinPAssetHandler = (PinPAssetHandler) editContext.findHandler(PinPAssetHandler.class);
        if (pinPAssetHandler != null) {
            TransformPopup trackController = pinPAssetHandler.getTrackHandler();
            if (trackController != null && trackController.isShowing()) {
                trackController.refreshRulerByMode();
            }
        }
        StickerHandler stickerHandler = (StickerHandler) editContext.findHandler(StickerHandler.class);
        if (stickerHandler != null) {
            TransformPopup stickerAdjustController = stickerHandler.getStickerPanel();
            if (stickerAdjustController != null && stickerAdjustController.isShowing()) {
                stickerAdjustController.refreshRulerByMode();
            }
        }
        TextHandler textHandler = (TextHandler) editContext.findHandler(TextHandler.class);
        if (textHandler != null) {
            TransformPopup textEffectSelectController = textHandler.getEffectSelectHandler();
            if (textEffectSelectController != null && textEffectSelectController.isShowing()) {
                textEffectSelectController.refreshRulerByMode();
            }
        }

    }

    /**
     * 判断素材是否属于主视频层（用于决定编辑框容器/特效层暴露范围）
     */
    public boolean isMainLayerAsset(MediaAsset asset) {
        // An asset with no layer composition counts as an effect-layer asset, so it is edited in
        // dragLayoutLayer.
        LayerAssetComposition assetLayerComposition = editContext.getTimelineController().findLayerComposition(asset);
        if (assetLayerComposition == null) {
            return  false;
        }
        return  assetLayerComposition.buildForMain;
    }

    /**
     * 刷新选中后的编辑框
     */
    protected <T> void refreshSelectionOverlay(T selected) {
        // This method's own type parameter T shadows the class's T. The argument is dispatched by
        // runtime type, and anything other than MediaAsset or VideoTextEntity is ignored.
        if (selected == null || liveWindow == null) return;
        if (selected instanceof MediaAsset) {
            MediaAsset asset = (MediaAsset) selected;
            boolean mainLayer = isMainLayerAsset(asset);
            if (composition.checkMediaAssetIsExist(asset)) {
                // 根据素材所在图层切换编辑框容器：主视频层用 dragLayout，特效层用 dragLayoutLayer
                dragLayout.setVisibility(mainLayer ? View.VISIBLE : View.GONE);
                dragLayoutLayer.hideEditButton();
                dragLayoutLayer.setVisibility(mainLayer ? View.GONE : View.VISIBLE);
                // Transform controls appear only for assets not in composition.getAssets(); those
                // assets get the box without handles.
                dragLayoutLayer.setControlsVisible(!composition.getAssets().contains(asset));
                // 根据素材类型绑定对应的编辑图层
                ViewUtils.updateAssetBox(editContext.getTimelineController().getVideoClip(asset), editContext.getCurrentTime(), asset, getDragLayerFor(asset), new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
                editContext.resetEditor();
                // 马赛克素材额外显示缩放/旋转手柄
                if (composition.isMosaicLayer(asset)) {
                    dragLayoutLayer.showScaleHandles();
                } else {
                    dragLayoutLayer.hideScaleHandles();
                }
            } else {
                // 素材已不存在，隐藏编辑框
                dragLayout.setVisibility(View.INVISIBLE);
                dragLayoutLayer.setVisibility(View.INVISIBLE);

            }

        } else if (selected instanceof VideoTextEntity) {
            VideoTextEntity plan = (VideoTextEntity) selected;
            // Text always uses the layer box with its edit button and without scale handles; a
            // deleted text only hides that box.
            if (composition.checkVideoTextIsExist(plan)) {
                dragLayout.setVisibility(View.GONE);
                dragLayoutLayer.showEditButton();
                dragLayoutLayer.setVisibility(View.VISIBLE);
                dragLayoutLayer.hideScaleHandles();
                dragLayoutLayer.setControlsVisible(true);
                refreshTextOverlay(plan);
                editContext.resetEditor();
            } else {
                dragLayoutLayer.setVisibility(View.INVISIBLE);
            }

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void bindTouchListeners(RelativeLayout root) {
        // Root taps already use preview coordinates, so no offset is passed. The detector is built
        // on the first touch, and every event is consumed.
        root.setOnTouchListener(new View.OnTouchListener() {
            GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(BasePuzzleImgActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            BasePuzzleImgActivity.tapAt(BasePuzzleImgActivity.this, e, 0, 0);
                            return super.onSingleTapUp(e);
                        }
                    });
                }

                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Touches on the drag container go to RootTouchListener, which holds this activity and the
        // root view.
        rlDragParent.setOnTouchListener(new RootTouchListener(this, root));
    }

    protected  void refreshCurrentAsset(){
        // Does nothing when editContext has no selected asset; otherwise it redraws the box at the
        // current time.
        MediaAsset selectedAsset = editContext.getSelectedAsset();
        if(selectedAsset!=null){
            refreshAssetOverlay(selectedAsset);
        }
    }
    /**
     * 刷新素材编辑图层（位置/缩放/旋转框）
     */
    protected void refreshAssetOverlay(MediaAsset asset) {
        if (asset == null) {
            return;
        }
        // Clips and mosaics are positioned by different ViewUtils calls. An asset without a clip
        // is treated as a mosaic.
        NvsVideoClip clip = editContext.getTimelineController().getVideoClip(asset);
        if (clip != null) {
            ViewUtils.updateAssetBox(clip, editContext.getCurrentTime(), asset, getDragLayerFor(asset),
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
        } else {
            ViewUtils.updateMosaicBox(editContext.getTimelineController().findMosaicOfAsset(asset), editContext.getCurrentTime(), getDragLayerFor(asset),
                    new Size(liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
        }
    }

    /**
     * 刷新字幕编辑图层
     */
    protected void refreshTextOverlay(VideoTextEntity entity) {
        // Text without a timeline effect leaves its overlay as it was.
        NvsTimelineVideoFx effect = editContext.getTimelineController().getTimelineFx(entity);
        if (effect == null) {
            return;
        }
        ViewUtils.updateTextBox(effect, editContext.getCurrentTime(), composition.editorDirectory, entity,
                dragLayoutLayer, new Size(liveWindow.getWidth(), liveWindow.getHeight()));
    }

    /**
     * 编辑框变化回调：缩放/旋转/拖拽
     */
    protected void bindTransformCallbacks(final TimelineEditHandler  editHandler) {
        // A one-shot listener: after the container's first layout it unregisters itself and gives
        // both boxes the timeline preview size. Earlier, the size is not yet known.
        rlDragParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    rlDragParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Size videoSize = editContext.getTimelineController().getPreviewSize();
                    dragLayout.setViewSize(videoSize);
                    dragLayoutLayer.setViewSize(videoSize);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }

            }
        });
        // 特效层编辑框回调
        dragLayoutLayer.setOnTransformCallback(new DragLayout.TransformCallback() {
            @Override
            public void onScaleChange(float scaleFactor, float degree) {
                // Scale handles act only on a selected mosaic, matched by reference in
                // composition.getMosaics(). Any other selection, or a null mosaic list, ends the
                // gesture.
                if (editHandler == null || liveWindow == null) {
                    return;
                }
                MediaAsset asset = editHandler.getSelectedAsset();
                if (asset == null) {
                    return;
                }
                if (composition.getMosaics() == null) {
                    return;
                }
                MosaicLayer mosaic = null;
                for (MosaicLayer item : composition.getMosaics()) {
                    if (asset == item.asset) {
                        mosaic = item;
                        break;
                    }
                }
                if (mosaic == null) {
                    return;
                }
                boolean edited = ViewUtils.applyMosaicScaleRotation(mosaic, editHandler.getCurrentTime(), scaleFactor, degree);
                editHandler.getTimelineController().applyAssetTransformLayout(asset);
                if (edited) {
                    editHandler.timelineLayout.updateKeyFrameForAsset(asset);
                    getBusRegistrar().post(new RebuildAllKeyframeView());
                } else {
                    editHandler.timelineLayout.refreshKeyFrames();
                }
                editHandler.resetEditor();
                refreshAssetOverlay(asset);
            }

            @Override
            public void onDrag(float offsetX, float offsetY) {
            }

            @Override
            public void onTransform(float scaleFactor, float degree) {
                // Routes the layer box's transform through the shared scale/rotate path, so
                // snapping and shape handling apply here too.
                BasePuzzleImgActivity.applyTransformAt(BasePuzzleImgActivity.this, scaleFactor, degree,editHandler);
            }

            @Override
            public void onSelected() {
                // The box's onSelected callback deletes the current asset or text.
                deleteSelection(editHandler);
            }

            @Override
            public void onTouchEnd() {
            }

            @Override
            public void onEdit() {
                // For an asset, the edit button re-posts its selection; for text, it opens the
                // text editor with the flag false.
                if (editHandler.getSelectedAsset() != null) {
                    getBusRegistrar().post(new SelectedAsset(editHandler.getSelectedAsset()));
                } else if (editHandler.getSelectedText() != null) {
                    getBusRegistrar().post(new TextHandler.TextEditEvent(editHandler.getSelectedText(),false));
                }
            }
        });
        // 主视频层编辑框回调
        dragLayout.setOnTransformCallback(new PuzzleDragView.PuzzleDragCallback() {

            @Override
            public void onDrag(float offsetX, float offsetY) {

            }

            @Override
            public void onScaleRotate(float scaleFactor, float degree) {
                BasePuzzleImgActivity.applyTransformAt(BasePuzzleImgActivity.this, scaleFactor, degree,editHandler);
            }

            @Override
            public void onDelete() {
                deleteSelection(editHandler);
            }

            @Override
            public void onTouchStart() {
            }

        });
        rlDragParent.setOnPipTouchListener(new TransformView.OnPipTouchListener() {
            // touchMode starts at 0, which applies no dead zone; modes 1 to 3 choose which axes
            // get the 3 px dead zone in onMove.
            private int touchMode;

            @Override
            public void onScaleRotate(float scaleFactor, float scaleDegree) {
                BasePuzzleImgActivity.applyTransformAt(BasePuzzleImgActivity.this, scaleFactor, scaleDegree,editHandler);
                // Rulers in open panels are re-measured after each step, so they track the new
                // transform.
                refreshEditPanels();
            }

            @Override
            public void onRelease() {
            }

            @Override
            public void onPress() {
                if(editHandler!=null){
                    // Records an edit with a fixed label each time a press starts.
                    editHandler.reportEdit("\u79fb\u52a8\u7f29\u653e");
                }
            }

            @Override
            public void onGestureEnd() {
            }

            @Override
            public void onMove(PointF startPt, PointF endPt) {
                try {
                    // Offsets are in view pixels between the two touch points; a zero move is
                    // ignored.
                    float offsetX = endPt.x - startPt.x;
                    float offsetY = endPt.y - startPt.y;
                    if (offsetX == 0 && offsetY == 0) {
                        return;
                    }
                    float deltaX = offsetX;
                    float deltaY = offsetY;
                    // 位移较小时吸附，避免抖动
                    if (touchMode == 1) {
                        deltaX = Math.abs(offsetX) <= 3 ? 0 : offsetX;
                        deltaY = Math.abs(offsetY) <= 3 ? 0 : offsetY;
                    }
                    if (touchMode == 2 && Math.abs(deltaX) <= 3) {
                        deltaX = 0;
                    }
                    if (touchMode == 3 && Math.abs(deltaY) <= 3) {
                        deltaY = 0;
                    }
                    // A move that falls entirely inside the dead zone is dropped before anything
                    // is changed.
                    if (deltaX == 0 && deltaY == 0) {
                        return;
                    }

                    // A bound shape moves by the raw offsets divided by the preview size, not the
                    // dead-zoned deltas. For example, 54 px on a 1080-wide preview adds 0.05 to
                    // offsetX.
                    PuzzleImgModel.ShapeMode shapeMode = ConfigManager.getInstance().getShapeMode();
                    if(shapeMode!=null){
                        shapeMode.setOffsetX(shapeMode.getOffsetX()+(offsetX/composition.getVideoPreviewSize().getWidth()));
                        shapeMode.setOffsetY(shapeMode.getOffsetY()+(offsetY/composition.getVideoPreviewSize().getHeight()));
                        editContext.resetEditor();
                        return;
                    }

                    MediaAsset asset = editHandler.getSelectedAsset();
                    if (asset != null) {
                        boolean edited = false;
                        // Main-layer assets shift each layer of their group by a fraction of the
                        // liveWindow size. This path writes no keyframes and uses the raw offsets.
                        if (isMainLayerAsset(asset)) {
                            NvsVideoClip mainVideoClip = editContext.getTimelineController().getVideoClip(asset);
                            Size size = new Size(liveWindow.getWidth(), liveWindow.getHeight());
                            if (mainVideoClip != null) {
                                LayerAssetComposition layerComposition = editContext.getTimelineController().findLayerComposition(asset);
                                List<LayerAssetComposition> effectLayers = PuzzleUtils.findLayers(composition,
                                        layerComposition);
                                if (effectLayers != null) {
                                    for (LayerAssetComposition effectLayer : effectLayers) {
                                        PuzzleUtils.applyLayerOffset(composition, effectLayer,
                                                offsetX / (float) size.getWidth(), offsetY / (float) size.getHeight());
                                        editHandler.getTimelineController().applyAssetTransformLayout(effectLayer.getAsset());
                                    }
                                }
                            }
                        } else {
                            // Other assets translate their clip, or their mosaic when they have no
                            // clip, by the dead-zoned pixel deltas at the current time.
                            NvsVideoClip mainVideoClip = editContext.getTimelineController().getVideoClip(asset);
                            MosaicLayer mosaic = editContext.getTimelineController().findMosaicOfAsset(asset);
                            if (mainVideoClip != null) {
                                edited = ViewUtils.applyAssetTranslate(mainVideoClip, editContext.getCurrentTime(), asset, deltaX, deltaY, new Size
                                        (liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
                            } else if (mosaic != null) {
                                edited = ViewUtils.applyMosaicTranslate(mosaic, editContext.getCurrentTime(), deltaX, deltaY, new Size
                                        (liveWindow.getWidth(), liveWindow.getHeight()), composition.getDefaultSize(asset));
                            }
                            editHandler.getTimelineController().applyAssetTransformLayout(asset);
                            if (edited) {
                                editHandler.timelineLayout.updateKeyFrameForAsset(asset);
                                getBusRegistrar().post(new RebuildAllKeyframeView());
                            } else {
                                editHandler.timelineLayout.refreshKeyFrames();
                            }
                        }
                        // Both asset branches end here: the editor is reset, then the box and open
                        // rulers are redrawn from the new transform.
                        editHandler.resetEditor();
                        refreshAssetOverlay(asset);
                        refreshEditPanels();
                        return;
                    }
                    // Text is moved only when no asset is selected, and only when it has a
                    // timeline effect.
                    VideoTextEntity text = editHandler.getSelectedText();
                    if (text != null) {
                        NvsTimelineVideoFx effect = editContext.getTimelineController().getTimelineFx(text);
                        if (effect == null) {
                            return;
                        }

                        ViewUtils.applyTextTranslate(effect, editContext.getCurrentTime(), text, composition,
                                deltaX, deltaY, new Size(liveWindow.getWidth(), liveWindow.getHeight()));
                        editHandler.getTimelineController().updateTextEntity(text, false);
                        editHandler.resetEditor();
                        refreshTextOverlay(text);
                        refreshEditPanels();
                    }
                } catch (Exception e) {
                    // Any failure while moving is logged, and the gesture step is lost.
                    Logger.error(tag, e);
                }

            }
        });
    }

    /**
     * These static bridges let GestureTapListener and the listeners above reach the private tap
     * and scale/rotate methods of a given activity.
     */
    static void tapAt(BasePuzzleImgActivity activity, MotionEvent event, int offsetX, int offsetY) {
        activity.selectAtPoint(event, offsetX, offsetY);
    }

    static void applyTransformAt(BasePuzzleImgActivity activity, float scaleFactor, float deltaDegrees, TimelineEditHandler editHandler) {
        activity.applyScaleRotation(scaleFactor, deltaDegrees, editHandler);
    }

}
