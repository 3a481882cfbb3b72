/*
 * Glide bitmap transformation that redraws the incoming bitmap into a same-sized ARGB_8888 bitmap
 * with rounded corners, ignoring the requested output size. The constructor takes the corner
 * radius in dp and converts it to pixels once, using the system display density. Glide's disk
 * cache key, equals and hashCode all depend on the radius, so instances with equal radii share
 * cached results.
 */
package com.aldatro.video.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class RoundedCornersTransformation extends BitmapTransformation {
    private static final String TRANSFORMATION_ID = "com. bumptech.glide.transformations.FillSpace";
    /**
     * Encoded once with Glide's key charset and fed into every disk cache key.
     */
    private static final byte[] idBytes = TRANSFORMATION_ID.getBytes(Key.CHARSET);

    private float radius;

    public RoundedCornersTransformation(int radius) {
        super();
        // Example: a radius of 8 at density 2.75 becomes 22.0 px.
        this.radius = radius * Resources.getSystem().getDisplayMetrics().density;
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // A pooled bitmap of the same size is reused when available; otherwise a new one is
        // allocated.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader paints the source's own pixels, so the round rect covering the full bounds
        // reproduces the image and leaves the corners unpainted.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // The pixel radius is truncated to an int for the key, so 22.7 and 22.0 produce the same
        // key bytes.
        messageDigest.update(ByteBuffer.allocate(4).putInt((int) radius).array());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return roundCrop(pool, toTransform);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the float radius exactly, after the dp-to-pixel conversion.
        return o instanceof RoundedCornersTransformation && radius == ((RoundedCornersTransformation) o).radius;
    }

    @Override
    public int hashCode() {
        // Mixes a fixed seed with the radius hash so that equal radii give equal hash codes,
        // matching equals.
        return Util.hashCode(-853012345, Util.hashCode(radius));
    }
}
