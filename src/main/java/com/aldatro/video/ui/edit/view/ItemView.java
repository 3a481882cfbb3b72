/*
 * Shows one timeline row and turns touches on it into time edits. Widths of a left spacer, a
 * center body and a right spacer encode ItemConfig's startTime, duration and the rest of
 * totalLength via ScreenUtils, each end padded by half a screen so time zero lies half a screen
 * from the row's left edge. setItemConfig must run first: it stores the shared config, sizes the
 * trim handles and creates the keyframe overlay. Dragging the body moves the item, or after a long
 * press drags it vertically via ItemLongClickListener; dragging a handle trims it. Both snap to
 * time zero and the playhead, write times into the config and report through ItemSlideListener:
 * onRightSlide per move, onLeftSlide when a drag ends.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.TempoPointView;
import com.aldatro.video.widget.WaveformView;
import com.meicam.sdk.NvsAVFileInfo;

import display.DensityUtils;
import app.editor2.EditorItemType;
import app.editor2.ViewUtils;

import util.KeyboardUtils;

import app.file.FileUtil;

import log.Logger;

import util2.StringUtils;

/**
 * A FrameLayout that wraps a single inflated row; all child views below come from that row and are
 * only set up by the constructor that takes an EditorItemType.
 */
public class ItemView extends FrameLayout {

    private final int minimumCount = 5;
    private EditorItemType itemType;
    /**
     * Half the screen width in px. It pads both ends of the row and is subtracted back out
     * whenever a spacer width is turned into a time, so any change here must stay in step with
     * updateConfigTimes and both touch listeners.
     */
    private int halfScreenWidth;
    /**
     * Smallest center width (8 dp) that a handle drag may leave; the layout code additionally
     * floors the applied width at 5 px.
     */
    private int minWidth;
    private View rootView;
    private View leftSpace;
    private View leftControl;
    private View centerView;
    private ViewGroup centerViewBg;
    private View rightSpace;
    private View rightControl;
    private View centerSelected;
    private View volumeTip;
    private WaveformView waveformView;
    private FrameLayout pointContainer;  // 点容器
    private int topPadding = 0;          // 顶部边距
    /**
     * Side length of each tempo dot in drawTempoPoints, where it also combines with topPadding for
     * the vertical offset; both are set to 3 dp at the end of initViews.
     */
    private int leftPadding = 0;
    private TextView titleText;
    private ImageView imageView;
    private TextView volumeText;
    private ImageView speedIcon;
    private TextView speedText;
    /**
     * Width of each trim handle. initViews starts it at 9 dp, but setItemConfig replaces it with
     * 22 dp when the config can slide and with 0 otherwise; every spacer formula subtracts it, so
     * it has to match the handles' applied width.
     */
    private int handleWidth;
    private int edgeMargin;
    /**
     * Shared by both snaps: the item start snapping to time zero and the item edges snapping to
     * the playhead.
     */
    private int snapDistance; // 自动吸附距离 8dp
    private ItemConfig itemConfig;
    private ItemLongClickListener itemLongClickListener;
    private boolean selected = false;
    private int itemHeight;
    /**
     * When false, both touch listeners consume ACTION_MOVE without moving anything, while DOWN and
     * UP still run.
     */
    private boolean inController = true;
    /**
     * Read once per ACTION_DOWN to turn the playhead into a pixel snap target; if it is never set,
     * the listeners keep their previous target, which starts at 0.
     */
    private PlayPositionProvider playPositionListener;
    /**
     * Created by the first setItemConfig and placed inside centerViewBg, so every keyframe method
     * here does nothing before that call.
     */
    private KeyFrameView keyFrameView;

    /**
     * The only constructor that runs initViews; the two XML-style constructors leave every child
     * view null.
     */
    public ItemView(@NonNull Context context, EditorItemType itemType) {
        super(context);
        this.itemType = itemType;
        initViews();
    }

    /**
     * Rebuilds the tempo dots from scratch on each call, and only when the attached data is music;
     * it reads itemConfig without a null check, so a config must already be bound.
     */
    private void drawTempoPoints() {
        if (!(itemConfig.attachedData instanceof MediaAssetsComposition.AttachedMusic)) {
            return;
        }
        pointContainer.setVisibility(VISIBLE);
        pointContainer.removeAllViews();
        MediaAssetsComposition.AttachedMusic music = (MediaAssetsComposition.AttachedMusic) (itemConfig.attachedData);
        var pointList = music.getTempoPoints();
        for (var point : pointList) {
            // Each point is multiplied by 1000 and measured from the trim start. Example: a point
            // of 1500 gives 1,500,000; with a trim start of 1,000,000 the dot sits at the pixel
            // position of 500,000.
            long sourceAssetLengthInUs = (long) (point * 1000);
            var relativeOffsetInUs = sourceAssetLengthInUs - music.musicTrimRange.getStartTimeL();
            // Points before the trim start or after the trim end are dropped, so only beats inside
            // the visible span get a dot.
            if (relativeOffsetInUs < 0 || sourceAssetLengthInUs > music.musicTrimRange.getEndTimeL()) {
                continue;
            }
            int scaleToInt = ScreenUtils.scaleToInt(relativeOffsetInUs, getContext());
            TempoPointView tempoPointView = new TempoPointView(getContext(), point, scaleToInt);
            // Each dot is a square of leftPadding px whose left margin is shifted by half its size
            // so the dot is centered on the beat's x position.
            LayoutParams layoutParams = new LayoutParams(leftPadding, leftPadding);
            layoutParams.leftMargin = scaleToInt - leftPadding / 2;
            // With topPadding and leftPadding both at 3 dp this margin is 0.
            layoutParams.topMargin = (topPadding - leftPadding) / 2;
            pointContainer.addView(tempoPointView, layoutParams);
        }
    }

    /**
     * Returns null for any attached data that is not a layer composition; setItemConfig uses that
     * null to leave the speed badge untouched.
     */
    private LayerAssetComposition getLayerAsset() {
        Object data = itemConfig.attachedData;
        if (data instanceof LayerAssetComposition) {
            return (LayerAssetComposition) data;
        }
        return null;
    }

    /**
     * Skips initViews, so any method that touches child views fails on an instance built this way.
     */
    public ItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Used when a drag ends: it first rewrites startTime and duration from the current layout
     * widths, then reports with forward true when the total horizontal offset was negative.
     */
    private void dispatchLeftSlide(float dx) {
        if (itemConfig != null && itemConfig.slideCallback != null) {
            this.updateConfigTimes();
            this.itemConfig.slideCallback.onLeftSlide(this.itemConfig, dx < 0);
        }
    }

