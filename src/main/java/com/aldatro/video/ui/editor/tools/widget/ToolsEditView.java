/*
 * Renders each media asset of a composition as a bitmap inside this View and reports which asset a
 * tap hits. setComposition stores the composition and, only when the view already has a non-zero
 * measured size, clears the holders and calls loadBitmaps. Glide fetches each asset, and its
 * callback fills an ItemHolder with the bitmap plus a center and size given as fractions of the
 * view, then requests a redraw. draw and findItemAt walk the holders in the same order with the
 * same fractional boxes, so the item painted last is the one a tap selects. onTouchEvent turns a
 * short down/up pair into a SelectListener call.
 */
package com.aldatro.video.ui.editor.tools.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Size;
import com.aldatro.video.ui.template.model.ToolsTemplateComposition;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ToolsEditView extends View {

    private ToolsTemplateComposition composition;
    /**
     * Keyed by the MediaAsset object. Entries are inserted inside the Glide callbacks, so the
     * LinkedHashMap order is the order the loads finished in, and that order sets both painting
     * order and hit priority.
     */
    private HashMap<Object, ItemHolder> assetViews = new LinkedHashMap<>();
    private SelectListener callback;

    private float touchX, touchY;

    /**
     * Returns the asset key of the last item in map order (drawn on top) whose box contains the point. It
     * returns null on empty space, and the callback then receives that null. For example, a tap at
     * x=250 on a 1000px-wide view becomes 0.25.
     */
    private Object findItemAt(float x, float y) {
        // item positions and sizes are stored relative to the view size
        x = x / getMeasuredWidth();
        y = y / getMeasuredHeight();
        Object found = null;
        for (Map.Entry<Object, ItemHolder> holderEntry : assetViews.entrySet()) {
            ItemHolder itemHolder = holderEntry.getValue();
            RectF rect = new RectF((float) (itemHolder.center.x - itemHolder.size.w / 2f),
                    (float) (itemHolder.center.y - itemHolder.size.h / 2f),
                    (float) (itemHolder.center.x + itemHolder.size.w / 2f),
                    (float) (itemHolder.center.y + itemHolder.size.h / 2f));
            if (rect.contains(x, y)) {
                found = holderEntry.getKey();
            }
        }
        return found;
    }

    /**
     * With a zero measured width or height nothing is cleared or loaded here, because loadBitmaps
     * divides by the pixel size. Clearing drops the old composition's holders, so every asset of
     * the new one is fetched again.
     */
    public void setComposition(ToolsTemplateComposition composition) {
        this.composition = composition;
        if (composition == null) {
            return;
        }
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            assetViews.clear();
            loadBitmaps();
            postInvalidate();
        }
    }

    public ToolsEditView(Context context) {
        super(context);
        init();
    }

    public ToolsEditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolsEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (assetViews.isEmpty()) {
            return;
        }
        for (Map.Entry<Object, ItemHolder> bitmapEntry : assetViews.entrySet()) {
            ItemHolder itemHolder = bitmapEntry.getValue();
            // Each fraction is multiplied by the measured size. A center of (0.5, 0.5) and a size
            // of (0.5, 0.25) on a 1000x1000 view maps the whole bitmap into the rect from 250,375
            // to 750,625.
            canvas.drawBitmap(itemHolder.bitmap, new Rect(0, 0, itemHolder.bitmap.getWidth(),
                            itemHolder.bitmap.getHeight())
                    , new RectF((float) (itemHolder.center.x - itemHolder.size.w / 2f) * getMeasuredWidth(),
                            (float) (itemHolder.center.y - itemHolder.size.h / 2f) * getMeasuredHeight(),
                            (float) (itemHolder.center.x + itemHolder.size.w / 2f) * getMeasuredWidth(),
                            (float) (itemHolder.center.y + itemHolder.size.h / 2f) * getMeasuredHeight())
                    , null);
        }
    }

    /**
     * Requires a non-null composition; setComposition calls this only after its null check. Width
     * and height are read once here and reused inside every later callback, so a resize after this
     * call does not change the stored sizes. Assets that already have a holder are skipped.
     */
    public void loadBitmaps() {
        List<MediaAsset> assets = composition.getAssets();
        if (assets.isEmpty()) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (MediaAsset asset : assets) {
            ItemHolder itemHolder = assetViews.get(asset);
            if (itemHolder == null) {
                Glide.with(getContext()).asBitmap()
                        .load(asset.getRealPath())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // The holder is created here in the callback rather than before
                                // the load. If the same asset is queued twice before either load
                                // finishes, the second callback reuses and overwrites the first
                                // holder instead of adding a second entry.
                                ItemHolder itemHolder = assetViews.get(asset);
                                if (itemHolder == null) {
                                    itemHolder = new ItemHolder();
                                    assetViews.put(asset, itemHolder);
                                }
                                Point metadataCenter = asset.metadata.center;
                                itemHolder.bitmap = resource;
                                float scale = 1f;
                                // Only a bitmap larger than the view on either axis is shrunk, by
                                // the smaller ratio so that both sides fit. A 2000x1000 bitmap in
                                // a 1000x1000 view gets min(0.5, 1.0) = 0.5, while an 800x600
                                // bitmap keeps a scale of 1.
                                if (resource.getWidth() > width || resource.getHeight() > height) {
                                    scale = Math.min(width / (float) resource.getWidth()
                                            , height / (float) resource.getHeight());
                                }

                                // The size is the fitted pixel size as a fraction of the view,
                                // halved. In the 2000x1000 example it is (2000*0.5/1000/2,
                                // 1000*0.5/1000/2) = (0.5, 0.25). Because draw spans center ±
                                // size/2, the bitmap is shown at 500x250 pixels.
                                itemHolder.size = new Size((resource.getWidth() * scale) / width / 2f
                                        , (itemHolder.bitmap.getHeight() * scale) / height / 2f);
                                // The scale is written back into the asset metadata, and the
                                // center is copied from that metadata unchanged as a fraction of
                                // the view.
                                asset.metadata.setScale(scale);

                                itemHolder.center = new PointF(metadataCenter.x, metadataCenter.y);
                                postInvalidate();
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        }
    }

    /**
     * Returning true for every action keeps this view as the receiver of the gesture. Without
     * consuming ACTION_DOWN, the matching ACTION_UP would never arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                float up_x = event.getX();
                float up_y = event.getY();
                // a move of more than 10px is not treated as a tap
                if (Math.abs(touchX - up_x) > 10 || Math.abs(touchY - up_y) > 10f) {
                    break;
                }
                if (callback != null) {
                    callback.onSelect(findItemAt(up_x, up_y));
                }
                postInvalidate();
            }
            break;
        }
        return true;
    }

    public interface SelectListener {
        void onSelect(Object o);
    }

    public void setCallback(SelectListener callback) {
        this.callback = callback;
    }

    private static class ItemHolder {
        public Bitmap bitmap;
        public PointF center;
        public Size size;
    }
}
