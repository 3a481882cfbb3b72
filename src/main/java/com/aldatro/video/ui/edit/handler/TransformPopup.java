/*
 * Edits the position, scale and rotation of the selected media asset or, when a text entity is
 * selected, of that text, at the timeline's current time. showEditView decides whether text mode
 * applies, binds the views, wires the rulers, radio group, value boxes and reset button, and takes
 * a snapshot of the starting values in originalKeyframe. Ruler drags and typed values go through
 * applyPosition or applyScaleRotation. These write through ViewUtils to the text effect, video
 * clip or mosaic layer, refresh the timeline and editor, and re-enable reset once the values
 * differ from the snapshot. Values are read back from the keyframe at the current time when the
 * target has keyframes, otherwise from the text entity or the asset metadata. The shared mode
 * field (0 position, 1 scale, 2 rotation) decides which ruler is refreshed and given listeners.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.editor2.ViewUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WordsKeyframe;
import com.aldatro.video.utils.CornerLinearLayout;
import com.aldatro.video.widget.InfinityRulerView;
import com.meicam.sdk.NvsVideoClip;

import editor.EditorContext;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds on the timeline edit handler; contentView, timelineLayout, editorContext and parentLayout
 * are inherited from it and used here to find views, open input popups and refresh keyframe
 * markers.
 */
public class TransformPopup<T> extends TimelineEditHandler<T> {
    /**
     * Most recent numeric input popup; a new one replaces it on every value-box click, and
     * onInputConfirmed reads the typed text back from it.
     */
    private TextInputPopup popup;
    /**
     * Snapshot of center, scale and rotation taken when the panel opens; reset restores it and
     * isKeyframeChanged compares against it. In text mode its scale holds the font size in preview
     * pixels, not a ratio, and its center stays fractional.
     */
    private Keyframe originalKeyframe; // 原始关键帧
    /**
     * True only when showEditView found a selected text entity, so every text-mode branch may rely
     * on textEntity being non-null.
     */
    private boolean textMode = false;
    private TextView resetButton; // 重置按钮
    private InfinityRulerView xRuler, yRuler, scaleRuler, rotationRuler;
    private LinearLayout scaleRulerContainer, rotationContainer, locationLayout;
    private RadioGroup functionGroup;
    private CornerLinearLayout xCorner, yCorner, scaleCorner, rotationCorner;
    private ImageView okButton; // 确认按钮
    private TextView locationXText, locationYText, scaleText, rotationText;
    /**
     * 0 is position, 1 scale and 2 rotation; the radio group sets it, and setupRulerForMode,
     * refreshRulerValues and refreshRulerByMode branch on it.
     */
    private int mode = 0; // 操作模式（位置、缩放、旋转）
    /**
     * Value box that opened the input popup; applyInputValue matches it by identity against the
     * four boxes and does nothing while it is null.
     */
    private CornerLinearLayout selectedCorner;
    private VideoTextEntity textEntity; // 当前关联的文字实体
    public TransformPopup(EditorContext ctx, RelativeLayout root, TimelinePresenter<T> presenter) {
        super(ctx, root, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_select_tranform;
    }

    /**
     * 绑定视图组件
     */
    private void bindViews() {
        // Every later setup step dereferences these fields, so binding must come first;
        // showEditView repeats it each time the panel opens.
        resetButton = contentView.findViewById(R.id.iv_reset);
        functionGroup = contentView.findViewById(R.id.rg_function);
        okButton = contentView.findViewById(R.id.iv_ok);
        locationLayout = contentView.findViewById(R.id.ll_location);
        locationXText = contentView.findViewById(R.id.location_x);
        locationYText = contentView.findViewById(R.id.location_y);
        xRuler = contentView.findViewById(R.id.ir_lx);
        yRuler = contentView.findViewById(R.id.ir_ly);
        scaleRulerContainer = contentView.findViewById(R.id.ll_scale);
        scaleText = contentView.findViewById(R.id.tv_scale);
        scaleRuler = contentView.findViewById(R.id.ir_lScale);
        rotationContainer = contentView.findViewById(R.id.ll_rotation);
        rotationText = contentView.findViewById(R.id.tv_rotation);
        rotationRuler = contentView.findViewById(R.id.ir_lRotation);
        xCorner = contentView.findViewById(R.id.xLayout);
        yCorner = contentView.findViewById(R.id.yLayout);
        scaleCorner = contentView.findViewById(R.id.scaleLayout);
        rotationCorner = contentView.findViewById(R.id.rotationLayout);
    }
    /**
     * 获取当前选中的媒体资产的关键帧列表
     * 如果选中的媒体资产存在，则返回其关键帧列表；
     * 否则，返回一个空列表。
     *
     * @return 当前媒体资产的关键帧列表
     */
    private List<Keyframe> getAssetKeyframes() {
        // 获取当前选中的媒体资产
        MediaAsset selectedAsset = getSelectedAsset();
        // 如果媒体资产存在，则返回其关键帧列表
        if (selectedAsset != null) {
            // Returns the asset's own list object, so a later read sees keyframes added or removed
            // on it.
            return selectedAsset.keyframes;
        }
        // 否则，返回一个空列表
        return new ArrayList<>();
    }

    /**
     * 仅从当前时间获取对应的关键帧
     * 如果处于文字模式，返回对应时间的文字关键帧；
     * 如果处于普通模式，返回对应时间的媒体关键帧
     *
     * @return 当前时间对应的关键帧，可能为null
     */
    private Keyframe getCurrentKeyframe() {
        // 如果文字模式，返回对应时间的文字关键帧
        if (textMode) {
            // The current time is divided by 1,000,000 before the lookup, so 2,500,000 becomes
            // 2.5; the words lookup takes a float.
            return ViewUtils.findWordsKeyframe(getCurrentTime() / 1_000_000f, getWordsKeyframes());
        }
        // 否则，返回媒体资产对应时间的关键帧
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) return null;
        // The asset lookup also receives the asset's range and takes the scaled time as a double.
        return ViewUtils.findKeyframe(getCurrentTime() / 1_000_000.0, getAssetKeyframes(), selectedAsset.range);
    }

