/*
 * Holds two plain data holders inside a class that cannot be instantiated. BitmapRequest pairs a
 * bitmap with two layout-provider callbacks given at construction, and TransformState carries a
 * bitmap's placement, timing and appearance as public mutable fields.
 */
package app.editor2;

import android.graphics.Bitmap;

import com.aldatro.video.ui.template.model.TimeRange;

import app.transition.LayoutProvider;

public class EffectParams {

    private EffectParams() {
    }

    public static class BitmapRequest {
        public LayoutProvider.RenderRequest listener;
        public LayoutProvider.TextLayout errorListener;
        public Bitmap bitmap;

        public BitmapRequest(LayoutProvider.RenderRequest listener, LayoutProvider.TextLayout errorListener, Bitmap bitmap) {
            this.listener = listener;
            this.errorListener = errorListener;
            this.bitmap = bitmap;
        }
    }

    public static class TransformState {
        public Bitmap bitmap;
        public float translateX;
        public float translateY;
        public float rotation;
        public TimeRange timeRange = new TimeRange();
        public TimeRange clipRange = new TimeRange();
        /**
         * These defaults give a fresh state no change: scale 1, alpha 1, not flipped, and zero
         * translation and rotation.
         */
        public float scale = 1f;
        public boolean flipped = false;
        public float alpha = 1f;
    }

}
