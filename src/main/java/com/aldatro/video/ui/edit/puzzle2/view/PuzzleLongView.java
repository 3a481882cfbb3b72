/*
 * Shows a list of images laid end to end, top to bottom or left to right, and can render the same
 * strip into one bitmap. setEntities stores the list and orientation, builds the paints, and loads
 * each bitmap in the background into a static cache keyed by file path, then requests layout.
 * onMeasure calls layoutEntities to fit the strip to 60% of the screen and to write each entity's
 * destination rect, which onDraw then paints. setOffsetPercent makes later images overlap earlier
 * ones, and taps toggle a selection border and report it through SelectionCallback. composeBitmap
 * repeats the layout on copies at an output size of at least 1280 px.
 */
package com.aldatro.video.ui.edit.puzzle2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import display.DensityUtils;

import com.bumptech.glide.RequestBuilder;
import com.aldatro.video.model.PuzzleLongEntity;
import com.aldatro.video.utils.ScreenUtils;

import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import util.MainHandler;

public class PuzzleLongView extends View {

    /**
     * Not copied. selected, offsetX/offsetY, originRect and distRect are written straight onto the
     * caller's entity objects.
     */
    private List<PuzzleLongEntity> entities;
    /**
     * Static, so all instances share it and it outlives any single view. It is keyed by the path
     * resolvePath returns, and evictBitmap is the only removal.
     */
    private static Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    private Paint bitmapPaint;

    /**
     * Any value other than LinearLayout.HORIZONTAL is laid out as a vertical strip.
     */
    private int orientation = LinearLayout.VERTICAL;

    private Paint borderPaint;
    /**
     * initPaints replaces this with 3 dp; onDraw insets the selection border by half of it.
     */
    private float strokeWidth = 10;
    /**
     * Set on ACTION_DOWN and read on ACTION_UP, so the hit test uses where the finger went down,
     * not where it lifted.
     */
    private PointF touchPoint;
    private SelectionCallback callback;

    public PuzzleLongView(Context context) {
        super(context);
    }

    public PuzzleLongView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PuzzleLongView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Entities that do not contain the point are deselected. The first unselected entity under the
     * point becomes selected. An already-selected entity under the point is deselected, and the
     * loop stops there, leaving later entities unchanged. Example: if A is unselected and B is
     * selected, and both contain the point, A is selected and then B is deselected.
     */
    private void selectAtTouchPoint() {
        if (entities == null) return;
        if (touchPoint == null) return;
        boolean hasSelected = false;
        for (PuzzleLongEntity puzzleLongEntity : entities) {
            if (!puzzleLongEntity.isInRect(touchPoint.x, touchPoint.y)) {
                puzzleLongEntity.selected = false;
                continue;
            }
            if (!puzzleLongEntity.selected) {
                if (!hasSelected) {
                    puzzleLongEntity.selected = true;
                    if (callback != null) callback.onEntitySelected(puzzleLongEntity);
                    hasSelected = true;
                }
            } else {
                puzzleLongEntity.selected = false;
                if (callback != null) callback.onEntityUnselected(puzzleLongEntity);
                break;
            }
        }
        postInvalidate();
    }

