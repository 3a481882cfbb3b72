/*
 * Holds the parts of one music-album composition as public, mutable lists and values: media,
 * overlay and sticker assets, attached music, effects, text entities, layer assets, background,
 * ratios and canvas size. replaceOriginalIds swaps the three asset lists for copies made by
 * copyWithOriginalId with a root path, and leaves the other lists as they are.
 */
package com.aldatro.video.ui.musicalbum;

import android.util.Size;

import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.List;

public class MusicAlbumComposition {
    public final String id;

    MusicAlbumComposition(String id) {
        this.id = id;
    }

    public List<MediaAsset> mediaAssets = new ArrayList<>();
    public List<MediaAsset> overlayAssets = new ArrayList<>();
    public List<MediaAsset> stickerAssets = new ArrayList<>();
    public List<MediaAssetsComposition.AttachedMusic> attachedMusic = new ArrayList<>();
    public List<VideoEffects> effects = new ArrayList<>();
    public List<VideoTextEntity> textEntities = new ArrayList<>();

    public MediaAssetsComposition.BackgroundEnv background;
    /**
     * The ratios start at 1 and the canvas at 0 by 0 until a caller sets them.
     */
    public double ratioX = 1;
    public double ratioY = 1;
    public Size canvasSize = new Size(0, 0);
    public List<LayerAssetComposition> layerAssets = new ArrayList<>();

    /**
     * Each block builds a fresh list in the same order and assigns it, so any reference held to
     * the old list still sees the old assets. Music, effects, text entities and layer assets are
     * not touched.
     */
    public void replaceOriginalIds(String rootPath) {
        {
            List<MediaAsset> list = new ArrayList<>();
            for (MediaAsset asset : mediaAssets) {
                list.add(asset.copyWithOriginalId(rootPath));
            }
            mediaAssets = list;
        }

        {
            List<MediaAsset> list = new ArrayList<>();
            for (MediaAsset asset : overlayAssets) {
                list.add(asset.copyWithOriginalId(rootPath));
            }
            overlayAssets = list;
        }

        {
            List<MediaAsset> list = new ArrayList<>();
            for (MediaAsset asset : stickerAssets) {
                list.add(asset.copyWithOriginalId(rootPath));
            }
            stickerAssets = list;
        }
    }
}
