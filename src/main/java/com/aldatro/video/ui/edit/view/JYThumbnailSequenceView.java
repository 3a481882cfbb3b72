/*
 * Shows a clip as a horizontal strip of thumbnails built from a fixed pool of image views that are
 * moved and re-timed as the visible range changes. A caller sets a SequenceDesc, then
 * refreshLayout rebuilds the tree in a fixed order: containerLayout inside this scroll view, then
 * thumbnailContainer inside it shifted left by the trimmed start, then a duration label on top,
 * and finally the view pool with one LayoutInfo per slot. updateThumbnailsForRange then places
 * pool views at the slots whose times fall in a range and hides the rest, while setContainerOffset
 * moves the whole strip.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;

import display.DensityUtils;
import app.file.FileUtil;
import log.Logger;
import util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class JYThumbnailSequenceView extends HorizontalScrollView {

    /**
     * Pool of image views created by loadThumbnails. Its size depends on screen width, not clip
     * length, and updateThumbnailsForRange reuses these views rather than creating new ones.
     */
    private final List<LazyLoadVideoThumbnailImageView> thumbnailViews = new ArrayList<>();
    /**
     * One entry per pool slot, in the same order as thumbnailViews; each holds the layout params
     * that a slot's view receives.
     */
    private final List<LayoutInfo> layoutInfos = new ArrayList<>();
    private FrameLayout containerLayout;
    private FrameLayout thumbnailContainer;
    private TextView timeLabel;
    private SequenceDesc sequenceDesc;
    private int thumbnailWidth = 20;
    /**
     * Time covered by one thumbnail width, from ScreenUtils.unscaleToLong. It stays 0 until
     * loadThumbnails succeeds, and while it is 0 updateThumbnailsForRange returns early.
     */
    private long thumbnailDuration;
    /**
     * Source time per thumbnail when the clip is split into the counted thumbnails; it is only
     * read through getEachThumbnailImageViewTime.
     */
    private long eachThumbnailTime = 0L;

    public JYThumbnailSequenceView(Context context) {
        super(context);
        // Only this constructor hides the scroll bars; the two XML constructors do not change
        // them.
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    public JYThumbnailSequenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public JYThumbnailSequenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * refreshLayout removes all children first, so the same containerLayout can be re-added here;
     * addView throws if a view already has a parent. The first call creates it with wrap-content
     * width and the parent's height.
     */
    private void addContainerView() {
        if (containerLayout == null) {
            containerLayout = new FrameLayout(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            addView(containerLayout, lp);
        } else {
            // Without explicit params, addView reuses the layout params the container kept from
            // its first addition.
            addView(containerLayout);
        }

    }

    private void loadThumbnails() {
        try {
            // Height must be positive. Otherwise the method returns before the pool lists are
            // cleared, but layoutThumbnailContainer has already removed the old views from
            // thumbnailContainer.
            int height = sequenceDesc.getHeight();
            if (height <= 0) {
                Logger.log("JYThumbnailView", "you must set view height");
                return;
            }

            // 取消未完成的加载
            VideoThumbnailLoader.instance.cancelPendingTasks();

            // The old pool is dropped only after pending loader tasks are cancelled; its views
            // were already removed from thumbnailContainer by layoutThumbnailContainer.
            this.layoutInfos.clear();
            this.thumbnailViews.clear();
            // Thumbnail width scales with speed: a height of 60 px at speed 1.5 gives 90 px. A
            // width of 0 leads to an integer division by zero further down, which the catch logs.
            this.thumbnailWidth = (int) (height * (sequenceDesc.getSpeed()));
            this.thumbnailDuration = ScreenUtils.unscaleToLong(thumbnailWidth, getContext());

            // Ceiling division: a sourceDuration of 10,000,000 with a thumbnailDuration of
            // 3,000,000 gives 3 + 1 = 4 thumbnails.
            long remainder = sequenceDesc.getSourceDuration() / thumbnailDuration +
                    (sequenceDesc.getSourceDuration() % thumbnailDuration > 0 ? 1 : 0);
            int thumbnailCount = (int) (remainder);
            // thumbnailCount / timeScale is a float division, so ceil rounds it up: 4 thumbnails
            // at timeScale 2 gives 2, and at timeScale 3 gives 2 (1.33 rounded up). A result of 0
            // makes the next division throw.
            thumbnailCount = (int) Math.ceil(thumbnailCount / sequenceDesc.getTimeScale());
            boolean isImageFile = FileUtil.isCommonImageFile(SequenceDesc.assetIdOf(sequenceDesc));
            // Continuing the example, 10,000,000 / 2 = 5,000,000 per thumbnail.
            eachThumbnailTime = sequenceDesc.getSourceDuration() / thumbnailCount;

            // Enough slots to cover one screen width plus four spares: 1080 px / 90 px + 4 = 16
            // views, whatever the clip length.
            int count = getResources().getDisplayMetrics().widthPixels / thumbnailWidth + 4;

            for (int i = 0; i < count; i++) {
                LazyLoadVideoThumbnailImageView imageView = new LazyLoadVideoThumbnailImageView(getContext(), SequenceDesc.assetOf(sequenceDesc).getId(), SequenceDesc.assetIdOf(sequenceDesc), isImageFile);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Views are added without params here; they get their slot's params only when
                // updateThumbnailsForRange places them.
                thumbnailContainer.addView(imageView);
                thumbnailViews.add(imageView);

                // 在布局中的坐标
                FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(thumbnailWidth,
                        height);

                // Initial slot position; updateThumbnailsForRange overwrites leftMargin each time
                // it places a view.
                ll.leftMargin = i * thumbnailWidth;
                layoutInfos.add(new LayoutInfo(ll));
            }
        } catch (Exception e) {
            // Any exception in the pool build, such as the divisions by zero above, is logged and
            // leaves the pool partly built or empty.
            Logger.logException("JYThumbnailView", e);
        }
    }

    /**
     * Must run after addContainerView, because it adds to containerLayout. The strip container is
     * created once and emptied of its old thumbnail views on every refresh.
     */
    private void layoutThumbnailContainer() {
        if (thumbnailContainer == null) {
            thumbnailContainer = new FrameLayout(getContext());
        }

        // 清空
        thumbnailContainer.removeAllViews();

        // The trimmed start is divided by timeScale, converted to pixels and applied as a negative
        // margin, so the part before trimStart lies left of the visible area; a 1,000-pixel result
        // gives leftMargin -1000.
        int leftMargin = ScreenUtils.scaleToInt((long) (SequenceDesc.trimStartOf(sequenceDesc) / SequenceDesc.timeScaleOf(sequenceDesc)), getContext());
        if (thumbnailContainer.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            lp.leftMargin = -leftMargin;
            containerLayout.addView(thumbnailContainer, lp);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbnailContainer.getLayoutParams();
            lp.leftMargin = -leftMargin;
            thumbnailContainer.setLayoutParams(lp);
            // On later refreshes both children are re-added in order, strip first and label
            // second, so the label keeps drawing above the thumbnails.
            containerLayout.removeAllViews();
            containerLayout.addView(thumbnailContainer);
            if (timeLabel != null) containerLayout.addView(timeLabel);
        }

        // The label is created once, on the first refresh. It is added after the strip so it sits
        // on top, 4 dp down and 6 dp in from the left.
        if (timeLabel == null) {
            timeLabel = new TextView(getContext());
            timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            timeLabel.setTextColor(Color.WHITE);
            timeLabel.setShadowLayer(2, 2, 2, getResources().getColor(R.color.colo_1a1a1a));
            FrameLayout.LayoutParams labelParmas = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            labelParmas.gravity = Gravity.TOP;
            labelParmas.topMargin = DensityUtils.dpToPx(getContext(), 4);
            labelParmas.leftMargin = DensityUtils.dpToPx(getContext(), 6);
            containerLayout.addView(timeLabel, labelParmas);
        }

        // Text is only set while selected; setSelected alone changes visibility and keeps the text
        // from the last refresh.
        if (this.isSelected())
            timeLabel.setText(
                    TimeFormatUtils.formatDuration(sequenceDesc.getDuration() / 1000)
            );
    }

    /**
     * Full rebuild in the required order: container, then strip and label, then the view pool.
     * With no SequenceDesc it still removes all children and leaves the view empty. Call it after
     * setSequenceDesc and before updateThumbnailsForRange.
     */
    public void refreshLayout() {
        removeAllViews();
        if (sequenceDesc == null) return;
        addContainerView();
        layoutThumbnailContainer();
        loadThumbnails();
    }

    /**
     * @param timeRange 时间区间
     */
    public void updateThumbnailsForRange(TimeRange timeRange) {
        // Clamps a negative start to 0 on the caller's own TimeRange object, before that object is
        // replaced by a scaled copy.
        timeRange.startTime = Math.max(0, timeRange.startTime);

        // 此处的每个time是变速的次数而不是实际的次数
        timeRange = new TimeRange(timeRange.getStartTime() / SequenceDesc.timeScaleOf(sequenceDesc), timeRange.getDuration() / SequenceDesc.timeScaleOf(sequenceDesc));

        // 可回收的 view 池
        List<LazyLoadVideoThumbnailImageView> recycledViews = new ArrayList<>(this.thumbnailViews);
        // Returns with nothing placed until loadThumbnails has set thumbnailDuration.
        if (thumbnailDuration == 0) return;

        // 当前的可显示范围状态, 把所有的 View 都设置到视觉上正确的位置
        int firstVisibleIndex = (int) (timeRange.getStartTimeL() / thumbnailDuration);
        // Slot i shows thumbnail number firstVisibleIndex + i. With a thumbnailDuration of
        // 1,000,000 and a start of 2,500,000, slot 0 is index 2, at x = 2 × thumbnailWidth and
        // time 2,000,000.
        for (int i = 0; i < layoutInfos.size(); i++) {
            LayoutInfo info = layoutInfos.get(i);

            // 第几个 View 应该显示的位置
            int index = (firstVisibleIndex + i);
            // 坐标
            float leftMargin = thumbnailWidth * index;
            // 对应的具体时间
            final long time = index * thumbnailDuration;

            // Slots whose time TimeRange.contains rejects take no view; any view left unclaimed is
            // hidden at the end.
            if (timeRange.contains(time)) {
                // The params object is shared: the view that takes this slot receives this same
                // instance.
                info.params.leftMargin = (int) leftMargin;

                // 优先匹配相同时间的 View
                LazyLoadVideoThumbnailImageView recycle = null;
                // A view already showing this time is preferred so its bitmap survives; setTime
                // with the same time keeps hasBitmap, and requestLoad then does nothing. The
                // removal inside the loop is followed at once by break, so iteration never
                // continues over the changed list.
                for (LazyLoadVideoThumbnailImageView v : recycledViews) {
                    if (v.getTime() == time) {
                        recycledViews.remove(v);
                        recycle = v;
                        break;
                    }
                }

                // 匹配不到就取第一个可用的
                if (recycle == null && !recycledViews.isEmpty()) {
                    // Otherwise any free view is re-timed, which makes it drop its bitmap and load
                    // a new frame.
                    recycle = recycledViews.get(0);
                    recycledViews.remove(0);
                }

                // Reached only when the pool is empty, so returning skips no views that would need
                // hiding.
                if (recycle == null) {
                    return;
                }

                // 更新位置
                recycle.setLayoutParams(info.params);
                recycle.setVisibility(View.VISIBLE);

                // An image file has a single frame, so every visible thumbnail uses time 0 and
                // keeps the same bitmap across scrolls.
                if (recycle.isImageFile()) {
                    recycle.setTime(0);
                } else {
                    recycle.setTime(time);
                }

                // 触发后续加载
                recycle.requestLoad();
            }
        }

        // 回收 View 区域
        for (LazyLoadVideoThumbnailImageView view : recycledViews) {
            // Views that no slot claimed are hidden rather than removed, which keeps the pool
            // intact for the next call.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Needs refreshLayout to have created thumbnailContainer. The offset is converted to pixels
     * without dividing by timeScale, and nothing changes unless forceRefresh is true.
     */
    public void setContainerOffset(long timeOffset, boolean forceRefresh) {
        int leftMargin = ScreenUtils.scaleToInt(timeOffset, getContext());
        if (forceRefresh) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbnailContainer.getLayoutParams();
            lp.leftMargin = -leftMargin;
            thumbnailContainer.setLayoutParams(lp);
        }
    }

    /**
     * Returns 0 until loadThumbnails has run successfully.
     */
    public long getEachThumbnailImageViewTime() {
        return eachThumbnailTime;
    }

    public SequenceDesc getSequenceDesc() {
        return sequenceDesc;
    }

    @Override
    public void setSelected(boolean selected) {
        // Label visibility follows selection; before the first refresh there is no label to
        // toggle.
        super.setSelected(selected);
        if (timeLabel != null) timeLabel.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    /**
     * Only stores the description; nothing is rebuilt until refreshLayout is called.
     */
    public void setSequenceDesc(SequenceDesc sequenceDesc) {
        this.sequenceDesc = sequenceDesc;
    }

    /**
     * Describes the clip for the strip: asset, source length, trim window, speed, time scale and
     * view height. loadThumbnails and layoutThumbnailContainer read these values.
     */
    public static class SequenceDesc {


        private MediaAsset asset;
        /**
         * 资源路径
         */
        private String assetId;

        /**
         * 当前组合区间
         */
        private long trimStart;
        private long trimEnd;

        private float speed;
        private double scale;

        /**
         * 视频原始的时长
         */
        private long sourceDuration;

        /**
         * 当前缩略图缩率
         */
        private float timeScale;

        /**
         * 视图高度
         */
        private int height;

        public String getAssetId() {
            return assetId;
        }

        public MediaAsset getAsset() {
            return asset;
        }

        public long getSourceDuration() {
            return sourceDuration;
        }

        public float getTimeScale() {
            return timeScale;
        }

        public float getSpeed() {
            return speed;
        }

        public int getHeight() {
            return height;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }

        public void setAsset(MediaAsset asset) {
            this.asset = asset;
        }

        public void setSourceDuration(long sourceDuration) {
            this.sourceDuration = sourceDuration;
        }

        public void setScale(double scale) {
            // Non-positive values and repeats of the current value are ignored.
            if (scale > 0 && scale != this.scale) {
                this.scale = scale;
            }
        }

        public void setTimeScale(float timeScale) {
            this.timeScale = timeScale;
        }

        public void setSpeed(float speed) {
            // Clamps speed to 0.1–10, so 12 becomes 10 and 0.05 becomes 0.1, then ignores changes
            // smaller than 0.001. Until this is called, speed stays 0, which gives a thumbnail
            // width of 0 in loadThumbnails.
            if (speed < 0.1F) {
                speed = 0.1F;
            } else if (speed > 10.0F) {
                speed = 10.0F;
            }

            if (Math.abs(this.speed - speed) >= 0.001F) {
                this.speed = speed;
            }
        }

        public void setTrimStart(long trimStart) {
            this.trimStart = trimStart;
        }

        public void setTrimEnd(long trimEnd) {
            this.trimEnd = trimEnd;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        static String assetIdOf(SequenceDesc desc) {
            return desc.assetId;
        }

        static MediaAsset assetOf(SequenceDesc desc) {
            return desc.asset;
        }

        static float timeScaleOf(SequenceDesc desc) {
            return desc.timeScale;
        }

        static long trimStartOf(SequenceDesc desc) {
            return desc.trimStart;
        }

        public long getDuration() {
            // Divides the trimmed length by timeScale in float: trimEnd 6,000,000, trimStart
            // 2,000,000 and timeScale 2 give 2,000,000. With a positive trimmed length and a
            // timeScale of 0, the division gives infinity, which the cast turns into
            // Long.MAX_VALUE.
            return (long) ((trimEnd - trimStart) / timeScale);
        }
    }

    /**
     * 位置布局的信息
     */
    private static class LayoutInfo {
        /**
         * Handed by reference to whichever view takes the slot, so edits here change the same
         * object that view holds.
         */
        FrameLayout.LayoutParams params;

        public LayoutInfo(FrameLayout.LayoutParams param) {
            this.params = param;
        }

        @Override
        public String toString() {
            return "LayoutInfo{" +
                    "params.leftMargin=" + params.leftMargin +
                    '}';
        }
    }
}
