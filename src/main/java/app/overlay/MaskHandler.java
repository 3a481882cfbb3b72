/*
 * Lets the user choose, place and shape a layer mask on the selected media asset over the video
 * editor preview. showEditView wires the panel controls, fills the mask type list and calls
 * rebuildMask. rebuildMask lays a mask container over the preview and creates the shape view that
 * matches the mask type. Touch callbacks on that view write into a LayerMask.Keyframe obtained for
 * the current time, redraw through updateMaskView and refresh the asset on the timeline
 * controller. A time subscription keeps the overlay in step with playback: it removes the
 * container outside the asset's time range and rebuilds or updates it inside. Keyframe values are
 * normalized: centerOffset runs from -1 to 1 across the canvas and size is a fraction of canvas
 * width and height; computeMaskGeometry turns them into pixels.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.ViewUtils;
import display.DensityUtils;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.widget.JYVideoRelativeLayout;
import com.aldatro.video.widget.mask.MaskCircleView;
import com.aldatro.video.widget.mask.MaskLineView;
import com.aldatro.video.widget.mask.MaskLoveView;
import com.aldatro.video.widget.mask.MaskMirrorView;
import com.aldatro.video.widget.mask.MaskRectView;
import com.meicam.sdk.NvsVideoClip;
import com.widget.BubbleSeekBar;
import util.ClickDebounceUtil;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import log.Logger;
import editor.EditorContext;
import util.FloatFormatter;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 蒙版编辑处理
 */
public class MaskHandler<T extends MaskHandler.MaskHost> extends TimelineEditHandler<T> {
    private TextView progressText;
    /**
     * Type highlighted in the list and compared on each tap, so tapping the current type does not
     * re-apply it; updateControls and rebuildMask resync it from the model.
     */
    private LayerMask.LayerMaskType maskType;
    /**
     * Passed to every shape view; it is the dragLayout view in template mode and the rl_video view
     * otherwise.
     */
    private JYVideoRelativeLayout dragLayout;
    /**
     * Holds the playback-time subscription; closeWithPreviewOff clears it.
     */
    protected CompositeDisposable timeDisposables = new CompositeDisposable();
    private final boolean templateMode;
    private RelativeLayout previewContainer;
    /**
     * Overlay sized to the preview and recreated by each createMaskView; null means it was removed
     * because the current time lies outside the asset.
     */
    private RelativeLayout maskContainer;
    private RelativeLayout videoLayout;
    /**
     * Hidden while a mask shape is being edited and shown again when the type is NONE or the edit
     * is confirmed.
     */
    private View dragParent;
    /**
     * Last invert state chosen here; applyMaskType copies it into each newly applied mask.
     */
    private boolean isReverse = false;
    /**
     * Current shape view inside maskContainer; updateMaskView casts it to the class that matches
     * the mask type.
     */
    private View maskView;
    private RecyclerView typeList;
    private RecyclerAdapter<MaskItem> typeAdapter;
    private BubbleSeekBar featherSeekBar;
    private ImageView invertButton;
    private View featherLayout;
    private View revertLayout;
    private View tipsView;

    /**
     * The constructor casts editTarget to this interface to reach the preview container, so every
     * host must implement it.
     */
    public interface MaskHost extends EditorListener {
        RelativeLayout getContainer();
    }

    /**
     * The host as the crop handler names it.
     */
    public interface LayoutProvider extends MaskHost {
    }

    /**
     * Looks up the preview views once; in template mode drag gestures go to the dragLayout view,
     * otherwise to rl_video, which videoLayout also references.
     */
    public MaskHandler(EditorContext editorContext, RelativeLayout layout, boolean templateMode, TimelinePresenter<T> editTarget) {
        super(editorContext, layout, editTarget);
        this.templateMode = templateMode;
        previewContainer = ((MaskHost) this.editTarget).getContainer();
        dragParent = previewContainer.findViewById(R.id.rl_drag_parent);
        if (templateMode) {
            dragLayout = (JYVideoRelativeLayout) previewContainer.findViewById(R.id.dragLayout);
        } else {
            dragLayout = (JYVideoRelativeLayout) previewContainer.findViewById(R.id.rl_video);
        }
        videoLayout = (RelativeLayout) previewContainer.findViewById(R.id.rl_video);
    }

