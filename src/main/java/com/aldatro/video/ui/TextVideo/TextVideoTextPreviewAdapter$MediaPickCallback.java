/*
 * Handles the result of the media picker opened from a preview row and puts the picked file in
 * place of every media asset tied to that row's text entity. A MediaAsset is built from the first
 * picked item. Each adapter asset whose id contains the entity's base id is then replaced by a
 * copy with a new id. The media change listener receives the full asset list and the row's
 * positions, and all rows are redrawn.
 */
package com.aldatro.video.ui.TextVideo;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import app.editor2.TimeRangeUtil;

import java.util.List;
import java.util.UUID;

class TextVideoTextPreviewAdapter$MediaPickCallback implements OnResultCallbackListener<LocalMedia> {
    final VideoTextEntity entity;
    final int groupPosition;
    final int childPosition;
    final TextVideoTextPreviewAdapter adapter;

    TextVideoTextPreviewAdapter$MediaPickCallback(TextVideoTextPreviewAdapter adapter, VideoTextEntity entity, int groupPosition, int childPosition) {
        this.adapter = adapter;
        this.entity = entity;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public void onResult(List<LocalMedia> result) {
        // If nothing was picked, or no base id can be extracted from the entity id, the assets are
        // left as they are and no listener call or redraw happens.
        if (result.isEmpty()) return;
        String baseId = TextVideoEditActivity.extractBaseId(entity.id);
        if (baseId == null) return;
        // Only the first picked item is used, even when several come back.
        LocalMedia first = result.get(0);
        MediaAsset asset = new MediaAsset(first.getLocalPath(), TimeRangeUtil.defaultTimeRange(first.getLocalPath()),
                TextVideoTextPreviewAdapter.baseUrlOf(adapter));
        asset.setOriginPath(first.getRealPath());
        asset.volume = 0;

        // update media asset
        for (int i=0; i<TextVideoTextPreviewAdapter.assetsOf(adapter).size(); i++) {
            MediaAsset a = TextVideoTextPreviewAdapter.assetsOf(adapter).get(i);
            if (a.getId().contains(baseId)) {
                // Each matching slot gets its own copy instead of the shared asset. The new id is
                // baseId, an underscore and a random UUID, so ids change on every pick but still
                // contain baseId and keep matching later substring lookups.
                MediaAsset newAsset = new MediaAsset();
                asset.copyProperty(newAsset);
                newAsset.setId(baseId + "_" + UUID.randomUUID().toString());
                TextVideoTextPreviewAdapter.assetsOf(adapter).set(i, newAsset);
            }
        }
        // The listener runs after every replacement and before the redraw. The positions it
        // receives are the ones captured when the row was tapped.
        if (TextVideoTextPreviewAdapter.getMediaChangeListener(adapter) != null) {
            TextVideoTextPreviewAdapter.getMediaChangeListener(adapter).onMediaChanged(TextVideoTextPreviewAdapter.assetsOf(adapter), groupPosition, childPosition);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when the Selector is cancel
     */
    @Override
    public void onCancel() {
    }
}
