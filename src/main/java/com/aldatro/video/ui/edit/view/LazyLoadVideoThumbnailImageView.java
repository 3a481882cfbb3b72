/*
 * Thumbnail image view that carries its asset id, file path and frame time, and asks
 * VideoThumbnailLoader to fill it. requestLoad skips when requestId is positive or a bitmap is
 * present. setTime with a new time cancels any request and clears hasBitmap, so the next
 * requestLoad fetches the new frame.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

public class LazyLoadVideoThumbnailImageView extends AppCompatImageView {
    private final String assetId;
    private final boolean imageFile;
    public final String filePath;
    private long time;

    long requestId = 0;

    public boolean hasBitmap = false;

    public LazyLoadVideoThumbnailImageView(Context context, String assetId, String filePath, boolean imageFile) {
        super(context);
        this.assetId = assetId;
        this.filePath = filePath;
        this.imageFile = imageFile;
    }

    public void cancelRequest() {
        if (requestId > 0) {
            VideoThumbnailLoader.instance.cancelTask(requestId);
            requestId = 0;
        }
    }

    public boolean isImageFile() {
        return imageFile;
    }

    public void requestLoad() {
        if (requestId <= 0 && !hasBitmap) {
            VideoThumbnailLoader.instance.loadThumbnail(this);
        }
    }

    public String getAssetId() {
        return assetId;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap counts as no bitmap, so requestLoad will ask again.
        hasBitmap = bm != null;
    }

    public void setTime(long time) {
        // An unchanged time keeps the current bitmap and request.
        if (this.time != time) {
            cancelRequest();
            hasBitmap = false;
            requestId = 0;
        }
        this.time = time;
    }
}
