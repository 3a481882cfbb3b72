/*
 * Builds and updates an Android timeline that scrolls sideways for a video editor. It stacks a
 * time ruler, a main track of per-clip thumbnail strips with transition icons over the joins,
 * cover, volume and tail buttons, keyframe and progress-point rows, a trim slide overlay, and
 * sub-tool rows for music, text, stickers and effects. setData must run first: it fixes the pixel
 * scale, stores the composition and the TimelineProvider, then builds the row, transitions and
 * tools. Every x position is startOffset plus a provider time in microseconds times
 * pixelsPerMicrosecond. Later model changes go through refreshAll, handle drags through
 * updateAssetTrim, and clip selection through showSlideFor.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Range;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ItemViewLayoutChangeEvent;
import com.aldatro.video.ui.edit.timeline.TimelineItemView;
import com.aldatro.video.ui.edit.timeline.TimelineRulerView;
import com.aldatro.video.ui.edit.view.subtrack.EffectSubToolItemView;
import com.aldatro.video.ui.edit.view.subtrack.LayerSubToolItemView;
import com.aldatro.video.ui.edit.view.subtrack.MusicSubToolItemView;
import com.aldatro.video.ui.edit.view.subtrack.SubToolItemView;
import com.aldatro.video.ui.edit.view.subtrack.TxtSubToolItemView;
import com.aldatro.video.ui.template.model.CompositionType;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;

import display.DensityUtils;
import log.Logger;
import util.TimeFormatUtils;
import util2.StringUtils;
import app.editor2.ViewUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The only child of this scroll view is one RelativeLayout built in initViews; every row is
 * layered inside it with fixed top margins rather than placed in a vertical list.
 */
public class TimelineEditorLayout extends ObservableScrollView {

    private static final String TAG = TimelineEditorLayout.class.getSimpleName();

    /**
     * Supplies every timeline-level time the layout needs; all returned times are microseconds,
     * because callers multiply them by pixelsPerMicrosecond to get pixels.
     */
    public interface TimelineProvider {
        long getDuration();

        long getCurrentPosition();

        /**
         * Used only by updateKeyFrameForText, which takes the start of the returned range as the
         * text keyframes' origin.
         */
        TimeRange getTextRange(VideoTextEntity t);

        /**
         * showSlideFor reads element 0 as the source length that limits the right trim handle and,
         * for Bezier speed, subtracts element 2 from it.
         */
        long[] getAssetDurations(MediaAsset asset);

        TimeRange getAssetRange(MediaAsset asset);//资源在时间轴上的范围

        /**
         * The index is the join after the asset at that position in assets, matching the tag and
         * list position of each transition icon.
         */
        boolean isTransitionSet(int index);
    }


    /**
     * Every registered listener receives every touch event through the single dispatcher installed
     * by setupTouchDispatch; their return values are ignored.
     */
    private final List<View.OnTouchListener> touchListeners = new ArrayList<>();
    private int screenWidth;
    /**
     * Set in initViews: itemHeight (45 dp) is the height of the main track and of each sub-tool
     * row, gapLarge (15 dp) is the ruler height and the main track's top margin, and gapSmall (1
     * dp) is the gap between neighbouring clips.
     */
    private int itemHeight;
    private int gapLarge;
    private int gapSmall;
    /**
     * Largest transition icon size; rebuildTransitions may shrink the width and scales the height
     * by the same ratio.
     */
    private int transWidth = (int) JFTBaseApplication.instance.getResources().getDimension(R.dimen.x60);
    private int transHeight = (int) JFTBaseApplication.instance.getResources().getDimension(R.dimen.x43);
    private LinearLayout contentView;
    /**
     * Stays at -1 until initMetrics or setPixelPerMicrosecond runs; updateThumbnails does nothing
     * while it is not positive, and every time-to-pixel conversion in the layout multiplies by it.
     */
    private double pixelsPerMicrosecond = -1;
    /**
     * Half the display width after initMetrics; updateThumbnails treats twice this value as the
     * visible width when it picks which thumbnails to load.
     */
    private int leftPadding = 0;
    private int rightPadding = 0;
    /**
     * Passed unchanged to each sequence descriptor through setSpeed when a thumbnail view is built
     * or rebuilt.
     */
    private float thumbnailAspectRatio = 1f;
    private RelativeLayout coverContainer;
    private RelativeLayout clipContainer;
    private RelativeLayout tailContainer;
    private View tailView;
    private RelativeLayout volumeContainer;
    private RelativeLayout transitionContainer;
    private View editToolsView;
    private NestedScrollView toolScrollView;
    /**
     * Notified from onScrollChanged with the scroll x and its time equivalent.
     */
    private final List<ScrollListener> scrollListeners = new ArrayList();
    private VolumeClickListener volumeClickListener;
    private ImageView volumeIcon;
    private TextView volumeText;
    private TailClickListener tailClickListener;
    private InternalScrollListener internalScrollListener;
    private TransClickListener transListener;
    private EditToolClickListener editToolListener;
    /**
     * Trim overlay for the selected clip; it starts GONE and only showSlideFor makes it visible.
     */
    private ThumbSlideView slideView;
    private KeyFrameView keyFrameView;
    private ProgressPointView progressPoint;
    private LinearLayout assetContainer;
    /**
     * The list passed to setData. Transition icons and containsAsset read this list, while row
     * building and ordering read compositionData.getAssets(). Icon i is placed from assets.get(i),
     * so both lists must hold the same clips in the same order.
     */
    private List<MediaAsset> assets = new ArrayList<>();
    /**
     * Clip to container map. Insertion order is creation order, not display order;
     * reorderAssetViews re-adds containers in composition order.
     */
    private final LinkedHashMap<MediaAsset, FrameLayout> assetViews = new LinkedHashMap<>();
    private final LinkedHashMap<MediaAsset, Boolean> assetSelected = new LinkedHashMap<>();
    /**
     * Icon i sits over the join between assets i and i + 1, so refreshTransitionIcons can pair it
     * with provider.isTransitionSet(i).
     */
    private final List<ImageView> transitionIcons = new ArrayList<>();
    private LinearLayout musicContainer;
    private LinearLayout txtContainer;
    private LinearLayout stickerContainer;
    private LinearLayout effectContainer;
    private TextView musicAction;
    private TextView txtAction;
    private TextView stickerAction;
    private TextView effectAction;
    private FrameLayout musicButton;
    private FrameLayout txtButton;
    private FrameLayout tickerButton;
    private FrameLayout effectButton;
    private ImageView coverImage;
    /**
     * All sub-tool item views across the four tool containers, kept so
     * updateSubToolVisibilityByTime can show or hide each one by its time span.
     */
    private final List<SubToolItemView> toolItemViews = new ArrayList<>();
    private ToolItemChangeListener toolItemChangeListener;
    /**
     * Both point into the container of the currently selected clip; updateSubToolVisibility
     * reassigns them, and showSlideFor writes the duration and speed text through them.
     */
    private TextView speedText;
    private TextView thumbnailTimeText;
    private TemplateMediaAssetsComposition compositionData;
    private TimelineItemView timelineItem;
    private LinearLayout sequenceRow;
    private TimelineProvider provider;
    /**
     * Pixel width of the head spacer and tail container, added to every x computed from a timeline
     * time.
     */
    private int startOffset;
    /**
     * Shortest split length in seconds; showSlideFor converts it to pixels for the slide view.
     */
    private float minSplitSeconds;
    private TimelineRulerView rulerView;
    private View.OnTouchListener thumbTouchListener;
    private View headSpace;
    private KeyFrameView.KeyFrameCallback keyFrameCallback;
    /**
     * When false, showSlideFor returns at once without showing or moving the slide.
     */
    private boolean canShowSlide = true;


    /**
     * keyFrameView is created in the constructor, so the callback reaches it at once and is also
     * kept for getKeyFrameCallback.
     */
    public void setKeyFrameCallback(KeyFrameView.KeyFrameCallback keyFrameCallback) {
        this.keyFrameCallback = keyFrameCallback;
        if (keyFrameView != null) {
            keyFrameView.setKeyFrameCallback(keyFrameCallback);
        }
    }


    /**
     * Only the static view tree is built here; clips, transitions and tools appear after setData
     * supplies the data and the provider.
     */
    public TimelineEditorLayout(Context context) {
        super(context);
        initViews();
    }