    /**
     * Maps a timeline time in microseconds to a time inside the source media, or returns -1 when
     * there is no asset or the time lies outside the asset's span. The span starts at
     * getAssetStartTime and lasts the composited time in seconds times 1,000,000. Example: start
     * 2,000,000, speed 2, source range start 500,000, time 3,000,000 gives (1,000,000 × 2) +
     * 500,000 = 2,500,000.
     */
    private long toAssetTime(long time) {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) {
            return -1;
        }
        long startTime = getAssetStartTime();
        TimeRange timeRange = TimeRange.fromMicrosecond(startTime, (long) (selectedAsset.getCompositedTime(getTimelineController()) * 1000000L));
        if (timeRange.contains(time)) {
            return (long) ((time - startTime) * selectedAsset.speed + selectedAsset.range.getStartTimeL());
        }
        return -1;
    }

    /**
     * Replaces any earlier container with a fresh one, centered in the preview and sized to the
     * preview's width and height at call time; before layout those are 0, so the container would
     * be empty in size.
     */
    private void createMaskContainer() {
        if (maskContainer != null) {
            previewContainer.removeView(maskContainer);
        }
        maskContainer = new RelativeLayout(editorContext.getContext());
        Size size = getPreviewSize();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size.getWidth(), size.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        previewContainer.addView(maskContainer, layoutParams);
        // Clipping is turned off on both layouts so shape handles can draw past the container's
        // bounds.
        maskContainer.setClipChildren(false);
        previewContainer.setClipChildren(false);
    }

    /**
     * Builds the container, then adds a plain placeholder view so maskView is non-null for later
     * removal. When the asset has a mask other than NONE, it shows the feather and invert
     * controls, syncs maskType and rebuilds the real shape view; otherwise it shows the tips
     * instead.
     */
    private void rebuildMask() {
        createMaskView();
        if (dragParent != null) {
            dragParent.setVisibility(View.INVISIBLE);
        }
        if (maskView != null) {
            maskContainer.removeView(maskView);
        }
        maskView = new View(getActivity());
        maskView.setId(R.id.id_mask_rect);
        maskContainer.addView(maskView);
        if (getSelectedAsset() != null && getSelectedAsset().getLayerMask() != null && getSelectedAsset().getLayerMask().type != LayerMask.LayerMaskType.NONE) {
            setControlsVisible(true);
            maskType = getSelectedAsset().getLayerMask().type;
            createMaskView();
            getTimelineController().refreshAsset(getSelectedAsset());
        } else {
            setControlsVisible(false);
        }
    }

    /**
     * Creates the shape view for the asset's mask type from the display keyframe at the current
     * time and attaches it to a new container. Any exception is logged and stops the build, so the
     * overlay may stay empty.
     */
    private void createMaskView() {
        try {
            if (previewContainer == null) {
                return;
            }
            // The container is rebuilt before the mask checks, so an asset without a mask still
            // ends up with an empty overlay.
            createMaskContainer();
            MediaAsset asset = getSelectedAsset();
            LayerMask mask = asset.getLayerMask();
            if (mask == null) {
                return;
            }
            MediaAsset.Metadata metadata = asset.getMetadata();
            LayerMask.Keyframe keyframe = getMaskKeyframe();
            if (metadata == null || keyframe == null) {
                return;
            }
            // For NONE the original drag controls come back and no shape view is created.
            if (mask.type == LayerMask.LayerMaskType.NONE) {
                if (dragParent != null) {
                    dragParent.setVisibility(View.VISIBLE);
                }
                return;
            }
            if (dragParent != null) {
                dragParent.setVisibility(View.INVISIBLE);
            }

            MaskGeometry geometry = computeMaskGeometry(keyframe, asset);
            PointF centerPx = geometry.center;
            float widthPx = geometry.width;
            float heightPx = geometry.height;
            float rotation = geometry.rotation;

            DensityUtils.dpToPx(getActivity(), 2.0f);

            // The container takes the asset's own rotation in degrees, so the shape turns with the
            // asset; each shape view then adds the mask keyframe's rotation on top.
            maskContainer.setRotation(rotation);
            // Captured once and used by every callback below, so drag deltas are converted with
            // the canvas size at build time until the view is rebuilt.
            Rect canvasRect = getCanvasRect();
            switch (mask.type) {
                case LINER:
                    // Line mask: onPressed records the starting offset; onMove adds the drag
                    // distance to it, and onRotate stores the view's angle unchanged.
                    maskView = new MaskLineView(getActivity(), centerPx, new MaskLineView.OnLineMaskListener() {
                        private double startX;
                        private double startY;

                        @Override
                        public void onPressed() {
                            LayerMask.Keyframe keyframe = obtainKeyframe();
                            if (keyframe == null) return;
                            startX = keyframe.centerOffset.x;
                            startY = keyframe.centerOffset.y;
                        }

                        @Override
                        public void onReleased() {
                        }

                        @Override
                        public void onRotate(float rotation) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.rotation = rotation;
                                updateMaskView(getCurrentTime());
                                getTimelineController().refreshAsset(asset);
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onMove(float dx, float dy) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                // The offset spans -1 to 1 across the full canvas, so pixels are
                                // divided by the width and doubled. Example: canvas 1000 px, start
                                // 0.2, dx 150 gives 0.5; dx 600 would give 1.4, which is clamped
                                // to 1.
                                keyframe.centerOffset.x = (float) Math.min(Math.max(startX + dx / canvasRect.width * 2, -1), 1);
                                keyframe.centerOffset.y = (float) Math.min(Math.max(startY + dy / canvasRect.height * 2, -1), 1);
                                updateMaskView(getCurrentTime());
                                resetEditor();
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }
                    });
                    // Line and mirror views use the keyframe rotation as is; circle, rect and
                    // heart store the negated gesture angle and negate it again here, so view and
                    // model stay consistent.
                    maskView.setRotation(keyframe.rotation);
                    break;
                case MIRROR:
                    // Mirror mask: onDragStart also records rotation and scale, so a scale gesture
                    // multiplies the scale as it was at the start, not the running value.
                    maskView = new MaskMirrorView(getActivity(), centerPx, new PointF(widthPx, heightPx), dragLayout, new MaskMirrorView.MirrorListener() {
                        private double startX;
                        private double startY;
                        private float startRotation;
                        private float startScale;

                        @Override
                        public void onDragStart() {
                            LayerMask.Keyframe keyframe = obtainKeyframe();
                            if (keyframe == null) return;
                            startX = keyframe.centerOffset.x;
                            startY = keyframe.centerOffset.y;
                            startRotation = keyframe.rotation;
                            startScale = keyframe.scale;
                        }

                        @Override
                        public void onDrag(float dx, float dy) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.centerOffset.x = (float) Math.min(Math.max(startX + dx / canvasRect.width * 2, -1), 1);
                                keyframe.centerOffset.y = (float) Math.min(Math.max(startY + dy / canvasRect.height * 2, -1), 1);
                                updateMaskView(getCurrentTime());
                                resetEditor();
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onScaleRotate(float scale, float rotation) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.rotation = rotation;
                                // Example: start scale 1.2 and gesture scale 0.5 give 0.6; the
                                // result never drops below 0.
                                keyframe.scale = Math.max(startScale * scale, 0);
                                updateMaskView(getCurrentTime());
                                getTimelineController().refreshAsset(asset);
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onDragEnd() {
                        }
                    });
                    maskView.setRotation(keyframe.rotation);
                    break;
                case CIRCLE:
                    // Circle mask: onTransform stores width and height as fractions of the canvas,
                    // so a 400 px wide circle on an 800 px canvas stores w = 0.5.
                    maskView = new MaskCircleView(getActivity(), centerPx, new PointF(widthPx, heightPx), dragLayout, new MaskCircleView.OnCircleMaskListener() {
                        private double startX;
                        private double startY;

                        @Override
                        public void onPressed() {
                            LayerMask.Keyframe keyframe = obtainKeyframe();
                            if (keyframe == null) return;
                            startX = keyframe.centerOffset.x;
                            startY = keyframe.centerOffset.y;
                        }

                        @Override
                        public void onTransform(com.aldatro.video.ui.template.model.Size newSize, float rotation) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.rotation = -rotation;
                                keyframe.size.w = newSize.w / canvasRect.width;
                                keyframe.size.h = newSize.h / canvasRect.height;
                                updateMaskView(getCurrentTime());
                                getTimelineController().refreshAsset(asset);
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onMove(float dx, float dy) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.centerOffset.x = (float) Math.min(Math.max(startX + dx / canvasRect.width * 2, -1), 1);
                                keyframe.centerOffset.y = (float) Math.min(Math.max(startY + dy / canvasRect.height * 2, -1), 1);
                                updateMaskView(getCurrentTime());
                                resetEditor();
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }
                    });
                    maskView.setRotation(-keyframe.rotation);
                    break;
                case RECT:
                    // Rect mask: it also receives the keyframe's round corner value; a corner
                    // gesture maps into it through onScale.
                    maskView = new MaskRectView(getActivity(), centerPx, new PointF(widthPx, heightPx), dragLayout, keyframe.roundCorner, new MaskRectView.RectListener() {
                        private double startX;
                        private double startY;

                        @Override
                        public void onDragStart() {
                            LayerMask.Keyframe keyframe = obtainKeyframe();
                            if (keyframe == null) return;
                            startX = keyframe.centerOffset.x;
                            startY = keyframe.centerOffset.y;
                        }

                        @Override
                        public void onDrag(float dx, float dy) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.centerOffset.x = (float) Math.min(Math.max(startX + dx / canvasRect.width * 2, -1), 1);
                                keyframe.centerOffset.y = (float) Math.min(Math.max(startY + dy / canvasRect.height * 2, -1), 1);
                                updateMaskView(getCurrentTime());
                                resetEditor();
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onResize(com.aldatro.video.ui.template.model.Size newSize, float rotation) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.rotation = -rotation;
                                keyframe.size.w = newSize.w / canvasRect.width;
                                keyframe.size.h = newSize.h / canvasRect.height;
                                updateMaskView(getCurrentTime());
                                getTimelineController().refreshAsset(asset);
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onScale(float scale) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                // The gesture scale is tripled and capped at 1: scale 0.2 gives
                                // 0.6, while 0.5 or more gives 1.
                                keyframe.roundCorner = Math.min(scale * 3, 1);
                                updateMaskView(getCurrentTime());
                                getTimelineController().refreshAsset(asset);
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }
                    });
                    maskView.setRotation(-keyframe.rotation);
                    break;
                case LOVE:
                    // Heart mask: size is measured against getLoveSize rather than the canvas
                    // sides, and height is forced equal to width so the shape stays square.
                    maskView = new MaskLoveView(getActivity(), centerPx, new PointF(widthPx, heightPx), dragLayout, new MaskLoveView.OnLoveMaskListener() {
                        private double startX;
                        private double startY;

                        @Override
                        public void onPressed() {
                            LayerMask.Keyframe keyframe = obtainKeyframe();
                            if (keyframe == null) return;
                            startX = keyframe.centerOffset.x;
                            startY = keyframe.centerOffset.y;
                        }

                        @Override
                        public void onTransform(com.aldatro.video.ui.template.model.Size newSize, float rotation) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.rotation = -rotation;
                                // Example: canvas 700 × 1400 gives a heart base of 400 px, so a
                                // 300 px wide heart stores w = h = 0.75.
                                keyframe.size.w = newSize.w / getLoveSize(canvasRect);
                                keyframe.size.h = keyframe.size.w;
                                updateMaskView(getCurrentTime());
                                getTimelineController().refreshAsset(asset);
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }

                        @Override
                        public void onMove(float dx, float dy) {
                            try {
                                LayerMask.Keyframe keyframe = obtainKeyframe();
                                if (keyframe == null) return;
                                keyframe.centerOffset.x = (float) Math.min(Math.max(startX + dx / canvasRect.width * 2, -1), 1);
                                keyframe.centerOffset.y = (float) Math.min(Math.max(startY + dy / canvasRect.height * 2, -1), 1);
                                updateMaskView(getCurrentTime());
                                resetEditor();
                            } catch (Exception e) {
                                Logger.error(logTag, e);
                            }
                        }
                    });
                    maskView.setRotation(-keyframe.rotation);
                    break;
            }
            // The shape view reuses the placeholder's id, so at any time one view in the container
            // carries it.
            if (maskView != null) {
                maskView.setId(R.id.id_mask_rect);
                maskContainer.addView(maskView);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Pixel result of computeMaskGeometry: center relative to the preview, width and height of the
     * shape, and the asset rotation in degrees.
     */
    private static class MaskGeometry {
        PointF center;
        float width;
        float height;
        float rotation;

        MaskGeometry(PointF center, float width, float height, float rotation) {
            this.center = center;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    /**
     * Fills the horizontal list with six mask types in a fixed order, NONE first; each tap applies
     * the chosen type to the selected asset.
     */
    private void setupTypeList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        typeList.setLayoutManager(layoutManager);
        List<MaskItem> maskItems = new ArrayList<>();
        maskItems.add(new MaskItem(R.drawable.icon_none, LayerMask.LayerMaskType.NONE, "无"));
        maskItems.add(new MaskItem(R.drawable.ic_layermask_liner, LayerMask.LayerMaskType.LINER, "线性"));
        maskItems.add(new MaskItem(R.drawable.ic_layermask_mirror, LayerMask.LayerMaskType.MIRROR, "镜面"));
        maskItems.add(new MaskItem(R.drawable.ic_layermask_circle, LayerMask.LayerMaskType.CIRCLE, "圆形"));
        maskItems.add(new MaskItem(R.drawable.ic_layermask_rect, LayerMask.LayerMaskType.RECT, "矩形"));
        maskItems.add(new MaskItem(R.drawable.ic_layermask_heart, LayerMask.LayerMaskType.LOVE, "心形"));
        typeAdapter = new RecyclerAdapter<MaskItem>(getActivity(), maskItems, new int[]{R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, MaskItem maskItem) {
                ImageView iconView = (ImageView) holder.getView(R.id.iv_action_icon);
                holder.setText(R.id.tv_action, maskItem.label);
                iconView.setImageResource(maskItem.iconRes);
                // Only the active type is tinted with the primary color; NONE is never shown as
                // selected, even when it is active.
                if (maskType == maskItem.maskType && maskType != LayerMask.LayerMaskType.NONE) {
                    // select
                    tintDrawable(iconView.getDrawable(), ColorStateList.valueOf(getActivity().getResources().getColor(R.color.primaryColor)));
                    holder.setTextColor(R.id.tv_action, getActivity().getResources().getColor(R.color.primaryColor));
                } else {
                    tintDrawable(iconView.getDrawable(), ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorWhite)));
                    holder.setTextColor(R.id.tv_action, getActivity().getResources().getColor(R.color.white));
                }
                // The item rides on the row's tag so the click handler reads the tapped item from
                // the view and not from the bound position.
                holder.getItemView().setTag(maskItem);
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View v) {
                        // ClickDebounceUtil drops rapid repeat taps.
                        if (ClickDebounceUtil.isFastClick()) return;
                        try {
                            if (getSelectedAsset() == null) return;
                            MaskItem item = (MaskItem) v.getTag();
                            // A new type is written to the model first, then maskType is updated
                            // and the shape view is rebuilt for it; tapping the active type only
                            // rebinds the list.
                            if (maskType != item.maskType) {
                                applyMaskType(item);
                                maskType = item.maskType;
                                createMaskView();
                                getTimelineController().refreshAsset(getSelectedAsset());
                            }
                            // Rebinding runs convert again for every row, which moves the
                            // highlight to the new type.
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.error(logTag, e);
                        }
                    }
                });
            }
        };
        typeList.setAdapter(typeAdapter);
    }

    /**
     * The tips view is the inverse of the controls: shown when feather and invert are hidden and
     * hidden when they are shown.
     */
    private void setControlsVisible(boolean visible) {
        if (tipsView != null) {
            tipsView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (featherLayout != null) {
            featherLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (revertLayout != null) {
            revertLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asset transform keyframe at the current time, interpolated from the asset's keyframes;
     * outside the asset's span it falls back to the metadata as a keyframe. It returns null only
     * when no asset is selected.
     */
    private Keyframe currentKeyframe() {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) {
            return null;
        }
        long assetTimeUs = toAssetTime(getCurrentTime());
        if (assetTimeUs == -1) {
            return selectedAsset.metadataToKeyframe();
        }
        return selectedAsset.interpolate(assetTimeUs);
    }

    /**
     * Mask keyframe used for display. It falls back to the metadata default when the asset has no
     * keyframes, the time lies outside the asset, or interpolation returns null; callers only read
     * it.
     */
    private LayerMask.Keyframe getMaskKeyframe() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return null;
        }
        LayerMask.Keyframe metadataMaskKeyframe = asset.getMetadata().maskKeyframe;
        if (asset.keyframes.isEmpty()) {
            return metadataMaskKeyframe;
        }
        long assetTimeUs = toAssetTime(getCurrentTime());
        if (assetTimeUs == -1) {
            return metadataMaskKeyframe;
        }
        LayerMask.Keyframe interpolatedKeyframe = asset.interpolateMask(assetTimeUs);
        return interpolatedKeyframe != null ? interpolatedKeyframe : metadataMaskKeyframe;
    }

    /**
     * Mask keyframe stored on the asset keyframe at the current time, found by
     * ViewUtils.keyframeAt with the time divided by 1e6. If that keyframe has none, a new empty
     * one is returned. obtainKeyframe reads it to seed a fresh instance.
     */
    private LayerMask.Keyframe getStoredMaskKeyframe() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return null;
        }
        LayerMask.Keyframe metadataMaskKeyframe = asset.getMetadata().maskKeyframe;
        if (asset.keyframes.isEmpty()) {
            return metadataMaskKeyframe;
        }
        Keyframe kf = ViewUtils.keyframeAt(getCurrentTime() / 1e6, asset.keyframes, asset.range);
        LayerMask.Keyframe maskKeyframe = kf.maskKeyframe;
        if (maskKeyframe == null) {
            maskKeyframe = new LayerMask.Keyframe();
        }
        return maskKeyframe;
    }

    private Size getPreviewSize() {
        return new Size(previewContainer.getWidth(), previewContainer.getHeight());
    }

    /**
     * Writes the tapped type into the model. A different type replaces the LayerMask and notifies
     * the controller. It then resets the metadata default keyframe's center to 0,0 and rotation to
     * 0, takes feather from the seek bar and fills a missing size with 0.5 × 0.5, and finally sets
     * a size per type on the keyframe in use.
     */
    private void applyMaskType(MaskItem item) {
        reportEdit("蒙版");
        MediaAsset asset = getSelectedAsset();
        LayerMask mask = asset.getLayerMask();
        if (mask == null || mask.type != item.maskType) {
            mask = new LayerMask();
            asset.setLayerMask(mask);
            getTimelineController().onLayerMaskChanged(asset);
        }

        // A new mask inherits the last invert state and takes the item's label as its shape name.
        mask.isReverse = isReverse;
        mask.shapeName = item.label;
        mask.type = item.maskType;
        MediaAsset.Metadata metadata = asset.getMetadata();
        if (metadata.maskKeyframe == null) {
            metadata.maskKeyframe = new LayerMask.Keyframe();
        }
        LayerMask.Keyframe defaultKeyframe = metadata.maskKeyframe;
        if (defaultKeyframe.centerOffset == null) {
            defaultKeyframe.centerOffset = new Point(0.0, 0.0);
        }
        defaultKeyframe = metadata.maskKeyframe;
        defaultKeyframe.centerOffset.x = 0;
        defaultKeyframe.centerOffset.y = 0;
        // The seek bar runs from 0 to 100 and feather from 0 to 1, so 35 becomes 0.35.
        defaultKeyframe.feather = featherSeekBar.getProgressFloat() / 100f;
        defaultKeyframe = metadata.maskKeyframe;
        if (defaultKeyframe.size == null) {
            defaultKeyframe.size = new com.aldatro.video.ui.template.model.Size(0.5, 0.5);
        }
        defaultKeyframe = metadata.maskKeyframe;
        defaultKeyframe.rotation = 0;
        // For NONE the per-type sizing below lands on the metadata default; any other type
        // resolves a keyframe at the current time, and that keyframe gets the new size.
        if (mask.type != LayerMask.LayerMaskType.NONE) {
            defaultKeyframe = obtainKeyframe();
        }
        LayerMask.Keyframe keyframe = defaultKeyframe;
        if (keyframe == null) return;
        setControlsVisible(true);
        com.aldatro.video.ui.template.model.Size size = keyframe.size;
        switch (mask.type) {
            case LINER:
            // Line and mirror shapes take the full canvas, so their size is 1 × 1.
            case MIRROR:
                size.w = 1;
                size.h = 1;
                break;
            case CIRCLE:
                Rect canvas = getCanvasRect();
                float width = canvas.width;
                float height = canvas.height;
                // The circle uses the shorter canvas side on both axes. Example: 800 × 1200 gives
                // w = 1 and h ≈ 0.667, a circle 800 px wide and tall.
                float shorterSide = Math.min(width, height);
                size.w = shorterSide / width;
                size.h = shorterSide / height;
                break;
            case RECT:
                size.w = 0.5;
                size.h = 0.5;
                break;
            // The heart starts at 1.5 times its base, turned 180 degrees, and always inverted.
            case LOVE:
                size.w = 1.5;
                size.h = 1.5;
                keyframe.rotation = 180;
                mask.isReverse = true;
                break;
            default:
                // NONE hides the feather and invert controls again after they were shown above.
                setControlsVisible(false);
                break;
        }
    }

    /**
     * Fraction of the video frame the asset covers, as x and y, with 1 × 1 as the fallback. In
     * template mode it is the layer's stored size; otherwise the asset is fitted into the video
     * size. Example: a 1080 × 1920 frame with the asset fitted to 1080 × 608 gives (1, about
     * 0.317).
     */
    private Point getAssetRatio() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return new Point(1.0, 1.0);
        }
        Size videoSize = getTimelineController().getVideoSize();
        if (templateMode) {
            for (LayerAssetComposition layerAsset : getComposition().layers) {
                if (layerAsset.asset == asset) {
                    return layerAsset.size;
                }
            }
            return new Point(1.0, 1.0);
        } else {
            Size assetSize = ViewUtils.fitSize(asset.getDimension(), videoSize);
            return new Point((float) assetSize.getWidth() / videoSize.getWidth(), (float) assetSize.getHeight() / videoSize.getHeight());
        }
    }

    /**
     * Turns a mask keyframe into pixels. The base x is the asset center's offset from 0.5 times
     * the video width, and the base y is center.y times the preview height. The mask offset then
     * adds half the canvas per unit. Line and mirror use the keyframe scale on both axes; circle,
     * rect and heart use their size fractions.
     */
    private MaskGeometry computeMaskGeometry(LayerMask.Keyframe maskKeyframe, MediaAsset asset) {
        Point centerOffset = maskKeyframe.centerOffset;
        float timelineWidth = getTimelineController().getVideoSize().getWidth();
        float timelineHeight = getPreviewSize().getHeight();

        Keyframe keyframe = currentKeyframe();
        double assetBaseX;
        double assetBaseY;
        if (keyframe != null) {
            Point center = keyframe.center;
            assetBaseX = (center.x - 0.5) * timelineWidth;
            assetBaseY = (center.y - 0.0) * timelineHeight;
        } else {
            Point center = asset.metadata.center;
            assetBaseX = (center.x - 0.5) * timelineWidth;
            assetBaseY = (center.y - 0.0) * timelineHeight;
        }

        // Metadata rotation is in radians: π/2 becomes 90 degrees.
        float rotation = asset.metadata.rotation * 180f / (float) Math.PI;

        LayerMask layerMask = asset.getLayerMask();
        float sizeW = maskKeyframe.scale;
        float sizeH = maskKeyframe.scale;
        if (layerMask != null) {
            LayerMask.LayerMaskType type = layerMask.type;
            if (type == LayerMask.LayerMaskType.CIRCLE || type == LayerMask.LayerMaskType.RECT
                    || type == LayerMask.LayerMaskType.LOVE) {
                sizeW = (float) maskKeyframe.size.w;
                sizeH = (float) maskKeyframe.size.h;
            }
        }

        Rect canvasRect = getCanvasRect();

        // A unit of offset is half the canvas: offset.x 0.5 on an 800 px canvas moves the center
        // 200 px right of the asset base.
        double centerX = assetBaseX + centerOffset.x * canvasRect.width / 2;
        double centerY = assetBaseY + centerOffset.y * canvasRect.height / 2;

        float width = sizeW * canvasRect.width;
        float height = sizeH * canvasRect.height;
        // The heart uses sizeH times the heart base for both sides. Example: size 0.75 with a 400
        // px base gives 300 × 300.
        if (layerMask != null && layerMask.type == LayerMask.LayerMaskType.LOVE) {
            float loveSize = getLoveSize(canvasRect);
            width = sizeH * loveSize;
            height = width;
        }

        PointF centerPx = new PointF((float) centerX, (float) centerY);

        return new MaskGeometry(centerPx, width, height, rotation);
    }

    /**
     * Drops the whole container, but only once some shape or placeholder view has been created.
     */
    private void removeMaskView() {
        if (previewContainer == null) return;
        if (maskView != null) {
            previewContainer.removeView(maskContainer);
        }
    }

    /**
     * Flips the invert flag read from the model and keeps it in isReverse for later masks. If no
     * mask has been set, a toast asks for one first.
     */
    private void onInvertClick(View v) {
        if (ClickDebounceUtil.isFastClick()) return;
        LayerMask layerMask = getSelectedAsset().getLayerMask();
        if (layerMask == null) {
            getActivity().showToast("请先添加蒙版");
            return;
        }
        isReverse = !layerMask.isReverse;
        layerMask.isReverse = isReverse;
        updateControls();
        getTimelineController().refreshAsset(getSelectedAsset());
    }

    /**
     * Keeps the overlay in step with playback. The range check uses getCurrentTime, and the tick
     * value goes to updateMaskView. Outside the asset the container is removed; back inside, a
     * missing container is rebuilt, and otherwise the view is moved.
     */
    private void onTimeChanged(Long time) throws Throwable {
        try {
            MediaAsset asset = getSelectedAsset();
            if (previewContainer == null || asset == null) return;
            if (!hasContentView()) return;
            if (toAssetTime(getCurrentTime()) == -1) {
                if (maskContainer != null) {
                    previewContainer.removeView(maskContainer);
                }
                // Null marks the overlay as gone, so the next tick inside the range rebuilds it.
                maskContainer = null;
            } else if (maskContainer == null) {
                createMaskView();
            } else {
                updateMaskView(time);
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Base size of the heart shape: the shorter canvas side divided by 1.75, so 700 gives 400.
     */
    private float getLoveSize(Rect canvasRect) {
        return Math.min(canvasRect.width, canvasRect.height) / 1.75f;
    }

    /**
     * Returns the mask keyframe that gestures and type changes may change at the current time. It
     * builds a new LayerMask.Keyframe, hands it to copyProperty on the stored one, and resolves or
     * creates the asset keyframe here through ViewUtils.resolveKeyframe. The new instance is
     * attached to that keyframe and returned. A new keyframe makes the timeline rebuild all
     * keyframe views, while an existing one just refreshes. If no keyframe resolves, the metadata
     * default is returned.
     */
    private LayerMask.Keyframe obtainKeyframe() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return null;
        }
        LayerMask.Keyframe prevMaskKeyframe = getStoredMaskKeyframe();
        LayerMask.Keyframe maskKeyframe = new LayerMask.Keyframe();
        if (prevMaskKeyframe != null) {
            prevMaskKeyframe.copyProperty(maskKeyframe);
        }
        NvsVideoClip assetClip = getTimelineController().getVideoClip(asset);
        Size videoSize = getTimelineController().getVideoSize();
        ViewUtils.KeyframeResult result = ViewUtils.resolveKeyframe(assetClip, asset, getCurrentTime(), new Point(videoSize.getWidth(), videoSize.getHeight()));
        if (result == null) {
            return asset.getMetadata().maskKeyframe;
        }
        Keyframe keyframe = result.keyframe;
        boolean isGreen = result.created;
        if (keyframe == null) {
            return asset.getMetadata().maskKeyframe;
        }
        // Each call replaces the keyframe's mask object, so callers must write to the returned
        // instance and not to one kept from an earlier call.
        keyframe.maskKeyframe = maskKeyframe;
        if (isGreen) {
            timelineLayout.updateKeyFrameForAsset(asset);
            getEventBus().post(new RebuildAllKeyframeView());
        } else {
            timelineLayout.refreshKeyFrames();
        }
        return keyframe.maskKeyframe;
    }

    // Area of the asset on the preview, scaled by the current keyframe
    private Rect getCanvasRect() {
        getSelectedAsset().getMetadata();
        Size videoSize = getTimelineController().getVideoSize();
        float videoWidth = videoSize.getWidth();
        float videoHeight = videoSize.getHeight();
        Point ratio = getAssetRatio();
        // Example: video 1080 × 1920 with ratio (1, 0.317) gives a canvas of about 1080 × 608
        // before keyframe scale.
        float canvasWidth = videoWidth * ratio.x;
        float canvasHeight = videoHeight * ratio.y;
        Keyframe keyframe = currentKeyframe();
        Rect rect = new Rect(0.0f, 0.0f, canvasWidth, canvasHeight);
        // The asset keyframe's scale resizes the canvas so mask pixels follow a zoomed asset; the
        // origin stays at 0,0.
        if (keyframe != null) {
            float scale = keyframe.scale;
            return new Rect(rect.x, rect.y, rect.width * scale, rect.height * scale);
        }
        return rect;
    }

    /**
     * Timeline start of the selected asset in microseconds: its layer's showing time in template
     * mode, or its timeline range start otherwise; 0 when no asset or layer matches.
     */
    private long getAssetStartTime() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return 0;
        }
        if (templateMode) {
            for (LayerAssetComposition layerAsset : getComposition().layers) {
                if (layerAsset.asset == asset) {
                    return layerAsset.getShowingTimeL();
                }
            }
            return 0;
        } else {
            return getTimelineController().getAssetTimeRange(asset).getStartTimeL();
        }
    }

    /**
     * Moves and resizes the existing shape view for the current time without recreating it. It
     * casts maskView to the class of the mask's current type, so the view must have been rebuilt
     * after any type change, as the type list does. The container's rotation is left as set at
     * build time.
     */
    private void updateMaskView(long time) {
        MediaAsset asset = getSelectedAsset();
        LayerMask layerMask = asset.getLayerMask();
        if (layerMask == null || maskView == null) return;
        if (toAssetTime(time) == -1) return;
        MediaAsset.Metadata metadata = asset.getMetadata();
        LayerMask.Keyframe maskKeyframe = getMaskKeyframe();
        if (metadata == null || maskKeyframe == null) return;
        MaskGeometry geometry = computeMaskGeometry(maskKeyframe, asset);
        PointF centerPx = geometry.center;
        float widthPx = geometry.width;
        float heightPx = geometry.height;
        switch (layerMask.type) {
            case LINER:
                MaskLineView lineView = (MaskLineView) maskView;
                lineView.updateCenter(centerPx);
                // Rotation signs match createMaskView: line and mirror as stored, the other shapes
                // negated.
                lineView.setRotation(maskKeyframe.rotation);
                break;
            case MIRROR:
                MaskMirrorView mirrorView = (MaskMirrorView) maskView;
                mirrorView.updatePosition(centerPx, new PointF(widthPx, heightPx));
                mirrorView.setRotation(maskKeyframe.rotation);
                break;
            case CIRCLE:
                MaskCircleView circleView = (MaskCircleView) maskView;
                circleView.updateSize(centerPx, new PointF(widthPx, heightPx));
                circleView.setRotation(-maskKeyframe.rotation);
                break;
            case RECT:
                MaskRectView rectView = (MaskRectView) maskView;
                rectView.updateRect(centerPx, new PointF(widthPx, heightPx), maskKeyframe.roundCorner);
                rectView.setRotation(-maskKeyframe.rotation);
                break;
            case LOVE:
                MaskLoveView loveView = (MaskLoveView) maskView;
                loveView.updateSize(centerPx, new PointF(widthPx, heightPx));
                loveView.setRotation(-maskKeyframe.rotation);
                break;
        }
    }

    /**
     * Wraps the drawable and applies the tint list; callers keep using the view's drawable after
     * this.
     */
    private Drawable tintDrawable(Drawable drawable, ColorStateList colorSelector) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colorSelector);
        return wrappedDrawable;
    }

    @Override
    protected void closeWithPreviewOff(EditCallback callback) {
        // Clearing first stops time ticks from touching views while the panel closes.
        timeDisposables.clear();
        super.closeWithPreviewOff(callback);
    }

    @Override
    public void release() {
        // Removes the overlay before the base handler releases its own state.
        removeMaskView();
        super.release();
    }

    /**
     * Deselecting the asset releases the overlay. A composition reset resyncs the controls from
     * the model and rebuilds the mask, unless nothing is selected.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            if (event instanceof SelectedAsset) {
                if (((SelectedAsset) event).selectedMediaAsset == null) {
                    release();
                }
            } else if (event instanceof ResetCompositionEvent) {
                if (getSelectedAsset() == null) {
                    return;
                }
                updateControls();
                rebuildMask();
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    /**
     * Binds the panel's views and listeners, then fills the list. updateControls runs before
     * setupTypeList so maskType is set before rows first bind. The mask is built before the time
     * subscription starts.
     */
    @Override
    public void showEditView(SelectedAsset event) {
        super.showEditView(event);
        typeList = (RecyclerView) contentView.findViewById(R.id.rv_types);
        featherSeekBar = (BubbleSeekBar) contentView.findViewById(R.id.bubbleSeekBar);
        invertButton = (ImageView) contentView.findViewById(R.id.iv_invert);
        progressText = (TextView) contentView.findViewById(R.id.tv_progress);
        featherLayout = contentView.findViewById(R.id.ll_feather);
        revertLayout = contentView.findViewById(R.id.ll_revert);
        tipsView = contentView.findViewById(R.id.tv_tips);
        invertButton.setOnClickListener(v -> onInvertClick(v));
        featherSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // Feather is written only to the metadata default keyframe, not to per-time
                // keyframes, and the label shows the value with two decimals.
                MediaAsset.Metadata metadata = getSelectedAsset().getMetadata();
                if (metadata == null) {
                    return;
                }
                LayerMask.Keyframe keyframe = metadata.maskKeyframe;
                if (keyframe == null) {
                    return;
                }
                keyframe.feather = progressFloat / 100f;
                progressText.setText(FloatFormatter.format(progressFloat, 2) + "");
                getTimelineController().refreshAsset(getSelectedAsset());
            }
        });
        updateControls();
        setupTypeList();
        // Confirm shows the original drag controls again and removes the overlay; close removes
        // the overlay only.
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                if (dragParent != null) {
                    dragParent.setVisibility(View.VISIBLE);
                }
                removeMaskView();
            }

            @Override
            public void close() {
                if (maskView != null) {
                    previewContainer.removeView(maskContainer);
                }
            }
        });
        rebuildMask();
        subscribeTime();
    }

    /**
     * Each call adds another subscription to timeDisposables; closing clears them all.
     */
    private void subscribeTime() {
        timeDisposables.add(editorContext.observeTime(aLong -> {
            onTimeChanged(aLong);
        }));
    }

    /**
     * Copies the model into the controls: type, invert state, feather slider and label. Without a
     * mask or default keyframe it returns early and leaves those controls unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void updateControls() {
        if (getSelectedAsset() == null) return;
        LayerMask mask = getSelectedAsset().getLayerMask();
        if (mask == null) return;
        maskType = mask.type;
        invertButton.setSelected(mask.isReverse);
        MediaAsset.Metadata metadata = getSelectedAsset().getMetadata();
        if (metadata == null) return;
        LayerMask.Keyframe keyframe = metadata.maskKeyframe;
        if (keyframe == null) return;
        // Feather 0.35 shows as 35 on the slider and as 35.00 in the label.
        featherSeekBar.setProgress(keyframe.feather * 100);
        progressText.setText(FloatFormatter.format(keyframe.feather * 100, 2) + "");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_mask_handler;
    }

    /**
     * One row of the type list; its label also becomes the mask's shape name when applied.
     */
    public static class MaskItem {
        public int iconRes;
        public LayerMask.LayerMaskType maskType;
        public String label;

        public MaskItem(int iconRes, LayerMask.LayerMaskType maskType, String label) {
            this.iconRes = iconRes;
            this.maskType = maskType;
            this.label = label;
        }
    }
}
