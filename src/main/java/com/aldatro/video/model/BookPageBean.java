package com.aldatro.video.model;

import android.graphics.Bitmap;

import com.aldatro.video.ui.template.model.MediaAsset;

/**
 * A page of the picture book editor: its media asset, thumbnail and whether it is the selected
 * page.
 */
public class BookPageBean {
    public MediaAsset mMediaAsset;
    public Bitmap mBitmap;
    public boolean isSelected;
}