    /**
     * 计算中心位置
     * 如果存在关键帧，则使用当前时间对应的关键帧位置；
     * 如果不存在关键帧，则使用文本框或资源的元数据中心位置
     *
     * @return 计算得到的中心位置点
     */
    private Point computeCenterPosition() {
        // 获取预览区域大小
        Size previewSize = getTimelineController().getPreviewSize();
        // Keyframe, entity and metadata centers are fractions of the preview, so they are
        // multiplied by its size to get pixels: on a 1080×1920 preview a center of (0.5, 0.25)
        // becomes (540, 480).
        int height = previewSize.getHeight();
        int width = previewSize.getWidth();

        float positionX, positionY;

        final int keyframeCount = getKeyframeList().size();

        // 如果有关键帧，使用当前时间对应的关键帧位置
        if (keyframeCount > 0) {
            Keyframe currentKeyframe = getCurrentKeyframe();
            if (currentKeyframe == null) {
                positionX = 0;
                positionY = 0;
            } else {
                Point center = currentKeyframe.center;
                positionX = width * center.x;
                positionY = height * center.y;
            }
        } else {
            // 如果没有关键帧，使用文本框或资源的元数据中心位置
            if (textMode) {
                if (textEntity == null) {
                    positionX = 0;
                    positionY = 0;
                } else {
                    final Point position = textEntity.getPosition();
                    positionX = width * position.x;
                    positionY = height * position.y;
                }
            } else {
                MediaAsset selectedAsset = getSelectedAsset();
                if (selectedAsset == null) {
                    positionX = 0;
                    positionY = 0;
                } else {
                    Point center = selectedAsset.metadata.center;
                    positionX = width * center.x;
                    positionY = height * center.y;
                }
            }
        }
        return new Point(positionX, positionY);
    }

    /**
     * 获取当前的缩放值与旋转值
     *
     * @return 缩放值与旋转值
     */
    private ScaleRotation getScaleAndRotation() {
        // Scale comes back as a ratio for assets (1.0 means 100%) but as a font size in preview
        // pixels for text, so each caller branches on textMode before converting it for a ruler or
        // label.
        final int keyframeCount = getKeyframeList().size();
        float scale, rotation;
        // 如果有关键帧，使用当前时间对应的关键帧缩放和旋转值
        if (keyframeCount > 0) {
            Keyframe keyframe = getCurrentKeyframe();
            if (keyframe == null) {
                scale = 1.0f;
                rotation = 0;
            } else {
                scale = keyframe.scale;
                if (textMode) {
                    // 文字模式下，缩放值需要根据字号比例转换
                    final WordsKeyframe spKeyframe = (WordsKeyframe) keyframe;
                    scale = (percentToPixels(spKeyframe.getFontSizeInPercent()));
                }
                // Rotation is divided by π and multiplied by 90: a stored π/2 yields 45 here, and
                // the rotation ruler doubles that to show 90°.
                rotation = (float) (keyframe.rotation / Math.PI) * 90;
            }
        } else {
            // 如果没有关键帧，使用文本框的字号或资源的元数据中缩放和旋转值
            if (textMode) {
                // No null check is needed because textMode is only true when textEntity was found.
                scale = (percentToPixels(textEntity.getFontSizeInPercent()));
                rotation = (float) (textEntity.getAngle() / Math.PI * 90);
            } else {
                final MediaAsset asset = getSelectedAsset();
                if (asset == null) {
                    scale = 1.0f;
                    rotation = 0;
                } else {
                    final MediaAsset.Metadata m = asset.metadata;
                    scale = m.scale;
                    rotation = (float) (m.rotation / Math.PI) * 90;
                }
            }
        }
        return new ScaleRotation(scale, rotation);
    }

