/*
 * Draws the timeline editor's rows of item views for everything layered over the video: music and
 * its lyric lines, text, emoji, stickers, picture-in-picture layers, shapes, mosaics, effects and
 * watermarks. For each model object an ItemConfig is built from the composition. Its view is
 * created at once when it starts near the playhead; otherwise it is parked in configViewMap with a
 * null view and created later, when the preview range reaches it. Views live in FrameLayout rows
 * inside trackContainer, which showEditView must set before any item is added. Slide callbacks
 * write edited times back into the model and the timeline controller. Selection flows through
 * selectItemView into SelectedAsset events and edit menus, and handleEvent keeps selection and key
 * frames in step with events from elsewhere.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.RebuildAllItemView;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.WaveformView;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoTrack;

import editor.EditorContext;
import app.editor2.EditorItemType;
import app.editor2.EffectThumbResolver;
import app.editor2.ViewUtils;
import app.file.FileUtil;
import log.Logger;
import timeline.TimelinePresenter;
import util.ClickDebounceUtil;
import util.MainHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic over the presenter's element type T. Subclasses can react through the onSelectionChanged
 * and onItemsRebuilt hooks and reuse the build*Listener factories to wire their own items.
 */
public abstract class BaseTimelineItemHandler<T> extends TimelineEditHandler<T> {

    /**
     * Uses the runtime subclass's simple name, so each log line names the concrete handler rather
     * than this base class.
     */
    protected final String logTag4 = this.getClass().getSimpleName();
    /**
     * Both are cached once in the constructor. buildItemConfig and updateItemRange read timeline's
     * duration as the full length of each item, while syncPlayheadFromTimeline asks getTimeline()
     * again each time.
     */
    protected NvsVideoTrack videoTrack;
    protected NvsTimeline timeline;
    /**
     * Holds the screen width in pixels after construction. Half of it, converted to time, is the
     * look-ahead that decides whether an item view is created and shown at once.
     */
    private int itemWidth = 1;
    /**
     * Every ItemView currently placed in a row, in creation order. Selection toggling, range
     * rebuilding, linked-text lookup and removal all iterate this list, so a view missing from it
     * is never selected or updated.
     */
    protected List<ItemView> itemViews = new ArrayList<>();

    /**
     * Kept as a single instance so removeCallbacks can cancel a pending post and only the last of
     * a burst of item creations syncs the playhead.
     */
    private final java.lang.Runnable positionUpdater = () -> syncPlayheadFromTimeline();

    public BaseTimelineItemHandler(
            EditorContext editorContext,
            RelativeLayout host,
            TimelinePresenter<T> presenter) {
        super(editorContext, host, presenter);

        videoTrack = getVideoTrack();
        timeline = getTimeline();
        // Read here because the activity is only reachable once the super constructor has run.
        itemWidth = ScreenUtils.getScreenWidth(getActivity());
    }

    /**
     * The one selected item, or null when nothing is selected. It is toggled by selectItemView and
     * cleared by removeItemView.
     */
    protected ItemView selectedView;
    /**
     * Set by showEditView from the edit callback. Every child is a FrameLayout row holding
     * non-overlapping ItemViews, and until it is set createItemConfigInContainer returns null.
     */
    protected ViewGroup trackContainer;
    // item配置与视图的映射
    protected LinkedHashMap<ItemView.ItemConfig, ItemView> configViewMap = new LinkedHashMap<>();

    /**
     * Called with the removed view's tag, which is the model object the item was built from. Any
     * exception it throws is caught and logged, so removal still completes.
     */
    public interface OnItemRemoveListener {
        void onRemoved(Object data);
    }

    /**
     * Creates the view for one config, places it in the given row, or in a free or new row when
     * none is given, and registers it in itemViews and configViewMap. It also replaces the
     * config's slideCallback with a wrapper and attaches the long-press handler that moves items
     * between rows. Dropping re-enters this method for the same config, so every owner reference
     * must be read through config.owner rather than held.
     */
    private ItemView createItemView(ItemView.ItemConfig config, FrameLayout trackItem) {
        ItemView itemView = new ItemView(getActivity(), config.itemType);
        // Lets the view read the current playback time whenever it needs to place its key-frame
        // marks.
        itemView.setICurrentPlayPositionListener(this::getCurrentTime);
        // The wrapper always calls the item's own secondaryCallback first, so the model is updated
        // before the bookkeeping here reads it. After a left slide, locked items recompute
        // neighbour limits and the key frames are redrawn.
        config.slideCallback = new ItemView.ItemSlideListener() {
            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                if (config.secondaryCallback != null) {
                    config.secondaryCallback.onLeftSlide(config, isMoved);
                }
                if (config.locked) {
                    updateAllTimeTags();
                }
                updateItemViewData(itemView);
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
                if (config.secondaryCallback != null) {
                    config.secondaryCallback.onRightSlide(config, isMoved);
                }
            }

            @Override
            public void onItemClick(ItemView view) {
                // A second click on the same view id within 300 ms is dropped whole, so neither
                // the selection callback nor bringToFront runs twice.
                if (ClickDebounceUtil.isFastClick(view.getId(), 300L)) return;
                if (config.secondaryCallback != null) {
                    config.secondaryCallback.onItemClick(view);
                }
                // Rows do not clip and views can overlap while dragged, so the clicked view is
                // raised within its row to stay on top.
                view.bringToFront();
            }
        };
        // Back-reference used by the add* methods, the waveform callbacks and the drop handler to
        // reach whichever view currently shows this config.
        config.owner = itemView;
        itemView.setItemConfig(config);
        // The tag is the model object itself. isSelectedTarget, the update*Ranges methods and the
        // remove listener all compare it by identity.
        itemView.setTag(config.attachedData);
        FrameLayout freeLayout = trackItem;
        // Without a target row, unlocked items always get a brand-new row of their own. Locked
        // items go to the first existing row with no overlapping item, and findFreeLayout returns
        // a new row when none fits.
        if (freeLayout == null) {
            freeLayout = new FrameLayout(getActivity());
            //如果是绑定的上层view，就不需要重新计算位置
            if (config.locked) {
                freeLayout = findFreeLayout(config);
            }
        }

        // 内层容器填满父布局
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // 拖动会越界，所以不做clip
        freeLayout.setClipChildren(false);
        // WRAP_CONTENT height lets each row take the height of its item views.
        freeLayout.addView(itemView, flp);
        // 外层容器填满父布局
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Rows returned by findFreeLayout, and drop targets, are already children of
        // trackContainer. Only a newly made row is appended, at the bottom.
        if (freeLayout.getParent() == null) {
            // 拖动会越界，所以不做clip
            trackContainer.setClipChildren(false);
            trackContainer.addView(freeLayout, llp);
        }