    public TimelineEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Adds two overlays after the thumbnail: a duration TextView, then a speed LinearLayout.
     * updateSubToolVisibility tells them apart only by type, so a container holds the thumbnail,
     * one TextView and one LinearLayout.
     */
    @SuppressLint("SetTextI18n")
    private void addSpeedLabel(FrameLayout container, MediaAsset asset) {
        TextView timeTextView = new TextView(getContext());
        timeTextView.setBackgroundResource(R.drawable.thumbnail_time_bg);
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        timeTextView.setTextColor(Color.WHITE);
        int padding = DensityUtils.dpToPx(getContext(), 1F);
        int paddingHor = DensityUtils.dpToPx(getContext(), 3F);
        timeTextView.setPadding(paddingHor, padding, paddingHor, padding);
        timeTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.colo_1a1a1a));
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParams.bottomMargin = DensityUtils.dpToPx(getContext(), 4);
        timeParams.leftMargin = DensityUtils.dpToPx(getContext(), 6);
        timeParams.gravity = Gravity.BOTTOM;
        // The duration label starts hidden; updateSubToolVisibility shows it only on the selected
        // clip.
        timeTextView.setVisibility(View.INVISIBLE);
        container.addView(timeTextView, timeParams);

        LinearLayout speedLayout = new LinearLayout(getContext());
        speedLayout.setBackgroundResource(R.drawable.shape_solid_speed_change_bg);
        speedLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        speedLayout.setOrientation(LinearLayout.HORIZONTAL);
        int paddingSpHor = DensityUtils.dpToPx(getContext(), 1.5f);
        int paddingSpVer = DensityUtils.dpToPx(getContext(), 4F);
        // Left and right padding is 4 dp, top and bottom 1.5 dp.
        speedLayout.setPadding(paddingSpVer, paddingSpHor, paddingSpVer, paddingSpHor);
        FrameLayout.LayoutParams speedParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        speedParams.topMargin = DensityUtils.dpToPx(getContext(), 4);
        speedParams.leftMargin = DensityUtils.dpToPx(getContext(), 6);
        container.addView(speedLayout, speedParams);

        ImageView speedIcon = new ImageView(getContext());
        LinearLayout.LayoutParams speedIconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        speedIconParams.width = speedIconParams.height = DensityUtils.dpToPx(getContext(),
                10F);
        speedIcon.setImageResource(R.drawable.icon_edit_change_rate);
        speedLayout.addView(speedIcon, speedIconParams);

        TextView speedTextView = new TextView(getContext());
        speedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        speedTextView.setTextColor(Color.WHITE);
        speedTextView.setLines(1);
        LinearLayout.LayoutParams speedTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        speedTextParams.leftMargin = padding;
        speedLayout.addView(speedTextView, speedTextParams);

        // A valid Bezier curve wins and shows its name; otherwise a speed other than 1 shows the
        // formatted rate, so 1.5 becomes "1.5x" and 2 becomes "2.0x" because formatSpeed returns a
        // double; with no speed change, or with a null asset, the layout stays invisible but still
        // takes its place.
        if (asset != null) {
            // 检查贝塞尔曲线有效性
            MediaAsset.BezierSpeed bezier = asset.getBezierSpeed();
            boolean isBezierValid = bezier != null && bezier.isValid();

            if (isBezierValid) {
                // 优先显示贝塞尔曲线名称
                speedTextView.setText(bezier.name);
                speedLayout.setVisibility(View.VISIBLE);
            } else if (asset.speed != 1) {
                float speed = asset.speed.floatValue();
                // 显示普通倍速
                speedTextView.setText(formatSpeed(speed) + "x");
                speedLayout.setVisibility(View.VISIBLE);
            } else {
                // 都没有有效变速
                speedLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            speedLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 统一事件分发：遍历所有注册的监听器并分发事件
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchDispatch() {
        // Each call replaces the view's single OnTouchListener with a dispatcher that loops over
        // touchListeners. Returning false leaves the event unconsumed, so the scroll view's own
        // onTouchEvent still scrolls.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (View.OnTouchListener listener : touchListeners) {
                    if (null != listener) listener.onTouch(v, event);
                }
                //不消费事件
                return false;
            }
        });
    }

    /**
     * 更新“编辑工具”容器宽度：含前后占位
     */
    private void updateSequenceWidth() {
        // Tool width is the rounded sequence pixel width plus one full display width for the
        // half-screen padding on each side; for example 30,000,000 µs at 0.0001 px/µs gives 3,000
        // px, plus 1,080 on a 1,080 px display gives 4,080. The top margin puts the tools directly
        // under the main track.
        if (editToolsView == null) {
            return;
        }
        int px = (int) Math.floor(provider.getDuration() * pixelsPerMicrosecond + 0.5);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editToolsView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = px + DensityUtils.getDisplayWidth(getContext());
        params.setMargins(0, itemHeight + gapLarge, 0, 0);
        editToolsView.setLayoutParams(params);
        updateSubToolWidths(px);
    }

    /**
     * Resizes each existing container to its timeline duration from the provider, so trims and
     * speed changes already applied to the model show up before the row width is summed.
     */
    private void refreshAssetWidths() {
        for (Map.Entry<MediaAsset, FrameLayout> e : assetViews.entrySet()) {
            MediaAsset asset = e.getKey();
            TimeRange range = provider.getAssetRange(asset);
            FrameLayout container = e.getValue();
            long duration = range.getDurationL();
            setLayoutWidthByDuration(container, duration);
        }
    }

    /**
     * Wraps the thumbnail in a FrameLayout whose own width is w, while leftMargin and rightMargin
     * inset the thumbnail to make the gaps between clips. The container goes into assetViews
     * before refreshLayout, and only the thumbnail gets the stored touch listener.
     */
    private void addAssetView(MediaAsset asset, int index, LinearLayout parent, int w, int left, int right) {
        JYThumbnailSequenceView item = createThumbnailView(asset);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.width = w;
        FrameLayout itemView = new FrameLayout(getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.leftMargin = left;
        flp.rightMargin = right;
        itemView.addView(item, flp);
        if (asset.range != null) {  //有裁剪范围时才添加时长和速度标签
            addSpeedLabel(itemView, asset);
        }

        // index is the row position; it must not exceed the parent's current child count.
        parent.addView(itemView, index, lp);
        assetViews.put(asset, itemView);
        assetSelected.put(asset, false);
        item.refreshLayout();
        if (thumbTouchListener != null) {
            item.setOnTouchListener(thumbTouchListener);
        }
    }

    /**
     * Takes one of two paths for the given clip's thumbnail. If the preview path has changed, it
     * rebuilds the descriptor and reloads. Otherwise it resizes the container to the clip's
     * timeline width, moves the transitions, and regenerates thumbnails only when the speed setup
     * requires it.
     */
    private void refreshFrameView(MediaAsset asset) {
        if (null == asset) return;
        FrameLayout frameLayout = assetViews.get(asset);
        if (frameLayout == null) {
            return;
        }
        //直接更新现有的视图
        for (int i = 0; i < frameLayout.getChildCount(); i++) {
            View child = frameLayout.getChildAt(i);
            if (child instanceof JYThumbnailSequenceView) {
                JYThumbnailSequenceView sequenceView = (JYThumbnailSequenceView) child;
                String path = compositionData.getPreviewUrl(asset);
                if (!path.equals(sequenceView.getSequenceDesc().getAssetId())) {  //路径变了
                    // A new source rewrites every descriptor field from the model and reloads, but
                    // this branch does not resize the container or move transitions.
                    TimeRange range = asset.getRange();
                    sequenceView.getSequenceDesc().setSourceDuration(asset.getVideoRawDuration());
                    sequenceView.getSequenceDesc().setTimeScale(asset.speed);
                    sequenceView.getSequenceDesc().setHeight(itemHeight);
                    sequenceView.getSequenceDesc().setTrimStart(range.getStartTimeL());
                    sequenceView.getSequenceDesc().setTrimEnd(range.getEndTimeL());
                    sequenceView.getSequenceDesc().setSpeed(thumbnailAspectRatio);
                    sequenceView.getSequenceDesc().setScale(pixelsPerMicrosecond);
                    sequenceView.getSequenceDesc().setAssetId(path);
                    sequenceView.refreshLayout();
                } else {
                    // Same source: width comes from the provider's timeline range, and transitions
                    // from this clip onward move using the clip's trim start as the offset.
                    TimeRange range = provider.getAssetRange(asset);
                    int w = ScreenUtils.scaleToInt(range.getDurationL(), getContext());
                    long offset = asset.getRange().getStartTimeL();
                    long duration = range.getDurationL();
                    updateTransitionPositions(asset, offset, duration, false);
                    LinearLayout.LayoutParams newparams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
                    newparams.width = w;
                    frameLayout.setLayoutParams(newparams);
                    // 检查贝塞尔曲线有效性
                    MediaAsset.BezierSpeed bezier = asset.getBezierSpeed();
                    boolean isBezierValid = bezier != null && bezier.isValid();
                    // With a valid Bezier curve, the trim and time scale are reapplied and
                    // thumbnails regenerated every time. With a plain rate, thumbnails are
                    // regenerated only when asset.speed as a float differs from the descriptor's
                    // time scale.
                    if (isBezierValid) {
                        //应用曲线
                        TimeRange rg = asset.getRange();
                        sequenceView.getSequenceDesc().setSourceDuration(asset.getVideoRawDuration());
                        sequenceView.getSequenceDesc().setTimeScale(asset.speed);
                        sequenceView.getSequenceDesc().setTrimStart(rg.getStartTimeL());
                        sequenceView.getSequenceDesc().setTrimEnd(rg.getEndTimeL());
                        //重新生成缩略图
                        refreshThumbnail(sequenceView);
                    } else if (asset.speed.floatValue() != sequenceView.getSequenceDesc().getTimeScale()) {
                        //变速了，需要修改显示
                        sequenceView.getSequenceDesc().setTimeScale(asset.speed);
                        //重新生成缩略图
                        refreshThumbnail(sequenceView);
                    }
                }
            }
        }
    }

    /**
     * contentView is a horizontal LinearLayout, so the add order fixes the left-to-right order:
     * head spacer, clip container, tail container. The spacers are created once and only when
     * startOffset > 0, clipContainer is reused, and its content is rebuilt on every call.
     */
    private void setupAssetRow(List<MediaAsset> assetList, int startOffset) {
        if (assetList == null) {
            return;
        }

        //创建起始占位时间线
        if (null == headSpace && startOffset > 0) {
            headSpace = new View(getContext());
            LinearLayout.LayoutParams paramsHead = new LinearLayout.LayoutParams(startOffset, LinearLayout.LayoutParams.MATCH_PARENT);
            contentView.addView(headSpace, paramsHead);
        }
        //序列容器
        if (null == clipContainer) {
            clipContainer = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams paramsClip = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            contentView.addView(clipContainer, paramsClip);
        }

        rebuildAssetRow(assetList);


        //创建右侧常驻时间线
        if (null == tailContainer && startOffset > 0) {
            tailContainer = new RelativeLayout(getContext());
            LinearLayout.LayoutParams paramsTail = new LinearLayout.LayoutParams(startOffset, LinearLayout.LayoutParams.MATCH_PARENT);
            contentView.addView(tailContainer, paramsTail);
        }
        // Loads thumbnails for the window around the current position now that the containers
        // exist.
        updateThumbnails();
    }

    /**
     * ScreenUtils.scaleToInt turns the duration into pixels; the container must already carry
     * LinearLayout.LayoutParams, meaning it sits in the sequence row.
     */
    private void setLayoutWidthByDuration(FrameLayout container, long duration) {
        int w = ScreenUtils.scaleToInt(duration, getContext());
        LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) container.getLayoutParams();
        cp.width = w;
        container.setLayoutParams(cp);
    }

    /**
     * The half-screen spacers on both sides mean that, with scroll x at 0, the progress point view
     * starts at the horizontal centre of the screen, where the playhead sits.
     */
    private void addProgressPoint(RelativeLayout parent) {
        LinearLayout progressPointInnerContainer = new LinearLayout(getContext());
        progressPointInnerContainer.setClipChildren(false);
        View leftSpacePoint = new View(getContext());
        int imageSize = DensityUtils.dpToPx(10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()) / 2, imageSize);
        progressPointInnerContainer.addView(leftSpacePoint, params);

        progressPoint = new ProgressPointView(getContext());
        LinearLayout.LayoutParams pletfparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageSize);
        progressPointInnerContainer.addView(progressPoint, pletfparams);
        View rightSpacePoint = new View(getContext());
        LinearLayout.LayoutParams pRightParams =
                new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()) / 2, imageSize);
        progressPointInnerContainer.addView(rightSpacePoint, pRightParams);
        //进度点行位于主轨道下方，占满宽度
        RelativeLayout.LayoutParams progessContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageSize);
        progessContainerParams.topMargin = itemHeight + gapLarge;
        parent.addView(progressPointInnerContainer, progessContainerParams);
    }


    private void refreshThumbnail(JYThumbnailSequenceView sequenceView) {
        sequenceView.refreshLayout();
    }

    /**
     * Collects first and removes afterwards, so removal cannot shift indexes while looping.
     * Membership uses List.contains, meaning equals(). Removed views also leave toolItemViews, so
     * time-based visibility stops touching them. A null container or list does nothing.
     */
    private <T> void removeStaleSubTools(FrameLayout container, List<T> objectList) {
        if (null == container || null == objectList) {
            return;
        }
        List<View> toDel = new ArrayList<>();
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = container.getChildAt(i);
            if (childView instanceof SubToolItemView) {
                SubToolItemView subToolItemView = (SubToolItemView) childView;
                if (!objectList.contains(subToolItemView.getTagObject())) {
                    toDel.add(subToolItemView);
                }
            }
        }
        for (View view : toDel) {
            container.removeView(view);
            toolItemViews.remove(view);
        }
    }

    /**
     * Passing a null asset makes updateRowWidth take every clip's width from the provider.
     */
    private void updateAllSequenceWidths() {
        updateRowWidth(null, 0);
    }

    /**
     * Removes every child except exceptChild, including views that are not sub-tool items;
     * toolItemViews.remove is simply a no-op for those.
     */
    private void removeOtherChildren(FrameLayout container, View exceptChild) {
        int childCount = container.getChildCount();
        if (childCount <= 0) {
            return;
        }
        List<View> toDel = new ArrayList<>();
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (view != exceptChild) {
                toDel.add(view);
            }
        }
        for (View item : toDel) {
            container.removeView(item);
            toolItemViews.remove(item);
        }
    }

    /**
     * Sums the pixel widths of all composition clips into the sequence row width, using the given
     * duration for the clip being trimmed. For example, clips of 2 s and 3 s with the second
     * trimmed live to 1.5 s give px(2 s) + px(1.5 s).
     */
    private void updateRowWidth(MediaAsset asset, long duration) {
        int total = 0;
        // 计算总宽度
        for (int p = 0; p < compositionData.getAssets().size(); p++) {
            MediaAsset ms = compositionData.getAssets().get(p);
            if (asset != null && ms == asset) {
                total += ScreenUtils.scaleToInt(duration, getContext());
            } else {
                TimeRange range = provider.getAssetRange(ms);
                total += ScreenUtils.scaleToInt(range.getDurationL(), getContext());
            }
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sequenceRow.getLayoutParams();
        params.width = total;
        sequenceRow.setLayoutParams(params);
    }

    /**
     * Rounds rates of 1 or more to one decimal and rates below 1 to two, HALF_UP on the float's
     * exact binary value: 1.25 gives 1.3, 0.125 gives 0.13, 2 gives 2.0. Callers append "x" to the
     * double, so whole rates print as "2.0x".
     */
    private double formatSpeed(float speed) {
        // 根据精度要求动态保留1-2位小数
        int scale = speed >= 1.0f ? 1 : 2;  // >=1.0保留1位，<1.0保留2位

        // 使用BigDecimal精确控制
        BigDecimal bd = new BigDecimal(speed);
        bd = bd.setScale(scale, RoundingMode.HALF_UP);

        // 返回double类型结果
        return bd.doubleValue();
    }


    /**
     * 更新转场图标位置。
     *
     * @param rightOwner   发生变化的资源
     * @param offset       变化后的裁剪起点
     * @param duration     变化后的时长
     * @param rightAligned 为 true 时只调整该资源之前的转场
     */
    private void updateTransitionPositions(MediaAsset rightOwner, long offset, long duration, boolean rightAligned) {
        int rightIndex = compositionData.getAssets().indexOf(rightOwner);
        // Each icon before the owner shifts by how far the trim start moved. For example, a join
        // at 4 s with the owner's start moved from 1 s to 1.5 s lands at 4.5 s, which is 540 + 450
        // - w / 2 px when startOffset is 540 and the scale is 0.0001 px/µs.
        if (rightAligned) {
            // 更新之前的转场
            for (int i = 0; i < rightIndex; i++) {
                View child = transitionContainer.getChildAt(i);
                int w = child.getLayoutParams().width;
                if (child instanceof ImageView) {
                    MediaAsset asset = assets.get(i);
                    TimeRange r = provider.getAssetRange(asset);
                    long asOffset = r.getStartTimeL() + r.getDurationL();
                    asOffset = asOffset + offset - rightOwner.range.getStartTimeL();
                    int viewKey = (int) (startOffset + asOffset * pixelsPerMicrosecond - w / 2);
                    child.setX(viewKey);
                }
            }
        } else {
            // 更新当前及之后的转场
            for (int i = rightIndex; i < transitionContainer.getChildCount(); i++) {
                View child = transitionContainer.getChildAt(i);
                int w = child.getLayoutParams().width;
                if (child instanceof ImageView) {
                    int viewKey;
                    MediaAsset asset = assets.get(i);
                    TimeRange r = provider.getAssetRange(asset);
                    if (i == rightIndex) {
                        long asOffset = r.getStartTimeL() + duration;
                        viewKey = (int) (startOffset + asOffset * pixelsPerMicrosecond - w / 2);
                    } else if (rightOwner.hasBezierSpeed()) {
                        //曲线变速：以时间轴上的时长为准
                        TimeRange ownerRange = provider.getAssetRange(rightOwner);
                        // With Bezier speed, the old duration is the provider's timeline duration
                        // for the owner.
                        long asDuration = r.getStartTimeL() + r.getDurationL() - ownerRange.getDurationL() + duration;
                        viewKey = (int) (startOffset + asDuration * pixelsPerMicrosecond - w / 2);
                    } else {  //没有曲线变速
                        TimeRange rightRg = rightOwner.range;
                        // Without a curve, the old duration is the trim length divided by speed.
                        // For example, a 4 s trim at speed 2 counts as 2 s, so a new duration of
                        // 1.5 s pulls every later join 0.5 s to the left.
                        double asDuration = r.getStartTimeL() + r.getDurationL() - rightRg.getDurationL() / rightOwner.speed + duration;
                        viewKey = (int) (startOffset + asDuration * pixelsPerMicrosecond - w / 2);
                    }
                    child.setX(viewKey);
                }
            }
        }

    }

    /**
     * Matches by identity with ==, not equals; returns null for an empty container or when no
     * sub-tool view carries that object.
     */
    private SubToolItemView findSubToolView(FrameLayout container, Object tagObject) {
        int childCount = container.getChildCount();
        if (childCount <= 0) {
            return null;
        }
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (view instanceof SubToolItemView) {
                SubToolItemView subToolItemView = (SubToolItemView) view;
                if (subToolItemView.getTagObject() == tagObject) {
                    return subToolItemView;
                }
            }
        }
        return null;
    }


    /**
     * The label offers the opposite action: turn original sound on while muted, off otherwise.
     */
    private void updateVolumeIcon(boolean isMuted) {
        if (volumeIcon != null) {
            volumeIcon.setImageResource(isMuted ? R.drawable.ic_volume_close : R.drawable.ic_volume_open);
        }
        if (volumeText != null) {
            volumeText.setText(isMuted ? "打开原声" : "关闭原声");
        }
    }

    /**
     * True as soon as any entry in compositionData.layers is flagged as a sticker.
     */
    private boolean hasStickerLayers(List<LayerAssetComposition> layers) {
        for (LayerAssetComposition lac : compositionData.layers) {
            if (lac.isSticker) {
                return true;
            }
        }
        return false;
    }

    // 移除不再存在的资产视图
    private void removeUnusedAssets() {
        Iterator<Map.Entry<MediaAsset, FrameLayout>> iterator = assetViews.entrySet().iterator();
        List<MediaAsset> toDel = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<MediaAsset, FrameLayout> entry = iterator.next();
            MediaAsset asset = entry.getKey();
            if (!containsAsset(asset)) {
                toDel.add(asset);
            }
        }
        for (MediaAsset asset : toDel) {
            removeAsset(asset);
        }
    }

    /**
     * Identity check against assets; a null list counts as containing nothing, so every view would
     * be removed.
     */
    private boolean containsAsset(MediaAsset asset) {
        if (null == assets) {
            return false;
        }
        for (MediaAsset item : assets) {
            if (item == asset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only child 0 is checked, which addAssetView always makes the thumbnail strip.
     */
    private void clearThumbnailSelection() {
        for (Map.Entry<MediaAsset, FrameLayout> entry : assetViews.entrySet()) {
            FrameLayout container = entry.getValue();
            if (container.getChildCount() >= 1) {
                View child = container.getChildAt(0);
                if (child instanceof JYThumbnailSequenceView) {
                    JYThumbnailSequenceView sequenceView = (JYThumbnailSequenceView) child;
                    sequenceView.setSelected(false);
                }
            }

        }
    }

    /**
     * 根据选中的容器控制所有容器的子视图可见性
     *
     * @param selected 当前选中的容器
     */
    private void updateSubToolVisibility(FrameLayout selected, MediaAsset asset) {
        for (Map.Entry<MediaAsset, FrameLayout> entry : assetViews.entrySet()) {
            FrameLayout container = entry.getValue();
            if (container.getChildCount() >= 1) {
                for (int i = 0; i < container.getChildCount(); i++) {  //所有容器
                    View child = container.getChildAt(i);
                    if (child instanceof TextView) {
                        if (container == selected) {  //当前要显示的
                            thumbnailTimeText = (TextView) child;
                        }
                        child.setVisibility(container == selected ? View.VISIBLE : View.INVISIBLE);
                    } else if (child instanceof LinearLayout) {  //速度容器
                        if (container == selected) {
                            LinearLayout speedLayout = (LinearLayout) child;
                            for (int j = 0; j < speedLayout.getChildCount(); j++) {
                                View speedChild = speedLayout.getChildAt(j);
                                if (speedChild instanceof TextView) {
                                    speedText = (TextView) speedChild;
                                }
                            }
                        }
                        if (asset != null && container == selected) {
                            // 检查是否需要显示速度标签
                            boolean shouldShow = false;

                            // 检查贝塞尔曲线有效性
                            MediaAsset.BezierSpeed bezier = asset.getBezierSpeed();
                            boolean isBezierValid = bezier != null && bezier.isValid();
                            shouldShow = isBezierValid;

                            // 如果没有有效贝塞尔曲线，检查普通倍速
                            if (!shouldShow && asset.speed != 1.0f) {
                                shouldShow = true;
                            }

                            child.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }
            }

        }
    }

    /**
     * Rebuilds the row in composition order. addView without params keeps each container's
     * existing LinearLayout.LayoutParams, so widths and margins survive. Composition clips with no
     * container are skipped.
     */
    private void reorderAssetViews() {
        // 清除现有子视图
        if (sequenceRow != null) {
            sequenceRow.removeAllViews();
        }
        // 按 assets 顺序添加视图
        for (MediaAsset asset : compositionData.getAssets()) {
            FrameLayout itemView = assetViews.get(asset);
            if (itemView != null) {
                sequenceRow.addView(itemView);
            }
        }
    }

    // 初始化视图
    private void initViews() {
        screenWidth = ScreenUtils.getScreenWidth(getContext());
        gapSmall = DensityUtils.dpToPx(getContext(), 1);
        itemHeight = DensityUtils.dpToPx(getContext(), 45);
        gapLarge = DensityUtils.dpToPx(getContext(), 15);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        //整个滚动视图
        RelativeLayout timeLineContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams scrollContainerLp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(timeLineContainer, scrollContainerLp);
        //时间标尺
        rulerView = new TimelineRulerView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gapLarge);
        timeLineContainer.addView(rulerView, params);
        //主轨道
        contentView = new LinearLayout(getContext());
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams lpContent =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        lpContent.topMargin = gapLarge;
        timeLineContainer.addView(contentView, lpContent);
        //转场容器
        transitionContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lpTrans =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        lpTrans.topMargin = gapLarge;
        timeLineContainer.addView(transitionContainer, lpTrans);
        //封面容器
        coverContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lpCover =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        lpCover.topMargin = gapLarge;
        timeLineContainer.addView(coverContainer, lpCover);
        initCover();
        //音量控制
        volumeContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lpVolume =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        lpVolume.topMargin = gapLarge;
        timeLineContainer.addView(volumeContainer, lpVolume);
        initVolumeButton();
        //所有关键帧
        addKeyFrameRow(timeLineContainer);
        //选中的slide
        slideView = new ThumbSlideView(getContext());
        RelativeLayout.LayoutParams lpslideIv =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        lpslideIv.topMargin = gapLarge;
        // Stays GONE until a clip is selected through showSlideFor.
        slideView.setVisibility(View.GONE);
        timeLineContainer.addView(slideView, lpslideIv);
        addProgressPoint(timeLineContainer);
        initEditTools(timeLineContainer);
        addTimelineItem(timeLineContainer);
        // Turning off clipping on both levels lets child views draw past their own bounds.
        timeLineContainer.setClipChildren(false);
        setClipChildren(false);
    }

    /**
     * On a 1,080 px wide display, leftPadding and rightPadding both become 540;
     * pixelsPerMicrosecond comes from ScreenUtils.
     */
    private void initMetrics() {
        int width = getResources().getDisplayMetrics().widthPixels;
        pixelsPerMicrosecond = ScreenUtils.getPixelPerMicrosecond(getContext());
        leftPadding = width / 2;
        rightPadding = leftPadding;
    }


    /**
     * Each direct child of ll_content is cast to LinearLayout as one tool row. Within a row, a
     * LinearLayout child becomes an itemHeight-wide label column whose left margin equals the
     * volume button's, and a FrameLayout child becomes the body sized to the sequence pixel width.
     */
    private void updateSubToolWidths(int bodyWidth) {
        LinearLayout contentLL = editToolsView.findViewById(R.id.ll_content);
        int leftPadding = DensityUtils.getDisplayWidth(getContext()) / 2 - itemHeight;
        for (int i = 0; i < contentLL.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) contentLL.getChildAt(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                View subView = child.getChildAt(j);
                if (subView instanceof LinearLayout) {
                    LinearLayout ll_itemMusic = (LinearLayout) subView;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll_itemMusic.getLayoutParams();
                    lp.leftMargin = leftPadding;
                    lp.width = itemHeight;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ll_itemMusic.setLayoutParams(lp);
                } else if (subView instanceof FrameLayout) {
                    FrameLayout ll_itemMusic = (FrameLayout) subView;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll_itemMusic.getLayoutParams();
                    lp.width = bodyWidth;
                    ll_itemMusic.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * New effect views start GONE and are added to toolItemViews, so updateSubToolVisibilityByTime
     * decides when they show. Existing views are found by identity and updated, then views whose
     * effect is gone are removed. The listener hears whether the button container still has
     * children; with no effects, only the action label is kept.
     */
    private void refreshEffectTools(FrameLayout container) {
        if (compositionData != null && compositionData.getEffects() != null
                && compositionData.getEffects().size() != 0) {
            effectAction.setVisibility(View.GONE);
            List<VideoEffects> effects = compositionData.getEffects();
            for (VideoEffects effect : effects) {
                SubToolItemView subToolView = findSubToolView(container, effect);
                if (null == subToolView) {
                    subToolView = new EffectSubToolItemView(getContext(), effect);
                    subToolView.setVisibility(GONE);
                    toolItemViews.add(subToolView);
                    addSubToolView(container, subToolView);
                }
                subToolView.updateView();
            }
            //删除旧的多余的
            removeStaleSubTools(container, compositionData.getEffects());
            if (toolItemChangeListener != null) {
                if (container.getChildCount() == 0) {
                    toolItemChangeListener.onEffectsChanged(false);
                } else {
                    toolItemChangeListener.onEffectsChanged(true);
                }
            }
        } else {
            if (toolItemChangeListener != null) {
                toolItemChangeListener.onEffectsChanged(false);
            }
            effectAction.setVisibility(View.VISIBLE);
            removeOtherChildren(container, effectAction);
        }
    }

    /**
     * These FrameLayouts are both the click targets and the containers refreshEditTools fills, so
     * this must run before the first refreshEditTools; initEditToolLayout calls it during setData.
     */
    private void bindToolClicks() {
        musicButton = editToolsView.findViewById(R.id.rl_music);
        musicButton.setOnClickListener(this::onMusicClick);

        txtButton = editToolsView.findViewById(R.id.rl_txt);
        txtButton.setOnClickListener(this::onTxtClick);
        tickerButton = editToolsView.findViewById(R.id.rl_ticker);
        tickerButton.setOnClickListener(this::onTickerClick);
        effectButton = editToolsView.findViewById(R.id.rl_effects);
        effectButton.setOnClickListener(this::onEffectClick);
    }

    /**
     * Same flow as the effect refresh, plus bringToFront on each existing or new view, which moves
     * it to the end of the child list so children follow the music list order.
     */
    private void refreshMusicTools(FrameLayout container) {
        if (compositionData != null && compositionData.getAttachedMusic() != null
                && compositionData.getAttachedMusic().size() != 0) {
            musicAction.setVisibility(View.GONE);
            List<MediaAssetsComposition.AttachedMusic> musics = compositionData.getAttachedMusic();
            for (MediaAssetsComposition.AttachedMusic music : musics) {
                SubToolItemView subToolView = findSubToolView(container, music);
                if (null == subToolView) {
                    subToolView = new MusicSubToolItemView(getContext(), music, compositionData);
                    subToolView.setVisibility(GONE);
                    toolItemViews.add(subToolView);
                    addSubToolView(container, subToolView);
                }
                subToolView.bringToFront();
                subToolView.updateView();
            }
            //删除旧的多余的
            removeStaleSubTools(container, compositionData.getAttachedMusic());
            if (toolItemChangeListener != null) {
                if (container.getChildCount() == 0) {
                    toolItemChangeListener.onMusicChanged(false);
                } else {
                    toolItemChangeListener.onMusicChanged(true);
                }
            }
        } else {
            if (toolItemChangeListener != null) {
                toolItemChangeListener.onMusicChanged(false);
            }
            musicAction.setVisibility(View.VISIBLE);
            removeOtherChildren(container, musicAction);
        }
    }


    /**
     * Only layers flagged as stickers get views, but stale views are pruned against the full layer
     * list.
     */
    private void refreshStickerTools(FrameLayout container) {
        if (compositionData != null && compositionData.layers != null
                && compositionData.layers.size() != 0 && hasStickerLayers(compositionData.layers)) {

            stickerAction.setVisibility(View.GONE);
            List<LayerAssetComposition> stickerLayers = compositionData.layers;
            for (LayerAssetComposition lac : stickerLayers) {
                if (!lac.isSticker) {
                    continue;
                }
                SubToolItemView subToolView = findSubToolView(container, lac);
                if (null == subToolView) {
                    subToolView = new LayerSubToolItemView(getContext(), lac);
                    subToolView.setVisibility(GONE);
                    toolItemViews.add(subToolView);
                    addSubToolView(container, subToolView);
                }
                subToolView.updateView();
            }
            //删除旧的多余的
            removeStaleSubTools(container, compositionData.layers);
            if (toolItemChangeListener != null) {
                if (container.getChildCount() == 0) {
                    toolItemChangeListener.onStickerChanged(false);
                } else {
                    toolItemChangeListener.onStickerChanged(true);
                }
            }
        } else {
            if (toolItemChangeListener != null) {
                toolItemChangeListener.onStickerChanged(false);
            }
            stickerAction.setVisibility(View.VISIBLE);
            removeOtherChildren(container, stickerAction);
        }
    }

    /**
     * Same flow for text entities: find by identity or create hidden, update, prune, then report
     * whether the button container has children.
     */
    private void refreshTextTools(FrameLayout container) {
        if (compositionData != null && compositionData.videoTextEntities != null
                && compositionData.videoTextEntities.size() != 0) {
            txtAction.setVisibility(View.GONE);
            List<VideoTextEntity> texts = compositionData.videoTextEntities;
            for (VideoTextEntity vte : texts) {
                SubToolItemView subToolView = findSubToolView(container, vte);
                if (null == subToolView) {
                    subToolView = new TxtSubToolItemView(getContext(), vte);
                    subToolView.setVisibility(GONE);
                    toolItemViews.add(subToolView);
                    addSubToolView(container, subToolView);
                }
                subToolView.updateView();
            }
            //删除旧的多余的
            removeStaleSubTools(container, compositionData.videoTextEntities);
            if (toolItemChangeListener != null) {
                if (container.getChildCount() == 0) {
                    toolItemChangeListener.onTextChanged(false);
                } else {
                    toolItemChangeListener.onTextChanged(true);
                }
            }
        } else {
            if (toolItemChangeListener != null) {
                toolItemChangeListener.onTextChanged(false);
            }
            txtAction.setVisibility(View.VISIBLE);
            removeOtherChildren(container, txtAction);
        }
    }


    private void onTailClick(View v) {
        if (tailClickListener != null) {
            tailClickListener.onClick(v);
        }

    }

    /**
     * The tag is the join index set in rebuildTransitions; views without a tag are ignored.
     */
    private void onTransClick(MediaAsset asset, View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        int idex = (Integer) tag;
        if (transListener != null) {
            transListener.onTransClick(v, asset, idex);
        }
    }

    /**
     * Toggles first and reads isMuted afterwards, so the icon shows the state after the toggle.
     */
    private void onVolumeClick(View v) {
        if (volumeClickListener != null) {
            volumeClickListener.toggleVolume();
            updateVolumeIcon(volumeClickListener.isMuted());
        }
    }

    /**
     * Only the vertical scroll of the tool area is passed on.
     */
    private void onToolScroll(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (internalScrollListener != null) {
            internalScrollListener.onScrollY(scrollY);
        }
    }

    /**
     * Each of the four tool buttons passes its own fixed mode number to editToolListener and does
     * nothing when none is set.
     */
    private void onMusicClick(View v) {
        if (editToolListener != null) {
            editToolListener.onToolClick(4);
        }
    }

    private void onTxtClick(View v) {
        if (editToolListener != null) {
            editToolListener.onToolClick(3);
        }
    }

    private void onTickerClick(View v) {
        if (editToolListener != null) {
            editToolListener.onToolClick(8);
        }
    }

    private void onEffectClick(View v) {
        if (editToolListener != null) {
            editToolListener.onToolClick(25);
        }
    }

    /**
     * Throws away all previous containers: the map is cleared and clipContainer emptied, then a
     * fresh row is inserted. The row width is set to the sum of the clip widths, and
     * assetContainer, when present, is widened to the rounded total sequence width.
     */
    private void rebuildAssetRow(List<MediaAsset> asset) {
        assetViews.clear();
        // 创建主轨道序列行
        sequenceRow = new LinearLayout(getContext());
        sequenceRow.setOrientation(LinearLayout.HORIZONTAL);
        sequenceRow.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams rvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        clipContainer.removeAllViews();
        clipContainer.addView(sequenceRow, 0, rvParams);
        if (assetContainer != null) {  //顶级轨道容器也要宽度一样
            ViewGroup.LayoutParams params = assetContainer.getLayoutParams();
            int sequenceWidth = (int) Math.floor(provider.getDuration() * pixelsPerMicrosecond + 0.5);
            int width = sequenceWidth;
            params.width = width;
            assetContainer.setLayoutParams(params);
        }
        int end = asset.size() - 1;
        int totalWidth = 0;
        int leftMargin = 0, rightMargin = 0;
        // Margin rule: with one clip none; otherwise the first gets only a right gap, the last
        // only a left gap, and middle ones both. So three clips get [0, g], [g, g], [g, 0].
        for (int i = 0; i < asset.size(); i++) {
            if (i != end || i != 0) {  //只有一个资源时没有间距
                if (i > 0 && i < end) {  //中间
                    leftMargin = rightMargin = gapSmall;
                } else {  //首尾
                    if (i == 0) {
                        leftMargin = 0;
                        rightMargin = gapSmall;
                    } else if (i == end) {
                        leftMargin = gapSmall;
                        rightMargin = 0;
                    }

                }
            }
            // The width uses the provider's timeline duration, so speed and trims are already
            // applied.
            TimeRange rg = provider.getAssetRange(asset.get(i));
            int w = ScreenUtils.scaleToInt(rg.getDurationL(), getContext());
            addAssetView(asset.get(i), i, sequenceRow, w, leftMargin, rightMargin);
            totalWidth += w;
        }
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) sequenceRow.getLayoutParams();
        rlp.width = totalWidth;
        sequenceRow.setLayoutParams(rlp);
    }


    /**
     * A null view is ignored; otherwise it fills the whole tool container.
     */
    private void addSubToolView(FrameLayout container, SubToolItemView subToolView) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (subToolView != null) {
            container.addView(subToolView, lp);
        }

    }


    /**
     * The half-screen spacers on both sides line up the keyframe view with the clip row and the
     * centre playhead in the same way as the progress point row.
     */
    private void addKeyFrameRow(RelativeLayout timeLineContainer) {
        //关键帧容器
        LinearLayout keyFramesInnercontainer = new LinearLayout(getContext());
        View keyFramesLeftSpace = new View(getContext());
        LinearLayout.LayoutParams llpKeyFramesLeftSpace =
                new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()) / 2,
                        itemHeight);
        llpKeyFramesLeftSpace.topMargin = gapLarge;
        keyFramesInnercontainer.addView(keyFramesLeftSpace, llpKeyFramesLeftSpace);

        keyFrameView = new KeyFrameView(getContext());
        LinearLayout.LayoutParams linearParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeight);
        keyFramesInnercontainer.addView(keyFrameView, linearParams);

        View keyFramesRightSpace = new View(getContext());
        LinearLayout.LayoutParams llpKeyFramesRightSpace =
                new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(getContext()) / 2,
                        itemHeight);
        llpKeyFramesRightSpace.topMargin = gapLarge;
        keyFramesInnercontainer.addView(keyFramesRightSpace, llpKeyFramesRightSpace);

        RelativeLayout.LayoutParams rlpKeyFrames =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        rlpKeyFrames.topMargin = gapLarge;
        timeLineContainer.addView(keyFramesInnercontainer, rlpKeyFrames);

    }

    /**
     * Width comes from the trim length divided by speed rather than from the provider: a 4 s trim
     * at speed 2 gives the width of 2 s. end is the index of the last composition clip, and
     * margins follow the same rule as rebuildAssetRow.
     */
    private void addAssetAt(MediaAsset asset, int index, int end) {
        int w = ScreenUtils.scaleToInt((long) (asset.getRange().getDurationL() / asset.speed), getContext());
        int leftMargin = 0, rightMargin = 0;
        if (index != end || index != 0) {  //只有一个资源时没有间距
            if (index > 0 && index < end) {  //中间
                leftMargin = rightMargin = gapSmall;
            } else {  //首尾
                if (index == 0) {
                    leftMargin = 0;
                    rightMargin = gapSmall;
                } else if (index == end) {
                    leftMargin = gapSmall;
                    rightMargin = 0;
                }
            }
        }
        addAssetView(asset, index, sequenceRow, w, leftMargin, rightMargin);

    }

    /**
     * Adds as many containers as the composition has beyond the map, starting at the first
     * composition clip without a container and taking consecutive indexes. For example, with 5
     * clips and 3 containers, first missing at index 2, it adds indexes 2 and 3, so the missing
     * clips are expected to form one run.
     */
    private void addMissingAssets() {
        int missing = compositionData.getAssets().size() - assetViews.size();
        if (missing <= 0) {
            return;
        }

        int startIdxOfMissing = 0;
        for (int i = 0; i < compositionData.getAssets().size(); i++) {
            FrameLayout container = assetViews.get(compositionData.getAssets().get(i));
            if (container == null) {
                startIdxOfMissing = i;
                break;
            }
        }
        int end = compositionData.getAssets().size() - 1;
        for (int a = 0; a < missing; a++) {
            addAssetAt(compositionData.getAssets().get(startIdxOfMissing + a),
                    startIdxOfMissing + a, end);
        }
    }

    /**
     * Shows a sub-tool view when its [startTime, endTime] overlaps the visible window, edges
     * inclusive; the window is half a screen's worth of time on each side of the current position.
     * The window's start is clamped at 0, but its end is not clamped to the duration.
     */
    private void updateSubToolVisibilityByTime() {
        if (toolItemViews.isEmpty()) {
            return;
        }
        Iterator<SubToolItemView> iterator = toolItemViews.iterator();
        long centerTime = provider.getCurrentPosition();

        long startTime = centerTime - ScreenUtils.unscaleToLong(screenWidth / 2f, getContext());
        long endTime = centerTime + ScreenUtils.unscaleToLong(screenWidth / 2f, getContext());
        if (startTime < 0) {
            startTime = 0;
        }
        while (iterator.hasNext()) {
            SubToolItemView subToolItemView = iterator.next();
            if (startTime > subToolItemView.endTime) {
                subToolItemView.setVisibility(GONE);
            } else if (endTime < subToolItemView.startTime) {
                subToolItemView.setVisibility(GONE);
            } else {
                subToolItemView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 根据当前可见的时间窗口加载缩略图，不在窗口内的资源取消加载。
     */
    public void updateThumbnails() {

        if (pixelsPerMicrosecond <= 0) {
            return;
        }
        // leftPadding为视图左侧缓冲区的宽度，单位为像素
        long centerTime = provider.getCurrentPosition();
        // Twice leftPadding is the visible width: 1,080 px at 0.0001 px/µs gives 10,800,000 µs, so
        // a centre of 20 s covers 14.6 s to 25.4 s.
        long durationWindow = (long) ((leftPadding * 2) / pixelsPerMicrosecond);
        TimeRange windowRange = TimeRange.fromMicrosecond(centerTime - durationWindow / 2, durationWindow);

        for (FrameLayout frameLayout : assetViews.values()) {
            for (int t = 0; t < frameLayout.getChildCount(); t++) {
                View child = frameLayout.getChildAt(t);
                if (child instanceof JYThumbnailSequenceView) {
                    JYThumbnailSequenceView seq = (JYThumbnailSequenceView) child;
                    MediaAsset asset = seq.getSequenceDesc().getAsset();
                    if (asset != null) {
                        TimeRange containerRange = provider.getAssetRange(asset);
                        if (containerRange != null) {
                            // Overlap test with inclusive ends; a clip that only touches the
                            // window edge still counts.
                            if (containerRange.getEndTimeL() >= windowRange.getStartTimeL() && containerRange.getStartTimeL() <= windowRange.getEndTimeL()) {
                                //裁剪窗口（微秒）
                                float speed = asset.getSpeed();
                                TimeRange intersection = containerRange.intersect(windowRange);
                                if (intersection.duration > 0) {
                                    //将时间轴上的范围换算成原始资源的时间范围
                                    double subInContainerTime = intersection.getStartTime() - containerRange.getStartTime();
                                    TimeRange subSource = new TimeRange(asset.getRange().getStartTime() + subInContainerTime * speed, intersection.getDuration() * speed);
                                    //前后各多加载一些缩略图
                                    double startTime = subSource.getStartTime() - 2 * seq.getEachThumbnailImageViewTime() / 1000_000F;
                                    subSource.setStartTime(startTime);
                                    double duration = subSource.getDuration() + 4 * seq.getEachThumbnailImageViewTime() / 1000_000F;
                                    subSource.setDuration(duration);
                                    seq.updateThumbnailsForRange(subSource);
                                }
                                // After the first thumbnail strip of an overlapping container, the
                                // loop moves on to the next container; cancellation is reached
                                // only for strips with no overlap.
                                break;
                            }
                            // 完全不相交，取消加载
                            VideoThumbnailLoader.instance.cancelForAsset(seq.getSequenceDesc().getAsset().getId());
                        }
                    }
                }

            }
        }
        refreshRuler();
    }


    /**
     * 重建转场图标
     */
    protected void rebuildTransitions() {
        if (assets == null || provider == null) return;
        transitionContainer.removeAllViews();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) transitionContainer.getLayoutParams();
        params.width = startOffset * 2;
        for (MediaAsset asset : assets) {
            TimeRange r = provider.getAssetRange(asset);
            params.width += (int) (r.getDurationL() * pixelsPerMicrosecond);
        }
        transitionContainer.setLayoutParams(params);
        transitionIcons.clear();
        for (int i = 0; i < assets.size(); i++) {
            MediaAsset asset = assets.get(i);
            if (i != assets.size() - 1) {
                TimeRange r = provider.getAssetRange(asset);
                long offset = r.getStartTimeL() + r.getDurationL();
                // At most a third of the shorter clip beside the join, so a short clip's middle stays free to touch.
                long shorter = Math.min(r.getDurationL(), provider.getAssetRange(assets.get(i + 1)).getDurationL());
                int w = (int) Math.min(transWidth, shorter * pixelsPerMicrosecond / 3);
                // The height keeps the icon's proportions. For example, with a width cap of 90 and
                // a height of 64, a 2 s shorter clip at 0.0001 px/µs gives 200 / 3 = 66 px wide
                // and 64 × 66 / 90 = 46 px high.
                int y = transHeight * w / transWidth;
                ImageView icon = new ImageView(getContext());
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                if (!provider.isTransitionSet(i)) {
                    icon.setImageResource(R.drawable.icon_trans_unset);
                } else {
                    icon.setImageResource(R.drawable.icon_trans);
                }
                // Subtracting half the width centres the icon on the join time.
                int viewKey = (int) (startOffset + offset * pixelsPerMicrosecond - w / 2);
                icon.setX(viewKey);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, y);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                transitionContainer.addView(icon, rlp);
                icon.setTag(i);
                icon.setOnClickListener(v -> {
                    onTransClick(asset, v);
                });
                transitionIcons.add(icon);
            }
        }
    }

    /**
     * 刷新编辑工具，包括音乐、文本等。
     */
    public void refreshEditTools() {
        refreshMusicTools(musicButton);
        refreshEffectTools(effectButton);
        refreshTextTools(txtButton);
        refreshStickerTools(tickerButton);
        updateSubToolVisibilityByTime();
        refreshRuler();
    }

    // 外部触摸监听器注册接口
    public void addTouchListener(OnTouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * 初始化音量开关控件，点击时切换原声开关状态并更新图标和文本。
     */
    protected void initVolumeButton() {
        RelativeLayout.LayoutParams volumeLayout = (RelativeLayout.LayoutParams) volumeContainer.getLayoutParams();
        volumeLayout.width = itemHeight;
        int marginLeft = DensityUtils.getDisplayWidth(getContext()) / 2 - itemHeight;
        volumeLayout.leftMargin = marginLeft;
        volumeLayout.topMargin = gapLarge;
        volumeContainer.setLayoutParams(volumeLayout);
        View volumeButton = LayoutInflater.from(getContext()).inflate(R.layout.layout_left_space, null);
        volumeIcon = volumeButton.findViewById(R.id.iv_volume_switch);
        volumeText = volumeButton.findViewById(R.id.tv_volume_title);
        volumeContainer.setOnClickListener(this::onVolumeClick);
        volumeContainer.addView(volumeButton);
    }

    /**
     * 更新时间轴上的关键帧位置。
     */
    public void updateKeyFramePosition() {
        if (keyFrameView == null) {
            return;
        }
        if (provider == null) {
            return;
        }
        long currentPosition = provider.getCurrentPosition();
        keyFrameView.highlightKeyframeAt(currentPosition);
    }

    /**
     * 按总时长刷新时间标尺
     */
    public void refreshRuler() {
        if (rulerView == null) {
            return;
        }
        if (provider == null) {
            return;
        }
        if (provider.getDuration() <= 0) {
            return;
        }
        rulerView.setRange(new Range<>((long) 0, provider.getDuration()), compositionData.getCompileFPS());
    }


    /**
     * Fills the area below the main track; it is the top layer added in initViews.
     */
    public void addTimelineItem(RelativeLayout timeLineContainer) {
        timelineItem = new TimelineItemView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = itemHeight + gapLarge;
        timeLineContainer.addView(timelineItem, lp);
    }

    /**
     * Starts INVISIBLE; setData's one-time global-layout listener makes it visible after the first
     * layout. It is added without params, so the RelativeLayout gives it default params that
     * initEditToolLayout and updateSequenceWidth later cast and edit.
     */
    protected void initEditTools(RelativeLayout timeLineContainer) {
        editToolsView = LayoutInflater.from(getContext()).inflate(R.layout.edit_tool_item_layout, null);
        toolScrollView = (NestedScrollView) editToolsView.findViewById(R.id.ns_view);
        toolScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onToolScroll);
        editToolsView.setVisibility(INVISIBLE);
        timeLineContainer.addView(editToolsView);

        musicContainer = (LinearLayout) editToolsView.findViewById(R.id.ll_container_music);
        txtContainer = (LinearLayout) editToolsView.findViewById(R.id.ll_container_txt);
        stickerContainer = (LinearLayout) editToolsView.findViewById(R.id.ll_container_sticker);
        effectContainer = (LinearLayout) editToolsView.findViewById(R.id.ll_container_effect);
        musicAction = (TextView) editToolsView.findViewById(R.id.tv_action_music);
        txtAction = (TextView) editToolsView.findViewById(R.id.tv_action_txt);
        effectAction = (TextView) editToolsView.findViewById(R.id.tv_action_effect);
        stickerAction = (TextView) editToolsView.findViewById(R.id.tv_action_stick);

    }

    /**
     * During a trim drag, a right-handle drag sets the row's gravity to RIGHT and leaves its width
     * alone. A left-handle drag sets gravity to LEFT and recomputes the row width with the new
     * duration. The container is then resized; with updateTime the full refreshFrameView runs,
     * otherwise only transitions move. Last, the thumbnail gets the new start offset.
     */
    public void updateAssetTrim(MediaAsset asset, long offset, TimeRange range, boolean rightHandleActive, boolean updateTime) {
        long newDuration = range.getDurationL();
        if (rightHandleActive) {
            sequenceRow.setGravity(Gravity.RIGHT); // 靠右对齐
        } else {
            sequenceRow.setGravity(Gravity.LEFT); // 靠左对齐
            updateRowWidth(asset, newDuration);
        }
        if (assetViews != null) {
            FrameLayout container = assetViews.get(asset);
            if (container != null) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof JYThumbnailSequenceView) {
                        setLayoutWidthByDuration(container, newDuration);//仅改变容器宽度
                        if (updateTime) {
                            refreshFrameView(asset);
                        } else {
                            updateTransitionPositions(asset, offset, newDuration, rightHandleActive);//更新转场图标位置
                        }
                        JYThumbnailSequenceView tv = (JYThumbnailSequenceView) child;
                        tv.setContainerOffset(range.getStartTimeL(), rightHandleActive);//偏移
                    }
                }
            }
        }
    }

    /**
     * Copies the clip's preview path, trim, speed and the layout's current scale into a new
     * descriptor; pixelsPerMicrosecond should already be set, or the descriptor receives -1.
     */
    public JYThumbnailSequenceView createThumbnailView(MediaAsset clip) {
        JYThumbnailSequenceView sequenceView = new JYThumbnailSequenceView(getContext());
        JYThumbnailSequenceView.SequenceDesc sequenceDesc = new JYThumbnailSequenceView.SequenceDesc();
        String path = compositionData.getPreviewUrl(clip);
        sequenceDesc.setAssetId(path);
        TimeRange range = clip.getRange();
        // An unknown (0) raw duration leaves the descriptor's default. Needs compositionData to be set
        // first.
        if (clip.getVideoRawDuration() > 0) {
            sequenceDesc.setSourceDuration(clip.getVideoRawDuration());
        }
        sequenceDesc.setTimeScale(clip.speed);
        sequenceDesc.setHeight(itemHeight);
        sequenceDesc.setTrimStart(range.getStartTimeL());
        sequenceDesc.setTrimEnd(range.getEndTimeL());
        sequenceDesc.setSpeed(thumbnailAspectRatio);
        sequenceDesc.setScale(pixelsPerMicrosecond);
        sequenceDesc.setAsset(clip);
        sequenceView.setSequenceDesc(sequenceDesc);
        return sequenceView;
    }


    /**
     * 刷新时间轴视图
     */
    public void refreshAll(MediaAsset internalChange) {
        try {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ItemViewLayoutChangeEvent());

            // 第1步：删除不需要的项
            removeUnusedAssets();

            // 第2步：更新所有容器的宽度
            refreshAssetWidths();

            // 第3步：更新主序列行宽度
            updateAllSequenceWidths();

            // 第4步：更新序列视图
            refreshFrameView(internalChange);

            refreshTransitions();

            // 第5步：补充缺失的资源视图
            addMissingAssets();

            // 第6步：同步列表顺序
            reorderAssetViews();

            updateSequenceWidth();

            updateThumbnails();

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    /**
     * The slide is hidden first, since it may be showing the removed clip. Transitions are rebuilt
     * from assets on every call, even when the clip had no container.
     */
    public void removeAsset(MediaAsset assetToRemove) {
        if (null == assetToRemove) {
            return;
        }
        FrameLayout container = assetViews.get(assetToRemove);
        if (container != null) {
            hideSlideView();
            if (assetContainer != null) {  //顶级轨道容器
                assetContainer.removeView(container);
            }
            assetViews.remove(assetToRemove);
        }
        rebuildTransitions();
    }

    public void refreshTransitions() {
        rebuildTransitions();
    }

    /**
     * Only swaps each icon's image; positions and count stay as rebuildTransitions left them.
     */
    public void refreshTransitionIcons() {
        for (int i = 0; i < transitionIcons.size(); i++) {
            ImageView trans = transitionIcons.get(i);
            if (!provider.isTransitionSet(i)) {
                trans.setImageResource(R.drawable.icon_trans_unset);
            } else {
                trans.setImageResource(R.drawable.icon_trans);
            }
        }
    }

    // 获取视频原始时长
    public long getAssetRawDuration(MediaAsset asset) {
        if (asset != null) {
            return asset.getVideoRawDuration();
        }
        return 1000000L;
    }

    /**
     * An empty cover clears the image. Otherwise Glide loads with a signature keyed on the current
     * time and no disk cache, so every call fetches again instead of reusing a cached result for
     * the same URL.
     */
    public void loadCover(String cover) {
        if (coverImage != null) {
            if (StringUtils.isEmpty(cover)) {
                coverImage.setImageBitmap(null);
                return;
            }

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .signature(new ObjectKey(System.currentTimeMillis())).diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(getContext()).load(cover).apply(options).into(coverImage);
        }
    }

    public void hideEditTools() {
        if (editToolsView != null) {
            editToolsView.setVisibility(GONE);
        }
    }

    /**
     * Makes all four tool rows visible, then refreshes their contents; showMusicOnly shows only
     * the music row and does not refresh.
     */
    public void showEditTools() {
        if (null != editToolsView) {
            editToolsView.setVisibility(VISIBLE);
            if (musicContainer != null) {
                musicContainer.setVisibility(VISIBLE);
            }
            if (txtContainer != null) {
                txtContainer.setVisibility(VISIBLE);
            }
            if (stickerContainer != null) {
                stickerContainer.setVisibility(VISIBLE);
            }
            if (effectContainer != null) {
                effectContainer.setVisibility(VISIBLE);
            }

            refreshEditTools();
        }
    }

    public void showProgressPoint() {
        if (progressPoint != null) {
            progressPoint.setVisibility(VISIBLE);
        }
    }

    public void hideCover() {
        if (coverContainer != null) {
            coverContainer.setVisibility(GONE);
        }
    }


    /**
     * Returns the slide unchanged when selection is disabled, the asset is null, the provider is
     * missing or the timeline range is invalid. It returns null when the clip has no container.
     * Otherwise it positions the slide and its limits, shows the duration and speed labels and
     * loads the clip's keyframes.
     */
    public ThumbSlideView showSlideFor(MediaAsset asset) {
        if (!canShowSlide) {
            return slideView;
        }
        if (asset == null) {
            return slideView;
        }
        if (slideView == null) {
            hideSlideView();
            return slideView;
        }
        FrameLayout assetContainer = assetViews.get(asset);
        if (assetContainer == null) {
            hideSlideView();
            return null;
        }

        slideView.setVisibility(VISIBLE);
        if (asset.getMediaType() != MediaAsset.MediaType.VIDEO) {
            slideView.setBitmap(true);
        } else {
            slideView.setBitmap(false);
        }
        if (null == provider) {
            return slideView;
        }
        TimeRange range = provider.getAssetRange(asset);
        TimeRange crange = asset.getRange();
        long start = range.getStartTimeL();
        long end = range.getEndTimeL();
        if (start < 0 || end < 0 || start >= end) {
            return slideView;
        }
        long[] assetDuration = provider.getAssetDurations(asset);
        int[] aSlideContainerLocation = new int[2];
        assetContainer.getLocationInWindow(aSlideContainerLocation);
        // The left handle sits one slide width before the clip's start. For example, a start of 2
        // s at 0.0001 px/µs is 200 px; with startOffset 540 and a slide width of 30 the margin is
        // 710.
        int leftMargin = (int) ((long) Math.floor(start * pixelsPerMicrosecond + 0.5) - slideView.getSlideViewWidth() + startOffset);
        int assetContainerWidth = assetContainer.getLayoutParams().width;
        slideView.setLeftMargin(leftMargin);
        slideView.setCenterWith(assetContainerWidth);
        slideView.setmPixelPerMicrosecond(pixelsPerMicrosecond);
        int slidRightInitPosition = leftMargin + assetContainerWidth;
        int minSplitWith = (int) Math.floor(minSplitSeconds * 1000_000f * pixelsPerMicrosecond + 0.5);
        slideView.setMinSplitWith(minSplitWith);
        slideView.setRightMargin(slidRightInitPosition);
        int fristOffset = (int) Math.floor(crange.getStartTimeL() * pixelsPerMicrosecond + 0.5);
        // The left handle may move back by the trimmed-off head: a 1 s trim start at 0.0001 px/µs
        // allows 100 px before leftMargin.
        int maxLeftOffset = leftMargin - fristOffset;
        slideView.setLeftMinMargin(maxLeftOffset);

        // The right limit is the source left after the trim end, taken as the trim length divided
        // by speed plus the trim start. For example, trim start 1 s, trim length 4 s and speed 2
        // give 3 s; a 10 s source leaves 7 s, or 700 px, clamped to at least 0.
        float trimEnd = crange.getDurationL() / asset.speed + crange.getStartTimeL();
        float rightMaxPosition = assetDuration[0] - trimEnd;
        int nSlidRightMaxMargin = (int) Math.floor((rightMaxPosition) * pixelsPerMicrosecond + 0.5);
        if (asset.hasBezierSpeed()) { //曲线变速
            nSlidRightMaxMargin = (int) Math.floor((assetDuration[0] - assetDuration[2]) * pixelsPerMicrosecond + 0.5);
        }
        if (nSlidRightMaxMargin < 0) {
            nSlidRightMaxMargin = 0;
        }
        slideView.setRightMaxMargin(slidRightInitPosition + nSlidRightMaxMargin);
        // updateSubToolVisibility must run before the label updates below, because it is what
        // points thumbnailTimeText and speedText at this clip's container.
        clearThumbnailSelection();
        updateSubToolVisibility(assetContainer, asset);

        if (null != thumbnailTimeText) {
            // The microsecond duration divided by 1000 gives milliseconds for TimeFormatUtils.
            long duration = provider.getAssetRange(asset).getDurationL() / 1000;
            thumbnailTimeText.setText(TimeFormatUtils.formatDuration(duration));
        }
        if (null != speedText) {
            MediaAsset.BezierSpeed bezier = asset.getBezierSpeed();
            boolean isBezierValid = bezier != null && bezier.isValid();
            if (isBezierValid) {
                speedText.setText(bezier.name);
            } else {
                speedText.setText(formatSpeed(asset.speed) + "x");
            }
        }
        slideView.setThumbnailView(thumbnailTimeText);
        slideView.updateViews();
        keyFrameView.setVisibility(VISIBLE);
        long currentPosition = provider.getCurrentPosition();
        keyFrameView.highlightKeyframeAt(currentPosition);
        updateKeyFrameForAsset(asset);
        return slideView;
    }

    public void hideProgressPoint() {
        if (progressPoint != null) {
            progressPoint.setVisibility(GONE);
        }
    }

    /**
     * Hides the keyframe row and the slide but keeps the thumbnail selection and labels;
     * hideSlideView also clears those.
     */
    public void hideSlide() {
        if (slideView == null) {
            return;
        }
        keyFrameView.setVisibility(GONE);
        slideView.setVisibility(GONE);
    }

    public void hideSlideView() {
        if (slideView == null) {
            return;
        }
        keyFrameView.setVisibility(GONE);
        slideView.setVisibility(GONE);
        clearThumbnailSelection();
        updateSubToolVisibility(null, null);
    }

    public void hideTail() {
        if (null != tailView) {
            tailView.setVisibility(GONE);
        }
    }

    public void hideVolume() {
        if (volumeContainer != null) {
            volumeContainer.setVisibility(GONE);
        }
    }

    public LinearLayout getContentView() {
        return contentView;
    }

    public RelativeLayout getCoverView() {
        return coverContainer;
    }

    public View getEditToolsView() {
        return editToolsView;
    }

    /**
     * editToolsView is created in the constructor, so this can be called before setData.
     */
    public int getEditToolsViewVisibility() {
        return editToolsView.getVisibility();
    }

    public KeyFrameView.KeyFrameCallback getKeyFrameCallback() {
        return keyFrameCallback;
    }

    public EditToolClickListener getOnEditToolClick() {
        return editToolListener;
    }

    /**
     * Same rounding as the tool width: 30,000,000 µs at 0.0001 px/µs gives 3,000 px; 0 before a
     * provider is set.
     */
    public int getSequenceWidth() {
        if (provider == null) {
            return 0;
        }
        return (int) Math.floor(provider.getDuration() * pixelsPerMicrosecond + 0.5);
    }

    public TimelineItemView getTimelineItemView() {
        return timelineItem;
    }


    // 接口定义：用于监听滑动时间、滑动距离
    public interface ScrollListener {
        void onScrolled(long timeUs, int scrollX);
    }


    /**
     * initMetrics runs first so every width below uses the real scale. compositionData and
     * provider are set before any build step, because thumbnail creation and widths read them. A
     * null list stops after storing the fields. initTail adds to tailContainer, which
     * setupAssetRow creates only when startOffset > 0.
     */
    public void setData(TemplateMediaAssetsComposition data, List<MediaAsset> assets,
                        int startOffset, float minSplitSeconds, TimelineProvider provider) {
        // 预先计算必要的初始化值
        initMetrics();
        this.compositionData = data;
        this.provider = provider;
        this.assets = assets;
        this.startOffset = startOffset;
        this.minSplitSeconds = minSplitSeconds;
        if (assets == null) {
            return;
        }
        removeUnusedAssets();//移除不需要的item
        setupAssetRow(this.assets, startOffset);
        rebuildTransitions();
        //统一分发触摸事件
        setupTouchDispatch();
        initEditToolLayout();//初始化编辑工具
        refreshEditTools();
        // 首次布局完成后显示编辑工具区
        contentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout, so the tools are made
                        // visible only once.
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (editToolsView != null
                                && editToolsView.getVisibility() == View.INVISIBLE) {
                            editToolsView.setVisibility(VISIBLE);
                        }
                    }
                });
        //初始化标尺
        refreshRuler();
        timelineItem.releaseAllItemViews();
        if (!data.isCover) {
            initTail();
        }

    }


    public void scrollToolsTo(int scrollY) {
        if (toolScrollView != null) {
            toolScrollView.scrollTo(0, scrollY);
        }
    }

    /**
     * Scroll x becomes time by rounding l / pixelsPerMicrosecond without subtracting startOffset:
     * 300 px at 0.0001 px/µs gives 3,000,000 µs. The slide, keyframes and progress point then sync
     * to the provider's position, followed by thumbnail loading and sub-tool visibility.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 通知所有监听器
        for (ScrollListener listener : scrollListeners) {
            if (listener != null) {
                // +0.5进行四舍五入
                long timeUs = (long) Math.floor(l / pixelsPerMicrosecond + 0.5);
                listener.onScrolled(timeUs, l);
            }
        }
        if (provider != null) {
            if (slideView != null) {
                slideView.setCurrentPosition(provider.getCurrentPosition());
            }
            if (keyFrameView != null) {
                keyFrameView.highlightKeyframeAt(provider.getCurrentPosition());
            }
            if (progressPoint != null) {
                progressPoint.highlightAt(provider.getCurrentPosition());
            }

        }
        updateThumbnails();
        updateSubToolVisibilityByTime();
    }

    /**
     * The cover sits one and a half item widths left of the volume button. On a 1,080 px display
     * with itemHeight 135 px, the cover spans 203 to 338 px and the volume button 405 to 540 px.
     */
    public void initCover() {
        RelativeLayout.LayoutParams volumeLayout = (RelativeLayout.LayoutParams) coverContainer.getLayoutParams();
        volumeLayout.width = itemHeight;
        volumeLayout.topMargin = gapLarge;
        int marginLeft = (int) (DensityUtils.getDisplayWidth(getContext()) / 2 - itemHeight * 2.5);
        volumeLayout.leftMargin = marginLeft;
        coverContainer.setLayoutParams(volumeLayout);
        View cover = LayoutInflater.from(getContext()).inflate(R.layout.cover_view_layout, null);
        coverImage = cover.findViewById(R.id.iv_cover);
        coverContainer.addView(cover);
    }

    /**
     * Only reloads thumbnails for the visible window, which also refreshes the ruler.
     */
    public void refreshKeyFrames() {
        updateThumbnails();
    }

    public void setCanShowSlideView(boolean canShow) {
        this.canShowSlide = canShow;
    }

    /**
     * For composition types 2 and 5, the tools, volume, cover and tail are all hidden together.
     */
    public void setCompositionType(@CompositionType int compositionType) {
        if (compositionType == 2
                || compositionType == 5) {
            editToolsView.setVisibility(GONE);
            volumeContainer.setVisibility(GONE);
            coverContainer.setVisibility(GONE);
            tailView.setVisibility(GONE);
        }
    }


    // 外部可以添加滑动监听器
    public void addScrollListener(ScrollListener listener) {
        scrollListeners.add(listener);
    }

    // 设置音量按钮回调
    public void setOnVolumeClick(VolumeClickListener listener) {
        this.volumeClickListener = listener;
    }

    // 设置尾部视图点击回调
    public void setOnTailViewClick(TailClickListener listener) {
        this.tailClickListener = listener;
    }

    public void setOnTransViewClick(TransClickListener listener) {
        this.transListener = listener;
    }

    public void setOnInternalScrollChangeListener(InternalScrollListener listener) {
        this.internalScrollListener = listener;
    }

    public void setOnEditToolClick(EditToolClickListener listener) {
        this.editToolListener = listener;
    }

    public void setOnEditToolItemChangeListener(ToolItemChangeListener listener) {
        this.toolItemChangeListener = listener;
    }


    /**
     * setData's initMetrics overwrites this, so set it after setData; existing views keep their
     * widths until refreshed.
     */
    public void setPixelPerMicrosecond(double pixelPerMicrosecond) {
        this.pixelsPerMicrosecond = pixelPerMicrosecond;
    }

    public void setProgressPointCallback(ProgressPointView.SelectListener callback) {
        if (progressPoint != null) {
            progressPoint.setProgressPointCallback(callback);
        }
    }

    // 外部设置左侧占位宽度
    public void setSequencLeftPadding(int leftPaddingPx) {
        this.leftPadding = leftPaddingPx;
    }

    public void setSequencRightPadding(int rightPaddingPx) {
        this.rightPadding = rightPaddingPx;
    }

    // 设置缩略图宽高比
    public void setThumbnailAspectRatio(float thumAspectRatio) {
        this.thumbnailAspectRatio = thumAspectRatio;
    }

    /**
     * Applied to every child of each existing container, labels included, and stored so
     * addAssetView gives it to the thumbnails of later clips.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setThumbnailTouchListener(View.OnTouchListener listener) {
        this.thumbTouchListener = listener;
        for (Map.Entry<MediaAsset, FrameLayout> entry : assetViews.entrySet()) {
            FrameLayout view = entry.getValue();
            int count = view.getChildCount();
            for (int i = 0; i < count; i++) {
                view.getChildAt(i).setOnTouchListener(listener);
            }
        }
    }


    /**
     * Same width math as updateSequenceWidth; it also binds the tool buttons, so it must run once
     * before refreshEditTools.
     */
    protected void initEditToolLayout() {
        int width = (int) Math.floor(provider.getDuration() * pixelsPerMicrosecond + 0.5);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editToolsView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = width + DensityUtils.getDisplayWidth(getContext());
        params.setMargins(0, itemHeight + gapLarge, 0, 0);
        editToolsView.setLayoutParams(params);
        updateSubToolWidths(width);
        bindToolClicks();
    }


    /**
     * 逆向换算：根据传入的横向像素距离（pixel），得到对应微秒时间（μs）
     */
    public long pixelToMicrosecond(int pixel) {
        double microsecond = ((long) pixel + getScrollX() - startOffset) / pixelsPerMicrosecond;
        return (long) Math.floor(microsecond + 0.5);
    }


    public void showMusicOnly() {
        if (editToolsView != null) {
            editToolsView.setVisibility(VISIBLE);
            if (musicContainer != null) {
                musicContainer.setVisibility(VISIBLE);
            }
            if (txtContainer != null) {
                txtContainer.setVisibility(GONE);
            }
            if (stickerContainer != null) {
                stickerContainer.setVisibility(GONE);
            }
            if (effectContainer != null) {
                effectContainer.setVisibility(GONE);
            }
        }
    }


    /**
     * Skips clips not in the composition; otherwise the keyframes are laid out from the clip's
     * timeline start and the one at the current position is highlighted.
     */
    public void updateKeyFrameForAsset(MediaAsset asset) {
        if (compositionData == null) {
            return;
        }
        if (provider == null) {
            return;
        }
        TimeRange range = provider.getAssetRange(asset);
        if (!compositionData.getAssets().contains(asset)) {
            return;
        }
        keyFrameView.resetAssetKeyframes(range.getStartTimeL(), asset);
        keyFrameView.highlightKeyframeAt(provider.getCurrentPosition());
    }

    public void updateKeyFrameForEffect(VideoEffects effect) {
        if (compositionData == null) {
            return;
        }
        if (provider == null) {
            return;
        }
        // The effect's showing time is the keyframe origin, with 0 passed as the second argument.
        long startUs = effect.getShowingTimeL();
        keyFrameView.setEffectKeyframes(startUs, 0, effect);
        keyFrameView.highlightKeyframeAt(provider.getCurrentPosition());
    }

    /**
     * Creates the tail button only once, half an item width in from the tail container's left
     * edge.
     */
    protected void initTail() {
        if (tailView != null) {
            volumeContainer.removeView(tailView);
        } else {
            RelativeLayout.LayoutParams linear = new RelativeLayout.LayoutParams(itemHeight, itemHeight);
            linear.leftMargin = itemHeight / 2;
            tailView = LayoutInflater.from(getContext()).inflate(R.layout.layout_right_tail, null);
            ViewUtils.addClickEffect(tailView);
            tailContainer.addView(tailView, linear);
            tailView.setOnClickListener(this::onTailClick);
        }
    }

    /**
     * The text's provider range start is the keyframe origin.
     */
    public void updateKeyFrameForText(VideoTextEntity text) {
        if (compositionData == null) {
            return;
        }
        if (provider == null) {
            return;
        }
        TimeRange range = provider.getTextRange(text);
        long startUs = range.getStartTimeL();
        keyFrameView.setTextKeyframes(startUs, 0, text);
        keyFrameView.highlightKeyframeAt(provider.getCurrentPosition());
    }

    public void updateProgressLayer(ProgressLayer progressLayer) {
        if (compositionData == null) {
            return;
        }
        if (provider == null) {
            return;
        }
        // The progress point row rebuilds its points from the layer, the current position and the
        // total duration.
        long currentPosition = provider.getCurrentPosition();
        progressPoint.buildPoints(progressLayer, currentPosition, provider.getDuration());
    }


    /**
     * Callback interface for edit tool click
     */
    public interface EditToolClickListener {
        void onToolClick(int mode);
    }

    /**
     * Callback interface for transition item click
     */
    public interface TransClickListener {
        void onTransClick(View v, MediaAsset clip, int index);
    }

    /**
     * Callback interface for tail item click
     */
    public interface TailClickListener {
        void onClick(View v);
    }

    /**
     * Callback interface for edit tools scroll
     */
    public interface InternalScrollListener {
        void onScrollY(int scrollY);
    }

    /**
     * Callback interface for volume button click
     */
    public interface VolumeClickListener {
        void toggleVolume();

        boolean isMuted();
    }

    /**
     * Each flag is true when that tool's button container still has children after a refresh, and
     * false when the model has no items of that kind.
     */
    public interface ToolItemChangeListener {
        void onMusicChanged(boolean hasMusic);

        void onEffectsChanged(boolean hasEffects);

        void onTextChanged(boolean hasTexts);

        void onStickerChanged(boolean hasStickers);
    }

}