    /**
     * 获取资源尺寸
     * 遍历媒体图层和马赛克图层，找到与指定资源相等的图层资产，并返回其尺寸。
     * 如果未找到对应的图层，则返回默认的尺寸 (1, 1)。
     *
     * @param asset 需要获取尺寸的媒体资产
     * @return 资源的尺寸
     */
    private Point getAssetSize(MediaAsset asset) {
        // Layers are matched by reference identity, so an equal but distinct asset object is not
        // found; media layers are searched before mosaics and the first hit wins, with (1, 1) when
        // neither holds the asset.
        final MediaAssetsComposition comp = getTimelineController().composition;
        // 遍历媒体图层，查找与指定资源相等的图层资产
        for (LayerAssetComposition layer : comp.getLayers()) {
            if (layer.asset == asset) {
                return layer.size;
            }
        }
        // 遍历马赛克图层，查找与指定资源相等的图层资产
        for (LayerAssetComposition layer : comp.getMosaics()) {
            if (layer.asset == asset) {
                return layer.size;
            }
        }
        // 如果未找到对应的图层，则返回默认的尺寸
        return new Point(1.0, 1.0);
    }

    /**
     * Chooses the list for the current edit target; whether it is empty decides, in every reader,
     * if values come from keyframes or from the entity or metadata.
     */
    private List<? extends Keyframe> getKeyframeList() {
        return textMode ? getWordsKeyframes() : getAssetKeyframes();
    }

    /**
     * Inverse of percentToPixels, measured against preview width only: on a 1080-wide preview 54
     * pixels becomes 0.05.
     */
    private float pixelsToPercentX(float pX) {
        return pX / getTimelineController().getPreviewSize().getWidth();
    }

    /**
     * Converts a width fraction to whole preview pixels, so a font size of 0.05 on a 1080-wide
     * preview gives 54; font sizes use the width even though they are not horizontal positions.
     */
    private float percentToPixels(float percent) {
        return Math.round(getTimelineController().getPreviewSize().getWidth() * percent);
    }

    /**
     * 获取文字关键帧
     */
    private List<WordsKeyframe> getWordsKeyframes() {
        // Only valid in text mode, since textEntity is null otherwise.
        return textEntity.getKeyframes();
    }

