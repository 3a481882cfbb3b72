/*
 * Hosts an NvsIconGenerator whose icon callbacks land here. Each finished task id is looked up in
 * pendingIcons; its ImageView gets the bitmap and the entry is removed. CheckCallback.onAllLoaded
 * fires once no unloaded entry is left. The generator lives while the view is attached: it is
 * released on detach and recreated on re-attach.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meicam.sdk.NvsIconGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JYThumbnailView extends HorizontalScrollView implements NvsIconGenerator.IconCallback {

    private NvsIconGenerator iconGenerator;
    /**
     * Keyed by the task id as a decimal string, matching the "" + taskId lookups in onIconReady.
     * The concurrent map lets iteration run while entries are being removed.
     */
    private ConcurrentHashMap<String, PendingIcon> pendingIcons = new ConcurrentHashMap<>();
    private CheckCallback checkCallback;
    private TextView overlayView;

    public JYThumbnailView(Context context) {
        super(context);
        iconGenerator = new NvsIconGenerator();
        iconGenerator.setIconCallback(this);
        // Only this constructor hides the scroll bars.
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    public JYThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconGenerator = new NvsIconGenerator();
        iconGenerator.setIconCallback(this);
    }

    public JYThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iconGenerator = new NvsIconGenerator();
        iconGenerator.setIconCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructors already create a generator, so this only rebuilds one after
        // onDetachedFromWindow has set it to null.
        if (iconGenerator == null) {
            iconGenerator = new NvsIconGenerator();
            iconGenerator.setIconCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (iconGenerator != null) {
            // The callback is cleared before release, so the released generator no longer reaches
            // this view.
            iconGenerator.setIconCallback(null);
            iconGenerator.release();
            iconGenerator = null;
        }
        super.onDetachedFromWindow();
    }

    public JYThumbnailView.CheckCallback getCheckCallback() {
        return this.checkCallback;
    }

    @Override
    public void onIconReady(Bitmap bitmap, long timestamp, long taskId) {
        // Unknown task ids are ignored, but the all-loaded check below still runs.
        PendingIcon pendingIcon = this.pendingIcons.get("" + taskId);
        if (pendingIcon != null) {
            pendingIcon.imageView.setImageBitmap(bitmap);
            pendingIcon.loaded = true;
            this.pendingIcons.remove("" + taskId);
        }

        this.notifyIfAllLoaded();
    }

    private void notifyIfAllLoaded() {
        boolean allLoaded = true;

        // Loaded entries are removed in onIconReady, so an empty map counts as all loaded, and the
        // callback fires on every onIconReady call once the map is empty.
        for (Map.Entry<String, PendingIcon> pendingIconEntry : this.pendingIcons.entrySet()) {
            PendingIcon icon = pendingIconEntry.getValue();
            if (!icon.loaded) {
                allLoaded = false;
                break;
            }
        }

        if (allLoaded && this.checkCallback != null) {
            this.checkCallback.onAllLoaded();
        }

    }

    public void setCheckCallback(JYThumbnailView.CheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    public JYThumbnailView.ThumbnailSequenceDesc getSequenceDesc() {
        return null;
    }

    public void setSequenceDesc(JYThumbnailView.ThumbnailSequenceDesc thumbnailSequenceDesc) {
    }

    public static class ThumbnailSequenceDesc {
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (this.overlayView != null) {
            this.overlayView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public interface CheckCallback {
        void onAllLoaded();
    }

    private static class PendingIcon {
        public ImageView imageView;
        public boolean loaded = false;
    }
}
