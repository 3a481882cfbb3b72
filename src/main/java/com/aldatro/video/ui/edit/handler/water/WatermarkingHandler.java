/*
 * Manages watermark items on the editor timeline. openPanel pushes the watermark menu, whose
 * actions reach handleAction. It can also open a WatermarkingListPanel, whose selection callback
 * onWatermarkSelected places the chosen watermark across the whole timeline. It then lays a
 * WatermarkingControlView over the video layout, whose pinch callbacks resize and rotate the
 * current watermark. Duplicate, split and trim edit the entity's TimeRange, copy it into the
 * selected ItemView's config, push the entity to the timeline controller and call
 * scheduleTick(50). currentEntity, listPanel and controlView are shared between these paths, and
 * release tears down the last two.
 */
package com.aldatro.video.ui.edit.handler.water;

import android.graphics.PointF;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.editor2.EditorItemType;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.BaseTimelineItemHandler;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import material.MaterialPanel;
import editor.EditorContext;
import util.MainHandler;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class WatermarkingHandler<T extends WatermarkingHandler.WatermarkingHost> extends BaseTimelineItemHandler<T> {

    private MaterialPanel<Object> materialPanel;
    private final RelativeLayout videoLayout;
    private WatermarkingControlView controlView;

    public WatermarkingHandler(EditorContext editorContext, RelativeLayout activityTimelineLayoutBinding, TimelinePresenter<T> controller) {
        super(editorContext, activityTimelineLayoutBinding, controller);
        // May be null if the activity has no such view; release checks for that before removing
        // the overlay.
        videoLayout = getActivity().findViewById(R.id.rl_video);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }

    /**
     * A new overlay is created only when none exists or the old one was detached, so repeated
     * calls reuse the attached view. Every call still rebinds the current watermark and installs a
     * fresh listener.
     */
    private void attachControlView() {
        if (controlView == null || controlView.getParent() == null) {
            controlView = new WatermarkingControlView(getActivity());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            videoLayout.addView(controlView, layoutParams);
        }
        controlView.setEntity(getWatermark());
        controlView.setTransformTouchEventListener(new WatermarkingControlView.TransformListener() {
            @Override
            public void onScaleAndRotate(float scale, float rotation) {
                // The watermark is fetched on each gesture step, so a pinch always edits whichever
                // watermark is current at that moment.
                WatermarkingEntity watermarkingEntity = getWatermark();
                if (watermarkingEntity == null) {
                    return;
                }
                // scale is the ratio between consecutive finger spans, so it is applied on every
                // move step to the entity's current percent-based sizes rather than to sizes from
                // the start of the gesture.
                watermarkingEntity.setFontSize(watermarkingEntity.getFontSizeInPercent() * scale);
                watermarkingEntity.setSubFontSize(watermarkingEntity.getSubFontSizeInPercent() * scale);
                watermarkingEntity.setWidth(watermarkingEntity.getWidthInPercent() * scale);
                watermarkingEntity.setHeight(watermarkingEntity.getHeightInPercent() * scale);
                if (rotation != 0) {
                    // The rotation is doubled and subtracted, so a 5-degree finger turn lowers the
                    // watermark rotation by 10.
                    watermarkingEntity.setWatermarkingRotation(watermarkingEntity.getWatermarkingRotation() - rotation * 2);
                }
                // Clearing the valid flag before scheduling the tick lets the next render pick up
                // the new size and angle.
                watermarkingEntity.setValid(false);
                scheduleTick(50);
            }

            @Override
            public void onMove(PointF lastPoint, PointF currentPoint) {

            }
        });
    }

    @Override
    public void release() {
        super.release();
        // The list panel and overlay are owned by this handler, so they are torn down with it.
        if (listPanel != null) {
            listPanel.release();
        }
        if (controlView != null) {
            if (videoLayout != null) {
                videoLayout.removeView(controlView);
            }
        }
    }

    private void duplicateEntity() {
        WatermarkingEntity entity = getWatermark();
        if (entity == null) {
            return;
        }
        // Records the action under a Chinese label before the copy is made.
        reportEdit("复制");
        WatermarkingEntity newEntity = new WatermarkingEntity();
        // 复制属性
        entity.copyProperty(newEntity);
        // The copy keeps the source duration but starts at the playhead; addItemView below also
        // selects it.
        newEntity.setRange(TimeRange.fromMicrosecond(getCurrentTime(), newEntity.getRange().getDurationL()));
        addItemView(newEntity);
        getTimelineController().updateWatermarking(newEntity);
        scheduleTick(50);
    }

    /**
     * Does nothing unless a watermark and an item view are selected and the playhead lies inside
     * the range. With a range from 2 s lasting 6 s and the playhead at 5 s, keepLeft true gives 5
     * s to 8 s, and false gives 2 s to 5 s.
     */
    private void trimToPlayhead(boolean keepLeft) {
        WatermarkingEntity entity = getWatermark();
        if (entity == null) {
            return;
        }
        if (null == selectedView) {
            return;
        }
        TimeRange timeRange = entity.getRange();
        long currentTime = getCurrentTime();
        if (!timeRange.contains(currentTime)) {
            return;
        }
        if (keepLeft) {
            // Duration is set before start because the new duration is computed from the old start
            // time.
            timeRange.setDuration(timeRange.getDurationL() - (currentTime - timeRange.getStartTimeL()));
            timeRange.setStartTime(currentTime);
        } else {
            timeRange.setDuration(currentTime - timeRange.getStartTimeL());
        }
        // The selected ItemView holds its own copy of start and duration, so it must be updated to
        // match the entity before the refresh.
        ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
        itemConfig.duration = timeRange.getDurationL();
        itemConfig.startTime = timeRange.getStartTimeL();

        refreshVisibleItems();
        getTimelineController().updateWatermarking(entity);
        scheduleTick(50);
    }

    private void splitAtPlayhead() {
        WatermarkingEntity entity = getWatermark();
        if (entity == null) {
            return;
        }
        if (null == selectedView) {
            return;
        }
        TimeRange timeRange = entity.getRange();
        long currentTime = getCurrentTime();
        if (!timeRange.contains(currentTime)) {
            return;
        }
        // The original duration is saved so the second part can receive the rest; a range from 2 s
        // lasting 6 s split at 5 s becomes 2 s to 5 s plus a new copy from 5 s lasting 3 s.
        long duration = timeRange.getDurationL();
        timeRange.setDuration(currentTime - timeRange.getStartTimeL());
        ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
        itemConfig.duration = timeRange.getDurationL();
        itemConfig.startTime = timeRange.getStartTimeL();

        refreshVisibleItems();
        getTimelineController().updateWatermarking(entity);
        WatermarkingEntity newEntity = new WatermarkingEntity();
        // 复制属性
        entity.copyProperty(newEntity);
        newEntity.setRange(TimeRange.fromMicrosecond(getCurrentTime(), duration - timeRange.getDurationL()));
        addItemView(newEntity);
        getTimelineController().updateWatermarking(newEntity);
        scheduleTick(50);
    }

    private void seekToStart() {
        // Plays from 0 to the timeline end, with the length in seconds cast to long and then
        // scaled by 1,000,000.
        getTimelineController().playTimeline(0, (long) getTimelineController().getTimelineDurationSeconds() * 1000000L);
    }

    private void deleteEntity(Boolean report, Object item) {
        // Only watermark items are removed; any other item the callback receives is ignored.
        // report decides whether the removal is recorded.
        if (item instanceof WatermarkingEntity) {
            if (report) {
                reportEdit("删除");
            }
            getTimelineController().removeWatermark(((WatermarkingEntity) item));
            resetEditor();
        }
    }

    private void requestDelete(WatermarkingEntity entity, Boolean report) {
        removeSelectedItem(item -> deleteEntity(report, item));
    }

    @Override
    public void handleAction(int eventType) {
        super.handleAction(eventType);
        // Codes 1 and 64 reopen the list panel with mode 0 and mode 1, passing curActive false so
        // the menu is not pushed again. Codes 6 and 36869 both delete with reporting.
        switch (eventType) {
            case 1:
                openPanelForEntity(getSelected(), getWatermark(), 0, true, false);
                break;
            case 36865:
                duplicateEntity();
                break;
            case 6:
            case 36869:
                requestDelete(currentEntity, Boolean.TRUE);
                break;
            case 36867:
                splitAtPlayhead();
                break;
            case 36868:
                trimToPlayhead(false);
                break;
            case 36866:
                trimToPlayhead(true);
                break;
            case 41:
                // The material panel is built once and reused on later calls.
                if (materialPanel == null) {
                    materialPanel = new MaterialPanel<>(getEditorContext(), parentLayout, createEditCallback(new EditorListener() {
                    }));
                }
                materialPanel.showEditView(getSelected());
                break;
            case 64:
                openPanelForEntity(getSelected(), getWatermark(), 1, true, false);
                break;
        }
    }

    private void onWatermarkSelected(WatermarkingEntity entity) {
        // Picking the current watermark again adds nothing: it seeks to 0 and resets the editor
        // 100 ms later.
        if (entity == currentEntity) {
            seekTo(0L, 0);
            MainHandler.getInstance().postOnMainDelayed(this::resetEditor, 100);
            return;
        }
        if (currentEntity != null) {
            // Only one watermark is kept from the list: the previous one is removed without being
            // reported.
            requestDelete(currentEntity, Boolean.FALSE);
        }
        reportEdit("水印");
        // A newly picked watermark spans the whole timeline, from 0 to the timeline duration in
        // seconds.
        entity.setRange(new TimeRange(0.0, getTimelineController().getTimelineDurationSeconds()));
        currentEntity = entity;
        addItemView(entity);
        // 添加到时间线
        getTimelineController().updateWatermarking(entity);
        scheduleTick(50);
        // Animated watermarks replay from the start half a second later.
        if (entity.isAnimation()) {
            MainHandler.getInstance().postOnMainDelayed(this::seekToStart, 500);
        }
    }

    /**
     * Builds the timeline item from the entity's range and text, then resets the editor and
     * selects the new item so later menu actions act on it.
     */
    private ItemView.ItemConfig addItemView(WatermarkingEntity entity) {
        TimeRange range = entity.getRange();
        ItemView.ItemConfig ic = createConfigWithDefaults(entity.getText(), "", range.getStartTimeL(), range.getDurationL(), entity, true, EditorItemType.Watermarking, buildWatermarkListener(entity));
        resetEditor();
        selectWatermarkItem(ic.owner, entity);
        return ic;
    }

    private WatermarkingEntity currentEntity;
    private WatermarkingListPanel<WatermarkingListPanel.EntityUpdateListener> listPanel;

    /**
     * mode is passed to the list panel to choose its starting page. curActive controls whether the
     * watermark menu is pushed, and showPanel controls whether a new list panel is built over the
     * host's video layout.
     */
    public void openPanel(SelectedAsset selectedAsset, int mode, boolean showPanel, boolean curActive) {
        super.showEditView(selectedAsset);
        if (curActive) {
            EditMenuManager.getInstance().pushMenu(FuncItemType.WatermarkingMain,
                    getSelected(), this::handleAction);
        }
        refreshItemsByType(TimelineViewType.TAG_VIEW_WATERMARKING, true);
        if (showPanel) {
            // 水印列表
            listPanel = new WatermarkingListPanel<>(editorContext, ((WatermarkingHost) editTarget).getVideoLayout(),
                    createEditCallback((WatermarkingListPanel.EntityUpdateListener) this::onWatermarkSelected));
            listPanel.showEntity(getSelected(), currentEntity, mode);
        }
        attachControlView();
    }

    public void openPanelForEntity(SelectedAsset selectedAsset, WatermarkingEntity entity, int mode
            , boolean showPanel, boolean curActive) {
        // currentEntity is set first so the list panel opened below receives it.
        this.currentEntity = entity;
        openPanel(selectedAsset, mode, showPanel, curActive);
    }

    @Override
    public void handleEvent(BaseEvent obj) {
        super.handleEvent(obj);
        if (obj instanceof ResetCompositionEvent) {
            refreshItemsByType(TimelineViewType.TAG_VIEW_WATERMARKING, false);
        }
        else if (obj instanceof SelectedAsset) {
            // The overlay is re-attached only if one was already created, which rebinds it to the
            // watermark of the new selection.
            if (controlView != null && videoLayout != null) {
                attachControlView();
            }
        }
    }

    /**
     * openPanel casts editTarget to this type to get the layout that hosts the list panel.
     */
    public interface WatermarkingHost extends EditorListener {
        RelativeLayout getVideoLayout();
    }
}
