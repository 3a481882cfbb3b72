/*
 * A padded relative layout for one puzzle tile that the user can drag with one finger and scale
 * and rotate with two. It draws a border around the content area, inset by the padding.
 * setViewSize makes the layout params the content size plus padding on each side, and onMeasure
 * uses that size so the height is not clamped. When canMove is false, a touch inside the bounds
 * only reports onTap. Otherwise handleTouch keeps gesture state across events: touchMode, the last
 * raw position, and the summed translation, scale and rotation. It applies these as view
 * properties and reports each change to whichever callbacks are set.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.view.DragLayout;
import com.aldatro.video.widget.JYVideoRelativeLayout;

import log.Logger;
import display.DensityUtils;

public class PuzzleAdjustImgView extends JYVideoRelativeLayout {


    private Size viewSize;
    /**
     * 是否显示边框
     */
    private boolean showBorder = true;
    /**
     * Set to 500 in init.
     */
    private int maxSize;
    /**
     * 边框画笔
     */
    private Paint borderPaint;
    /**
     * The minimum sizes are whole multiples of this unit: 3 units wide and 2 units high.
     */
    private int baseUnit = 60;
    private int minHeight = 120;
    private int minWidth = 180;
    private Paint linePaint;
    private float baseScale = 1f;
    private boolean bubble = false;
    private DragLayout.MoveTouchListener onMoveLayoutTouchListener;
    private TransformCallback onTransformCallback;
    private DragLayout.ScaleCallback onScaleCallback;//缩放回调
    private DragLayout.TranslationCallback onTranslationCallback;//位移回调

    private Rect touchRect;
    private Rect borderRect;
    private Rect drawRect;

    public PuzzleAdjustImgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PuzzleAdjustImgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the size in the low 30 bits, so Integer.MAX_VALUE >> 2 is a very large
        // size that still fits beside the mode bits.
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // If the offered height is smaller than the content height set by setViewSize, the view is
        // measured AT_MOST with the large size instead. Example: viewSize height 400 and a parent
        // offer of 300 use the large spec. With no viewSize set, the large spec is always used.
        if (viewSize != null && height >= viewSize.getHeight()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, maxHeightSpec);
        }
    }

    public void setOnTransformCallback(TransformCallback onTransformCallback) {
        this.onTransformCallback = onTransformCallback;
    }

    public interface TransformCallback {

        void onTransform(float scale, float angle);

        void onDrag(float x, float y);

        void onTap();

        void onTransformEnd();

    }

    public void setBorder(boolean border) {
        showBorder = border;
        postInvalidate();
    }

    public void setBubble(boolean bubble) {
        this.bubble = bubble;
    }

    public DragLayout.ScaleCallback getOnScaleCallback() {
        return onScaleCallback;
    }

    public void setOnScaleCallback(DragLayout.ScaleCallback onScaleCallback) {
        this.onScaleCallback = onScaleCallback;
    }

    public void setOnTranslationCallback(DragLayout.TranslationCallback onTranslationCallback) {
        this.onTranslationCallback = onTranslationCallback;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        // The value is clamped to at least 3 * baseUnit. Example: setMinWidth(100) stores 180.
        if (minWidth < 3 * baseUnit) {
            this.minWidth = 3 * baseUnit;
        }
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        // The value is clamped to at least 2 * baseUnit. Example: setMinHeight(50) stores 120.
        if (minHeight < 2 * baseUnit) {
            this.minHeight = 2 * baseUnit;
        }
    }

    private boolean canMove = false;

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public DragLayout.MoveTouchListener getOnMoveLayoutTouchListener() {
        return onMoveLayoutTouchListener;
    }

    public void setOnMoveLayoutTouchListener(DragLayout.MoveTouchListener onMoveLayoutTouchListener) {
        this.onMoveLayoutTouchListener = onMoveLayoutTouchListener;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }


    private int padding = 0;

    private void init(Context context) {
        // 10dp of padding on every side leaves room for the border. setViewSize adds twice this to
        // each dimension, and onDraw insets the border by it.
        padding = DensityUtils.dpToPx(getContext(), 10);
        setPaddingLeft(padding);
        setPaddingTop(padding);
        setPaddingRight(padding);
        setPaddingBottom(padding);

        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(5f);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        borderRect = new Rect();
        touchRect = new Rect();
        drawRect = new Rect();

        maxSize = 500;
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.primaryColor));
        borderPaint.setAntiAlias(true);

    }

    private int lastOffsetX = 0, lastOffsetY = 0;

    public boolean isTouchInside(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The test rectangle spans the whole view, padding included. Rect.contains counts the left
        // and top edges as inside and the right and bottom edges as outside.
        touchRect.set(0, 0, getWidth(), getHeight());

        return touchRect.contains((int) x, (int) y);
    }

    @Override
    public void setViewSize(final Size size) {
        // viewSize is stored before the cast. If the layout params are missing or are not
        // RelativeLayout params, the error is only logged, but onMeasure still uses the new size.
        try {
            viewSize = size;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            // Example: 300x200 content with 30px padding (10dp at 3x density) gives params of
            // 360x260.
            layoutParams.width = size.getWidth() + padding * 2;
            layoutParams.height = size.getHeight() + padding * 2;
            setLayoutParams(layoutParams);
        } catch (Exception e) {
            Logger.error("MoveLinearLayout", e);
        }
    }

    /**
     * Mode 2 is entered when a second finger goes down. Lifting any finger goes back to 0.
     */
    private int touchMode = 0; // 0 no touch, 1 touch down, 2 group more touch down
    private boolean isClick, selected = false;
    private float lastRawX, lastRawY;
    private float translateX, translateY;
    private float initialDistance;
    private float initialAngle;
    private float rotation;
    private boolean moved = false;
    //缩放状态值，等于1是原始状态，大于1放大，小于1缩小
    private float scale = 1f;
    private long downTime;
    private int oriWidth, oriHeight;

    public int getOriHeight() {
        return oriHeight;
    }

    public void setOriHeight(int oriHeight) {
        this.oriHeight = oriHeight;
    }

    public int getOriWidth() {
        return oriWidth;
    }

    public void setOriWidth(int oriWidth) {
        this.oriWidth = oriWidth;
    }

    private void handleTouch(MotionEvent event) {
        // Masking removes the pointer index, so a second finger's down and up events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchMode = 1;
                // Raw screen coordinates are used because the view itself moves while dragging,
                // which would shift view-relative coordinates.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                isClick = true;
                downTime = System.currentTimeMillis();
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchMode = 2;
                isClick = false;
                // The starting spread and angle between the two fingers are the baseline for the
                // first two-finger move.
                initialDistance = distanceOf(event);
                initialAngle = angleOf(event);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // A move of more than 10px on either axis since the last recorded position stops
                // the gesture from counting as a click.
                if (Math.abs(event.getRawX() - lastRawX) > 10 || Math.abs(event.getRawY() - lastRawY) > 10) {
                    isClick = false;
                }
                if (touchMode == 1) {
                    // Each move adds the raw delta to the total. Example: lastRawX 100 and getRawX
                    // 130 add 30 to translateX.
                    translateX = translateX + event.getRawX() - lastRawX;
                    translateY = translateY + event.getRawY() - lastRawY;
                    this.setTranslationX(translateX);
                    this.setTranslationY(translateY);
                    if (onTranslationCallback != null) {
                        onTranslationCallback.onTranslate(translateX, translateY);
                    }
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    if (onTransformCallback != null) {
                        onTransformCallback.onDrag(translateX, translateY);
                    }
                } else if (touchMode == 2) {
                    // Two fingers at the same point give zero spread. Returning here avoids
                    // dividing by zero, but it also skips the rotation update and the move
                    // listener for this event.
                    if (initialDistance == 0){
                        return;
                    }
                    // Each move multiplies scale by current spread over the spread at the
                    // previous event. Example: 150/100 takes scale 1 to 1.5.
                    scale = scale * distanceOf(event) / initialDistance;
                    initialDistance = distanceOf(event);
                    isClick = false;
                    setScaleSize(scale);
                    if (onScaleCallback != null) {
                        onScaleCallback.onScale(scale);
                    }
                    // Rotation builds up from the change in finger angle since the last event.
                    // Example: 350 + 20 = 370, which is then brought back to 10.
                    rotation = rotation + angleOf(event) - initialAngle;
                    initialAngle = angleOf(event);
                    if (rotation > 360) {
                        rotation -= 360;
                    }
                    if (rotation < -360) {
                        rotation += 360;
                    }
                    this.setRotation(rotation);
                    if (onTransformCallback != null) {
                        onTransformCallback.onTransform(scale, rotation);
                    }
                }
                // This listener gets every MOVE in every mode, including mode 0, which is left
                // when one of two fingers lifts.
                if (onMoveLayoutTouchListener != null) {
                    onMoveLayoutTouchListener.onMove(event, rotation);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            // Lifting just one of two fingers also ends the gesture. The remaining finger then
            // does nothing until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP: {
                touchMode = 0;
                isClick = false;
                if (onTransformCallback != null) {
                    onTransformCallback.onTransformEnd();
                }
            }
            break;
        }
    }

    private void setScaleSize(float size) {
        // The same factor is applied on both axes, so the tile keeps its aspect ratio.
        this.setScaleX(size);
        this.setScaleY(size);
        this.postInvalidate();
    }

    //计算角度
    private float angleOf(MotionEvent event) {
        // Reads pointers 0 and 1, so it is only called when two fingers are down. atan2 returns
        // between -180 and 180 degrees after conversion.
        final double deltaX = (event.getX(0) - event.getX(1));
        final double deltaY = (event.getY(0) - event.getY(1));
        final double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    //两指的长度
    private float distanceOf(MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When movement is off, a touch inside the bounds only reports a tap and is consumed. A
        // touch outside returns false, so the event can go to views below.
        if (!canMove) {
            if (this.isTouchInside(event)) {
                if (onTransformCallback != null) {
                    onTransformCallback.onTap();
                }
                return true;
            }
            return false;
        }
        // Returning true keeps the rest of the gesture, moves and ups, coming to this view.
        handleTouch(event);
        return true;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving and restoring the canvas keeps the draw filter from affecting later drawing.
        canvas.save();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The stroke is divided by the current scale so the border looks about 4px on screen.
        // Example: at scale 2 a 2px stroke is drawn and shows as 4px.
        borderPaint.setStrokeWidth(4 / getScaleX());
        // The border follows the content area, inset from every edge by the padding.
        drawRect.set(padding, padding, getWidth() - padding, getHeight() - padding);
        if (showBorder) {
            canvas.drawRect(drawRect, borderPaint);
        }
        canvas.restore();
    }

    private int[] getLocation() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Adds half the size to the top-left screen position to give the center. Example: left 100
        // with width 200 gives 200.
        location[0] = (int) (location[0] + getWidth() / 2f);
        location[1] = (int) (location[1] + getHeight() / 2f);
        return location;
    }
}