    private void setupRulerListeners() {
        // Fills both position rulers and their labels with the current center before the change
        // listeners are attached.
        refreshRulers();
        // 设置 x 轴尺子的值改变监听器
        xRuler.setValueChanged(new InfinityRulerView.ValueChangedListener() {
            @Override
            public void onValueChangeStart() {
            }

            @Override
            public void onValueChanged(float value) {
                // Rounds to whole pixels and reads the current center on every change, so y keeps
                // its present value while only x moves.
                value = Math.round(value);
                Point center = computeCenterPosition();
                applyPosition(value, center.y);
                locationXText.setText(String.format(Locale.getDefault(), "%.0f", value));
            }
        });

        // 设置 y 轴尺子的值改变监听器
        yRuler.setValueChanged(new InfinityRulerView.ValueChangedListener() {
            @Override
            public void onValueChangeStart() {
            }

            @Override
            public void onValueChanged(float value) {
                // Mirrors the x ruler: x is taken from the current center and only y follows the
                // ruler.
                value = Math.round(value);
                Point center = computeCenterPosition();
                applyPosition(center.x, value);
                locationYText.setText(String.format(Locale.getDefault(), "%.0f", value));
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    private void setupRadioListener() {
        functionGroup.setOnCheckedChangeListener((group, checkedId) -> onFunctionChecked(group, checkedId));
    }

    private void setupRulerForMode() {
        // Scale and rotation are read once here and captured by the listeners below, so dragging
        // the scale ruler reapplies the rotation read at this moment, and the reverse. Each switch
        // into scale or rotation registers fresh listeners that hold fresh values.
        final ScaleRotation scaleAndRotation = getScaleAndRotation();
        if (mode == 1) {
            refreshRulerValues();
            // 设置缩放尺子的值改变监听器
            scaleRuler.setValueChanged(new InfinityRulerView.ValueChangedListener() {
                @Override
                public void onValueChangeStart() {
                }

                @Override
                public void onValueChanged(float value) {
                    // Text mode applies the ruler value directly as a pixel font size; asset mode
                    // treats it as a percentage, so 150 becomes a scale of 1.5.
                    value = Math.round(value);
                    ScaleRotation sr;
                    if (textMode) {
                        sr = new ScaleRotation(value, scaleAndRotation.rotation);
                        scaleText.setText(String.format(Locale.getDefault(), "%.0f", value));
                    } else {
                        sr = new ScaleRotation(value / 100, scaleAndRotation.rotation);
                        scaleText.setText(String.format(Locale.getDefault(), "%d", (int) value) + "%");
                    }
                    applyScaleRotation(sr);
                }
            });
            // For text the limits are 0 and the full preview width in pixels, e.g. 1080 on a
            // 1080-wide preview; each result carries the limit and whether the value has reached
            // or passed it.
            scaleRuler.setOnValueHandlerListener(new InfinityRulerView.ValueHandlerListener() {
                @Override
                public InfinityRulerView.ValueResult checkMin(float value) {
                    if (textMode) {
                        float min = percentToPixels(0f);
                        return new InfinityRulerView.ValueResult(min, value <= min);
                    } else {
                        // Asset scale may not go below zero.
                        return new InfinityRulerView.ValueResult(0, value <= 0);
                    }
                }

                @Override
                public InfinityRulerView.ValueResult checkMax(float value) {
                    if (textMode) {
                        float max = percentToPixels(1f);
                        return new InfinityRulerView.ValueResult(max, value >= max);
                    }
                    // 图片/视频最大值为无限大
                    return null;
                }
            });
        } else if (mode == 2) {
            refreshRulerValues();
            // 设置旋转尺子的值改变监听器
            rotationRuler.setValueChanged(new InfinityRulerView.ValueChangedListener() {
                @Override
                public void onValueChangeStart() {
                }

                @Override
                public void onValueChanged(float value) {
                    value = Math.round(value);
                    // The ruler shows degrees, so its value is halved into the internal rotation
                    // unit: dragging to 90 applies 45.
                    final ScaleRotation sr = new ScaleRotation(scaleAndRotation.scale, value / 2);
                    applyScaleRotation(sr);
                    rotationText.setText(String.format(Locale.getDefault(), "%.0f", value) + "°");
                }
            });
        }
    }

    /**
     * Compares live values with originalKeyframe in the units they were captured in: pixels for
     * text scale, the raw stored rotation and a fractional center. When keyframes exist but none
     * matches the current time, it reports no change.
     */
    private boolean isKeyframeChanged() {
        final int keyframeCount = getKeyframeList().size();
        // 如果有关键帧
        if (keyframeCount > 0) {
            // 获取当前关键帧
            Keyframe keyframe = getCurrentKeyframe();
            if (keyframe == null) return false;
            float scale = keyframe.scale;
            if (textMode) {
                // 文字模式下，获取字号比例
                final WordsKeyframe spKeyframe = (WordsKeyframe) keyframe;
                scale = (percentToPixels(spKeyframe.getFontSizeInPercent()));
            }
            // Centers are compared coordinate by coordinate and scale and rotation by exact float
            // equality, so any tiny difference counts as a change.
            return !samePoint(keyframe.center, originalKeyframe.center)
                    || scale != originalKeyframe.scale
                    || keyframe.rotation != originalKeyframe.rotation;
        } else {
            // 没有关键帧时，使用文本框或资产的元数据
            if (textMode) {
                // In this branch the position is compared with != against the Point stored at
                // capture, while font size and angle are compared by value.
                return textEntity.getPosition() != originalKeyframe.center
                        || percentToPixels(textEntity.getFontSizeInPercent()) != originalKeyframe.scale
                        || textEntity.getAngle() != originalKeyframe.rotation;
            } else {
                MediaAsset asset = getSelectedAsset();
                if (asset != null) {
                    MediaAsset.Metadata metadata = asset.getMetadata();
                    return !samePoint(metadata.center, originalKeyframe.center)
                            || metadata.scale != originalKeyframe.scale
                            || metadata.rotation != originalKeyframe.rotation;
                }
            }
        }
        // Reached when no asset is selected in asset mode, which counts as unchanged.
        return false;
    }

    /**
     * Two nulls, or the same object, count as equal and a single null as different; otherwise both
     * coordinates must match exactly.
     */
    private static boolean samePoint(Point a, Point b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.x == b.x && a.y == b.y;
    }

    /**
     * All four value boxes share one handler, and onCornerClicked tells them apart by identity;
     * each is made clickable before the handler is attached.
     */
    private void setupCornerClickListeners() {
        // 为四个角位置设置点击事件监听
        xCorner.setClickable(true);
        yCorner.setClickable(true);
        scaleCorner.setClickable(true);
        rotationCorner.setClickable(true);
        xCorner.setOnClickListener(this::onCornerClicked);
        yCorner.setOnClickListener(this::onCornerClicked);
        scaleCorner.setOnClickListener(this::onCornerClicked);
        rotationCorner.setOnClickListener(this::onCornerClicked);
    }

    private void captureInitialKeyframe() {
        // 保存原始关键帧
        originalKeyframe = new Keyframe();
        final int keyframeCount = getKeyframeList().size();
        if (keyframeCount > 0) {
            // 获取当前关键帧
            Keyframe cxf = getCurrentKeyframe();
            if (cxf == null) return;
            // Copies the center into a new Point, so in-place changes to the keyframe's Point do
            // not alter the snapshot.
            originalKeyframe.center = new Point(cxf.center.x, cxf.center.y);
            if (textMode) {
                WordsKeyframe spKeyframe = (WordsKeyframe) cxf;
                // Text scale is stored as a pixel font size so it matches what getScaleAndRotation
                // returns and what the scale ruler shows.
                originalKeyframe.scale = percentToPixels(spKeyframe.getFontSizeInPercent());
            } else {
                originalKeyframe.scale = cxf.scale;
            }
            originalKeyframe.rotation = cxf.rotation;
        } else {
            if (textMode) {
                // Here the entity's Point is stored as returned, without a copy.
                originalKeyframe.center = textEntity.getPosition();
                originalKeyframe.scale = percentToPixels(textEntity.getFontSizeInPercent());
                originalKeyframe.rotation = textEntity.getAngle();
            } else {
                MediaAsset asset = getSelectedAsset();
                if (asset != null) {
                    MediaAsset.Metadata m = asset.metadata;
                    originalKeyframe.center = new Point(m.center.x, m.center.y);
                    originalKeyframe.scale = m.scale;
                    originalKeyframe.rotation = m.rotation;
                }
            }
        }
    }

    private void setupResetListener() {
        resetButton.setOnClickListener(this::onResetClick);
    }

    /**
     * Only the rotation and scale choices call setupRulerForMode; position mode keeps the
     * listeners from setupRulerListeners. Hidden panels use INVISIBLE, so they keep their layout
     * space.
     */
    private void onFunctionChecked(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_location:
                // 切换到位置调整
                locationLayout.setVisibility(View.VISIBLE);
                scaleRulerContainer.setVisibility(View.INVISIBLE);
                rotationContainer.setVisibility(View.INVISIBLE);
                mode = 0;
                break;
            case R.id.rb_rotation:
                // 切换到旋转调整
                locationLayout.setVisibility(View.INVISIBLE);
                scaleRulerContainer.setVisibility(View.INVISIBLE);
                rotationContainer.setVisibility(View.VISIBLE);
                mode = 2;
                setupRulerForMode();
                break;
            case R.id.rb_scale:
                // 切换到缩放调整
                locationLayout.setVisibility(View.INVISIBLE);
                scaleRulerContainer.setVisibility(View.VISIBLE);
                rotationContainer.setVisibility(View.INVISIBLE);
                mode = 1;
                setupRulerForMode();
                break;
            default:
                break;
        }
    }

    /**
     * The snapshot is restored first, and reset is disabled afterwards because the apply calls
     * inside resetToKeyframe recompute the reset state on their own.
     */
    private void onResetClick(View v) {
        resetToKeyframe();
        setResetEnabled(false);
    }

    /**
     * Reads the value from the popup itself rather than from the callback argument.
     */
    private void onInputConfirmed(String text) {
        applyInputValue(popup.getInputText());
    }

    /**
     * 将输入框中的数值应用到当前选中的属性
     *
     * @param text 输入的数值文本
     */
    private void applyInputValue(String text) {
        // A missing box selection or empty input leaves everything unchanged; text that is not a
        // number would make parseFloat throw, and every box opens the popup with number input.
        if (selectedCorner == null) return;
        if (text.length() == 0) return;
        float value = Float.parseFloat(text);
        // Typed position values are applied as entered, without the rounding the ruler path does.
        if (selectedCorner == xCorner) {
            Point center = computeCenterPosition();
            applyPosition(value, center.y);
            xRuler.setCenterScale(value);
            locationXText.setText(String.format(Locale.getDefault(), "%.0f", value));
        } else if (selectedCorner == yCorner) {
            Point center = computeCenterPosition();
            applyPosition(center.x, value);
            yRuler.setCenterScale(value);
            locationYText.setText(String.format(Locale.getDefault(), "%.0f", value));
        } else if (selectedCorner == scaleCorner) {
            // Clamps the same way checkMin and checkMax do: text sizes to between 0 and the
            // preview width in pixels, asset scales to at least 0 with no upper bound.
            if (textMode) {
                float min = percentToPixels(0f);
                float max = percentToPixels(1f);
                if (value <= min) value = min;
                else if (value >= max) value = max;
            } else {
                if (value <= 0) value = 0;
            }
            // The divisor turns the entry into the unit applyScaleRotation expects: pixels for
            // text and a ratio for assets, so typing 150 for an image applies 1.5.
            float percent = textMode ? 1 : 100;
            value = Math.round(value);
            // Only the current rotation is kept from this read, so changing the scale leaves the
            // angle as it is.
            ScaleRotation sr = getScaleAndRotation();
            sr = new ScaleRotation(Math.round(value) / percent, sr.rotation);
            applyScaleRotation(sr);
            scaleRuler.setCenterScale(value);
            if (textMode) {
                scaleText.setText(String.format(Locale.getDefault(), "%.0f", value));
            } else {
                scaleText.setText(String.format(Locale.getDefault(), "%d", (int) value) + "%");
            }
        } else if (selectedCorner == rotationCorner) {
            ScaleRotation sr = getScaleAndRotation();
            // Typed degrees are halved like the rotation ruler's value: entering 90 applies 45,
            // keeping the current scale.
            sr = new ScaleRotation(sr.scale, value / 2);
            applyScaleRotation(sr);
            rotationRuler.setCenterScale(value);
            rotationText.setText(String.format(Locale.getDefault(), "%.0f", value) + "°");
        }
    }

    /**
     * Used on opening and in position mode; it resets both position rulers to the rounded current
     * center and gives each a single reference mark.
     */
    private void refreshRulers() {
        Point center = computeCenterPosition();
        float centerX = Math.round(center.x);
        xRuler.setCenterScale(centerX);
        locationXText.setText(String.format(Locale.getDefault(), "%.0f", centerX));
        float centerY = Math.round(center.y);
        yRuler.setCenterScale(centerY);
        locationYText.setText(String.format(Locale.getDefault(), "%.0f", centerY));

        // reset reference point
        Size resolution = getTimelineController().getPreviewSize();
        int height = resolution.getHeight();
        int width = resolution.getWidth();
        // The reference marks sit at the preview midpoint, e.g. 540 and 960 on a 1080×1920
        // preview.
        float centerMiddleX = Math.round(0.5 * width);
        float centerMiddleY = Math.round(0.5 * height);
        List<InfinityRulerView.ReferencePoint> points = new ArrayList<>();
        points.add(new InfinityRulerView.ReferencePoint(centerMiddleX));
        xRuler.setReferencePoint(points);
        points = new ArrayList<>();
        points.add(new InfinityRulerView.ReferencePoint(centerMiddleY));
        yRuler.setReferencePoint(points);
    }

    private void refreshRulerValues() {
        ScaleRotation sr = getScaleAndRotation();
        if (mode == 1) {
            // The multiplier mirrors the divisor in the scale listener: a ratio of 1.25 shows as
            // 125, while text pixels show unchanged.
            float percent = textMode ? 1 : 100;
            float value = Math.round(sr.scale * percent);
            scaleRuler.setCenterScale(value);
            if (textMode) {
                scaleText.setText(String.format(Locale.getDefault(), "%.0f", sr.scale));
            } else {
                scaleText.setText(String.format(Locale.getDefault(), "%d", (int) (sr.scale * 100)) + "%");
            }
            List<InfinityRulerView.ReferencePoint> points = new ArrayList<>();
            // The reference mark sits at 100% for assets and, for text, at the default font size
            // converted to pixels.
            float originScale = textMode
                    ? percentToPixels(VideoTextEntity.DEFAULT_FONT_SIZE_IN_PERCENT)
                    : 100;
            points.add(new InfinityRulerView.ReferencePoint(originScale));
            scaleRuler.setReferencePoint(points);
        } else if (mode == 2) {
            // Doubling the internal rotation gives the displayed degrees, e.g. 22.5 shows as 45°;
            // its reference mark is at 0°.
            float value = Math.round(sr.rotation * 2);
            rotationRuler.setCenterScale(value);
            rotationText.setText(String.format(Locale.getDefault(), "%.0f", value) + "°");
            List<InfinityRulerView.ReferencePoint> points = new ArrayList<>();
            points.add(new InfinityRulerView.ReferencePoint(0.0f));
            rotationRuler.setReferencePoint(points);
        }
    }

    /**
     * Turns the fractional snapshot center into rounded pixels, e.g. (0.5, 0.5) on 1080×1920 gives
     * (540, 960), and the stored rotation into the internal unit. It applies both, then resyncs
     * all four rulers and labels, whatever the current mode.
     */
    private void resetToKeyframe() {
        Size resolution = getTimelineController().getPreviewSize();
        int height = resolution.getHeight();
        int width = resolution.getWidth();
        float ox = originalKeyframe.center.x * width;
        float oy = originalKeyframe.center.y * height;
        float px = Math.round(ox);
        float py = Math.round(oy);
        float scale = originalKeyframe.scale;
        float angle = (float) (originalKeyframe.rotation / Math.PI) * 90;
        applyPosition(px, py);
        applyScaleRotation(new ScaleRotation(scale, angle));

        xRuler.setCenterScale(px);
        locationXText.setText(String.format(Locale.getDefault(), "%.0f", px));
        yRuler.setCenterScale(py);
        locationYText.setText(String.format(Locale.getDefault(), "%.0f", py));

        // Text scale is already in pixels; asset scale is shown as a percent, so 0.8 gives 80.
        scaleRuler.setCenterScale(textMode ? scale : Math.round(scale * 100));
        if (textMode) {
            scaleText.setText(String.format(Locale.getDefault(), "%.0f", originalKeyframe.scale));
        } else {
            scaleText.setText(String.format(Locale.getDefault(), "%d", (int) (scale * 100)) + "%");
        }

        rotationRuler.setCenterScale(Math.round(angle * 2));
        rotationText.setText(String.format(Locale.getDefault(), "%.0f", (float) Math.round(angle * 2)) + "°");
    }

    /**
     * Accepts only views whose class is exactly CornerLinearLayout, so a subclass instance is
     * ignored. Each click builds a new input popup and fills it with the value its ruler shows:
     * rounded pixels for position, doubled rotation in degrees, and scale as pixels or percent.
     */
    private void onCornerClicked(View v) {
        if (v.getClass() != CornerLinearLayout.class) return;
        selectedCorner = (CornerLinearLayout) v;
        popup = new TextInputPopup<>(editorContext, parentLayout, createEditCallback(this::onInputConfirmed));
        if (selectedCorner == xCorner || selectedCorner == yCorner) {
            popup.setInputType(InputType.TYPE_CLASS_NUMBER);
            Point center = computeCenterPosition();
            float centerX = Math.round(center.x);
            float centerY = Math.round(center.y);
            if (selectedCorner == xCorner) {
                popup.setInitialText(String.format(Locale.getDefault(), "%.0f", centerX));

            } else {
                popup.setInitialText(String.format(Locale.getDefault(), "%.0f", centerY));

            }
        } else {
            ScaleRotation sr = getScaleAndRotation();
            String text;
            if (selectedCorner == rotationCorner) {
                popup.setInputType(InputType.TYPE_CLASS_NUMBER);
                float rotate = Math.round(sr.rotation * 2);
                text = String.format(Locale.getDefault(), "%.0f", rotate);
            } else {
                float scale = sr.scale;
                // Asset scale is truncated, not rounded, to a whole percent; text mode then
                // replaces it with the pixel size.
                text = String.format(Locale.getDefault(), "%d", (int) (scale * 100));
                if (textMode) {
                    text = String.format(Locale.getDefault(), "%.0f", scale);
                }
                popup.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            popup.setInitialText(text);
        }
        popup.showEditView(getSelected());
    }

    /**
     * Applies the specified position to the selected asset or text entity.
     *
     * @param px The x-coordinate of the position.
     * @param py The y-coordinate of the position.
     */
    private void applyPosition(float px, float py) {
        // Ensure that there is a selected asset or text entity
        if (textMode) {
            // When the target is missing the method returns before touching the controller, so
            // nothing is refreshed, posted or re-enabled.
            if (textEntity == null) return;
        } else {
            if (getSelectedAsset() == null) return;
        }

        // Get the preview output size
        Size size = getTimelineController().getPreviewSize();
        // Holds the ViewUtils result: when true the keyframe views are rebuilt through the event
        // bus, otherwise only their positions are updated.
        boolean changed = false;
        if (textMode) {
            // Text is moved through its timeline effect, with the composition and pixel
            // coordinates passed along.
            changed = ViewUtils.applyTextTranslate(
                    getTimelineController().getTimelineFx(textEntity),
                    getCurrentTime(), textEntity,
                    getComposition(),
                    px, py,
                    new Size(size.getWidth(), size.getHeight()));

            if (changed) {
                getEventBus().post(new RebuildAllKeyframeView());
            } else {
                timelineLayout.updateKeyFramePosition();
            }
        } else {
            // Get the selected asset, its associated clip, and mosaic layer
            MediaAsset selectedAsset = getSelectedAsset();
            // A video clip takes priority and the mosaic layer is used only when there is no clip;
            // with neither, nothing is moved and changed stays false, but the asset is still
            // refreshed.
            NvsVideoClip clip = getTimelineController().getVideoClip(selectedAsset);
            MosaicLayer layer = getTimelineController().findMosaicOfAsset(selectedAsset);
            if (clip != null) {
                changed = ViewUtils.applyAssetTranslate(
                        clip,
                        getCurrentTime(),
                        selectedAsset,
                        px, py,
                        new Size(size.getWidth(), size.getHeight()),
                        getAssetSize(selectedAsset));
            } else if (layer != null) {
                changed = ViewUtils.applyMosaicTranslate(
                        layer,
                        getCurrentTime(),
                        px, py,
                        new Size(size.getWidth(), size.getHeight()),
                        getAssetSize(selectedAsset));
            }

            // Notify the timeline controller that the asset has been updated
            getTimelineController().refreshAsset(selectedAsset);

            // Notify the timeline layout about the success or failure of the edit
            if (changed) {
                timelineLayout.updateKeyFrameForAsset(selectedAsset);
                getEventBus().post(new RebuildAllKeyframeView());
            } else {
                timelineLayout.updateKeyFramePosition();
            }
        }

        // Reset the editor and post a RefreshRectPositionEvent
        resetEditor();
        // The rectangle refresh event is posted after the editor reset, and the reset button state
        // is recomputed from the new values last.
        getActivity().getBusRegistrar().post(new RefreshRectPositionEvent());

        // Set the reset button enabled state based on whether the keyframe has changed
        setResetEnabled(isKeyframeChanged());
    }


    /**
     * Sets the reset button enabled state and appearance.
     *
     * @param enable Whether to enable the reset button.
     */
    private void setResetEnabled(boolean enable) {
        // A disabled reset button is shown at half opacity.
        resetButton.setEnabled(enable);
        resetButton.setAlpha(enable ? 1.0f : 0.5f);
    }

    /**
     * Applies the specified scale and rotation to the selected asset or text entity.
     *
     * @param sr The scale and rotation to be applied.
     */
    private void applyScaleRotation(ScaleRotation sr) {
        // Ensure that there is a selected asset or text entity
        if (textMode) {
            if (textEntity == null) return;
        } else {
            if (getSelectedAsset() == null) return;
        }

        // In text mode scale is in pixels and is converted to a width fraction before being
        // applied; for assets it is already a ratio.
        float scale = sr.scale;
        float angle = sr.rotation;
        boolean changed = false;

        if (textMode) {
            changed = ViewUtils.applyTextScaleRotation(
                    getTimelineController().getTimelineFx(textEntity),
                    getCurrentTime(), textEntity,
                    getComposition(),
                    pixelsToPercentX(scale),
                    angle);

            if (changed) {
                getEventBus().post(new RebuildAllKeyframeView());
            } else {
                timelineLayout.updateKeyFramePosition();
            }
        } else {
            // Get the selected asset, its associated clip, and mosaic layer
            MediaAsset selectedAsset = getSelectedAsset();
            NvsVideoClip clip = getTimelineController().getVideoClip(selectedAsset);
            MosaicLayer layer = getTimelineController().findMosaicOfAsset(selectedAsset);

            if (clip != null) {
                // The same scale is passed for both axes, so asset scaling stays uniform.
                changed = ViewUtils.applyAssetScaleRotation(
                        clip,
                        getCurrentTime(),
                        selectedAsset,
                        scale, scale,
                        angle,
                        getAssetSize(selectedAsset));
            } else if (layer != null) {
                // Mosaic layers receive only the scale; the angle is not passed to them.
                changed = ViewUtils.applyMosaicScaleRotation(
                        layer,
                        getCurrentTime(),
                        scale, scale);
            }

            // Notify the timeline controller that the asset has been updated
            getTimelineController().refreshAsset(selectedAsset);

            // Notify the timeline layout about the success or failure of the edit
            if (changed) {
                timelineLayout.updateKeyFrameForAsset(selectedAsset);
                getEventBus().post(new RebuildAllKeyframeView());
            } else {
                timelineLayout.updateKeyFramePosition();
            }
        }

        // Reset the editor and post a RefreshRectPositionEvent
        resetEditor();
        getActivity().getBusRegistrar().post(new RefreshRectPositionEvent());

        // Set the reset button enabled state based on whether the keyframe has changed
        setResetEnabled(isKeyframeChanged());
    }

    /**
     * Reloads the live values into the ruler for the active mode without re-registering listeners
     * or retaking the snapshot.
     */
    public void refreshRulerByMode() {
        switch (mode) {
            case 0: // 位置模式
                // 刷新尺子上的初始数字
                refreshRulers();
                break;
            case 1: // 缩放模式
            case 2: // 旋转模式
                // 刷新尺子上的初始数字
                refreshRulerValues();
                break;
            default:
                break;
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);

        // Text mode is decided here, and every later step branches on it, so it must be set before
        // the views are wired and the snapshot is taken.
        textEntity = getSelectedText();
        textMode = textEntity != null;

        bindViews();

        // 添加 RadioGroup 监听器
        setupRadioListener();

        // 设置 RulerView 的监听器
        setupRulerListeners();

        // 在进入编辑页面时保存原始关键帧
        captureInitialKeyframe();

        // 重置按钮颜色
        setResetEnabled(false);

        // 添加复位事件
        setupResetListener();
        setupCornerClickListeners();
    }

    /**
     * Carries a scale and rotation pair between the read and apply steps. Scale is a ratio for
     * assets or a pixel font size for text; rotation is in the internal unit, half the degrees the
     * ruler shows.
     */
    public static class ScaleRotation {
        float scale;
        float rotation;

        ScaleRotation(float scale, float rotation) {
            this.scale = scale;
            this.rotation = rotation;
        }
    }
}
