/*
 * Manages video effects on the editing timeline. showEditView pushes the effect main menu, creates
 * the online-effect and LUT-list child handlers once, redraws the effect items and subscribes
 * onTimeChanged to playback time. Menu actions reach handleAction, which copies, cuts, splits,
 * deletes or stretches the selected effect, or lazily creates face-mask, mosaic and magnifier
 * child editors. For magnifier-type effects a single overlay view, held in magnifierView, is added
 * to the host container. It is shown on selection or when the playhead enters the effect's range,
 * and removed otherwise. The time subscription lives in disposables until closeWithPreviewOff
 * disposes it.
 */
package com.aldatro.video.ui.edit.handler;

import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewRefreshEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.RemoteEffects;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.widget.MagnifierView;

import java.util.List;

import app.editor2.EditorItemType;
import editor.EditorContext;
import app.ui.effects.FaceMaskHandler;
import app.ui.effects.LutFilterHandler;
import log.Logger;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * 特效编辑器
 *
 */
public class EffectHandler<T extends EffectHandler.EffectHost> extends BaseTimelineItemHandler<T> {
    /**
     * Child editors are created on first use in handleAction and then kept in childHandlers for
     * reuse.
     */
    private MosaicHandler<Object> mosaicHandler;
    private FaceMaskHandler<FaceMaskHandler.FaceMaskHost> keyframeHandler;
    private LutFilterHandler<LutFilterHandler.LutHost> effectsList;
    private OnlineEffectHandler<OnlineEffectHandler.EffectCallback> effectsPanel;

    /**
     * Non-null only while the overlay is attached to container. hideMagnifier resets it to null,
     * and onTimeChanged relies on that null check so it does not re-add the overlay on every time
     * tick.
     */
    private MagnifierView magnifierView;
    private MagnifierHandler<MagnifierHandler.MagnifierListener> magnifierHandler;
    /**
     * Found inside container at construction and hidden whenever a magnifier overlay is shown.
     */
    private final View dragParent;
    private final RelativeLayout container;

    /**
     * The host supplies the container for the magnifier overlay and the center views that the
     * face-mask and mosaic child editors draw into.
     */
    public interface EffectHost extends EditorListener {
        RelativeLayout getContainer();
        ViewGroup getCenterItemView(EnumCenterItemType itemType);
    }