    /**
     * Used on every move: refreshes startTime and duration from the widths just set, then reports
     * with forward true for a negative offset.
     */
    private void dispatchRightSlide(float dx) {
        if (itemConfig != null && itemConfig.slideCallback != null) {
            this.updateConfigTimes();
            this.itemConfig.slideCallback.onRightSlide(this.itemConfig, dx < 0);
        }
    }

    /**
     * Inverse of the width formula in setItemConfig. Example: leftSpace 618 px, halfScreenWidth
     * 540 and handleWidth 22 give 100 px, which is unscaled into startTime; duration comes from
     * the center body's width.
     */
    private void updateConfigTimes() {
        int viewWidth = leftSpace.getLayoutParams().width - halfScreenWidth + handleWidth;
        itemConfig.startTime = ScreenUtils.unscaleToLong(viewWidth, getContext());
        itemConfig.duration = ScreenUtils.unscaleToLong(centerViewBg.getLayoutParams().width, getContext());
        // A zero or negative width would yield a non-positive duration, so 1000 is used as the
        // floor.
        if (itemConfig.duration <= 0) {
            itemConfig.duration = 1000;
        }
    }

    /**
     * The body moves the whole item, while each handle trims one side; the boolean tells the
     * listener which side it owns.
     */
    private void setupTouchListeners() {
        centerViewBg.setOnTouchListener(new CenterTouchListener());
        leftControl.setOnTouchListener(new HandleTouchListener(true));
        rightControl.setOnTouchListener(new HandleTouchListener(false));
    }

