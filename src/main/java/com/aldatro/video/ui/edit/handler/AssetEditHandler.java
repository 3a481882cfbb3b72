/*
 * Edits the composition's list of media assets on the timeline by removing or inserting assets.
 * After each change it recomputes relative asset times, resets playback and rebuilds the timeline
 * through timelineLayout and event-bus posts. Both constructors send taps on a transition view in
 * the timeline to editTarget's onAssetClick. The first constructor always runs refreshAll and a
 * delayed resetEditor; the second does so only when initialRefresh is true. Removal and insertion
 * follow one order: change getComposition().getAssets(), call refreshAllRelativeAssetTime, then
 * reset and redraw.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;

import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.model.RebuildAllItemView;
import com.aldatro.video.model.RefreshTimeEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.picselect.CustomTranslationActivity;
import com.aldatro.video.ui.template.model.MediaAsset;

import java.util.ArrayList;
import java.util.List;

import app.editor2.TimeRangeUtil;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.MainHandler;

public class AssetEditHandler<T extends AssetEditHandler.AssetClickListener> extends TimelineEditHandler<T> {

    public AssetEditHandler(EditorContext editorContext, TimelinePresenter<T> timelinePresenter) {
        super(editorContext, timelinePresenter);
        scheduleRefresh();
        timelineLayout.setOnTransViewClick(this::handleTransViewClick);
    }

    /**
     * initialRefresh decides whether the initial refresh runs. Click wiring is the same as in the other
     * constructor.
     */
    public AssetEditHandler(EditorContext editorContext, boolean initialRefresh, TimelinePresenter<T> timelinePresenter) {
        super(editorContext, timelinePresenter);
        if (initialRefresh) {
            scheduleRefresh();
        }
        timelineLayout.setOnTransViewClick(this::handleTransViewClickFromCtor);
    }

    /**
     * Refreshes at once, then posts resetEditor to the main thread 500 ms later through
     * onDelayedRefresh.
     */
    private void scheduleRefresh() {
        refreshAll();
        MainHandler.getInstance().postOnMainDelayed(this::onDelayedRefresh, 500L);
    }

    private void onDelayedRefresh() {
        resetEditor();
    }

    /**
     * Runs 250 ms after a removal: it resets playback and redraws the timeline. It then posts
     * events so listeners reload the composition, rebuild every item view and show the current
     * time against the shortened duration.
     */
    private void rebuildAfterRemove() {
        stopAndReset();
        timelineLayout.refreshAll(null);
        getEventBus().post(new ResetCompositionEvent(getComposition()));
        getEventBus().post(new RebuildAllItemView());
        getEventBus().post(new RefreshTimeEvent(getCurrentTime(), getTimeline().getDuration()));
    }

    private void handleTransViewClick(View view, MediaAsset mediaAsset, int time) {
        // Clicks are dropped while editTarget is null; otherwise editTarget is cast to
        // AssetClickListener and receives the tapped asset and time.
        if (editTarget != null) {
            ((AssetClickListener) editTarget).onAssetClick(mediaAsset, time);
        }
    }

    private void handleTransViewClickFromCtor(View view, MediaAsset mediaAsset, int time) {
        if (editTarget != null) {
            ((AssetClickListener) editTarget).onAssetClick(mediaAsset, time);
        }
    }

    public void removeAsset(MediaAsset mediaAsset) {
        if (mediaAsset == null) return;
        // A null asset or one not in the composition is ignored, so a stale reference does
        // nothing.
        if (!getComposition().getAssets().contains(mediaAsset)) {
            return;
        }
        List<MediaAsset> mediaAssetList = getComposition().getAssets();
        // The last remaining asset is never removed; a toast asks the user to keep at least one
        // asset instead.
        if (mediaAssetList.size() <= 1) {
            getActivity().showToast("至少保留一个素材");
        } else {
            reportEdit("删除视频");
            mediaAssetList.remove(mediaAsset);
            getComposition().refreshAllRelativeAssetTime();
            // The selection is cleared and the menu popped to its root so nothing stays bound to
            // the removed asset. The view rebuild is deferred 250 ms on the activity's handler.
            getEventBus().post(SelectedAsset.createEmpty());
            EditMenuManager.getInstance().popToRoot();
            getActivity().handler.postDelayed(this::rebuildAfterRemove, 250L);
        }
    }


    //插入素材：inputList 要插入的素材，插在 position 之后；muteAssets 为 true 且主轨全部静音时新素材也静音
    public void insertAssets(int position, List<LocalMedia.DeliveryModel> inputList, boolean muteAssets) {
        if (inputList == null || inputList.size() <= 0 || getVideoTrack() == null) {
            return;
        }
        reportEdit("插入素材");
        List<MediaAsset> mediaAssetList = getComposition().getAssets();
        List<MediaAsset> inputAssets = new ArrayList<>();

        for (LocalMedia.DeliveryModel deliveryModel : inputList) {
            // Each picked file becomes an asset with the default time range for its path, stored
            // under the composition's editor directory, and its origin path is kept.
            MediaAsset asset = new MediaAsset(deliveryModel.localPath, TimeRangeUtil.defaultTimeRange(deliveryModel.localPath), getComposition().editorDirectory);
            asset.setOriginPath(deliveryModel.originPath);
            inputAssets.add(asset);
        }

        CustomTranslationActivity.applyTranslations(inputAssets);
        // New assets are muted only when asked and every main-track asset is already silent, so
        // the track stays uniformly muted.
        if (muteAssets && getComposition().isAllMainAssetSilence()) {
            for (MediaAsset mediaAsset : inputAssets) {
                mediaAsset.volume = 0;
            }
        }
        // Inserts after position: with assets [A, B] and position 0, the new assets land between A
        // and B, and position -1 puts them first. Under List.addAll, an index below 0 or above
        // size throws IndexOutOfBoundsException.
        mediaAssetList.addAll(position + 1, inputAssets);
        getComposition().refreshAllRelativeAssetTime();
        stopAndReset();
        timelineLayout.refreshAll(null);
        getEventBus().post(new RebuildAllItemView());
    }

    public interface AssetClickListener extends EditorListener {
        void onAssetClick(MediaAsset mediaAsset, int i);
    }
}