    /**
     * The base-class editTarget is cast to EffectHost, so the host must implement it or
     * construction throws ClassCastException. The container and drag parent are resolved once
     * here.
     */
    public EffectHandler(EditorContext dialog, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(dialog, parentLayout, presenter);
        container = ((EffectHost) editTarget).getContainer();
        dragParent = container.findViewById(R.id.rl_drag_parent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }

    /**
     * Returns without change when there is no container or effect. Any existing overlay is removed
     * first, so at most one magnifier view is attached at a time. Non-magnifier effects end with
     * no overlay.
     */
    private void showMagnifier(VideoEffects effect) {
        if (this.container == null || effect == null) {
            return;
        }
        hideMagnifier();
        if (isMagnifierEffect(effect)) {
            // Gives the effect default magnifier settings so the view has an object to edit in
            // place.
            if (effect.magnifier == null) {
                effect.magnifier = new VideoEffects.Magnifier();
            }
            if (dragParent != null) {
                dragParent.setVisibility(View.INVISIBLE);
            }
            Size videoSize = getTimelineController().getVideoSize();
            // Each change made in the view refreshes the timeline so the preview picks up the new
            // magnifier settings.
            this.magnifierView = new MagnifierView(getActivity(), effect.type, effect.magnifier, videoSize, new MagnifierView.OnMagnifierListener() {
                @Override
                public void onMagnifierChanged(VideoEffects.Magnifier magnifier) {
                    getTimelineController().refreshTimeline();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }

            });
            // The overlay matches the video size and is centered; a 1280x720 video gets a 1280x720
            // view in the middle of the container.
            RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(videoSize.getWidth(), videoSize.getHeight());
            flp.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.container.addView(this.magnifierView, flp);
        }
    }

    /**
     * Effects without a remote effect are ignored. The timeline item takes its start and length
     * from the effect's range and is then selected. The item menu is pushed with handleAction as
     * its handler. A SelectedAsset event is posted, which makes handleEvent update the magnifier
     * menu entry and overlay. Finally the export VIP check runs.
     */
    private void addEffect(VideoEffects effect) {
        if (effect == null) {
            return;
        }
        RemoteEffects remoteEffects = effect.getRemoteEffect();
        if (remoteEffects == null) {
            return;
        }
        TimeRange newAssetRange = effect.getRange();
        ItemView.ItemConfig itemConfig = createItemConfig(effect.getName(), remoteEffects.url, newAssetRange.getStartTimeL(),
                newAssetRange.getDurationL(), effect, EditorItemType.EFFECT, buildEffectListener(effect));
        selectEffectItem(itemConfig.owner, effect);
        EditMenuManager.getInstance().pushMenu(FuncItemType.EffectItem, new SelectedAsset(effect), this::handleAction);
        getEventBus().post(new SelectedAsset(effect));
        checkExportVip();
    }

    /**
     * Only shows the magnifier; the committed effect is not added to the timeline a second time
     * here.
     */
    private void addEffectAndShow(VideoEffects effect) {
        showMagnifier(effect);
    }

    /**
     * Builds a new effect from the selected one's JSON and moves its start to the playhead while
     * keeping its duration. addEffect then makes the copy the selected item.
     */
    private void copyEffect() {
        SelectedAsset newAsset = getSelected();
        if (newAsset == null) {
            return;
        }
        VideoEffects selectedEffect = newAsset.selectedVideoEffects;
        if (selectedEffect == null) {
            return;
        }
        reportEdit("特效复制");
        VideoEffects newEffect = new VideoEffects((JsonObject) selectedEffect.toJson());
        newEffect.range.setStartTime(getCurrentTime());
        addEffect(newEffect);
        getTimelineController().applyEffect(selectedEffect, false);
        resetEditor();
    }

    /**
     * rightDuration is the playhead's offset into the effect, and nothing happens unless the
     * playhead is strictly inside. Example: start 2,000,000, duration 5,000,000, playhead
     * 3,000,000 gives an offset of 1,000,000. A left cut keeps the part after the playhead:
     * duration 4,000,000, start 3,000,000. A right cut keeps the part before it: duration
     * 1,000,000.
     */
    private void cutEffect(boolean isLeft) {
        SelectedAsset selectedAsset = getSelected();
        if (selectedAsset == null) {
            return;
        }
        VideoEffects selectedEffect = selectedAsset.selectedVideoEffects;
        if (selectedEffect == null) {
            return;
        }
        if (this.selectedView == null) {
            return;
        }
        selectedView.setVisibility(View.VISIBLE);
        long duration = selectedEffect.getRange().getDurationL();
        long rightDuration = getCurrentTime() - selectedEffect.getRange().getStartTimeL();
        if (rightDuration <= 0 || rightDuration >= duration) return;
        if (isLeft) {
            reportEdit("特效分割左边");
            selectedEffect.getRange().setDuration(duration - rightDuration);
            selectedEffect.getRange().setStartTime(getCurrentTime());
        } else {
            reportEdit("特效分割右边");
            selectedEffect.getRange().setDuration(rightDuration);
        }
        // The item view keeps its own config, so it is synced by hand before refreshVisibleItems
        // redraws it.
        ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
        itemConfig.duration = selectedEffect.getRange().getDurationL();
        itemConfig.startTime = selectedEffect.getRange().getStartTimeL();
        getTimelineController().updateEffect(selectedEffect);
        refreshVisibleItems();
        resetEditor();
    }

    /**
     * The original keeps the part before the playhead and a JSON copy covers the rest, so the
     * split leaves two effects.
     */
    private void splitEffect() {
        SelectedAsset selectedAsset = getSelected();
        if (selectedAsset == null) {
            return;
        }
        VideoEffects selectedEffect = selectedAsset.selectedVideoEffects;
        if (selectedEffect == null) {
            return;
        }
        if (this.selectedView == null) {
            return;
        }
        selectedView.setVisibility(View.VISIBLE);
        long duration = selectedEffect.getRange().getDurationL();
        long rightDuration = getCurrentTime() - selectedEffect.getRange().getStartTimeL();
        if (rightDuration <= 0 || rightDuration >= selectedEffect.getRange().getDurationL()) return;

        reportEdit("特效分割");
        selectedEffect.getRange().setDuration(rightDuration);
        ItemView.ItemConfig leftItemConfig = selectedView.getItemConfig();
        leftItemConfig.duration = selectedEffect.getRange().getDurationL();
        leftItemConfig.startTime = selectedEffect.getRange().getStartTimeL();
        getTimelineController().updateEffect(selectedEffect);
        refreshVisibleItems();

        // Copied after shortening, so its range is overwritten on the next two lines. addEffect
        // selects this right-hand piece.
        VideoEffects newEffect = new VideoEffects((JsonObject) selectedEffect.toJson());
        newEffect.range.setStartTime(getCurrentTime());
        newEffect.range.setDuration(duration - rightDuration);
        addEffect(newEffect);
        getTimelineController().applyEffect(selectedEffect, false);
        resetEditor();
    }

    private boolean isMagnifierEffect(VideoEffects effects) {
        return effects.type == VideoEffects.EffectsType.magnifier || effects.type == VideoEffects.EffectsType.dashMagnifier;
    }

    /**
     * Passed to removeSelectedItem as the delete callback. Unlike the LUT host's removeEffect, it
     * also resets the editor.
     */
    private void deleteEffect(Object effect) {
        reportEdit("删除特效");
        getTimelineController().removeEffect(effect);
        resetEditor();
        checkExportVip();
    }

    private void onEffectAdded(VideoEffects effect) {
        addEffect(effect);
    }

    private void onMagnifierChanged(VideoEffects.Magnifier magnifier) {
        getTimelineController().refreshTimeline();
    }

    /**
     * Uses the current effect from getEffects. A null range counts as outside. Inside the range,
     * the overlay is created only when none is attached, so repeated ticks do not rebuild it.
     */
    private void onTimeChanged(Long time) throws Throwable {
        VideoEffects effect = getEffects();
        if (container == null || effect == null) {
            return;
        }
        if (effect.range == null || !effect.range.contains(time)) {
            hideMagnifier();
            return;
        }
        if (magnifierView == null) {
            showMagnifier(effect);
        }
    }

    private void hideMagnifier() {
        if (this.container == null || this.magnifierView == null) {
            return;
        }
        this.container.removeView(this.magnifierView);
        this.magnifierView = null;
    }

    /**
     * Disposing first stops onTimeChanged from receiving ticks once the base class closes the
     * panel.
     */
    @Override
    protected void closeWithPreviewOff(TimelineEditHandler.EditCallback animCallback) {
        disposables.dispose();
        super.closeWithPreviewOff(animCallback);
    }

    /**
     * The base class handles the code first. Codes 6 and 36869 both delete the selected item.
     * Codes 91, 56 and 64 create their child editor once, register it in childHandlers, then open
     * it on the current selection.
     */
    @Override
    public void handleAction(int type) {
        super.handleAction(type);
        switch (type) {
            case 50:
                // Code 50 releases the online panel and rebinds it to the current selection and
                // playhead.
                if (effectsPanel != null) {
                    effectsPanel.release();
                    effectsPanel.bindAsset(getSelected(), getCurrentTime());
                }
                break;
            case 9:
                if (effectsList != null) {
                    effectsList.initWithAsset(getSelected(), getCurrentTime());
                }
                break;
            case 36865:
                copyEffect();
                break;
            case 36868:
                cutEffect(false);
                break;
            case 36866:
                cutEffect(true);
                break;
            case 36867:
                splitEffect();
                break;
            case 6:
            case 36869:
                removeSelectedItem(this::deleteEffect);
                break;
            case 91:
                if (keyframeHandler == null) {
                    // Effects produced by the face-mask editor come back through onEffectAdded.
                    // The face-mask and mosaic editors both draw into the MosaicView center item.
                    this.childHandlers.add(keyframeHandler = new FaceMaskHandler<>(editorContext, parentLayout,
                            createEditCallback((FaceMaskHandler.FaceMaskHost) this::onEffectAdded,
                                    ((EffectHost) editTarget).getCenterItemView(EnumCenterItemType.MosaicView))));
                }
                keyframeHandler.showEditView(getSelected());
                break;
            case 56:
                if (mosaicHandler == null) {
                    this.childHandlers.add(mosaicHandler = new MosaicHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {
                    }, ((EffectHost) editTarget).getCenterItemView(EnumCenterItemType.MosaicView))));
                }
                mosaicHandler.showEditView(getSelected());
                break;
            case 64:
                if (magnifierHandler == null) {
                    this.childHandlers.add(magnifierHandler = new MagnifierHandler<>(editorContext, parentLayout,
                            createEditCallback((MagnifierHandler.MagnifierListener) this::onMagnifierChanged)));
                }
                magnifierHandler.showEditView(getSelected());
                break;
            case 106:
                if (getEffects() != null) {
                    reportEdit("铺满");
                    // Code 106 stretches the current effect over the whole timeline. The range is
                    // built in seconds, so a 12.5-second timeline gives 0 to 12.5; then effect
                    // items are redrawn and the controller is updated.
                    getEffects().range = new TimeRange(0d, getTimelineController().getTimelineDurationSeconds());
                    refreshItemsByType(TimelineViewType.TAG_VIEW_EFFECTS, false);
                    getTimelineController().updateEffect(getEffects());
                }
                break;
        }
    }

    /**
     * Any exception from these branches is logged and swallowed. A SelectedAsset event also
     * arrives after every addEffect call.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            if (event instanceof ResetCompositionEvent) {
                refreshItemsByType(TimelineViewType.TAG_VIEW_EFFECTS, false);
            } else if (event instanceof ItemViewRefreshEvent) {
                updateEffectRanges();
            } else if (event instanceof SelectedAsset) {
                VideoEffects effect = ((SelectedAsset) event).selectedVideoEffects;
                if (this.selectedView != null) {
                    // The menu entry of type 64 opens the magnifier editor. It is enabled only
                    // when an item view is selected and the effect is a magnifier type.
                    boolean enable = effect != null && isMagnifierEffect(effect);
                    List<VevEditorBean> currentBeans = EditMenuManager.getInstance().getCurrentBeans();
                    for (VevEditorBean bean : currentBeans) {
                        if (bean.getType() == 64) {
                            bean.setEnable(enable);
                        }
                    }
                }
                // With a selected view the overlay follows the effect, and showMagnifier itself
                // leaves no overlay for other effect types. With no selection it is removed.
                if (this.selectedView != null) {
                    showMagnifier(effect);
                } else {
                    hideMagnifier();
                }
            }
        } catch (Exception e) {
            Logger.error(logTag4, e.getMessage());
        }
    }

    /**
     * Both panels are created on the first call only. Each call redraws effect items with the true
     * flag and adds another time subscription to disposables.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        EditMenuManager.getInstance().pushMenu(FuncItemType.EffectMain, selectedAsset, this::handleAction);
        if (effectsPanel == null) {
            this.childHandlers.add(effectsPanel = new OnlineEffectHandler<>(editorContext, parentLayout,
                    createEditCallback(new OnlineEffectHandler.EffectCallback() {
                        @Override
                        public void onEffectChanged(VideoEffects effects) {
                            addEffect(effects);
                        }

                        @Override
                        public void onEffectCommitted(VideoEffects effects) {
                            addEffectAndShow(effects);
                        }
                    })
            ));
        }
        if (effectsList == null) {
            this.childHandlers.add(effectsList = new LutFilterHandler<>(editorContext, parentLayout, createEditCallback(new LutFilterHandler.LutHost() {
                @Override
                public void updateEffects(VideoEffects effect) {
                    // Removes the selected item without resetting the editor, unlike deleteEffect.
                    removeSelectedItem(this::removeEffect);
                }

                private void removeEffect(Object effect) {
                    reportEdit("删除特效");
                    getTimelineController().removeEffect(effect);
                    checkExportVip();
                }

                @Override
                public void addEffects(VideoEffects effect) {
                    // Applied to the timeline controller first, then given a selected timeline
                    // item by addEffect.
                    getTimelineController().applyEffect(effect, false);
                    addEffect(effect);
                }
            })));
        }
        refreshItemsByType(TimelineViewType.TAG_VIEW_EFFECTS, true);
        disposables.add(editorContext.observeTime(this::onTimeChanged));
    }
}
