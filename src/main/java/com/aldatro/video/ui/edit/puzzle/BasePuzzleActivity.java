/*
 * Turns touches on the preview into selection and layout edits for media assets and text in a
 * shared composition, and saves that composition as a draft. Taps go through a GestureDetector,
 * created on the first touch, to handleTap. handleTap hit-tests the live window, switches to the
 * puzzle layer's asset when the clip has one, and posts selection events on the bus. Drag,
 * scale/rotate and rect-change callbacks from TransformView and PuzzleAdjustView update every
 * layer found for the selected clip's index. They then reapply the asset layout on the timeline,
 * reset the editor and redraw the drag box. The listener code uses editor and, in several paths,
 * mediaAssets without null checks, so both need to be assigned before events arrive.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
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
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.RefreshDrafts;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.CropHandler;
import com.aldatro.video.ui.edit.handler.PinPAssetHandler;
import com.aldatro.video.ui.edit.handler.StickerHandler;
import com.aldatro.video.ui.edit.handler.TextHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.TransformPopup;
import com.aldatro.video.ui.edit.view.TransformView;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;

import log.Logger;

import util.MainHandler;

import java.util.List;

@SuppressLint("NonConstantResourceId")
public class BasePuzzleActivity<T extends TimelinePlayerBase> extends JFTBaseActivity {

    /**
     * 标记当前是否处于角度吸附状态,防止回调中被重复调用
     */
    protected boolean rotationSnapped;
    /**
     * Composition that every edit path reads and mutates; it holds the assets, the puzzle layout
     * and the editor directory used for text boxes.
     */
    protected TemplateMediaAssetsComposition mediaAssets;
    /**
     * Player that supplies the timeline controller, the current time, the selected asset and the
     * per-feature handlers looked up in pausePlaybacks.
     */
    protected T editor;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;// 预览窗口相关
    @BindView(R.id.rl_drag_parent)
    TransformView rlDragParent;
    @BindView(R.id.dragLayout)
    PuzzleAdjustView dragLayout;
    @BindView(R.id.puzzleView)
    PuzzleView puzzleView;

    static {
        // Runs once when the class loads, before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * 判断素材是否处于当前播放位置的时间范围内
     */
    protected ViewUtils.ClipRangeFilter visibilityFilter = new ViewUtils.ClipRangeFilter() {
        @Override
        public boolean accept(Object item) {
            // Items that are neither a MediaAsset nor a VideoTextEntity are tested against this
            // freshly constructed range.
            TimeRange range = new TimeRange();
            if (item instanceof MediaAsset) {
                range = editor.getTimelineController().getAssetTimeRange((MediaAsset) item);
            } else if (item instanceof VideoTextEntity) {
                range = editor.getTimelineController().getTextTimeRange((VideoTextEntity) item);
            }
            long current = editor.getCurrentTime();
            // Both ends are inclusive: an asset spanning 1000 to 2000 still counts as visible when
            // the current time is exactly 2000.
            return range.getStartTimeL() <= current && range.getEndTimeL() >= current;
        }
    };

    /**
     * Margins are subtracted so the point is in live-window coordinates before hit-testing against
     * assets that pass visibilityFilter.
     */
    private void handleTap(MotionEvent event, int widthMarging, int heightMarging) {
        Point point = new Point(event.getX() - widthMarging, event.getY() - heightMarging);
        MediaAsset checkedMediaAsset = ViewUtils.findAssetAt(mediaAssets, point, new Size(liveWindow.getWidth(), liveWindow.getHeight()), visibilityFilter);
        LayerAssetComposition layerAssetComposition = PuzzleUtils.findLayer(mediaAssets, editor.getTimelineController().getClipIndex(checkedMediaAsset));
        // When the hit clip belongs to a puzzle layer, the layer's asset replaces the raw hit, so
        // selection and the toggle check below refer to that asset.
        checkedMediaAsset = layerAssetComposition != null ? layerAssetComposition.getAsset() : checkedMediaAsset;
        // A tap on the layer's changer control inside its puzzle rect is consumed by the puzzle
        // view and changes no selection.
        if (layerAssetComposition != null && puzzleView.handleChangerClick(PuzzleUtils.getPuzzleRect(layerAssetComposition), point)) {
            return;
        }
        // Reference comparison: tapping the asset that is already selected clears the selection
        // instead of reselecting it.
        if (editor.getSelectedAsset() == checkedMediaAsset) {
            getBusRegistrar().post(SelectedAsset.createEmpty());
            return;
        }
        if (checkedMediaAsset != null) {
            NvsClip clip = editor.getTimelineController().getVideoClip(checkedMediaAsset);
            if (clip != null) {
                // Seeking to the clip's in point makes the preview show the selected asset before
                // the selection event is posted.
                editor.seekTimeline(clip.getInPoint(), 0, true);
            }
            getBusRegistrar().post(new SelectedAsset(checkedMediaAsset));
        } else {
            getBusRegistrar().post(SelectedAsset.createEmpty());
        }
    }

    /**
     * Run through the handler after the thumbnail and composition are saved; it refreshes the
     * draft list, shows a toast, then finishes on the main thread.
     */
    private void onDraftSaved() {
        getBusRegistrar().post(new RefreshDrafts());
        showToast("已保存草稿");
        MainHandler.getInstance().postOnMain(this::finish);
    }

    /**
     * Scheduled 500 ms after a rotation snap so applyTransform accepts input again.
     */
    private void clearRotationSnap() {
        rotationSnapped = false;
    }

    /**
     * onScaleRotate passes its scale in dx and its rotation in dy; while rotationSnapped is set,
     * every call returns here, so a snap holds for 500 ms.
     */
    private void applyTransform(float dx, float dy, TimelineEditHandler timelineEditHandler) {
        if (rotationSnapped) {
            return;
        }
        if (timelineEditHandler == null || liveWindow == null) {
            return;
        }
        MediaAsset checkedMediaAsset = timelineEditHandler.getSelectedAsset();
        if (checkedMediaAsset == null) {
            return;
        }
        // A small rotation step (at most 3) toward zero from a rotation within 3 degrees of zero
        // snaps it to 0: rotation 2 with dy 1 becomes rotation 0 and dy 0, while rotation 2 with
        // dy -1 is left alone.
        if (Math.abs(dy) <= 3) {
            if ((dy > 0
                    && checkedMediaAsset.getMetadata().getRotationDegree() < 3
                    && checkedMediaAsset.getMetadata().getRotationDegree() > 0
            ) || (dy < 0
                    && checkedMediaAsset.getMetadata().getRotationDegree() > -3
                    && checkedMediaAsset.getMetadata().getRotationDegree() < 0
            )) {
                checkedMediaAsset.metadata.rotation = 0;
                // The snap flag comes from ViewUtils.isSnapAngle on the rotation just reset; when
                // it is set, clearRotationSnap is queued to lift it.
                rotationSnapped = ViewUtils.isSnapAngle(checkedMediaAsset.getMetadata().getRotation());
                if (rotationSnapped) {
                    MainHandler.getInstance().postOnMainDelayed(this::clearRotationSnap, 500);
                }
                // Zeroing dy keeps the layers from also receiving the rotation step that triggered
                // the snap.
                dy = 0;
            }
        }
        final NvsVideoClip clip = editor.getTimelineController().getVideoClip(checkedMediaAsset);
        if (clip != null) {
            // Every layer sharing the clip index gets the same delta; the editor reset and drag
            // box refresh run once, after the loop.
            List<LayerAssetComposition> layerAssetCompositions = PuzzleUtils.findLayers(mediaAssets, editor.getTimelineController().getClipIndex(checkedMediaAsset));
            if (layerAssetCompositions != null) {
                for (LayerAssetComposition layerAssetComposition : layerAssetCompositions) {
                    PuzzleUtils.applyLayerTransform(mediaAssets, layerAssetComposition, dx, dy);
                    timelineEditHandler.getTimelineController().applyAssetTransformLayout(layerAssetComposition.getAsset());
                }
                timelineEditHandler.resetEditor();
                refreshSelectedAsset();
            }
        }
    }

    /**
     * The version is set before the save so it is stored with the draft. onDraftSaved is posted,
     * not run inline, so it runs after releasePlayer. An exception from releasePlayer is only logged.
     */
    protected void saveDraft() {
        try {
            if (mediaAssets != null) {
                mediaAssets.setVersion(2);
            }
            grabThumbnail(this::onDraftSaved);
            PagEglRenderer.getInstance().releasePlayer();
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Captures the frame at time 0, stores the composition with a thumbnail through
     * CompositionHistory, and posts runnable on the handler exactly once on every path.
     */
    protected void grabThumbnail(Runnable runnable) {
        try {
            if (editor != null) {
                Bitmap bitmap = NvsStreamingContext.getInstance().grabImageFromTimeline(editor.getTimeline(), 0, new NvsRational(1, 1));
                // With no frame, the composition is saved without a thumbnail and the early return
                // keeps runnable from being posted a second time below.
                if (bitmap == null) {
                    CompositionHistory.Companion.getInstance().saveComposition(mediaAssets, null, true);
                    if (runnable != null) {
                        handler.post(runnable);
                    }
                    return;
                }
                int bitmapW = bitmap.getWidth();
                int cropSize = 320;
                // Width is fixed at 320 and height keeps the aspect ratio with integer math: a
                // 1080×1920 frame gives 320 × 614400 / 1080 = 568.
                Bitmap cropBitmap = Bitmap.createScaledBitmap(bitmap, cropSize, cropSize * bitmap.getHeight() / bitmapW, false);
                CompositionHistory.Companion.getInstance().saveComposition(mediaAssets, cropBitmap, true);
            } else {
                // With no editor there is no timeline to capture, so only the composition is
                // stored.
                CompositionHistory.Companion.getInstance().saveComposition(mediaAssets, null, true);
            }
        } catch (Exception e) {
            // A failed grab or save is only logged; runnable is still posted, so the caller's
            // completion step runs anyway.
            Logger.error(tag, e);
        }
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /**
     * Both the selected asset and the selected text are sent in one event, leaving the receiver to
     * decide which one to delete.
     */
    protected void deleteAsset(TimelineEditHandler timelineEditHandler) {
        getBusRegistrar().post(new DeleteMediaAsset(timelineEditHandler.getSelectedAsset(),timelineEditHandler.getSelectedText()));
    }

    /**
     * Refreshes the ruler in the transform popup of the crop, picture-in-picture, sticker and text
     * handlers, where that popup has a content view.
     */
    protected void pausePlaybacks() {
        CropHandler cropHandler = (CropHandler) editor.findHandler(CropHandler.class);
        // Without a CropHandler the method stops here, so the other three popups are not refreshed
        // either.
        if (cropHandler == null) {
            return;
        }
        TransformPopup cropPopup = cropHandler.getTransformPopup();
        if (cropPopup != null && cropPopup.hasContentView()) {
            cropPopup.refreshRulerByMode();
        }
        PinPAssetHandler pinPAssetHandler = (PinPAssetHandler) editor.findHandler(PinPAssetHandler.class);
        if (pinPAssetHandler != null) {
            TransformPopup popup = pinPAssetHandler.getTrackHandler();
            if (popup != null && popup.hasContentView()) {
                popup.refreshRulerByMode();
            }
        }
        StickerHandler stickerHandler = (StickerHandler) editor.findHandler(StickerHandler.class);
        if (stickerHandler != null) {
            TransformPopup popup = stickerHandler.getStickerPanel();
            if (popup != null && popup.hasContentView()) {
                popup.refreshRulerByMode();
            }
        }
        TextHandler textHandler = (TextHandler) editor.findHandler(TextHandler.class);
        if (textHandler != null) {
            TransformPopup popup = textHandler.getEffectSelectHandler();
            if (popup != null && popup.hasContentView()) {
                popup.refreshRulerByMode();
            }
        }
    }

    /**
     * Both listeners return true, consuming the whole touch stream so that every event of a
     * gesture reaches the detector.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupTouchListeners(final RelativeLayout layout) {
        layout.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(BasePuzzleActivity.this,
                            new GestureDetector.SimpleOnGestureListener() {

                                @Override
                                public boolean onSingleTapUp(MotionEvent event) {
                                    // Margins are zero because events reach this listener already
                                    // shifted into the layout's own coordinates.
                                    handleTap(event, 0, 0);
                                    return super.onSingleTapUp(event);
                                }
                            });
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // Events are forwarded to layout in its own coordinates, so its listener alone handles the tap.
        rlDragParent.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event is shifted into layout coordinates for dispatch and shifted back
                // afterwards, because the same MotionEvent object continues through rlDragParent's
                // dispatch.
                event.offsetLocation(-layout.getLeft(), -layout.getTop());
                layout.dispatchTouchEvent(event);
                event.offsetLocation(layout.getLeft(), layout.getTop());
                layout.invalidate();
                return true;
            }
        });
    }

    /**
     * Wires the drag box and the TransformView to edit the selection owned by timelineEditHandler;
     * callbacks run on the UI thread and share the rotation snap state with applyTransform.
     */
    protected void bindTransformListeners(final TimelineEditHandler timelineEditHandler) {
        rlDragParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Removed before doing the work so the video size is pushed to the drag box
                    // only once, after the first layout pass.
                    rlDragParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Size size = editor.getTimelineController().getVideoSize();
                    dragLayout.setViewSize(size);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        });
        dragLayout.setOnTransformCallback(new PuzzleAdjustView.TransformCallback() {
            @Override
            public void onDrag(float dx, float dy) {
            }

            @Override
            public void onDelete() {
                deleteAsset(timelineEditHandler);
            }

            @Override
            public void onTransform(float dx, float dy) {
                applyTransform(dx, dy, timelineEditHandler);
            }

            @Override
            public void onTransformEnd() {

            }

            // The new cell bounds are written into every layer of the selected clip. Then the
            // puzzle view is redrawn from the puzzle's temporary view rects and the timeline
            // layers are refreshed before the drag box moves.
            @Override
            public void onRectChanged(float dw, float dh, float x, float y) {
                if (timelineEditHandler == null) {
                    return;
                }
                if (liveWindow == null) {
                    return;
                }
                MediaAsset checkedMediaAsset = timelineEditHandler.getSelectedAsset();
                if (checkedMediaAsset == null) {
                    return;
                }
                // Without a puzzle there are no cells to resize, so the change is ignored.
                if (mediaAssets.getPuzzle() == null) {
                    return;
                }
                List<LayerAssetComposition> layerAssetCompositions = PuzzleUtils.findLayers(mediaAssets, editor.getTimelineController().getClipIndex(checkedMediaAsset));
                if (layerAssetCompositions != null) {
                    for (LayerAssetComposition layerAssetComposition : layerAssetCompositions) {
                        PuzzleUtils.updateLayerRect(mediaAssets, layerAssetComposition, new RectF(dw, dh, x, y));
                    }
                    puzzleView.setRects(mediaAssets.getPuzzle().getTempViewRect());
                    timelineEditHandler.resetEditor();
                    timelineEditHandler.getTimelineController().refreshLayers();
                    updateDragLayout(checkedMediaAsset);
                }
            }
        });
        rlDragParent.setOnPipTouchListener(new TransformView.OnPipTouchListener() {
            private int touchMode;

            @Override
            public void onPress() {
                if (timelineEditHandler != null) {
                    // Each press reports a move/scale edit before any movement is applied.
                    timelineEditHandler.reportEdit("移动缩放");
                }
            }

            @Override
            public void onRelease() {
            }

            @Override
            public void onScaleRotate(float scale, float rotate) {
                // PIP缩放旋转
                applyTransform(scale, rotate, timelineEditHandler);
                pausePlaybacks();
            }

            @Override
            public void onGestureEnd() {

            }

            @Override
            public void onMove(PointF lastPoint, PointF point) {
                try {
                    // PIP移动
                    float dx = point.x - lastPoint.x;
                    float dy = point.y - lastPoint.y;
                    if (dx == 0 && dy == 0) {
                        return;
                    }
                    // 位移不超过3时按0处理,仅作用于文字移动
                    float snappedDx = dx;
                    float snappedDy = dy;
                    if (touchMode == 1) {
                        if (Math.abs(dx) <= 3) {
                            snappedDx = 0;
                        }
                        if (Math.abs(dy) <= 3) {
                            snappedDy = 0;
                        }
                    }
                    if (touchMode == 2 && Math.abs(snappedDx) <= 3) {
                        snappedDx = 0;
                    }
                    if (touchMode == 3 && Math.abs(snappedDy) <= 3) {
                        snappedDy = 0;
                    }
                    if (snappedDx == 0 && snappedDy == 0) {
                        return;
                    }
                    // A selected media asset takes precedence: its branch returns, so a selected
                    // text is moved only when no asset is selected.
                    MediaAsset checkedMediaAsset = timelineEditHandler.getSelectedAsset();
                    if (checkedMediaAsset != null) {
                        final NvsVideoClip clip = editor.getTimelineController().getVideoClip(checkedMediaAsset);
                        final Size previewSize = new Size(liveWindow.getWidth(), liveWindow.getHeight());
                        if (clip != null) {
                            List<LayerAssetComposition> layerAssetCompositions = PuzzleUtils.findLayers(mediaAssets, editor.getTimelineController().getClipIndex(checkedMediaAsset));
                            if (layerAssetCompositions != null) {
                                for (LayerAssetComposition layerAssetComposition : layerAssetCompositions) {
                                    // Asset moves use the raw dx and dy, not the snapped values,
                                    // divided by the preview size: a 54 px move across a 1080 px
                                    // wide preview becomes an offset of 0.05.
                                    PuzzleUtils.applyLayerOffset(mediaAssets, layerAssetComposition, dx / previewSize.getWidth(), dy / previewSize.getHeight());
                                    timelineEditHandler.getTimelineController().applyAssetTransformLayout(layerAssetComposition.getAsset());
                                }
                            }
                        }
                        // The editor reset and drag box update run even when the asset has no
                        // video clip and nothing was offset.
                        timelineEditHandler.resetEditor();
                        updateDragLayout(checkedMediaAsset);
                        pausePlaybacks();
                        return;
                    }
                    VideoTextEntity checkedVideoText = timelineEditHandler.getSelectedText();
                    if (checkedVideoText == null) {
                        return;
                    }
                    final NvsTimelineVideoFx videoTextFx = editor.getTimelineController().getTimelineFx(checkedVideoText);
                    if (videoTextFx == null) {
                        return;
                    }
                    final Size previewSize = new Size(liveWindow.getWidth(), liveWindow.getHeight());
                    // Text moves use the snapped deltas in pixels, together with the preview size
                    // and the current time.
                    ViewUtils.applyTextTranslate(videoTextFx, editor.getCurrentTime(), checkedVideoText, mediaAssets, snappedDx, snappedDy, previewSize);
                    timelineEditHandler.getTimelineController().updateTextEntity(checkedVideoText, false);
                    timelineEditHandler.resetEditor();
                    updateTextDragLayout(checkedVideoText);
                    pausePlaybacks();
                } catch (Exception e) {
                    // Exceptions are logged so a failing move does not break the gesture.
                    Logger.error(tag, e);
                }
            }
        });
    }

    /**
     * Only a MediaAsset is acted on; other types, null, or a missing live window leave the drag
     * box unchanged.
     */
    protected <T> void refreshDragLayer(T data) {
        if (data == null) {
            return;
        }
        if (liveWindow == null) {
            return;
        }
        if (data instanceof MediaAsset) {
            MediaAsset mediaAsset = (MediaAsset) data;
            // An asset that is no longer in the composition hides the drag box instead of drawing
            // it.
            if (mediaAssets.checkMediaAssetIsExist(mediaAsset)) {
                dragLayout.setVisibility(View.VISIBLE);
                ViewUtils.updateAssetBox(editor.getTimelineController().getVideoClip(mediaAsset), editor.getCurrentTime(), mediaAsset, dragLayout, new Size(liveWindow.getWidth(), liveWindow.getHeight()), mediaAssets.getDefaultSize(mediaAsset));
                editor.resetEditor();
                Rect rect = mediaAsset.displayRect(new Size(liveWindow.getWidth(), liveWindow.getHeight()), mediaAssets.getDefaultSize(mediaAsset));
                // Each border flag is true when the asset's display rect stays at least 2 px
                // inside that edge: with a 1080 px wide preview, x 10 and width 1070 end at 1080 >
                // 1078, so the right flag is false.
                dragLayout.setBorderState(rect.x >= 2, rect.y >= 2, Math.ceil(rect.x + rect.width) <= liveWindow.getWidth() - 2, Math.ceil(rect.y + rect.height) <= liveWindow.getHeight() - 2);
            } else {
                dragLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing when no asset is selected.
     */
    protected void refreshSelectedAsset() {
        MediaAsset mediaAsset = editor.getSelectedAsset();
        if (mediaAsset != null) {
            updateDragLayout(mediaAsset);
        }
    }

    /**
     * Positions the drag box from the asset's video clip, or from its timeline fx when it has no
     * clip, then sets the edge flags as in refreshDragLayer.
     */
    protected void updateDragLayout(MediaAsset mediaAsset) {
        if (mediaAsset == null) {
            return;
        }
        NvsVideoClip clip = editor.getTimelineController().getVideoClip(mediaAsset);
        if (clip != null) {
            ViewUtils.updateAssetBox(clip, editor.getCurrentTime(), mediaAsset, dragLayout, new Size(liveWindow.getWidth(), liveWindow.getHeight()), mediaAssets.getDefaultSize(mediaAsset));
        } else {
            ViewUtils.updateFxAdjustView(editor.getTimelineController().getAssetFx(mediaAsset), editor.getCurrentTime(), dragLayout, new Size(liveWindow.getWidth(), liveWindow.getHeight()), mediaAssets.getDefaultSize(mediaAsset));
        }
        Rect rect = mediaAsset.displayRect(new Size(liveWindow.getWidth(), liveWindow.getHeight()), mediaAssets.getDefaultSize(mediaAsset));
        dragLayout.setBorderState(rect.x >= 2, rect.y >= 2, Math.ceil(rect.x + rect.width) <= liveWindow.getWidth() - 2, Math.ceil(rect.y + rect.height) <= liveWindow.getHeight() - 2);
    }

    /**
     * Redraws the drag box around the text's timeline fx at the current time; text without an fx
     * leaves the box as it is.
     */
    protected void updateTextDragLayout(VideoTextEntity videoTextEntity) {
        final NvsTimelineVideoFx videoTextFx = editor.getTimelineController().getTimelineFx(videoTextEntity);
        if (videoTextFx == null) {
            return;
        }
        ViewUtils.updateTextBox(videoTextFx, editor.getCurrentTime(), mediaAssets.editorDirectory, videoTextEntity, dragLayout, new Size(liveWindow.getWidth(), liveWindow.getHeight()));
    }

}
