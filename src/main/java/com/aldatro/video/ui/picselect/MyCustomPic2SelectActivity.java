package com.aldatro.video.ui.picselect;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state of one custom picker session, shared by its pages (the album and material
 * grids, the pure colour page) and the strip of chosen media: the materials made while picking
 * (e.g. pure colour images) and the media chosen so far, in order.
 */
public class MyCustomPic2SelectActivity {

    /** Materials made during this session, as files on the device. */
    public static final List<LocalMedia> addedMaterials = new ArrayList<>();

    /** The media chosen so far, in the order they were chosen. */
    public static final List<LocalMedia> selectedMedia = new ArrayList<>();

    /**
     * Adds the media to the chosen list or takes it out. With renumber (no template slots) the
     * numbers shown on the chosen media follow their new order; template slots keep theirs.
     */
    public static void changeMediaSelection(LocalMedia media, boolean selected, boolean renumber) {
        if (media == null) {
            return;
        }
        if (selected) {
            if (!selectedMedia.contains(media)) {
                selectedMedia.add(media);
            }
        } else {
            selectedMedia.remove(media);
            media.setNum(0);
        }
        media.setChecked(selected);
        if (renumber) {
            for (int i = 0; i < selectedMedia.size(); i++) {
                selectedMedia.get(i).setNum(i + 1);
            }
        }
    }
}