        // An item is shown when it starts no later than half a screen width past the current time.
        // For example, if half the width converts to 2 s and the playhead is at 5 s, an item
        // starting at 6.5 s is visible and one starting at 8 s is hidden.
        if (getCurrentTime() + ScreenUtils.unscaleToLong(itemWidth / 2f, getActivity()) >= config.startTime) {
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.INVISIBLE);
        }
        // Without a layout the view simply has no key-frame callback, and the item is still added.
        TimelineEditorLayout timelineLayout = editCallback.getLayout();
        if (timelineLayout != null) {
            itemView.setKeyFrameCallback(timelineLayout.getKeyFrameCallback());
        }
        itemViews.add(itemView);
        // Runs after the view is in its row, so the new item's range already limits how far its
        // neighbours may slide.
        if (config.locked) {
            // 计算区间
            updateAllTimeTags();
        }
        // Replaces any null placeholder that createItemConfigInContainer left for this config, so
        // updateItemVisibility stops treating it as not yet created.
        configViewMap.put(config, itemView);

        // Long-press drag moves an item vertically between rows. onItemDrag only permits the drag;
        // onItemDrop decides the target row and rebuilds the view there.
        itemView.setIItemLongClick(new ItemView.ItemLongClickListener() {

            /**
             * 计算拖动的轨道数量
             *
             * @return 返回数量值
             */
            private int dragSteps(ItemView dragView, float moveValue) {
                // Counts whole row heights moved, plus one more when the leftover exceeds a third
                // of a row. With h = 90, a move of -200 gives 2 full rows and a remainder of 20,
                // which is under 30, so the result is 2. A move of 250 gives 2 rows plus a
                // remainder of 70, so the result is 3.
                float absValue = Math.abs(moveValue);
                int h = dragView.getMeasuredHeight();
                float remainder = (int) (absValue % h);
                return ((int) (absValue / h)) + (((int) remainder > h / 3) ? 1 : 0);
            }

            @Override
            public boolean onItemDrag(ItemView dragView, float moveY) {
                try {
                    ViewGroup parent = (ViewGroup) dragView.getParent();
                    // Lifts the dragged row above its siblings so the item is not drawn under
                    // later rows while it moves.
                    raiseLayer(trackContainer, parent);
                    int position = trackContainer.indexOfChild(parent);
                    if (position >= 0) {
                        return position != 0 || !(moveY < 0);
                    }
                } catch (Exception ignore) {

                }
                return false;
            }

            @Override
            public boolean onItemDrop(ItemView dragView, float moveY, ItemView.ItemConfig itemConfig) {
                // Zero steps means the finger moved less than a third of a row, so the drop is
                // refused and the view stays where it was.
                int size = dragSteps(dragView, moveY);
                int trackCount = trackContainer.getChildCount();
                if (size <= 0) {
                    return false;
                }
                ViewGroup parent = (ViewGroup) dragView.getParent();
                int position = trackContainer.indexOfChild(parent);
                // 朝上
                if (moveY < 0) {
                    // Moving up past the top row is refused; rows are never inserted above index
                    // 0.
                    position -= size;
                    if (position < 0) {
                        // 滚出顶部，不能接受view
                        return false;
                    }
                } else {
                    // Moving down past the last row appends empty rows, sized to the dragged view,
                    // until the target index exists. With 3 rows, start index 1 and 3 steps, the
                    // target is 4, so 4 - 3 + 1 = 2 rows are added and index 4 becomes valid.
                    position += size;
                    if (position >= trackCount) {
                        // 滚出底部，不能接受view
                        // 需要插入多个轨道
                        int count = position - trackCount + 1;
                        for (int i = 0; i < count; i++) {
                            FrameLayout freeLayout = new FrameLayout(getActivity());
                            // 外层容器填满父布局
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    dragView.getMeasuredHeight());
                            // 拖动会越界，所以不做clip
                            trackContainer.setClipChildren(false);
                            trackContainer.addView(freeLayout, llp);
                        }
                    }
                }
                // Rows are assumed to be FrameLayouts, which holds for every row this class adds.
                FrameLayout parentLayout = (FrameLayout) trackContainer.getChildAt(position);
                // The target row must have no item overlapping the dragged config's range, with
                // touching ends counting as overlap. Otherwise the drop is refused.
                if (isLayoutFree(parentLayout, itemConfig)) {
                    parent = (ViewGroup) dragView.getParent();
                    // 从旧组件移除
                    parent.removeView(dragView);
                    itemViews.remove(dragView);

                    // 添加到新轨道
                    ItemView newView = createItemView(itemConfig, parentLayout);
                    // A rebuilt view starts without a waveform, so music items get theirs back
                    // from the samples cached on the config instead of loading them again.
                    if (itemConfig.attachedData instanceof MediaAssetsComposition.AttachedMusic) {
                        newView.setWaveform((MediaAssetsComposition.AttachedMusic) itemConfig.attachedData, itemConfig.waveformData);
                    }
                    return true;
                }
                return false;
            }
        });
        return itemView;
    }

    /**
     * 添加带歌词的音乐
     */
    private void addMusicWithWordItems(MediaAssetsComposition.AttachedMusic attachedMusic) {
        if (attachedMusic == null) return;
        long duration = attachedMusic.musicTrimRange.getDurationL();
        // A stored duration of zero or less is replaced by the file's probed duration and written
        // back to the trim range, so later reads see the corrected value. If probing throws, the
        // error is logged and the non-positive duration is used as it is.
        if (duration <= 0) {
            // 初始化纠正持续时间
            try {
                NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(attachedMusic.music.getUrl());
                if (fileInfo != null) {
                    duration = fileInfo.getDuration();
                    // 纠正数据
                    attachedMusic.musicTrimRange.setDuration(duration);
                }
            } catch (Exception e) {
                Logger.error(logTag4, e);
            }
        }
        MediaAssetsComposition.AttachedMusic finalAttachedMusic = attachedMusic;
        // The music start is kept in seconds in the model and scaled by microsecondUnit here, the
        // inverse of the division by 1,000,000.0 in updateMusicConfig.
        ItemView.ItemConfig config = createConfigWithDefaults(attachedMusic.music.name, finalAttachedMusic.music.getUrl(),
                (long) (attachedMusic.startTime * microsecondUnit), duration,
                attachedMusic, true, EditorItemType.MUSIC, new ItemView.ItemSlideListener() {
                    @Override
                    public void onLeftSlide(ItemView.ItemConfig newConfig, boolean isMoved) {
                        reportEdit("拖移");
                        updateMusicConfig(finalAttachedMusic, newConfig, isMoved);
                        getComposition().refreshMusicRelativeAssetTime(finalAttachedMusic, true);
                        getTimelineController().updateAttachedMusic(finalAttachedMusic);
                    }

                    @Override
                    public void onRightSlide(ItemView.ItemConfig newConfig, boolean isMoved) {
                        updateMusicConfig(finalAttachedMusic, newConfig, isMoved);
                    }

                    @Override
                    public void onItemClick(ItemView view) {
                        selectItemView(view);
                    }
                });
        // The model's trim range replaces buildItemConfig's defaults of 0 and the duration.
        // fixedLength makes updateGroupTimeTags forbid extending left when there is no earlier
        // neighbour.
        config.trimInTime = attachedMusic.musicTrimRange.getStartTimeL();
        config.trimOutTime = attachedMusic.musicTrimRange.getEndTimeL();
        config.volume = attachedMusic.volume;
        config.fixedLength = true;
        // owner is null while view creation is deferred. In that case the trim and volume on the
        // config are only drawn when the view is created later.
        if (config.owner != null) {
            config.owner.rebind();
            config.owner.setInController(false);
        }
        // 加载音乐波形
        WaveformView.loadSamplesAsync(editorContext.getContext(), getComposition(), attachedMusic, (data) -> {
            ItemView.ItemConfig newConfig = config;
            if (newConfig.owner != null) {
                newConfig.owner.setWaveform(finalAttachedMusic, data);
            }
        });
        // With a deferred view owner is null, and selectItemView(null) clears any current
        // selection instead of selecting.
        selectItemView(config.owner);

        List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
        // Music without lyric lines ends here, with only the music item added.
        if (videoTextEntities.isEmpty()) return;

        for (VideoTextEntity text : videoTextEntities) {
            com.aldatro.video.ui.template.model.TimeRange timeRange = text.getTimeRange();
            // Lyric items have no file path, so buildItemConfig skips probing; their length comes
            // only from the lyric's own time range.
            ItemView.ItemConfig itemConfig = createItemConfigInContainer(text.getText(), "",
                    timeRange.getStartTimeL(), timeRange.getDurationL(), text, true, true,
                    EditorItemType.TEXT, new ItemView.ItemSlideListener() {
                        @Override
                        public void onLeftSlide(ItemView.ItemConfig newConfig, boolean isMoved) {
                            // Writes the new range into the lyric entity, copies the timing onto
                            // the owning view's config, redraws it with the lyric text, then
                            // re-applies the whole attached music so the player sees the moved
                            // line.
                            ItemView likeView = newConfig.owner;
                            reportEdit("拖移");
                            text.setTimeRange(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(newConfig.startTime, newConfig.duration));
                            newConfig.title = text.getText();
                            if (likeView != null) {
                                VideoTextEntity tag = (VideoTextEntity) likeView.getTag();
                                tag.setTimeRange(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(newConfig.startTime, newConfig.duration));
                                likeView.getItemConfig().startTime = newConfig.startTime;
                                likeView.getItemConfig().duration = newConfig.duration;
                                likeView.getItemConfig().totalLength = newConfig.totalLength;
                                likeView.rebind();
                                likeView.getItemConfig().owner.setText(tag.getText());
                            }
                            getTimelineController().updateAttachedMusic(attachedMusic);
                        }

                        @Override
                        public void onRightSlide(ItemView.ItemConfig newConfig, boolean isMoved) {
                            ItemView likeView = newConfig.owner;
                            newConfig.title = text.getText();
                            if (likeView != null) {
                                VideoTextEntity tag = (VideoTextEntity) likeView.getTag();
                                tag.setTimeRange(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(newConfig.startTime, newConfig.duration));
                                ItemView.ItemConfig likeConfig = likeView.getItemConfig();
                                likeConfig.startTime = newConfig.startTime;
                                likeConfig.duration = newConfig.duration;
                                likeConfig.totalLength = newConfig.totalLength;
                                likeView.rebind();
                                if (likeConfig.owner != null) {
                                    likeConfig.owner.setText(tag.getText());
                                }
                            }
                        }

                        @Override
                        public void onItemClick(ItemView view) {
                            selectItemView(view);
                        }
                    });
            if (itemConfig.owner != null) {
                itemConfig.owner.setText(text.getText());
            }
        }
    }

    /**
     * Copies a slid music item's timing back into the model. It sets the start in seconds, updates
     * the trim range, shifts the lyrics by the change in start, fits the lyrics to the new range,
     * and reloads the waveform only when the trim changed.
     */
    private void updateMusicConfig(MediaAssetsComposition.AttachedMusic attachedMusic, ItemView.ItemConfig config, boolean isMoved) {
        // The old start in seconds, needed for the lyric shift. Moving from 2.0 s to a config
        // start of 3,500,000 sets startTime to 3.5 and shifts the lyrics by 2.0 - 3.5 = -1.5.
        double previewStartTime = attachedMusic.startTime;
        // 首先设置开始时间
        attachedMusic.startTime = config.startTime / 1000000.0;
        // 检查是否范围发生了变化
        boolean changeRangeFlag = false;

        // The comparison has to run before the trim range is overwritten below; afterwards both
        // sides would always be equal.
        if (config.trimInTime != attachedMusic.musicTrimRange.getStartTimeL()
                || config.duration != attachedMusic.musicTrimRange.getDurationL()) {
            changeRangeFlag = true;
        }
        // 设置修剪值

        if (config.trimInTime >= 0) {
            attachedMusic.musicTrimRange.setStartTime(config.trimInTime);
            attachedMusic.musicTrimRange.setDuration(config.duration);
        }
        // 调整歌词位置
        attachedMusic.musicText.refreshPosition(previewStartTime - attachedMusic.startTime);
        // The lyrics receive a range starting at the new start and lasting the trimmed duration,
        // so lines outside it can be adjusted.
        attachedMusic.musicText.refreshMusicText(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(config.startTime, attachedMusic.musicTrimRange.getDurationL()));
        // 裁剪范围改变时重新加载波形
        if (changeRangeFlag) {
            // 读取数据，异步
            WaveformView.loadSamplesAsync(editorContext.getContext(), getComposition(), attachedMusic, (data) -> {
                if (config.owner != null) {
                    config.owner.setWaveform(attachedMusic, data);
                }
            });
        }
    }

    /**
     * Returns one range per ItemView in the row, built from each config's start and duration. The
     * item being measured is included too. Any exception is logged and the ranges gathered so far
     * are returned.
     */
    private List<com.aldatro.video.ui.template.model.TimeRange> collectTimeRanges(ViewGroup trackItem) {
        List<com.aldatro.video.ui.template.model.TimeRange> mTimeRanges = new ArrayList<>();
        try {
            int childCount = trackItem.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = trackItem.getChildAt(i);
                if (view instanceof ItemView) {
                    ItemView.ItemConfig config = ((ItemView) view).getItemConfig();
                    mTimeRanges.add(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(config.startTime, config.duration));
                }
            }
        } catch (Exception e) {
            Logger.error(logTag4, e);
        }
        return mTimeRanges;
    }

    /**
     * Gives the smallest gap from value forward to a range that starts at or after value, or -1
     * when there is none. With starts at 5, 8 and 12 s and value 7 s, the result is 1 s; a range
     * starting exactly at value gives 0.
     */
    private long distanceToNextStart(List<com.aldatro.video.ui.template.model.TimeRange> timeRanges, long value) {
        if (timeRanges == null || timeRanges.isEmpty()) {
            return -1;
        }
        long distance = -1;
        for (com.aldatro.video.ui.template.model.TimeRange range : timeRanges) {
            if (value <= range.getStartTimeL()) {
                long st = range.getStartTimeL() - value;
                // 第一次或者换更小的
                if (distance == -1 || distance >= st) {
                    distance = st;
                }
            }
        }
        return distance;
    }

    /**
     * Mirror of distanceToNextStart: the smallest gap back to a range ending at or before value,
     * or -1 when none. An item with positive duration never matches its own range, because its end
     * lies after its start.
     */
    private long distanceFromPrevEnd(List<com.aldatro.video.ui.template.model.TimeRange> timeRanges, long value) {
        if (timeRanges == null || timeRanges.isEmpty()) {
            return -1;
        }
        long distance = -1;
        for (com.aldatro.video.ui.template.model.TimeRange range : timeRanges) {
            if (value >= range.getEndTimeL()) {
                long st = value - range.getEndTimeL();
                // 第一次或者换更小的
                if (distance == -1 || distance >= st) {
                    distance = st;
                }
            }
        }
        return distance;
    }

    /**
     * 找到一个真正空闲的轨道
     */
    private FrameLayout findFreeLayout(ItemView.ItemConfig config) {
        if (trackContainer == null || config == null) {
            return new FrameLayout(getActivity());
        }
        try {
            int count = trackContainer.getChildCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    View view = trackContainer.getChildAt(i);
                    if (view instanceof FrameLayout) {
                        FrameLayout frameLayout = (FrameLayout) view;
                        if (isLayoutFree(frameLayout, config)) {
                            return frameLayout;
                        }
                    }
                }
            }
            return new FrameLayout(getActivity());
        } catch (Exception e) {
            Logger.error(logTag4, e);
            return new FrameLayout(getActivity());
        }
    }

    /**
     * 往上移动图层
     */
    private void raiseLayer(ViewGroup root, ViewGroup newLayer) {
        // Resets every row's elevation to 0 and gives the dragged row 100, so only one row is
        // raised at a time. newLayer is itself a child of root, so the loop runs at least once and
        // the raise always happens.
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            View layer = root.getChildAt(i);
            layer.setZ(0);
            newLayer.setZ(100);
        }
    }

    /**
     * 是否空闲
     */
    private boolean isLayoutFree(FrameLayout freeLayout, ItemView.ItemConfig config) {
        if (config == null) return false;
        int childCount = freeLayout.getChildCount();
        // 遍历轨道元素，判定是否存在重叠事件
        for (int i = 0; i < childCount; i++) {
            View child = freeLayout.getChildAt(i);
            if (child instanceof ItemView) {
                ItemView.ItemConfig position = ((ItemView) child).getItemConfig();
                long childStart = config.startTime;
                long childEnd = config.startTime + config.duration;
                long positionStart = position.startTime;
                long positionEnd = position.startTime + position.duration;

                // 左侧相交
                if (childStart >= positionStart && childStart <= positionEnd) {
                    return false;
                }
                // 右侧相交
                if (childEnd >= positionStart && childEnd <= positionEnd) {
                    return false;
                }
                // 被包含
                if (childStart < positionStart && childEnd >= positionEnd) {
                    return false;
                }
            }
        }
        // 没有重叠
        return true;
    }

    /**
     * Fills a new config with the editor's defaults: full trim (0 to duration), volume 100, and
     * type-specific backgrounds. The total length is the timeline duration, or 10 ×
     * microsecondUnit when there is no timeline. A non-empty file path is probed for its raw
     * duration and type, which set clampToBounds and compact.
     */
    private ItemView.ItemConfig buildItemConfig(String title, String filePath, long startTime, long duration,
                                                Object data, boolean build, boolean locked, EditorItemType itemType, ItemView.ItemSlideListener callback) {
        ItemView.ItemConfig config = new ItemView.ItemConfig();
        config.itemType = itemType;
        config.selectedBackground = EffectThumbResolver.Companion.getSelectedThumbRes(itemType);
        config.unselectedBackground = EffectThumbResolver.Companion.getUnselectedThumbRes(itemType);
        config.duration = duration;
        config.startTime = startTime;
        if (timeline != null) {
            config.totalLength = timeline.getDuration();
        } else {
            config.totalLength = 10L * microsecondUnit;
        }
        config.title = title;
        // build controls whether the item can be slid at all.
        config.canSlide = build;
        config.filePath = filePath;
        config.trimInTime = 0;
        config.volume = 100;
        config.locked = locked;
        config.trimOutTime = duration;
        if (!TextUtils.isEmpty(filePath)) {
            NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(filePath);
            if (fileInfo != null) {
                config.rawDuration = fileInfo.getDuration();
                // Clamping applies to files whose probed type code is 0 or 1; compact holds
                // whenever a positive raw duration was read.
                config.clampToBounds = fileInfo.getAVFileType() == 0 || fileInfo.getAVFileType() == 1;
                config.compact = config.rawDuration > 0;
            }
        }
        config.attachedData = data;
        config.secondaryCallback = callback;
        return config;
    }

    /**
     * Returns the view already mapped to the config, or creates one with no target row. Either way
     * visibleFlag is cleared, so updateItemVisibility may schedule creation again if the view is
     * later missing.
     */
    private ItemView getOrCreateItemView(ItemView.ItemConfig config) {
        ItemView iv = configViewMap.get(config);
        if (iv != null) {
            config.visibleFlag = false;
            return iv;
        }
        iv = createItemView(config, null);
        config.visibleFlag = false;
        return iv;
    }

    /**
     * Returns an empty selection when selectedView is null, which is what a toggle-off click
     * leaves behind. Otherwise it first moves the playhead into the selected range, then wraps the
     * asset, or the text entity when no asset is given.
     */
    private SelectedAsset buildSelectedAsset(MediaAsset asset, VideoTextEntity entity) {
        if (selectedView == null) {
            return SelectedAsset.createEmpty();
        }
        seekIfOutsideSelection();
        if (asset != null) {
            return new SelectedAsset(asset);
        }
        return new SelectedAsset(entity);
    }

    /**
     * Called after every selection change, including clearing.
     */
    protected void onSelectionChanged() {
    }

    /**
     * Called by rebuildAllItems after the mosaic ranges and before the video-layer ranges.
     */
    protected void onItemsRebuilt() {
    }

    /**
     * Effect items write their range on a left slide. When the new end, start plus duration, is
     * zero or less, the selected item is removed and the effect is deleted in the remove callback.
     * Right slides do nothing here.
     */
    protected ItemView.ItemSlideListener buildEffectListener(VideoEffects effects) {
        return new ItemView.ItemSlideListener() {
            @Override
            public void onItemClick(ItemView view) {
                selectEffectItem(view, effects);
            }

            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                reportEdit("拖移");
                TimeRange range = effects.getRange();
                range.setStartTime(config.startTime);
                range.setDuration(config.duration);
                // For example, a start of -3 s and a duration of 2 s end at -1 s, so the item is
                // removed instead of updated.
                if (config.startTime + config.duration <= 0) {
                    // 移除
                    removeSelectedItem((data) -> {
                        reportEdit("删除");
                        getTimelineController().removeEffect(effects);
                        resetEditor();
                    });
                    return;
                }
                // Dependent relative times are refreshed before the effect is re-applied, so the
                // controller sees the moved range.
                getComposition().refreshEffectRelativeAssetTime(effects, true);
                getTimelineController().updateEffect(effects);
                resetEditor();
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
            }
        };
    }

    /**
     * Layer items (stickers, emoji, picture-in-picture, shapes) store the start in seconds as
     * showingTime and take trim-in and duration from the config. A layer whose showingTime plus
     * duration is zero or less is removed as the selected item.
     */
    protected ItemView.ItemSlideListener buildLayerListener(LayerAssetComposition layer) {
        return new ItemView.ItemSlideListener() {
            @Override
            public void onItemClick(ItemView view) {
                selectAssetItem(view, layer.asset);
            }

            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                reportEdit("拖移");
                // The config start is divided by 1,000,000.0 to get seconds, the same unit as the
                // music start.
                layer.showingTime = config.startTime / 1000000.0d;
                layer.asset.range.setStartTime(config.trimInTime);
                layer.asset.range.setDuration(config.duration);
                // 太短了删除（范围没用了）
                if (layer.showingTime + layer.asset.getRange().getDuration() <= 0) {
                    // 报废，移除
                    removeSelectedItem((data) -> {
                        reportEdit("删除");
                        getTimelineController().deleteAsset(layer.asset);
                        resetEditor();
                    });
                    return;
                }
                getComposition().refreshLayerRelativeAssetTime(layer, true);
                getTimelineController().removeLayerClip(layer);
                resetEditor();
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
            }
        };
    }

    /**
     * Mosaic source ranges always begin at 0. When the item starts before time zero, the part
     * before zero is cut off: a start of -1,000,000 with a duration of 3,000,000 stores 2,000,000.
     */
    protected ItemView.ItemSlideListener buildMosaicListener(MosaicLayer mosaic) {
        return new ItemView.ItemSlideListener() {
            @Override
            public void onItemClick(ItemView view) {
                selectAssetItem(view, mosaic.asset);
            }

            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                reportEdit("拖移");
                mosaic.showingTime = config.startTime / 1000000.0d;
                // 开始时间固定为0
                mosaic.asset.range.setStartTime(0);
                if (config.startTime < 0) {
                    mosaic.asset.range.setDuration(config.duration + config.startTime);
                } else {
                    mosaic.asset.range.setDuration(config.duration);
                }
                // 太短了删除（范围没用了）
                if (mosaic.showingTime + mosaic.asset.getRange().getDuration() <= 0) {
                    // 报废，移除
                    removeSelectedItem((data) -> {
                        reportEdit("删除");
                        getTimelineController().deleteAsset(mosaic.asset);
                        resetEditor();
                    });
                    return;
                }
                getComposition().refreshLayerRelativeAssetTime(mosaic, true);
                getTimelineController().refreshMosaics();
                resetEditor();
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
            }
        };
    }

    /**
     * Music items share updateMusicConfig with the lyric path. Only a left slide reports the edit
     * and pushes the music to the controller.
     */
    protected ItemView.ItemSlideListener buildMusicListener(MediaAssetsComposition.AttachedMusic music) {
        return new ItemView.ItemSlideListener() {
            @Override
            public void onItemClick(ItemView view) {
                selectMusicItem(view, music);
            }

            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                reportEdit("拖移");
                updateMusicConfig(music, config, isMoved);
                getComposition().refreshMusicRelativeAssetTime(music, true);
                getTimelineController().updateAttachedMusic(music);
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
                updateMusicConfig(music, config, isMoved);
            }
        };
    }

    /**
     * Text items are moved together with a linked copy of the opposite kind. An original is paired
     * with the translation that has the same non-empty srcTag, and a translation with the matching
     * original. A left slide applies both to the timeline; a right slide only mirrors the range
     * onto the linked view.
     */
    protected ItemView.ItemSlideListener buildTextListener(com.aldatro.video.ui.template.model.VideoTextEntity textData) {
        return new ItemView.ItemSlideListener() {
            @Override
            public void onItemClick(ItemView view) {
                selectTextItem(view, textData);
            }

            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                ItemView tempItemView = null;
                for (ItemView itemView : itemViews) {
                    if (itemView.getTag() != null) {
                        if (itemView.getTag() instanceof com.aldatro.video.ui.template.model.VideoTextEntity) {
                            com.aldatro.video.ui.template.model.VideoTextEntity otherText = (VideoTextEntity) itemView.getTag();
                            // Two entries of the same kind are never linked, whether both are
                            // translations or both are originals.
                            if ((textData.isLanguageTrans && otherText.isLanguageTrans) ||
                                    (!textData.isLanguageTrans && !otherText.isLanguageTrans)) {
                                continue;
                            }

                            // The first view with a matching srcTag wins. An empty srcTag on the
                            // other entry never links.
                            if (!TextUtils.isEmpty(otherText.srcTag) && otherText.srcTag.equals(textData.srcTag)) {
                                tempItemView = itemView;
                                break;
                            }
                        }
                    }
                }
                reportEdit("拖移");
                // The model range is set first, so the relative-time refresh and applyTextEntity
                // both see the new position.
                textData.setTimeRange(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(config.startTime, config.duration));
                getComposition().refreshTextRelativeAssetTime(textData, true);
                getTimelineController().applyTextEntity(textData);
                config.title = textData.getText();
                // The linked copy gets the same range, is applied to the timeline, and its view is
                // redrawn with its own text.
                if (tempItemView != null) {
                    VideoTextEntity linkedText = (VideoTextEntity) tempItemView.getTag();
                    linkedText.setTimeRange(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(config.startTime, config.duration));
                    getTimelineController().applyTextEntity(linkedText);
                    tempItemView.getItemConfig().startTime = config.startTime;
                    tempItemView.getItemConfig().duration = config.duration;
                    tempItemView.getItemConfig().totalLength = config.totalLength;
                    tempItemView.rebind();
                    tempItemView.getItemConfig().owner.setText(linkedText.getText());
                }
                resetEditor();
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
                // Same pairing search as the left slide, but the linked copy is not applied to the
                // timeline here.
                ItemView tempItemView = null;
                for (ItemView itemView : itemViews) {
                    if (itemView.getTag() != null) {
                        if (itemView.getTag() instanceof com.aldatro.video.ui.template.model.VideoTextEntity) {
                            VideoTextEntity otherText = (VideoTextEntity) itemView.getTag();
                            if ((textData.isLanguageTrans && otherText.isLanguageTrans) ||
                                    (!textData.isLanguageTrans && !otherText.isLanguageTrans)) {
                                continue;
                            }

                            if (!TextUtils.isEmpty(otherText.srcTag) && otherText.srcTag.equals(textData.srcTag)) {
                                tempItemView = itemView;
                                break;
                            }
                        }
                    }
                }
                config.title = textData.getText();
                if (tempItemView != null) {
                    VideoTextEntity linkedText = (com.aldatro.video.ui.template.model.VideoTextEntity) tempItemView.getTag();
                    linkedText.setTimeRange(com.aldatro.video.ui.template.model.TimeRange.fromMicrosecond(config.startTime, config.duration));
                    ItemView.ItemConfig linkedConfig = tempItemView.getItemConfig();
                    linkedConfig.startTime = config.startTime;
                    linkedConfig.duration = config.duration;
                    linkedConfig.totalLength = config.totalLength;
                    tempItemView.rebind();
                    if (linkedConfig.owner != null) {
                        linkedConfig.owner.setText(linkedText.getText());
                    }
                }
            }
        };
    }

    /**
     * Watermark items delete the watermark when the new duration is zero or less. Both paths
     * schedule a tick 50 later instead of calling resetEditor.
     */
    protected ItemView.ItemSlideListener buildWatermarkListener(com.aldatro.video.ui.template.model.WatermarkingEntity watermarkingEntity) {
        return new ItemView.ItemSlideListener() {
            @Override
            public void onItemClick(ItemView view) {
                selectWatermarkItem(view, watermarkingEntity);
            }

            @Override
            public void onLeftSlide(ItemView.ItemConfig config, boolean isMoved) {
                reportEdit("拖移");
                watermarkingEntity.getRange().setStartTime(config.startTime);
                watermarkingEntity.getRange().setDuration(config.duration);
                // 太短了删除
                if ((watermarkingEntity.getRange().getDuration()) <= 0) {
                    removeSelectedItem((data) -> {
                        reportEdit("删除");
                        getTimelineController().removeWatermark(watermarkingEntity);
                        scheduleTick(50);
                    });
                    return;
                }
                getTimelineController().updateWatermarking(watermarkingEntity);
                scheduleTick(50);
            }

            @Override
            public void onRightSlide(ItemView.ItemConfig config, boolean isMoved) {
            }
        };
    }

    /**
     * The view tag matches by identity against the selected asset, watermark, effect, music or
     * text entity. Layer tags match through their asset, because the selection carries the
     * MediaAsset and not the layer.
     */
    private boolean isSelectedTarget(Object tag, SelectedAsset selected) {
        if (tag instanceof LayerAssetComposition && ((LayerAssetComposition) tag).asset == getSelectedAsset()) {
            return true;
        }
        return tag == getSelectedAsset()
                || tag == selected.watermarkingEntity
                || tag == selected.selectedVideoEffects
                || tag == selected.selectedAttachedMusic
                || tag == selected.entity;
    }

    /**
     * Scrolls so that the playhead's share of the timeline equals its share of the sequence width:
     * 5 s into a 20 s timeline with a 4000 px sequence gives 5 / 20 × 4000 = 1000 px. The float
     * cast keeps the division from truncating to zero.
     */
    private void syncPlayheadFromTimeline() {
        if (getTimeline() != null) {
            timelineLayout.scrollTo(Math.round((float) NvsStreamingContext.getInstance().getTimelineCurrentPosition(getTimeline())
                    / getTimeline().getDuration() * timelineLayout.getSequenceWidth()), 0);
        }
    }

    /**
     * Moves the playhead 10000 units inside the selected range when it lies outside it. A start of
     * 2,000,000 with the playhead at 1,000,000 seeks to 2,010,000; past the end it seeks to end -
     * 10000. Nothing happens when nothing is selected.
     */
    public void seekIfOutsideSelection() {
        if (selectedView == null) {
            return;
        }
        ItemView.ItemConfig config = selectedView.getItemConfig();
        if (config == null) {
            return;
        }
        long start = config.startTime;
        long end = config.startTime + config.duration;
        if (getCurrentTime() < start) {
            editCallback.seekTo(start + 10000, true);
        } else if (getCurrentTime() > end) {
            editCallback.seekTo(end - 10000, true);
        }
    }

    /**
     * Clicking the selected view deselects it, clicking another view selects it, and null clears
     * everything. The loop compares against the old selectedView, so it must run before the field
     * is updated.
     */
    public void selectItemView(ItemView imv) {
        for (ItemView item : itemViews) {
            item.setSelected(item == imv && selectedView != imv);
        }
        if (selectedView == imv) {
            selectedView = null;
        } else {
            selectedView = imv;
        }
        onSelectionChanged();
    }

    /**
     * 选择画中画/贴纸
     */
    public void selectAssetItem(ItemView view, MediaAsset asset) {
        selectItemView(view);
        FuncItemType type = null;
        SelectedAsset selectedAsset = buildSelectedAsset(asset, null);
        editorContext.setSelectedAsset(selectedAsset);
        getEventBus().post(selectedAsset);
        switch (view.getItemConfig().itemType) {
            default:
                break;
            case STICK:
                type = FuncItemType.StickerItem;
                break;
            case MUSIC:
                type = FuncItemType.MusicItem;
                break;
            case EFFECT:
                type = FuncItemType.EffectItem;
                break;
            case SHAPE_MASK:
                type = FuncItemType.ShaperItem;
                break;
            case TEXT:
                type = FuncItemType.TextItem;
                break;
            case EMOJI:
                type = FuncItemType.TextEmoji;
                break;
            case LAYER:
                type = FuncItemType.PINPItem;
                break;
            case Watermarking:
                type = FuncItemType.WatermarkingItem;
                break;
            case MOSAIC:
                type = FuncItemType.MosaicItem;
                break;
        }
        EditMenuManager.getInstance().pushMenu(type, selectedAsset, this::handleAction);
    }

    /**
     * 选择音乐(不包含歌词)
     */
    public void selectMusicItem(ItemView view, MediaAssetsComposition.AttachedMusic attachedMusic) {
        selectItemView(view);
        if (selectedView == null) {
            getEventBus().post(new SelectedAsset((MediaAssetsComposition.AttachedMusic) null));
            // 关闭弹窗
            EditMenuManager.getInstance().goBack();
        } else {
            // 播放位置移到选中范围内
            seekIfOutsideSelection();
            if (EditMenuManager.getInstance().getCurrentFuncType() != FuncItemType.MusicItemWord) {
                getEventBus().post(new SelectedAsset(attachedMusic));
                EditMenuManager.getInstance().pushMenu(FuncItemType.MusicItem, new SelectedAsset(attachedMusic), this::handleAction);
            }
        }
    }

    /**
     * 选择特效
     */
    public void selectEffectItem(ItemView view, VideoEffects effects) {
        selectItemView(view);
        if (selectedView == null) {
            getEventBus().post(new SelectedAsset((VideoEffects) null));
            // 关闭弹窗
            EditMenuManager.getInstance().goBack();
        } else {
            seekIfOutsideSelection();
            EditMenuManager.getInstance().pushMenu(FuncItemType.EffectItem, new SelectedAsset(effects), this::handleAction);
            getEventBus().post(new SelectedAsset(effects));
        }
    }

    /**
     * After a toggle-off, buildSelectedAsset returns the empty selection; when that carries no
     * entity the menu is closed instead of opened.
     */
    public void selectTextItem(ItemView view, VideoTextEntity textAsset) {
        selectItemView(view);
        SelectedAsset selected;
        selected = buildSelectedAsset(null, textAsset);
        editorContext.setSelectedAsset(selected);
        getEventBus().post(selected);
        if (selected.entity != null) {
            EditMenuManager.getInstance().pushMenu(FuncItemType.TextItem, selected, this::handleAction);
        } else {
            // 关闭弹窗
            EditMenuManager.getInstance().goBack();
        }
    }

    /**
     * Both branches end by storing and posting the selection, so a deselect publishes a
     * SelectedAsset holding a null watermark.
     */
    public void selectWatermarkItem(ItemView view, WatermarkingEntity watermarkingEntity) {
        selectItemView(view);
        SelectedAsset selected = null;
        if (selectedView == null) {
            selected = new SelectedAsset((WatermarkingEntity) null);
            // 关闭弹窗
            EditMenuManager.getInstance().goBack();
        } else {
            seekIfOutsideSelection();
            selected = new SelectedAsset(watermarkingEntity);
            EditMenuManager.getInstance().pushMenu(FuncItemType.WatermarkingItem, new SelectedAsset(watermarkingEntity), this::handleAction);
        }
        editorContext.setSelectedAsset(selected);
        getEventBus().post(selected);
    }

    /**
     * 删除item
     */
    @SuppressLint("NotifyDataSetChanged")
    public void removeItemView(View view, OnItemRemoveListener l) {
        if (view == null) {
            return;
        }
        if (!itemViews.contains(view)) {
            return;
        }
        itemViews.remove(view);
        removeViewFromContainer(view);
        // Locked items refresh the neighbour limits after the view is detached.
        if (((ItemView) view).getItemConfig().locked) {
            updateAllTimeTags();
        }
        if (l != null) {
            try {
                l.onRemoved(view.getTag());
            } catch (Exception e) {
                Logger.error(logTag4, e);
            }
        }
        resetEditor();
        selectedView = null;
        getEventBus().post(new SelectedAsset((MediaAsset) null));
        // 关闭弹窗
        EditMenuManager.getInstance().goBack();
    }

    /**
     * Does nothing when nothing is selected, because removeItemView returns early on null.
     */
    public void removeSelectedItem(OnItemRemoveListener l) {
        removeItemView(selectedView, l);
    }

    /**
     * Each constant picks the add* methods used by refreshItemsByType. The text-and-emoji type
     * adds both kinds into the same rows.
     */
    public enum TimelineViewType {
        TAG_VIEW_STICKER,
        TAG_VIEW_P_IN_P,
        TAG_VIEW_TEXT_EMOJI,
        TAG_VIEW_MUSIC,

        TAG_VIEW_EFFECTS,
        TAG_VIEW_SHAPE,
        TAG_VIEW_MOSAIC,
        TAG_VIEW_WATERMARKING,

        TAG_VIEW_MUSIC_WITH_WORD // 歌词特殊处理
    }

    /**
     * 根据类型增加item
     *
     * @param type     需要增加的类型
     * @param addedAll true的时候，如果容器中已有item，将不会继续新增
     */
    public void refreshItemsByType(TimelineViewType type, boolean addedAll) {
        // With addedAll, an already-filled container is left as it is. Otherwise every view, row
        // and mapping is dropped first, so each call rebuilds the chosen type from the
        // composition. Any exception is logged and ends the rebuild early.
        try {
            if (addedAll) {
                if (trackContainer.getChildCount() > 0) {
                    return;
                }
            } else {
                // 先清除所有的view
                if (trackContainer != null) {
                    itemViews.clear();
                    trackContainer.removeAllViews();
                    configViewMap.clear();
                }
            }
            switch (type) {
                case TAG_VIEW_STICKER:
                    addStickerItems();
                    break;
                case TAG_VIEW_P_IN_P:
                    addPinpItems();
                    break;
                case TAG_VIEW_TEXT_EMOJI:
                    addTextItems();
                    addEmojiItems();
                    break;
                case TAG_VIEW_MUSIC:
                    addMusicItems();
                    break;
                case TAG_VIEW_EFFECTS:
                    addEffectItems();
                    break;
                case TAG_VIEW_SHAPE:
                    addShapeItems();
                    break;
                case TAG_VIEW_MOSAIC:
                    addMosaicItems();
                    break;
                case TAG_VIEW_WATERMARKING:
                    addWatermarkItems();
                    break;
                case TAG_VIEW_MUSIC_WITH_WORD:
                    addMusicWithWordItems(getAttachedMusic());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(logTag4, e);
        }
    }

    /**
     * 添加音乐
     */
    private void addMusicItems() {
        // Adds one item per attached music, correcting non-positive durations from the file as
        // addMusicWithWordItems does. The music that was selected before the rebuild is selected
        // again on its new view.
        List<com.aldatro.video.ui.template.model.MediaAssetsComposition.AttachedMusic> attachedMusics = getComposition().getAttachedMusic();
        // The selection is read once, before any item is added, so selections made inside the loop
        // do not change what is matched.
        SelectedAsset selectedAsset = getSelected();
        for (MediaAssetsComposition.AttachedMusic attachedMusic : attachedMusics) {
            long duration = attachedMusic.musicTrimRange.getDurationL();
            if (duration <= 0) {
                // 初始化纠正持续时间
                try {
                    NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(attachedMusic.music.getUrl());
                    if (fileInfo != null) {
                        duration = fileInfo.getDuration();
                        // 纠正数据
                        attachedMusic.musicTrimRange.setDuration(duration);
                    }
                } catch (Exception e) {
                    Logger.error(logTag4, e);
                }
            }
            // Music items go through createConfigWithDefaults, so they are locked and placed in
            // the first free row.
            ItemView.ItemConfig config = createConfigWithDefaults(attachedMusic.music.name, attachedMusic.music.getUrl(),
                    (long) (microsecondUnit * attachedMusic.startTime), duration,
                    attachedMusic, true, EditorItemType.MUSIC, buildMusicListener(attachedMusic));
            config.trimInTime = attachedMusic.musicTrimRange.getStartTimeL();
            config.trimOutTime = attachedMusic.musicTrimRange.getEndTimeL();
            config.volume = attachedMusic.volume;
            config.fixedLength = true;
            if (config.owner != null) {
                config.owner.rebind();
            }
            // 加载音乐波形
            WaveformView.loadSamplesAsync(editorContext.getContext(), getComposition(), attachedMusic, (data) -> {
                if (config.owner != null) {
                    config.owner.setWaveform(attachedMusic, data);
                }
            });
            // selectMusicItem toggles against selectedView; after a rebuild the old view is gone,
            // so the new view is selected rather than toggled off.
            if (selectedAsset != null && selectedAsset.selectedAttachedMusic != null
                    && selectedAsset.selectedAttachedMusic == attachedMusic) {
                selectMusicItem(config.owner, attachedMusic);
            }
        }
    }


    /**
     * One locked text item per composition text. The text is set on the view only when it was
     * created at once; a deferred view gets no text here. The selected text is selected again.
     */
    private void addTextItems() {
        for (VideoTextEntity text : getComposition().videoTextEntities) {
            TimeRange timeRange = text.getTimeRange();
            ItemView.ItemConfig itemConfig = createItemConfigInContainer(text.getText(), "",
                    timeRange.getStartTimeL(), timeRange.getDurationL(), text, true, true,
                    EditorItemType.TEXT, buildTextListener(text));
            if (itemConfig.owner != null) {
                itemConfig.owner.setText(text.getText());
            }
            if (getSelectedText() != null && text == getSelectedText()) {
                selectTextItem(itemConfig.owner, text);
            }
        }
    }

    /**
     * Only layers whose sticker is an emoji become emoji items. The title is the file key derived
     * from the asset's URL.
     */
    private void addEmojiItems() {
        for (LayerAssetComposition layer : getComposition().layers) {
            Sticker sticker = layer.sticker;
            if (sticker == null || !sticker.isEmoji) {
                continue;
            }
            MediaAsset asset = layer.asset;
            com.aldatro.video.ui.template.model.TimeRange timeRange = asset.getRange();
            String url = getComposition().getUrl(asset);
            ItemView.ItemConfig config = createItemConfig(FileUtil.getFileKey(url), url,
                    layer.getShowingTimeL(), timeRange.getDurationL(),
                    layer, EditorItemType.EMOJI, buildLayerListener(layer));
            if (getSelectedAsset() != null && getSelectedAsset() == asset) {
                selectAssetItem(config.owner, asset);
            }
        }
    }

    /**
     * 添加贴纸
     */
    private void addStickerItems() {
        // Only layers flagged as stickers are added here; emoji and other layers are handled by
        // their own methods.
        for (LayerAssetComposition layer : getComposition().layers) {
            if (layer.isSticker) {
                MediaAsset asset = layer.asset;
                com.aldatro.video.ui.template.model.TimeRange timeRange = asset.getRange();
                String url = getComposition().getUrl(asset);
                ItemView.ItemConfig config = createItemConfig(FileUtil.getFileKey(url), url,
                        layer.getShowingTimeL(), timeRange.getDurationL(),
                        layer, EditorItemType.STICK, buildLayerListener(layer));
                if (getSelectedAsset() != null && getSelectedAsset() == asset) {
                    selectAssetItem(config.owner, asset);
                }
            }
        }
    }

    /**
     * 添加画中画
     */
    private void addPinpItems() {
        // Picture-in-picture covers video and image layers that are neither stickers nor emoji.
        for (LayerAssetComposition layer : getComposition().layers) {
            if (layer.isSticker) {
                continue;
            }
            // 贴纸和emoji是独立的贴纸，图片和视频需要添加成画中画
            if (layer.sticker != null && layer.sticker.isEmoji) {
                continue;
            }
            if (layer.asset.getMediaType() != MediaAsset.MediaType.VIDEO && layer.asset.getMediaType() != MediaAsset.MediaType.IMAGE) {
                continue;
            }
            MediaAsset asset = layer.asset;
            com.aldatro.video.ui.template.model.TimeRange timeRange = asset.getRange();
            String url = getComposition().getUrl(asset);
            // The track length is the source duration divided by playback speed: a 6 s range at
            // speed 2 takes 3 s on the timeline. Trim in and out stay in source time.
            ItemView.ItemConfig config = createItemConfig(FileUtil.getFileKey(url), url,
                    layer.getShowingTimeL(),
                    (long) (timeRange.getDurationL() / asset.speed), layer, EditorItemType.LAYER, buildLayerListener(layer));
            config.trimInTime = timeRange.getStartTimeL();
            config.trimOutTime = timeRange.getEndTimeL();
            config.volume = layer.asset.volume;
            if (config.owner != null) {
                config.owner.rebind();
                config.owner.setImage(url);
            }
            if (getSelectedAsset() != null && getSelectedAsset() == asset) {
                selectAssetItem(config.owner, asset);
            }
        }
    }

    /**
     * One item per effect, placed by the effect's own range. The effect selected before the
     * rebuild is selected again.
     */
    private void addEffectItems() {
        List<VideoEffects> videoEffects = getComposition().getEffects();
        SelectedAsset selectedAsset = getSelected();
        for (VideoEffects effects : videoEffects) {
            TimeRange effectTimeRange = effects.getRange();
            ItemView.ItemConfig config = createItemConfig(effects.getName(), "",
                    effectTimeRange.getStartTimeL(), effectTimeRange.getDurationL(),
                    effects, EditorItemType.EFFECT, buildEffectListener(effects));
            if (selectedAsset != null && selectedAsset.selectedVideoEffects != null && selectedAsset.selectedVideoEffects == effects) {
                selectEffectItem(config.owner, effects);
            }
        }
    }

    /**
     * Shape items carry the MediaAsset as their data rather than the layer, which is why
     * updateShapeRanges looks for MediaAsset tags.
     */
    private void addShapeItems() {
        List<LayerAssetComposition> layers = getComposition().layers;
        for (LayerAssetComposition layer : layers) {
            if (layer.asset.getMediaType() != MediaAsset.MediaType.SHAPE) {
                continue;
            }
            MediaAsset asset = layer.asset;
            com.aldatro.video.ui.template.model.TimeRange timeRange = asset.getRange();
            String url = getComposition().getUrl(asset);
            ItemView.ItemConfig config = createItemConfig(FileUtil.getFileKey(url), url, layer.getShowingTimeL(), timeRange.getDurationL(), asset,
                    EditorItemType.SHAPE_MASK, buildLayerListener(layer));
            if (getSelectedAsset() != null && getSelectedAsset() == asset) {
                selectAssetItem(config.owner, asset);
            }
        }
    }

    /**
     * One item per mosaic layer, placed at the mosaic's showing time with its asset's duration.
     */
    private void addMosaicItems() {
        for (MosaicLayer mosaic : getComposition().mosaics) {
            MediaAsset asset = mosaic.asset;
            com.aldatro.video.ui.template.model.TimeRange timeRange = asset.getRange();
            String url = getComposition().getUrl(asset);
            ItemView.ItemConfig config = createItemConfig(FileUtil.getFileKey(url), url, mosaic.getShowingTimeL(), timeRange.getDurationL(), mosaic,
                    EditorItemType.MOSAIC, buildMosaicListener(mosaic));
            if (getSelectedAsset() != null && getSelectedAsset() == asset) {
                selectAssetItem(config.owner, asset);
            }
        }
    }

    /**
     * Watermarks are locked items titled with their text, and the current watermark is selected
     * again.
     */
    private void addWatermarkItems() {
        List<WatermarkingEntity> watermarkingEntities = getComposition().getWatermarks();
        for (WatermarkingEntity watermarkingEntity : watermarkingEntities) {
            com.aldatro.video.ui.template.model.TimeRange timeRange = watermarkingEntity.getRange();
            ItemView.ItemConfig config = createItemConfigInContainer(watermarkingEntity.getText(), "", timeRange.getStartTimeL(), timeRange.getDurationL(), watermarkingEntity,
                    true, true, EditorItemType.Watermarking, buildWatermarkListener(watermarkingEntity));
            if (config.owner != null) {
                config.owner.setText(watermarkingEntity.getText());
            }
            if (getWatermark() != null && watermarkingEntity == getWatermark()) {
                selectWatermarkItem(config.owner, watermarkingEntity);
            }
        }
    }

    /**
     * Changes the view only when its start or duration actually differ. The total length is
     * refreshed from the timeline before the widths are laid out again.
     */
    private void updateItemRange(ItemView itemView, long startTime, long duration) {
        if (itemView.getItemConfig().startTime != startTime || itemView.getItemConfig().duration != duration) {
            itemView.getItemConfig().startTime = startTime;
            itemView.getItemConfig().duration = duration;
            itemView.getItemConfig().totalLength = timeline.getDuration();
            itemView.updateLayoutWidths();
        }
    }

    // 更新所有item的时间标签，用于橡皮筋最大左右移动范围显示
    protected void updateAllTimeTags() {
        // Without a container there are no rows to update.
        if (trackContainer == null) {
            return;
        }
        try {
            int childCount = trackContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = trackContainer.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ViewGroup track = (ViewGroup) child;
                    // Rows are handled on their own, because sliding limits only depend on
                    // neighbours in the same row.
                    updateGroupTimeTags(track);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag4, e);
        }
    }

    /**
     * 更新轨道内所有item的的时间标签数据
     */
    private void updateGroupTimeTags(ViewGroup track) {
        // With ranges [0,2], [5,8] and [10,12] s in one row, the middle item may slide 5 - 2 = 3 s
        // left and 10 - 8 = 2 s right, converted to pixels. The last item has no later start, so
        // it gets -1 on the right.
        try {
            int childCount = track.getChildCount();
            List<com.aldatro.video.ui.template.model.TimeRange> timeRanges = collectTimeRanges(track);
            if (timeRanges.isEmpty()) {
                // 没数据，不处理
                return;
            }
            for (int i = 0; i < childCount; i++) {
                View child = track.getChildAt(i);
                if (child instanceof ItemView) {
                    ItemView.ItemConfig layout = ((ItemView) child).getItemConfig();
                    long leftDistance = distanceFromPrevEnd(timeRanges, layout.startTime);
                    long rightRestore = distanceToNextStart(timeRanges, layout.startTime + layout.duration);
                    // 右侧可滑动的最大距离
                    if (rightRestore >= 0) {
                        layout.maxRightSlide = ScreenUtils.scaleToInt(rightRestore, getActivity());
                    } else {
                        layout.maxRightSlide = -1;
                    }
                    // With no earlier item, fixed-length items (music) get -1; other items may
                    // slide left back to time zero, so their limit equals their start converted to
                    // pixels.
                    if (leftDistance >= 0) {
                        layout.maxLeftSlide = ScreenUtils.scaleToInt(leftDistance, getActivity());
                    } else if (layout.fixedLength) {
                        layout.maxLeftSlide = -1;// 左侧无法往左，音频有固定长度
                    } else {
                        layout.maxLeftSlide = ScreenUtils.scaleToInt(layout.startTime, getActivity());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag4, e);
        }
    }

    /**
     * Walks configViewMap in insertion order against the controller's preview range, showing
     * overlapping views and hiding the rest. Key frames get the playhead only while something is
     * selected or the effect supports key frames.
     */
    private void updateItemVisibility(long cur) {
        if (getTimelineController() == null) {
            return;
        }
        TimeRange visible = getTimelineController().getPreviewRange();
        for (Map.Entry<ItemView.ItemConfig, ItemView> entry : configViewMap.entrySet()) {
            ItemView.ItemConfig config = entry.getKey();
            ItemView view = entry.getValue();
            long startPos = config.startTime;
            long endPos = config.startTime + config.duration;
            if (endPos >= visible.getStartTimeL() && startPos <= visible.getEndTimeL()) {
                // The first overlapping entry with no view ends the pass: it posts one creation,
                // and refreshItemAt then runs another pass. Views are therefore built one per
                // main-thread message, and entries after the break are not updated until then.
                if (view == null) {
                    // 延迟创建该item的视图
                    if (config.visibleFlag) {
                        break;
                    }
                    config.visibleFlag = true;
                    MainHandler.getInstance().postOnMain(() -> {
                        refreshItemAt(config, cur);
                    });
                    break;
                }
                view.setVisibility(View.VISIBLE);
                if (getSelectedAsset() != null || getSelectedText() != null ||
                        (getEffects() != null && getEffects().supportKeyFrame())) {
                    view.setPlayPosition(cur);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Creating the view clears visibleFlag, and the new pass continues to the next missing view
     * within the same range.
     */
    private void refreshItemAt(ItemView.ItemConfig config, long pos) {
        getOrCreateItemView(config);
        updateItemVisibility(pos);
    }

    /**
     * Re-reads every item's start and duration from the model after edits made elsewhere. Each
     * update* method matches views to model objects by identity of the tag.
     */
    private void rebuildAllItems() {
        updateTextRanges();
        updateEffectRanges();
        updateStickerRanges();
        updateEmojiRanges();
        updateMosaicRanges();
        onItemsRebuilt();
        updateVideoLayerRanges();
        updateShapeRanges();
        updateWatermarkRanges();
    }

    /**
     * Compares each view with each entity, so the cost grows with both counts. Views tagged with
     * anything else are skipped.
     */
    protected void updateTextRanges() {
        for (ItemView itemView : itemViews) {
            for (com.aldatro.video.ui.template.model.VideoTextEntity textAsset : getComposition().videoTextEntities) {
                if (!(itemView.getTag() instanceof com.aldatro.video.ui.template.model.VideoTextEntity)) {
                    continue;
                }
                if (itemView.getTag() != textAsset) {
                    continue;
                }
                updateItemRange(itemView, textAsset.getTimeRange().getStartTimeL(), textAsset.getTimeRange().getDurationL());
            }
        }
    }

    /**
     * A sticker view may be tagged with either the layer or its MediaAsset, so both forms are
     * matched to the same layer.
     */
    protected void updateStickerRanges() {
        for (ItemView itemView : itemViews) {
            for (LayerAssetComposition layerAssetComposition : getComposition().layers) {
                if (!layerAssetComposition.isSticker) {
                    continue;
                }
                if (itemView.getTag() instanceof LayerAssetComposition) {
                    if (itemView.getTag() != layerAssetComposition) {
                        continue;
                    }
                } else if (itemView.getTag() instanceof MediaAsset) {
                    if (itemView.getTag() != layerAssetComposition.asset) {
                        continue;
                    }
                } else {
                    continue;
                }
                updateItemRange(itemView, layerAssetComposition.getShowingTimeL(), layerAssetComposition.asset.range.getDurationL());
            }
        }
    }

    /**
     * Only layer-tagged views can match an emoji.
     */
    protected void updateEmojiRanges() {
        for (ItemView itemView : itemViews) {
            for (LayerAssetComposition layerAssetComposition : getComposition().layers) {
                if (layerAssetComposition.sticker == null || !layerAssetComposition.sticker.isEmoji) {
                    continue;
                }
                if (!(itemView.getTag() instanceof LayerAssetComposition)) {
                    continue;
                }
                if (itemView.getTag() != layerAssetComposition) {
                    continue;
                }
                updateItemRange(itemView, layerAssetComposition.getShowingTimeL(), layerAssetComposition.asset.range.getDurationL());
            }
        }
    }

    /**
     * Picture-in-picture views match only video and image layers that are not stickers or emoji,
     * the same filter addPinpItems uses.
     */
    protected void updateVideoLayerRanges() {
        for (ItemView itemView : itemViews) {
            for (LayerAssetComposition layerAssetComposition : getComposition().layers) {
                if (layerAssetComposition.isSticker) {
                    continue;
                }
                if (layerAssetComposition.sticker != null && layerAssetComposition.sticker.isEmoji) {
                    continue;
                }
                if (layerAssetComposition.asset.getMediaType() != MediaAsset.MediaType.VIDEO && layerAssetComposition.asset.getMediaType() != MediaAsset.MediaType.IMAGE) {
                    continue;
                }
                if (!(itemView.getTag() instanceof LayerAssetComposition)) {
                    continue;
                }
                if (itemView.getTag() != layerAssetComposition) {
                    continue;
                }
                updateItemRange(itemView, layerAssetComposition.getShowingTimeL(), layerAssetComposition.asset.range.getDurationL());
            }
        }
    }

    /**
     * Shape views are matched by their MediaAsset tag.
     */
    protected void updateShapeRanges() {
        for (ItemView itemView : itemViews) {
            for (LayerAssetComposition layerAssetComposition : getComposition().layers) {
                if (layerAssetComposition.asset.getMediaType() != MediaAsset.MediaType.SHAPE) {
                    continue;
                }
                if (!(itemView.getTag() instanceof MediaAsset)) {
                    continue;
                }
                if (itemView.getTag() != layerAssetComposition.asset) {
                    continue;
                }
                updateItemRange(itemView, layerAssetComposition.getShowingTimeL(), layerAssetComposition.asset.range.getDurationL());
            }
        }
    }

    /**
     * Mosaic views are matched to their MosaicLayer tag.
     */
    protected void updateMosaicRanges() {
        for (ItemView itemView : itemViews) {
            for (MosaicLayer mosaic : getComposition().mosaics) {
                if (!(itemView.getTag() instanceof com.aldatro.video.ui.template.model.MosaicLayer)) {
                    continue;
                }
                if (itemView.getTag() != mosaic) {
                    continue;
                }
                updateItemRange(itemView, mosaic.getShowingTimeL(), mosaic.asset.range.getDurationL());
            }
        }
    }

    /**
     * Effects with no remote effect are skipped. The start comes from the raw range.startTime
     * field scaled by microsecondUnit, while the duration uses getDurationL.
     */
    protected void updateEffectRanges() {
        for (ItemView itemView : itemViews) {
            for (VideoEffects effectsWrapper : getComposition().getEffects()) {
                if (effectsWrapper.getRemoteEffect() == null) {
                    continue;
                }
                if (!(itemView.getTag() instanceof VideoEffects)) {
                    continue;
                }
                if (itemView.getTag() != effectsWrapper) {
                    continue;
                }
                TimeRange range = effectsWrapper.range;
                updateItemRange(itemView, (long) (range.startTime * microsecondUnit), range.getDurationL());
            }
        }
    }

    /**
     * Watermark views are matched by identity with the composition's watermark entities.
     */
    protected void updateWatermarkRanges() {
        for (ItemView itemView : itemViews) {
            for (WatermarkingEntity watermarkingEntity : getComposition().getWatermarks()) {
                if (!(itemView.getTag() instanceof WatermarkingEntity)) {
                    continue;
                }
                if (itemView.getTag() != watermarkingEntity) {
                    continue;
                }
                updateItemRange(itemView, watermarkingEntity.getRange().getStartTimeL(), watermarkingEntity.getRange().getDurationL());
            }
        }
    }

    /**
     * Draws key frames in the given view for whatever is selected. An asset uses its layer's
     * showing time, found first through findLayerComposition and then through findLayerForAsset. A
     * text uses its timeline effect's in-point, and an effect uses its own showing time. More than
     * one may apply in turn, and any exception is logged.
     */
    public void updateItemViewData(ItemView likeView) {
        if (likeView == null) return;
        try {
            VideoTextEntity textAsset = getSelectedText();
            MediaAsset asset = getSelectedAsset();
            VideoEffects selectedEffect = getEffects();
            if (asset != null) {
                LayerAssetComposition layer = getTimelineController().findLayerComposition(asset);
                if (layer != null) {
                    likeView.setAssetKeyFrames(asset, layer.getShowingTimeL(), getTimelineController().getAssetTimeRange(asset), getCurrentTime());
                } else {
                    layer = getTimelineController().findLayerForAsset(asset);
                    if (layer != null) {
                        likeView.setAssetKeyFrames(asset, layer.getShowingTimeL(), getTimelineController().getAssetTimeRange(asset), getCurrentTime());
                    }
                }
            }
            if (textAsset != null) {
                NvsTimelineVideoFx textFx = getTimelineController().getTimelineFx(textAsset);
                if (textFx != null) {
                    likeView.setTextKeyFrames(textAsset, textFx.getInPoint(), getTimelineController().getTextTimeRange(textAsset), getCurrentTime());
                }
            }
            if (selectedEffect != null) {
                likeView.setEffectKeyFrames(selectedEffect, selectedEffect.getShowingTimeL(), selectedEffect.getRange(), getCurrentTime());
            }
        } catch (Exception e) {
            Logger.error(logTag4, e);
        }
    }

    /**
     * A selection event while the editor is hidden clears the selection. While a view is selected,
     * a matching event keeps it and any other event clears it without picking a new one. With
     * nothing selected, matching views are selected. Every path ends by redrawing key frames.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            if (itemViews == null) {
                updateItemViewData(selectedView);
                return;
            }
            if (!isShowing()) {
                selectItemView(null);
                updateItemViewData(selectedView);
                return;
            }
            SelectedAsset selected = (SelectedAsset) event;
            View current = selectedView;
            if (current != null) {
                if (isSelectedTarget(current.getTag(), selected)) {
                    updateItemViewData(selectedView);
                    return;
                }
                // The old selection is cleared and the method returns, so a new target only gets
                // selected by a later event that finds nothing selected.
                selectItemView(null);
                updateItemViewData(selectedView);
                return;
            }
            for (ItemView itemView : itemViews) {
                ItemView.ItemConfig config = itemView.getItemConfig();
                View owner = config.owner;
                if (owner == null || !isSelectedTarget(owner.getTag(), selected)) {
                    continue;
                }
                // selectItemView toggles, so this selects the match because nothing was selected
                // before the loop.
                selectItemView(config.owner);
            }
            updateItemViewData(selectedView);
        } else if (event instanceof RebuildAllItemView) {
            rebuildAllItems();
        } else if (event instanceof RebuildAllKeyframeView) {
            updateItemViewData(selectedView);
        }
    }

    /**
     * Redraws the selected view, then runs a visibility pass at the editor's current position.
     */
    public void refreshVisibleItems() {
        if (selectedView != null) {
            selectedView.rebind();
        }
        updateItemVisibility(editorContext.getCurrentPosition());
    }

    @Override
    public void showEditView(com.aldatro.video.model.SelectedAsset selected) {
        // The container is only known here, so items can be added only after this call. From then
        // on every time update runs a visibility pass.
        super.showEditView(selected);
        trackContainer = editCallback.getContainer();
        if (trackContainer != null) {
            trackContainer.setVisibility(View.VISIBLE);
        }


        disposables.add(editorContext.observeTime((pos) -> {
            updateItemVisibility((long) pos);
        }));
    }

    /**
     * Drops all item tracking and passes the unregister down to each non-null child handler.
     */
    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        itemViews.clear();
        configViewMap.clear();
        for (TimelineEditHandler<?> handler : childHandlers) {
            if (handler == null) continue;
            handler.unregisterBusListeners();
        }
    }

    /**
     * 新增item
     */
    public ItemView.ItemConfig createItemConfig(String title, String filePath, long startPos, long duration, Object data, EditorItemType itemType, ItemView.ItemSlideListener callback) {
        return createConfigWithDefaults(title, filePath, startPos, duration, data, true, itemType, callback);
    }

    /**
     * 新增item
     */
    public ItemView.ItemConfig createConfigWithDefaults(String title, String filePath, long startPos, long duration, Object data, boolean build, EditorItemType itemType, ItemView.ItemSlideListener callback) {
        return createItemConfigInContainer(title, filePath, startPos, duration, data, build, true, itemType, callback);
    }

    /**
     * 新增item
     */
    public ItemView.ItemConfig createItemConfigInContainer(String title, String filePath, long startPos, long duration, Object data, boolean build, boolean locked, EditorItemType itemType, ItemView.ItemSlideListener callback) {
        if (trackContainer == null) return null;
        int childCount = trackContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = trackContainer.getChildAt(i);
            if (child.getTag() == data) {
                return null;
            }
        }

        ItemView.ItemConfig config = buildItemConfig(title, filePath, startPos, duration, data, build, locked, itemType, callback);

        // The same half-screen look-ahead that createItemView uses to decide visibility.
        if (getCurrentTime() + ScreenUtils.unscaleToLong(itemWidth / 2f, getActivity()) >= config.startTime) {
            getOrCreateItemView(config).setVisibility(View.VISIBLE);
        } else {
            configViewMap.put(config, null);
        }
        // Cancelling before posting debounces the playhead sync: adding twenty items in a row
        // leads to a single sync 300 ms after the last one.
        getActivity().handler.removeCallbacks(positionUpdater);
        getActivity().handler.postDelayed(positionUpdater, 300);
        return config;
    }

    /**
     * Removes the view from whatever row holds it, then removes every row left with no children.
     * Empty rows are collected first and removed afterwards, so the container's indices do not
     * shift during the scan.
     */
    protected void removeViewFromContainer(View targetView) {
        if (targetView == null || trackContainer == null) {
            return;
        }
        try {
            int childCount = trackContainer.getChildCount();
            List<View> removeList = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                View child = trackContainer.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child;
                    int groupChildCount = group.getChildCount();
                    for (int j = 0; j < groupChildCount; j++) {
                        View item = group.getChildAt(j);
                        if (item == targetView) {
                            group.removeView(item);
                        }
                    }
                    if (group.getChildCount() == 0) {
                        removeList.add(child);
                    }
                }
            }

            if (!removeList.isEmpty()) {
                for (View view : removeList) {
                    trackContainer.removeView(view);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag4, e);
        }
    }

    /**
     * Removes every TEXT item, both created views and configs whose creation is still deferred.
     * Removal is collected first and applied after each loop, because removing from the list or
     * map while iterating over it would throw a ConcurrentModificationException.
     */
    public void removeTextItems() {
        List<ItemView> remove = new ArrayList<>();
        for (ItemView view : itemViews) {
            if (view.getItemConfig().itemType == EditorItemType.TEXT) {
                removeViewFromContainer(view);
                remove.add(view);
            }
        }
        itemViews.removeAll(remove);
        List<ItemView.ItemConfig> removeMap = new ArrayList<>();
        for (Map.Entry<ItemView.ItemConfig, ItemView> item : configViewMap.entrySet()) {
            if (item.getKey().itemType == EditorItemType.TEXT) {
                // A deferred entry has a null view, which removeViewFromContainer ignores, so only
                // its mapping is dropped.
                removeViewFromContainer(item.getValue());
                removeMap.add(item.getKey());
            }
        }
        for (ItemView.ItemConfig entry : removeMap) {
            configViewMap.remove(entry);
        }
    }

}