    /**
     * Sets the fixed sizes, inflates the row for the item type, wires the child views and attaches
     * touch listeners; handleWidth set here is provisional until setItemConfig runs.
     */
    private void initViews() {
        minWidth = DensityUtils.dpToPx(getContext(), 8);
        snapDistance = DensityUtils.dpToPx(getContext(), 8);
        halfScreenWidth = ScreenUtils.getScreenWidth(getContext()) / 2 ;
        edgeMargin = (int) (getResources().getDimension(R.dimen.x3));
        handleWidth = DensityUtils.dpToPx(getContext(), 9);
        itemHeight = DensityUtils.dpToPx(getContext(), 35.0f);

        // 根据类型加载不同布局
        if (itemType == EditorItemType.TEXT) {
            // Inflated without a parent, so the row's layout params come from the addView call
            // below.
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.handler_slide_view_text, null);
        } else {
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.handler_slide_view, null);
        }

        leftSpace = rootView.findViewById(R.id.left_space);
        leftControl = rootView.findViewById(R.id.left_control);
        centerView = rootView.findViewById(R.id.center_view);
        centerViewBg = rootView.findViewById(R.id.center_view_bg);
        rightSpace = rootView.findViewById(R.id.right_space);
        rightControl = rootView.findViewById(R.id.right_control);
        titleText = rootView.findViewById(R.id.tv_view);
        imageView = rootView.findViewById(R.id.iv_view);
        centerSelected = rootView.findViewById(R.id.ll_center_selected);
        volumeTip = rootView.findViewById(R.id.ll_volume_tip);

        // 初始化文本组件
        volumeText = rootView.findViewById(R.id.tv_volume);
        speedIcon = rootView.findViewById(R.id.im_speed_icon);
        speedText = rootView.findViewById(R.id.tv_speed);
        // 波形图
        waveformView = rootView.findViewById(R.id.center_waveView);
        pointContainer = rootView.findViewById(R.id.ll_point_container);

        // 设置控件大小
        ViewGroup.LayoutParams leftControlParams = leftControl.getLayoutParams();
        leftControlParams.width = handleWidth;
        leftControl.setLayoutParams(leftControlParams);

        ViewGroup.LayoutParams rightControlParams = rightControl.getLayoutParams();
        rightControlParams.width = handleWidth;
        rightControl.setLayoutParams(rightControlParams);

        // 设置背景
        centerView.setBackgroundResource(R.drawable.center_selected_bitmap_bg);

        // 设置布局参数
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Row height is the item height plus one edge margin, with twice that margin left free
        // below it.
        params.height = itemHeight + edgeMargin;
        params.setMargins(0, 0, 0, edgeMargin * 2);

        rootView.setPadding(0, 0, 0, 0);

        // 添加到父容器
        addView(rootView, params);
        // 设置事件监听器
        setupTouchListeners();
        // Set after the views exist because only drawTempoPoints reads these two values.
        topPadding = ScreenUtils.dpToPx(getContext(), 3);
        leftPadding = ScreenUtils.dpToPx(getContext(), 3);
    }

    /**
     * Handles are shown only when the config can slide and the row is selected. Body colors differ
     * for music rows depending on whether a waveform is loaded, and the keyframe overlay follows
     * the selection.
     */
    private void refreshSelectionState() {
        if (itemConfig.canSlide) {
            rightControl.setVisibility(selected ? VISIBLE : INVISIBLE);
            leftControl.setVisibility(selected ? VISIBLE : INVISIBLE);
        } else {
            rightControl.setVisibility(INVISIBLE);
            leftControl.setVisibility(INVISIBLE);
        }

        // 设置选中状态
        centerView.setBackgroundResource(selected ? R.drawable.center_selected_bitmap_bg : R.drawable.center_unselected_bitmap_bg);
        if (itemType != EditorItemType.MUSIC) {
            centerViewBg.setBackgroundColor(selected ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.transparentcolor));
            centerSelected.setBackgroundResource(selected ? itemConfig.selectedBackground : itemConfig.unselectedBackground);
        } else {
            // A music row without a loaded waveform gets the editor background color when
            // selected, otherwise white when selected; unselected is always transparent.
            if (waveformView == null || !waveformView.hasMusic()) {
                // 没有波形图时显示背景
                centerViewBg.setBackgroundColor(selected ? ContextCompat.getColor(getContext(), R.color.editorViewBackgroundColor) :
                        ContextCompat.getColor(getContext(), R.color.transparentcolor));
            } else {
                centerViewBg.setBackgroundColor(selected ? ContextCompat.getColor(getContext(), R.color.white) :
                        ContextCompat.getColor(getContext(), R.color.transparentcolor));
            }
        }

        if (keyFrameView != null) {
            keyFrameView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Reapplies the current config, recomputing handle size, spacer widths, texts, image and
     * selection look; it does nothing while no config is bound.
     */
    public void rebind() {
        this.setItemConfig(this.itemConfig);
    }

    /**
     * Unlike setItemConfig, this also resizes the row and this view to two half-screens plus the
     * scaled totalLength, and keeps the current handleWidth. It needs a bound config and this
     * view's layout params, so it must run after the view has been added to a parent.
     */
    public void updateLayoutWidths() {
        ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
        rootParams.width = halfScreenWidth * 2 + ScreenUtils.scaleToInt(itemConfig.totalLength, getContext());
        rootView.setLayoutParams(rootParams);

        ViewGroup.LayoutParams itemParams = this.getLayoutParams();
        itemParams.width = halfScreenWidth * 2 + ScreenUtils.scaleToInt(itemConfig.totalLength, getContext());
        this.setLayoutParams(itemParams);

        // 计算各部分宽度
        int leftWidth = halfScreenWidth + ScreenUtils.scaleToInt(itemConfig.startTime, getContext()) - handleWidth;
        int centerWidth = ScreenUtils.scaleToInt(itemConfig.duration, getContext());
        // A start plus duration past totalLength would give a negative remainder, so it is floored
        // at 0 and the right spacer never shrinks below halfScreenWidth minus a handle.
        long rightRemain = itemConfig.totalLength - itemConfig.duration - itemConfig.startTime;
        if (rightRemain < 0) {
            rightRemain = 0;
        }
        int rightWidth = halfScreenWidth + ScreenUtils.scaleToInt(rightRemain, getContext()) - handleWidth;

        // 更新布局参数
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftSpace.getLayoutParams();
        leftParams.width = leftWidth;
        leftSpace.setLayoutParams(leftParams);

        LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) centerViewBg.getLayoutParams();
        centerParams.width = centerWidth;
        centerViewBg.setLayoutParams(centerParams);

        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightSpace.getLayoutParams();
        rightParams.width = rightWidth;
        rightSpace.setLayoutParams(rightParams);

        // Dots are redrawn because their positions depend on the trim range that may have changed
        // together with the widths.
        this.drawTempoPoints();
    }

    /**
     * Leaves the current text when there is no view or config, or when the title is empty or the
     * literal text "null" wrapped in quotes.
     */
    public void updateTitle() {
        if (titleText == null || itemConfig == null) {
            return;
        }
        if (TextUtils.equals("\"null\"", itemConfig.title) || TextUtils.isEmpty(itemConfig.title)) {
            return;
        }
        titleText.setText(itemConfig.title);
    }

    /**
     * Forwards the play position to the keyframe overlay so the frame at that time is highlighted.
     */
    public void setPlayPosition(long currentPositionUs) {
        if (keyFrameView != null) {
            keyFrameView.highlightKeyframeAt(currentPositionUs);
        }
    }

    /**
     * Binds a config: sizes the handles, sets the spacer and body widths from its times, fills
     * title, volume, image and speed badge, then applies the selection look. A null config is
     * ignored and the previous one stays bound.
     */
    @SuppressLint("SetTextI18n")
    public void setItemConfig(ItemConfig config) {
        if (config == null) {
            return;
        }
        this.itemConfig = config;

        // Slidable items get 22 dp handles and a white body; others get zero-width handles so the
        // spacers alone span the padding.
        if (config.canSlide) {
            handleWidth = DensityUtils.dpToPx(getContext(), 22);
            centerViewBg.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else {
            handleWidth = 0;
            centerViewBg.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparentcolor));
        }
        ViewGroup.LayoutParams leftControlParams = leftControl.getLayoutParams();
        leftControlParams.width = handleWidth;
        leftControl.setLayoutParams(leftControlParams);

        ViewGroup.LayoutParams rightControlParams = rightControl.getLayoutParams();
        rightControlParams.width = handleWidth;
        rightControl.setLayoutParams(rightControlParams);

        // 计算宽度
        int leftWidth = halfScreenWidth + ScreenUtils.scaleToInt(config.startTime, getContext()) - handleWidth;
        int centerWidth = ScreenUtils.scaleToInt(config.duration, getContext());
        long rightRemain = config.totalLength - config.duration - config.startTime;
        if (rightRemain < 0) {
            rightRemain = 0;
        }
        int rightWidth = halfScreenWidth + ScreenUtils.scaleToInt(rightRemain, getContext()) - handleWidth;

        // 设置宽度
        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftSpace.getLayoutParams();
        leftParams.width = leftWidth;
        leftSpace.setLayoutParams(leftParams);

        LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) centerViewBg.getLayoutParams();
        centerParams.width = centerWidth;
        centerViewBg.setLayoutParams(centerParams);

        // The overlay is created once and fills the body, so it stretches with every later change
        // to the body width.
        if (keyFrameView == null) {
            keyFrameView = new KeyFrameView(getContext());
            LayoutParams keyFrameParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            centerViewBg.addView(keyFrameView, keyFrameParams);
        }

        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightSpace.getLayoutParams();
        rightParams.width = rightWidth;
        rightSpace.setLayoutParams(rightParams);

        // 设置文本
        if (!TextUtils.isEmpty(config.title)) {
            // An empty title keeps whatever text the view already showed.
            titleText.setText(config.title);
        }
        titleText.setLines(1);
        // 设置音量
        if (volumeText != null) {
            volumeText.setText(config.volume + "");
        }

        // 设置背景
        centerSelected.setBackgroundResource(config.unselectedBackground);

        // 加载图片和检查速度变化
        NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(config.filePath);
        // Compact rows put the title at the top in 8 sp and show the volume tip; others use 12 sp
        // and hide the tip.
        if (itemConfig.compact) {
            LayoutParams titleParams = (LayoutParams) titleText.getLayoutParams();
            titleText.setLayoutParams(titleParams);
            titleText.setGravity(Gravity.TOP);
            volumeTip.setVisibility(View.VISIBLE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        } else {
            LayoutParams titleParams = (LayoutParams) titleText.getLayoutParams();
            titleText.setLayoutParams(titleParams);
            if (volumeTip != null) {
                volumeTip.setVisibility(View.GONE);
            }
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        // Both accepted file types load through setImage, which itself returns early for music
        // rows, so music never shows a thumbnail here.
        if (avFileInfo != null && !TextUtils.isEmpty(config.filePath)) {
            // 文件类型 2 为图片，0 为音视频
            if (avFileInfo.getAVFileType() == 2 || FileUtil.isImageFile(config.filePath)) {
                setImage(config.filePath);
            } else if (avFileInfo.getAVFileType() == 0) {
                setImage(config.filePath);
            }
        }
        // 检查速度变化并设置UI
        LayerAssetComposition layerAsset = getLayerAsset();
        if (layerAsset != null) {
            MediaAsset asset = layerAsset.asset;
            MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
            // A valid bezier curve wins and shows its name; otherwise only speeds above 1.0 show,
            // e.g. 2.0 as "2.0x"; speeds of 1.0 or lower hide the badge.
            if (bezierSpeed != null && bezierSpeed.isValid()) {
                // 有贝塞尔曲线速度效果
                speedText.setVisibility(VISIBLE);
                speedIcon.setVisibility(VISIBLE);
                speedText.setText(bezierSpeed.name);
            } else if (asset.speed > 1.0f) {
                // 有普通倍速效果
                speedText.setVisibility(VISIBLE);
                speedIcon.setVisibility(VISIBLE);
                speedText.setText(asset.speed + "x");
            } else {
                speedText.setVisibility(INVISIBLE);
                speedIcon.setVisibility(INVISIBLE);
            }
        }

        // Mosaic rows always show a fixed icon, and setDrawable clears the title text.
        if (itemType == EditorItemType.MOSAIC) {
            setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.icon_fsux));
        }
        // Runs last so the selection colors override the plain body color and unselected
        // background set earlier in this method.
        refreshSelectionState();
        this.drawTempoPoints();
    }

    public ItemConfig getItemConfig() {
        return itemConfig;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Selecting an already selected row deselects it, so repeated taps toggle. Example: selected
     * true and setSelected(true) leaves it false, while setSelected(false) always clears. Raised Z
     * draws the selected row above its siblings; super is not called, so View's own selected state
     * stays unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        if (this.selected == selected && selected) {
            this.selected = false; // toggle when clicking again
        } else {
            this.selected = selected;
        }
        if (this.selected) {
            setZ(100);
        } else {
            setZ(40);
        }
        refreshSelectionState();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Needs a bound config. The handles are hidden at once, but the next refreshSelectionState
     * sets them back to visible or invisible based on canSlide; handleWidth is not changed.
     */
    public void setCanSlide(boolean canSlide) {
        itemConfig.canSlide = canSlide;
        leftControl.setVisibility(GONE);
        rightControl.setVisibility(GONE);
    }

    /**
     * Clears the title text but leaves its visibility, then shows the drawable.
     */
    public void setDrawable(Drawable drawable) {
        if (imageView != null) {
            titleText.setText("");
            imageView.setImageDrawable(drawable);
        }
    }

    public void setICurrentPlayPositionListener(PlayPositionProvider listener) {
        this.playPositionListener = listener;
    }

    public void setIItemLongClick(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Loads the file asynchronously with Glide into the thumbnail; the title is hidden right away
     * and its text cleared once the bitmap arrives. Music rows and a null context return early,
     * and any exception is logged instead of thrown.
     */
    public void setImage(String assetFilePath) {
        try {
            // 音乐不需要设置image
            if (itemType == EditorItemType.MUSIC) {
                return;
            }
            if (this.getContext() == null) {
                return;
            }
            if (imageView != null && StringUtils.isNotEmpty(assetFilePath)) {
                titleText.setVisibility(GONE);
                Glide.with(this.getContext()).asBitmap().load(assetFilePath).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        titleText.setText("");
                        imageView.setImageBitmap(resource);
                    }
                });
            }
        } catch (Exception e) {
            Logger.error("ItemView", e);
        }
    }

    /**
     * Switches the row to text mode by hiding the image and showing the title; empty text keeps
     * the previous title.
     */
    @SuppressLint("SetTextI18n")
    public void setText(String text) {
        if (titleText != null) {
            if (imageView != null) {
                imageView.setVisibility(GONE);
            }
            titleText.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(text)) {
                titleText.setText(text);
            }
        }
    }

    /**
     * Lets the owner freeze horizontal editing on this row without unbinding it.
     */
    public void setInController(boolean inController) {
        this.inController = inController;
    }

    /**
     * 显示当前item的 关键帧位置
     *
     * @param asset          资源
     * @param totalDuration  时长 以时间线为准
     * @param trimRange      裁剪范围 偏移
     * @param currentTimeUs  播放时间 需要高亮显示
     */
    public void setAssetKeyFrames(MediaAsset asset, long totalDuration, TimeRange trimRange, long currentTimeUs) {
        // Depends on the overlay created in setItemConfig, and trimRange is read without a null
        // check; the trim start is passed as the offset of the visible span.
        if (keyFrameView == null || asset == null) {
            return;
        }
        keyFrameView.setAssetKeyframes(trimRange.getStartTimeL(), totalDuration, asset);
        keyFrameView.highlightKeyframeAt(currentTimeUs);
    }

    /**
     * Same flow as the asset variant, for effect keyframes.
     */
    public void setEffectKeyFrames(VideoEffects videoEffects, long totalDuration, TimeRange trimRange, long currentTimeUs) {
        if (keyFrameView == null || videoEffects == null) {
            return;
        }
        keyFrameView.setEffectKeyframes(trimRange.getStartTimeL(), totalDuration, videoEffects);
        keyFrameView.highlightKeyframeAt(currentTimeUs);
    }

    /**
     * Same flow as the asset variant, for text keyframes.
     */
    public void setTextKeyFrames(VideoTextEntity textEntity, long totalDuration, TimeRange trimRange, long currentTimeUs) {
        if (keyFrameView == null || textEntity == null) {
            return;
        }
        keyFrameView.setTextKeyframes(trimRange.getStartTimeL(), totalDuration, textEntity);
        keyFrameView.highlightKeyframeAt(currentTimeUs);
    }

    /**
     * A callback set before the first setItemConfig is dropped, because the overlay does not exist
     * yet.
     */
    public void setKeyFrameCallback(KeyFrameView.KeyFrameCallback callback) {
        if (keyFrameView != null) {
            keyFrameView.setKeyFrameCallback(callback);
        }
    }

    /**
     * Synchronous counterpart of the path-based setImage; it does not change title or image
     * visibility.
     */
    public void setImage(Bitmap bitmap) {
        if (imageView != null) {
            titleText.setText("");
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Stores the data on the bound config, shows the waveform and resets the body color to white
     * or transparent by selection; a config must be bound first.
     */
    public void setWaveform(MediaAssetsComposition.AttachedMusic musicAssetComposition, int[] waveformData) {
        this.itemConfig.waveformData = waveformData;
        if (waveformView != null) {
            waveformView.setVisibility(VISIBLE);
            waveformView.setMusic(musicAssetComposition, waveformData);
        }
        centerViewBg.setBackgroundColor(selected ? ContextCompat.getColor(getContext(), R.color.white) :
                ContextCompat.getColor(getContext(), R.color.transparentcolor));
    }

    /**
     * Receives edits from both touch listeners with the config already updated.
     */
    public interface ItemSlideListener {

        /**
         * Called when a drag ends; forward is true when the total horizontal offset is negative.
         */
        void onLeftSlide(ItemConfig config, boolean forward);

        /**
         * Called on every move step; forward is true when that step's offset is negative.
         */
        void onRightSlide(ItemConfig config, boolean forward);

        /**
         * Called when the body is released within the touch slop of where it was pressed.
         */
        void onItemClick(ItemView itemView);
    }


    /**
     * Drives the long-press vertical drag of the whole row.
     */
    public interface ItemLongClickListener {
        /**
         * Called on each move while dragging; returning true makes the row follow the finger's
         * vertical offset.
         */
        boolean onItemDrag(ItemView itemView, float y);

        /**
         * Called on release after a drag; returning false snaps the row back to its original
         * vertical position.
         */
        boolean onItemDrop(ItemView itemView, float y, ItemView.ItemConfig itemConfig);
    }

    /**
     * Supplies the playhead time, which the listeners scale to pixels as their snap target.
     */
    public interface PlayPositionProvider {
        long getCurrentPosition();
    }

    /**
     * Holder shared by the row and its callbacks. Touch handling mutates startTime, duration,
     * trimInTime and trimOutTime in place, so callbacks see the live values. Times use the unit
     * that ScreenUtils scales to pixels, while maxLeftSlide and maxRightSlide are pixels of
     * finger travel.
     */
    public static class ItemConfig {
        public String title;
        public String filePath;
        public long startTime;
        public long duration;
        public long trimInTime;
        public long trimOutTime;
        /**
         * Upper bound for trimOutTime during right-handle drags.
         */
        public long rawDuration;
        public int selectedBackground;
        public int unselectedBackground;
        public ItemView.ItemSlideListener slideCallback;
        public ItemView.ItemSlideListener secondaryCallback;
        public EditorItemType itemType;
        /**
         * Sets the row width and, with startTime and duration, the width of the right spacer.
         */
        public long totalLength;
        public long volume;
        public boolean compact;
        public int maxLeftSlide = -1; // -1 为不限制
        /**
         * Applies to rightward moves of the body and of both handles, while the left limit applies
         * to the body and the left handle only.
         */
        public int maxRightSlide = -1;
        /**
         * Decides handle size in setItemConfig and handle visibility on selection.
         */
        public boolean canSlide = true;
        public boolean visibleFlag = false;
        public boolean fixedLength = false; // 固定长度，不做左边界吸附
        /**
         * When true, handle drags cannot trim past the source bounds or past the other trim point.
         */
        public boolean clampToBounds = false;
        public boolean locked = false;
        public int[] waveformData;
        /**
         * Typed payload; music enables tempo dots and a layer composition enables the speed badge.
         */
        public Object attachedData;
        // item 属于谁？
        public ItemView owner;

        @Override
        public String toString() {
            return "ItemConfig{" + ", startTime=" + startTime + ", duration=" + duration + ", trimInTime=" + trimInTime + ", trimOutTime=" + trimOutTime + ", rawDuration=" + rawDuration + '}';
        }
    }


    /**
     * Handles the body: a tap reports a click, a horizontal drag moves the item without changing
     * its length, and a 200 ms press that has not moved sideways turns into a vertical drag.
     */
    private class CenterTouchListener implements OnTouchListener {
        /**
         * Read from the application resources rather than the view, so it is the same for every
         * row.
         */
        private final int touchSlop = (int) JFTBaseApplication.instance.getResources().getDimension(R.dimen.x10);
        private float downRawX = 0;
        private float downRawY = 0;
        private int startWidth = 0;
        private int panelWidth = 0;

        /**
         * Raw X where the start snap was entered at exactly snapDistance; later moves compare
         * against it to decide whether to step off the playhead.
         */
        private float lastTouchX = 0;
        private float lastSnapX2 = 0;
        /**
         * Raw pixel travel needed, while an edge sits exactly on the playhead, before the edge
         * steps one pixel away.
         */
        private float stepThreshold = 10;

        // 长按拖动相关
        private boolean longPressed = false;
        private float downX;
        private boolean isDragging = false;
        private int bgWidth;

        /**
         * Playhead position in pixels on the timeline, taken at ACTION_DOWN.
         */
        private int maxWidth;

        /**
         * Runs 200 ms after the press; it starts a drag only if no sideways move or release has
         * cleared longPressed, so late callbacks after a quick tap do nothing.
         */
        private void onLongPressed() {
            if (CenterTouchListener.this.longPressed) {
                CenterTouchListener.this.isDragging = true;
                KeyboardUtils.performHaptic(getContext());
                ItemView.this.setAlpha(0.5f);
            }
        }

        /**
         * Returns true to keep the gesture, except when an unselected row that is not dragging
         * hands the move to its parent.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the parent from intercepting until this listener decides what the
                    // gesture is.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    this.downX = event.getRawX();
                    startWidth = leftSpace.getMeasuredWidth();
                    panelWidth = rightSpace.getMeasuredWidth();
                    bgWidth = centerViewBg.getMeasuredWidth();
                    if (playPositionListener != null) {
                        var positionUs = playPositionListener.getCurrentPosition();
                        this.maxWidth = ScreenUtils.scaleToInt(positionUs, getContext());
                    }
                    // Arms the long press; the delayed check below turns it into a drag if the
                    // finger has not moved sideways past the slop.
                    this.longPressed = true;
                    this.isDragging = false;
                    postDelayed(() -> {
                        this.onLongPressed();
                    }, 200);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Consumed but ignored, so the row stays still while it is not under control.
                    if (!ItemView.this.inController) {
                        return true;
                    }

                    float currentRawY = event.getRawY();
                    float offsetY = currentRawY - downRawY;
                    float currentRawX = event.getRawX();
                    float offsetX = currentRawX - downRawX;
                    // Horizontal movement past the slop before the drag starts cancels the long
                    // press, so a sideways drag never becomes a vertical one.
                    if (Math.abs(offsetX) > this.touchSlop && this.longPressed && !this.isDragging) {
                        this.longPressed = false;
                    }
                    // Once dragging and the listener accepts, only vertical translation changes
                    // and the horizontal logic is skipped for this event.
                    if (this.isDragging && itemLongClickListener != null && itemLongClickListener.onItemDrag(ItemView.this, offsetY)) {
                        ItemView.this.setTranslationY(offsetY);
                        break;
                    }
                    // An unselected row that is not dragging gives the gesture back, letting the
                    // parent scroll.
                    if (!ItemView.this.selected && !this.isDragging && !this.longPressed) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        // 未选中状态下不拦截事件，让父容器处理
                        return false;
                    }
                    // Keeps the parent from intercepting unless the motion is clearly vertical and
                    // past the slop.
                    if (!(Math.abs(offsetY) > Math.abs(offsetX) && Math.abs(offsetY) > this.touchSlop)) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    // 检查最大滑动距离限制
                    if (offsetX < 0) {
                        // Example: maxLeftSlide 50 and a finger offset of -80 give -50; a value of
                        // -1 turns the limit off.
                        if (itemConfig.maxLeftSlide >= 0 && Math.abs(offsetX) >= itemConfig.maxLeftSlide) {
                            offsetX = -itemConfig.maxLeftSlide; // 超过最大左移距离时，左移距离不再变大
                        }
                    } else {
                        if (itemConfig.maxRightSlide >= 0 && Math.abs(offsetX) >= itemConfig.maxRightSlide) {
                            offsetX = itemConfig.maxRightSlide; // 超过最大右移距离时，右移距离不再变大
                        }
                    }

                    ViewGroup.LayoutParams leftParams = leftSpace.getLayoutParams();
                    // Tentative start, used only to test the time-zero snap below.
                    leftParams.width = (int) (startWidth + offsetX);
                    // 左边界已吸附到屏幕中线时跳过播放位置吸附
                    boolean autoDragging = false;
                    // The start pulls onto time zero when it lands less than snapDistance to its
                    // right. Example: 5 px right with snapDistance 8 moves it to 0; the flag then
                    // skips the playhead snap.
                    if (!itemConfig.fixedLength) {
                        int leftEdgePos = leftParams.width + handleWidth - halfScreenWidth;
                        if (leftEdgePos > 0 && Math.abs(leftEdgePos) < snapDistance) {
                            // Chooses the offset that puts the start exactly at time zero.
                            offsetX = halfScreenWidth - handleWidth - startWidth;
                            if (itemConfig.canSlide) {
                                leftParams.width = halfScreenWidth - handleWidth;
                            } else {
                                leftParams.width = halfScreenWidth;
                            }
                            KeyboardUtils.performHaptic(getContext());
                            autoDragging = true;
                        }
                    }
                    int edgePos = leftParams.width + handleWidth - halfScreenWidth;
                    if (offsetX < 0) { // 向左滑动
                        if (edgePos > 0 && Math.abs(edgePos) < snapDistance) {
                            leftParams.width = halfScreenWidth - handleWidth;
                            KeyboardUtils.performHaptic(getContext());
                        }
                    } else { // 向右滑动
                        if (edgePos < 0 && Math.abs(edgePos) < snapDistance) {
                            leftParams.width = halfScreenWidth - handleWidth;
                            KeyboardUtils.performHaptic(getContext());
                        }
                    }

                    // Snaps both item edges to the playhead using the width captured at DOWN, so
                    // the item length cannot change.
                    if (!autoDragging) {
                        int startPos = (int) (startWidth + handleWidth + offsetX - halfScreenWidth);

                        // 简单计算
                        int rightEdgePos = bgWidth + startPos;
                        // Distance from the item start, and from its end, to the playhead;
                        // positive means the playhead lies to the right, and within snapDistance
                        // the offset is shifted by that distance.
                        int rightControlStartPos = maxWidth - startPos;
                        int rightControlEndPos = maxWidth - rightEdgePos;

                        // 左侧吸附
                        if (rightControlStartPos > 0) {
                            // 达到一定引力后
                            if (rightControlStartPos <= snapDistance) {
                                // Records where the start first came within snapDistance.
                                if (rightControlStartPos == snapDistance) {
                                    lastTouchX = currentRawX;
                                }
                                offsetX += rightControlStartPos;
                                KeyboardUtils.performHaptic(getContext());
                            }
                        } else if (rightControlStartPos == 0) {
                            // 刚刚好感受到吸附力之后，medium步进
                            float deltaX = currentRawX - lastTouchX;
                            // While the start sits exactly on the playhead, movement below
                            // stepThreshold resets the offset to 0 and larger movement adds one
                            // pixel in the finger's direction.
                            if (Math.abs(deltaX) < stepThreshold) {
                                offsetX = 0;
                            } else if (deltaX < 0) {
                                offsetX += -1;
                            } else {
                                offsetX += 1;
                            }
                        } else if (rightControlStartPos >= -snapDistance) {
                            if (rightControlStartPos == -snapDistance) {
                                lastTouchX = currentRawX;
                            }
                            offsetX += rightControlStartPos;
                            KeyboardUtils.performHaptic(getContext());
                        }

                        // 右侧吸附
                        if (rightControlEndPos > 0) {
                            // 达到一定引力后
                            if (rightControlEndPos <= snapDistance) {
                                // The end edge uses its own anchor, so both edges can snap in the
                                // same event.
                                if (rightControlEndPos == snapDistance) {
                                    lastSnapX2 = currentRawX;
                                }
                                offsetX += rightControlEndPos;
                                KeyboardUtils.performHaptic(getContext());
                            }
                        } else if (rightControlEndPos == 0) {
                            // 刚刚好感受到吸附力之后，medium步进
                            float deltaX = currentRawX - lastSnapX2;
                            if (Math.abs(deltaX) < stepThreshold) {
                                offsetX = 0;
                            } else if (deltaX < 0) {
                                offsetX += -1;
                            } else {
                                offsetX += 1;
                            }
                        } else if (rightControlEndPos >= -snapDistance) {
                            if (rightControlEndPos == -snapDistance) {
                                lastSnapX2 = currentRawX;
                            }
                            offsetX += rightControlEndPos;
                            KeyboardUtils.performHaptic(getContext());
                        }
                        // 设置位置
                        leftParams.width = (int) (startWidth + offsetX);
                    }
                    // Left and right spacers change by the same offset in opposite directions, so
                    // the row width and the item's duration stay fixed.
                    leftSpace.setLayoutParams(leftParams);

                    ViewGroup.LayoutParams rightParams = rightSpace.getLayoutParams();
                    rightParams.width = (int) (panelWidth - offsetX);
                    rightSpace.setLayoutParams(rightParams);

                    // 计算时间
                    int viewWidth = leftSpace.getMeasuredWidth() - halfScreenWidth + handleWidth;
                    itemConfig.startTime = ScreenUtils.unscaleToLong(viewWidth, getContext());

                    // Its updateConfigTimes call recomputes startTime from the layout params just
                    // set before reporting the move.
                    dispatchRightSlide(offsetX);
                    break;
                case MotionEvent.ACTION_UP:
                    // Releases the parent, then a release within the slop horizontally counts as a
                    // click, otherwise the move is committed.
                    v.getParent().requestDisallowInterceptTouchEvent(false);

                    float totalX = event.getRawX() - downRawX;
                    // Only horizontal distance is checked, so a vertical drag that ends near its
                    // starting X also reports a click.
                    if (Math.abs(event.getRawX() - this.downX) <= this.touchSlop) {
                        if (itemConfig != null && itemConfig.slideCallback != null) {
                            itemConfig.slideCallback.onItemClick(ItemView.this);
                        }
                    } else {
                        // 用户点击时不 更改时长
                        dispatchLeftSlide(totalX);
                    }
                    ItemView.this.setAlpha(1f);
                    // A drop the listener rejects puts the row back at its original vertical
                    // position.
                    if (ItemView.this.itemLongClickListener != null) {
                        if (this.isDragging) {
                            if (!ItemView.this.itemLongClickListener.onItemDrop(ItemView.this, event.getRawY() - downRawY, ItemView.this.getItemConfig())) {
                                ItemView.this.setTranslationY(0);
                            }
                        }
                    }
                    this.longPressed = false;
                    this.isDragging = false;
                    break;

                // Cancel and other actions reset translation, alpha and flags without calling the
                // drop callback.
                default:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    ItemView.this.setTranslationY(0);
                    ItemView.this.setAlpha(1f);
                    this.longPressed = false;
                    this.isDragging = false;
            }
            return true;
        }
    }

    /**
     * Trims one side: the left handle moves the start and shrinks the body, the right handle moves
     * the end; both need the row selected and both update trim times.
     */
    private class HandleTouchListener implements OnTouchListener {
        private float downRawX = 0;
        private int startWidth, panelWidth, centerWidth;
        private long startTrimIn, startTrimOut;
        private boolean isLeft;
        /**
         * trimInTime captured at ACTION_DOWN, the base for the new trim-in and for the clamp
         * limits.
         */
        private long startTime;
        /**
         * trimOutTime at ACTION_DOWN, the furthest the left handle may trim in.
         */
        private long trimInLimit;
        /**
         * rawDuration, the furthest the right handle may extend.
         */
        private long trimOutLimit;
        private long unusedStart;

        private float stepThreshold = 10;
        private float lastTouchX2 = 0;
        private float lastSnapX2 = 0;
        private int maxWidth;
        // 左边界在屏幕中线时 leftSpace 的宽度
        private int leftOrigin;

        public HandleTouchListener(boolean left) {
            this.isLeft = left;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Snapshots widths and trim times so each move is computed from the press
                    // state and not from the previous move.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    downRawX = event.getRawX();
                    startWidth = leftSpace.getMeasuredWidth();
                    panelWidth = rightSpace.getMeasuredWidth();
                    centerWidth = centerViewBg.getMeasuredWidth();
                    startTime = itemConfig.trimInTime;
                    startTrimOut = itemConfig.trimOutTime;
                    trimInLimit = itemConfig.trimOutTime;
                    unusedStart = 0;
                    trimOutLimit = itemConfig.rawDuration;
                    startTrimIn = itemConfig.trimInTime;
                    leftOrigin = halfScreenWidth - handleWidth;
                    // Both snap anchors start at the press point, so stepping off the playhead
                    // compares against where the drag began.
                    lastTouchX2 = lastSnapX2 = downRawX;

                    if (playPositionListener != null) {
                        var positionUs = playPositionListener.getCurrentPosition();
                        this.maxWidth = ScreenUtils.scaleToInt(positionUs, getContext());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!ItemView.this.inController) {
                        return true;
                    }

                    // Unselected rows do not trim, and the move is handed back.
                    if (!ItemView.this.selected) {
                        return false;
                    }
                    float currentRawX = event.getRawX();
                    float offsetX = currentRawX - downRawX;
                    float integerOffsetX = (float) Math.floor(offsetX + 0.5);
                    float absOffsetX = Math.abs(offsetX);

                    // 检查最大滑动距离限制
                    if (offsetX < 0) {
                        // Only the left handle honors maxLeftSlide, while maxRightSlide limits
                        // rightward moves of either handle.
                        if (isLeft && itemConfig.maxLeftSlide >= 0 && absOffsetX >= itemConfig.maxLeftSlide) {
                            offsetX = -itemConfig.maxLeftSlide; // 超过最大左移距离时，左移距离不再变大
                        }
                    } else {
                        if (itemConfig.maxRightSlide >= 0 && absOffsetX >= itemConfig.maxRightSlide) {
                            offsetX = itemConfig.maxRightSlide; // 超过最大右移距离时，右移距离不再变大
                        }
                    }
                    // Left handle: the start and trim-in move together while the end stays fixed.
                    if (isLeft) {
                        if (itemConfig.clampToBounds) {
                            if (offsetX > 0) { // 向右滑动
                                // Cannot trim in past the trim-out point captured at DOWN.
                                float rightLimit = ScreenUtils.scaleToInt(trimInLimit - startTime, getContext());
                                if (offsetX > rightLimit) {
                                    offsetX = rightLimit; // 限制右滑距离
                                }
                            } else { // 向左滑动
                                // Cannot extend left past the source's beginning. Example: a
                                // trim-in scaling to 40 px with a finger offset of -60 is clamped
                                // to -40.
                                int leftLimit = ScreenUtils.scaleToInt(startTime, getContext());
                                if (Math.abs(offsetX) > leftLimit) {
                                    offsetX = -leftLimit; // 限制左滑距离
                                }
                            }
                        }
                        ViewGroup.LayoutParams leftParams = leftSpace.getLayoutParams();
                        int startLeftSpacePos = (int) (startWidth + offsetX) - leftOrigin;
                        // Distance from the new start to the playhead; it drives the same snap and
                        // step rules as the body drag.
                        int actualPos = maxWidth - startLeftSpacePos;

                        if (actualPos > 0) {
                            if (actualPos <= snapDistance) {
                                if (actualPos == snapDistance) {
                                    lastTouchX2 = currentRawX;
                                }
                                offsetX += actualPos;
                                KeyboardUtils.performHaptic(getContext());
                            }
                        } else if (actualPos == 0) {
                            float deltaX = currentRawX - lastTouchX2;
                            if (Math.abs(deltaX) < stepThreshold) {
                                offsetX = 0;
                            } else if (deltaX < 0) {
                                offsetX += -1;
                            } else {
                                offsetX += 1;
                            }
                        } else if (actualPos >= -snapDistance) {
                            if (actualPos == -snapDistance) {
                                lastTouchX2 = currentRawX;
                            }
                            offsetX += actualPos;
                            KeyboardUtils.performHaptic(getContext());
                        }

                        // Keeps at least minWidth for the body. Example: body 100 px with minWidth
                        // 8 caps the offset at 92.
                        if (centerWidth - offsetX <= minWidth) {
                            offsetX = centerWidth - minWidth;
                        }

                        // The spacer grows by the offset while the body shrinks by the same
                        // amount, so the end edge stays still.
                        leftParams.width = (int) (startWidth + offsetX);
                        leftSpace.setLayoutParams(leftParams);

                        // 设置中心区域宽度
                        ViewGroup.LayoutParams centerParams = centerViewBg.getLayoutParams();
                        // Extra floor of 5 px on the applied width, independent of the minWidth
                        // cap above.
                        centerParams.width = (int) (centerWidth - offsetX);
                        if (centerParams.width < 5) {
                            centerParams.width = 5;
                        }
                        centerViewBg.setLayoutParams(centerParams);
                        // Same time-zero snap as the body drag, but here the body width is
                        // recomputed too, so the end remains fixed.
                        if (!itemConfig.fixedLength) {
                            int leftEdgePos = leftParams.width + handleWidth - halfScreenWidth;
                            // 当左边的边界 吸附到右边时
                            if (leftEdgePos > 0 && Math.abs(leftEdgePos) < snapDistance) {
                                offsetX = halfScreenWidth - handleWidth - startWidth;
                                if (itemConfig.canSlide) {
                                    leftParams.width = halfScreenWidth - handleWidth;
                                } else {
                                    leftParams.width = halfScreenWidth;
                                }
                                KeyboardUtils.performHaptic(getContext());
                                leftSpace.setLayoutParams(leftParams);
                                centerParams.width = (int) (centerWidth - offsetX);
                                centerViewBg.setLayoutParams(centerParams);
                            }
                        }
                        // 触发回调
                        if (itemConfig != null && itemConfig.slideCallback != null) {
                            // Trim-in is advanced by the unscaled offset from its value at DOWN
                            // and floored at 0; it is only written when a slide callback is set.
                            itemConfig.trimInTime = startTime + ScreenUtils.unscaleToLong(offsetX, getContext());
                            if (itemConfig.trimInTime < 0) {
                                itemConfig.trimInTime = 0;
                            }
                            dispatchRightSlide(offsetX);
                        }
                    } else {
                        // Right handle: the end and trim-out move together while the start stays
                        // fixed.
                        if (itemConfig.clampToBounds) {
                            if (offsetX > 0) {
                                // Cannot extend past the end of the source.
                                float rightLimit = ScreenUtils.scaleToInt(trimOutLimit - startTrimOut, getContext());
                                if (offsetX > rightLimit) {
                                    offsetX = rightLimit;
                                }
                            } else {
                                // Cannot pull the end before trim-in, which the handle captured at
                                // DOWN.
                                int leftLimit = ScreenUtils.scaleToInt(startTrimOut - startTime, getContext());
                                if (Math.abs(offsetX) > leftLimit) {
                                    offsetX = -leftLimit;
                                }
                            }
                        }

                        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftSpace.getLayoutParams();
                        LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightSpace.getLayoutParams();

                        // lastSnapX2 已经在down 时 赋值
                        int actualPos = (int) (leftParams.width + handleWidth + centerWidth + offsetX - halfScreenWidth);
                        // Turns the new end position into its distance from the playhead, positive
                        // when the playhead is to the right.
                        actualPos = maxWidth - actualPos;
                        if (actualPos > 0) {
                            if (actualPos <= snapDistance) {
                                if (actualPos == snapDistance) {
                                    lastSnapX2 = currentRawX;
                                }
                                offsetX += actualPos;
                                KeyboardUtils.performHaptic(getContext());
                            }
                        } else if (actualPos == 0) {
                            float deltaX = currentRawX - lastSnapX2;
                            if (Math.abs(deltaX) < stepThreshold) {
                                offsetX = 0;
                            } else if (deltaX < 0) {
                                offsetX += -1;
                            } else {
                                offsetX += 1;
                            }
                        } else if (actualPos >= -snapDistance) {
                            if (actualPos == -snapDistance) {
                                lastSnapX2 = currentRawX;
                            }
                            offsetX += actualPos;
                            KeyboardUtils.performHaptic(getContext());
                        }
                        // Keeps at least minWidth for the body; the offset is raised to minWidth
                        // minus the body width at DOWN.
                        if (centerWidth + offsetX <= minWidth) {
                            offsetX = minWidth - centerWidth;
                        }

                        // The right spacer shrinks by what the body gains, so the row width stays
                        // constant.
                        rightParams.width = (int) (panelWidth - offsetX);
                        rightSpace.setLayoutParams(rightParams);

                        // 设置中心区域宽度
                        LinearLayout.LayoutParams centerParams = (LinearLayout.LayoutParams) centerViewBg.getLayoutParams();
                        centerParams.width = (int) (centerWidth + offsetX);
                        if (centerParams.width < 5) {
                            centerParams.width = 5;
                        }
                        centerViewBg.setLayoutParams(centerParams);

                        // 触发回调
                        if (itemConfig != null && itemConfig.slideCallback != null) {
                            // Trim-out moves from its value at DOWN and is held between 0 and
                            // rawDuration.
                            itemConfig.trimOutTime = startTrimOut + ScreenUtils.unscaleToLong(offsetX, getContext());
                            if (itemConfig.trimOutTime > itemConfig.rawDuration) {
                                itemConfig.trimOutTime = itemConfig.rawDuration;
                            }
                            if (itemConfig.trimOutTime < 0) {
                                // 低于0 也处理下 即可
                                itemConfig.trimOutTime = 0;
                            }
                            dispatchRightSlide(offsetX);
                        }
                    }
                    // Refreshes the title after the callback, which may have changed it.
                    ItemView.this.updateTitle();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Release and cancel both commit through onLeftSlide, even when the handle did
                    // not move.
                    float totalX = event.getRawX() - downRawX;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    dispatchLeftSlide(totalX);
                    break;
                default:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Every event is consumed except moves on an unselected row, so the parent never sees
            // handle touches.
            return true;
        }

    }
}