    /**
     * setScale replaces the whole matrix, so the combined check must come after the single-axis
     * ones. With no flip, the same bitmap is returned. Otherwise a new bitmap is allocated on
     * every call, including every onDraw.
     */
    private Bitmap flipBitmap(Bitmap bitmap, boolean flipX, boolean flipY) {
        final Matrix matrix = new Matrix();
        if (flipX) {
            matrix.setScale(-1,1);
        }
        if (flipY) {
            matrix.setScale(1,-1);
        }
        if (flipX && flipY) {
            matrix.setScale(-1,-1);
        }
        if (!flipX && !flipY) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The crop path is used only when it is non-empty and the file exists; otherwise filePath is
     * used. Every cache read and write goes through this, so an entity's key moves to the crop
     * path once that file exists.
     */
    private String resolvePath(PuzzleLongEntity entity) {
        String path;
        if (TextUtils.isEmpty(entity.cropPath)) {
            path = entity.filePath;
        } else {
            if (new File(entity.cropPath).exists()) {
                path = entity.cropPath;
            } else {
                path = entity.filePath;
            }
        }
        return path;
    }

    // Loads every missing bitmap into the shared cache in the background, then runs finish on the main thread.
    private void loadBitmapsThen(Runnable finish) {
        if (entities == null) return;
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                // One count per entity. Each one counts down exactly once: when it is already
                // cached, when its load succeeds, or when its load fails.
                CountDownLatch countDownLatch = new CountDownLatch(entities.size());
                for (PuzzleLongEntity entity : entities) {
                    Bitmap imageBitmap = bitmapCache.get(resolvePath(entity));
                    if (imageBitmap != null) {
                        countDownLatch.countDown();
                        continue;
                    }
                    // Skips Glide's disk cache, so each load decodes from the file itself.
                    RequestBuilder<Bitmap> into = com.bumptech.glide.Glide.with(getContext())
                            .asBitmap()
                            .load(resolvePath(entity))
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    into.into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            bitmapCache.put(resolvePath(entity), resource);
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable placeholder) {
                            super.onLoadFailed(placeholder);
                            countDownLatch.countDown();
                        }
                    });
                }
                try {
                    // Blocks only this background thread. If interrupted, it prints the trace and
                    // still posts finish, even if some loads are still pending.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainHandler.getInstance().postOnMain(finish);
            }
        });
    }

    /**
     * Runs on every setEntities call, so the paints are rebuilt each time.
     */
    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getContext().getColor(com.douchuangzuo.ttcreate.R.color.primaryColor));
        strokeWidth = DensityUtils.dpToPx(getContext(), 3.0F);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    // Places the entities end to end, scaled to the given width (vertical) or height (horizontal).
    private Size layoutEntities(List<PuzzleLongEntity> entities, float parentWidth, float parentHeight) {
        // First pass: each cached entity's source rect becomes its full bitmap bounds. Entities
        // with no cached bitmap keep their previous originRect and are skipped below if it is
        // null.
        for (PuzzleLongEntity puzzleLongEntity : entities) {
            Bitmap bitmap = bitmapCache.get(resolvePath(puzzleLongEntity));
            if (bitmap == null) continue;
            Rect rect = new Rect();
            rect.left = rect.top = 0;
            rect.right = bitmap.getWidth();
            rect.bottom = bitmap.getHeight();
            puzzleLongEntity.originRect = rect;
        }
        float offsetDest = 0;
        float offsetDestH = 0;
        // Second pass: k scales each image to the fixed side, and the scaled offset shifts it back
        // over the previous image. Example, vertical: parentWidth 600 and a 1200x800 bitmap give k
        // = 0.5 and a height of 400. With offsetY -200, top = offsetDest - 100, and offsetDest
        // grows by 400 - 100 = 300.
        for (int i = 0; i < entities.size(); i++) {
            PuzzleLongEntity entity = entities.get(i);
            if (entity.originRect == null) continue;
            if (orientation != LinearLayout.HORIZONTAL) {
                float k = parentWidth / entity.originRect.width();
                entity.distRect = new RectF(
                        entity.originRect.left,
                        offsetDest + entity.offsetY * k,
                        entity.originRect.left + parentWidth,
                        offsetDest + entity.offsetY * k + entity.originRect.height() * k);
                offsetDest += entity.originRect.height() * k + entity.offsetY * k;
            } else {
                float k = parentHeight / entity.originRect.height();
                entity.distRect = new RectF(
                        entity.offsetX * k + offsetDestH,
                        entity.originRect.top,
                        offsetDestH + entity.offsetX * k + entity.originRect.width() * k,
                        entity.originRect.top + parentHeight);
                offsetDestH = offsetDestH + entity.originRect.width() * k + entity.offsetX * k;
            }
        }
        // The running offset becomes the strip's length along the layout axis; the float sizes are
        // truncated to int.
        if (orientation != LinearLayout.HORIZONTAL) {
            return new Size((int)parentWidth, (int) offsetDest);
        } else {
            return new Size((int) offsetDestH, (int) parentHeight);
        }
    }

    /**
     * Returns null when there are no entities or the first entity's bitmap is not cached. The
     * fixed side is the larger of 1280 and the first bitmap's width (vertical) or height
     * (horizontal). All drawing happens on the caller's thread into a full ARGB_8888 bitmap.
     */
    public Bitmap composeBitmap() {
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        Bitmap bitmapDest = null;
        // Lays out copies of the entities at the output size, so the board keeps its own rects.
        List<PuzzleLongEntity> entities = new ArrayList<>();
        for (PuzzleLongEntity shown : this.entities) {
            PuzzleLongEntity entity = new PuzzleLongEntity();
            entity.filePath = shown.filePath;
            entity.cropPath = shown.cropPath;
            entity.flipX = shown.flipX;
            entity.flipY = shown.flipY;
            entity.offsetX = shown.offsetX;
            entity.offsetY = shown.offsetY;
            // Offsets are copied in source pixels, so layoutEntities rescales them by k to the
            // output size. The shared originRect is replaced with a new Rect for every cached
            // entity.
            entity.originRect = shown.originRect;
            entities.add(entity);
        }
        int width = 1280;
        int height = 1280;
        {
            PuzzleLongEntity puzzleLongEntity = entities.get(0);
            Bitmap bitmap = bitmapCache.get(resolvePath(puzzleLongEntity));
            if (bitmap == null) return null;
            width = Math.max(bitmap.getWidth(), width);
            height = Math.max(bitmap.getHeight(), height);
        }
        Size size = layoutEntities(entities, width, height);
        bitmapDest = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapDest);
        // Drawn from last to first, so where images overlap the earlier entity ends up on top;
        // onDraw uses the same order.
        for (int i = entities.size() - 1; i >= 0; i--) {
            PuzzleLongEntity puzzleLongEntity = entities.get(i);
            Bitmap bitmap = bitmapCache.get(resolvePath(puzzleLongEntity));
            if (bitmap == null) continue;
            canvas.drawBitmap(flipBitmap(bitmap, puzzleLongEntity.flipX, puzzleLongEntity.flipY), puzzleLongEntity.originRect, puzzleLongEntity.distRect, bitmapPaint);
        }
        return bitmapDest;
    }

    public float getOffsetPercent() {
        return offsetPercent;
    }

    /**
     * 100 means no overlap. setOffsetPercent clamps values above 100 but not below.
     */
    private float offsetPercent = 100f;

    public void setEntities(@NonNull List<PuzzleLongEntity> entities, int orientation) {
        this.entities = entities;
        this.orientation = orientation;
        initPaints();
        // The layout request runs once every load has finished, and the resulting onMeasure fills
        // in the destination rects.
        loadBitmapsThen(this::requestLayout);
    }

    /**
     * Each entity after the first gets an offset of its source size times (percent / 100 - 1).
     * Example: at 80 with a source height of 1000, offsetY = -200, pulling it 200 source pixels
     * into the previous image. The first entity is never shifted. Entities with no source rect yet
     * are skipped.
     */
    public void setOffsetPercent(float offsetPercent) {
        this.offsetPercent = offsetPercent;
        if (offsetPercent > 100f) {
            this.offsetPercent = 100f;
        }
        if (entities.isEmpty()) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            PuzzleLongEntity entity = entities.get(i);
            if (entity.originRect == null) continue;
            if (i != 0) {
                if (orientation == LinearLayout.HORIZONTAL) {
                    entity.offsetX = entity.originRect.width() * (this.offsetPercent / 100f - 1);
                } else {
                    entity.offsetY = entity.originRect.height() * (this.offsetPercent / 100f - 1);
                }
            }
        }
        requestLayout();
        postInvalidate();
    }

    /**
     * Removal affects every view sharing the cache. This view draws nothing for that entity until
     * a later setEntities loads it again.
     */
    public void evictBitmap(PuzzleLongEntity entity) {
        if (entity == null) return;
        bitmapCache.remove(resolvePath(entity));
    }

    /**
     * Selected entities get a border inset by half the stroke width so the stroke stays inside
     * distRect.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entities == null) return;
        for (int i = entities.size() - 1; i >= 0; i--) {
            PuzzleLongEntity puzzleLongEntity = entities.get(i);
            Bitmap bitmap = bitmapCache.get(resolvePath(puzzleLongEntity));
            if (bitmap == null || puzzleLongEntity.distRect == null) continue; // loaded, not yet laid out
            canvas.drawBitmap(flipBitmap(bitmap, puzzleLongEntity.flipX, puzzleLongEntity.flipY), puzzleLongEntity.originRect, puzzleLongEntity.distRect, bitmapPaint);
        }
        for (PuzzleLongEntity entity : entities) {
            if (entity.selected) {
                float left = entity.distRect.left + strokeWidth / 2;
                float top = entity.distRect.top + strokeWidth / 2;
                float right = entity.distRect.right - strokeWidth / 2;
                float bottom = entity.distRect.bottom - strokeWidth / 2;
                canvas.drawRect(left, top, right, bottom, borderPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the default measurement until it has entities and any view has cached a bitmap.
        if (entities == null || bitmapCache.size() <= 0) {
            return;
        }
        float maxHeight = ScreenUtils.getScreenHeight(getContext()) * 0.6f;
        float maxWidth = ScreenUtils.getScreenWidth(getContext()) * 0.6f;
        Size size = layoutEntities(entities, maxWidth, maxHeight);
        int finalWidth = size.getWidth();
        int finalHeight = size.getHeight();
        setMeasuredDimension(finalWidth, finalHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                selectAtTouchPoint();
                break;
            case MotionEvent.ACTION_DOWN:
                touchPoint = new PointF(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            default:
                break;
        }
        return true;
    }

    /**
     * May be null; selection changes are then applied without notification.
     */
    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * onEntitySelected fires when a tap selects an entity, and onEntityUnselected when a tap lands
     * on the entity already selected.
     */
    public interface SelectionCallback {
        void onEntitySelected(PuzzleLongEntity entity);
        void onEntityUnselected(PuzzleLongEntity entity);
    }
}
