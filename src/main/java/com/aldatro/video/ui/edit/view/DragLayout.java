/*
 * Turns a sticker-style overlay into something the user can drag, pinch-scale, rotate and
 * long-press, with corner and edge handles for delete, edit, rotate and one-axis scaling. When
 * canMove is set, touches on the layout itself move, scale and rotate the view directly and report
 * each change through the listeners; otherwise a touch inside touchRect only reports onSelected.
 * The handles never change the view themselves: they turn raw screen drags into scale or angle
 * steps and pass them to TransformCallback, which applies them. The translation, scale and
 * rotation values live in fields that persist across gestures, so each gesture continues from
 * where the last one ended.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.widget.JYVideoRelativeLayout;

import util.MainHandler;

import log.Logger;

import display.DensityUtils;

/**
 * Child handles are placed by RelativeLayout rules inside the padding, so they sit on the border
 * drawn in onDraw rather than over the content area.
 */
public class DragLayout extends JYVideoRelativeLayout {
    /**
     * Gesture state: 0 means no active gesture, 1 a one-finger drag, 2 a two-finger pinch and
     * rotate.
     */
    private int touchMode;
    /**
     * Raw screen coordinates of the previous drag event, so each MOVE adds only the distance since
     * the last event.
     */
    private float lastTouchX, lastTouchY;
    private MoveTouchListener moveTouchListener;
    /**
     * Read in onDraw to decide whether the rectangle is drawn; setBorder changes it.
     */
    private boolean borderVisible = true;
    private ImageView rotateView, deleteView, editView, verticalScaleView, horizontalScaleView;
    private float baseScale = 1F;
    /**
     * Starts empty, and isTouchInRect tests against it in view-local coordinates.
     */
    private Rect touchRect;
    private Rect borderRect;
    private Paint borderPaint;
    private Size viewSize;
    private Bitmap deleteBitmap, rotateBitmap, batchEditBitmap;
    private Rect deleteRect;
    /**
     * The floor for setMinHeight and setMinWidth, which clamp to twice and three times this value.
     */
    private int minSize = 60;
    private int minHeight = minSize * 2;
    private int minWidth = minSize * 3;
    private int handleRadius = 60;
    private int maxHeight;
    private int maxWidth;
    private boolean bubble = false;
    /**
     * Set to 10dp in initView; it is applied on every side, added twice to each dimension in
     * setViewSize and onMeasure, and used as the border inset.
     */
    private int padding = 0;
    /**
     * 是否可以移动
     */
    private boolean canMove = false;

    private int extraOffset = 0;
    private int offset = 0;
    private int pendingState = 0;

    private ScaleCallback scaleCallback;

    private int oriHeight;
    private int oriWidth;
    /**
     * Running totals that persist across gestures: rotation and the translations accumulate, and
     * initialAngle and initialDistance are reset on each MOVE to the latest two-finger values.
     */
    private float rotation, initialAngle, initialDistance, translateX, translateY;
    private TranslationCallback translationCallback;
    private GestureCallback gestureCallback;
    private String editBg, localPath, urlPath, bitmapKey;
    private int localId;
    private int imgType;
    private int identity = 0;
    private long pressTime;
    /**
     * True from ACTION_DOWN until the finger moves more than 10px, a second finger lands or the
     * gesture ends; the delayed long-press runnable checks it.
     */
    private boolean longPressPending;


    public DragLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DragLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared setup for both constructors: padding, paints, decoded bitmaps, then the child handle
     * views.
     */
    private void initView(Context context) {
        padding = DensityUtils.dpToPx(getContext(), 10);
        setPaddingLeft(padding);
        setPaddingTop(padding);
        setPaddingRight(padding);
        setPaddingBottom(padding);
        // Converted from dp so the value scales with screen density; the earlier 60 is replaced
        // here.
        handleRadius = DensityUtils.dpToPx(getContext(), 7);
        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(5);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Decoded once per instance from drawable resources.
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_delete2);
        rotateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_rotate2);
        batchEditBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_batch_edit);
        deleteRect = new Rect();
        touchRect = new Rect();
        borderRect = new Rect();
        // Both limits get the same fixed pixel value.
        maxWidth = maxHeight = 500;
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.white));
        borderPaint.setAntiAlias(true);
        initEditButton();
    }

    /**
     * Adds the handle children in order: edit at top-end, delete at top-start, the two scale
     * handles (hidden at once), then rotate at bottom-end. Each corner handle is 20dp, drawn at
     * 80% scale.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initEditButton() {
        editView = new ImageView(getContext());
        editView.setImageResource(R.drawable.btn_stencil_text_edit);
        int size = DensityUtils.dpToPx(getContext(), 20);
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        addView(editView, lp);
        editView.setScaleX(.8f);
        editView.setScaleY(.8f);
        // Edit taps go out only through TransformCallback.onEdit; nothing changes locally.
        editView.setOnClickListener(this::onEditClick);
        deleteView = new ImageView(getContext());
        deleteView.setImageResource(R.drawable.sticker_delete2);
        LayoutParams lps = new LayoutParams(size, size);
        lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lps.addRule(RelativeLayout.ALIGN_PARENT_START);
        addView(deleteView, lps);
        deleteView.setScaleX(.8f);
        deleteView.setScaleY(.8f);
        deleteView.setOnClickListener(this::onDeleteClick);
        initScaleHandles();
        // The scale handles start hidden, and only showScaleHandles makes them visible.
        hideScaleHandles();

        rotateView = new ImageView(getContext());
        rotateView.setImageResource(R.drawable.sticker_rotate2);
        LayoutParams lpr = new LayoutParams(size, size);
        lpr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpr.addRule(RelativeLayout.ALIGN_PARENT_END);
        addView(rotateView, lpr);
        rotateView.setScaleX(.8f);
        rotateView.setScaleY(.8f);
        //旋转监听：
        rotateView.setOnTouchListener(new OnTouchListener() {

            // Per-gesture points in raw screen coordinates: the layout's centre, the previous
            // finger position and the current one.
            private PointF mStartPoint = new PointF();
            private PointF mCurrentPoint = new PointF();
            private PointF mLastPoint = new PointF();

            private double calculateDistance(PointF point1, PointF point2) {
                double dx = point2.x - point1.x;
                double dy = point2.y - point1.y;
                return Math.sqrt(dx * dx + dy * dy);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAction() is not masked, which works because this handle only follows one
                // pointer.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The centre is captured once at DOWN, so the pivot stays fixed for the
                        // whole drag even if the callback moves the layout.
                        int[] mCenterLocation = getLocation();
                        mStartPoint.set(mCenterLocation[0], mCenterLocation[1]);
                        mLastPoint.set(event.getRawX(), event.getRawY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurrentPoint.set(event.getRawX(), event.getRawY());
                        // Law of cosines on the triangle centre, last and current: the cosine of
                        // the angle at the centre is the angle swept since the last event. Example
                        // with centre (0,0), last (100,0) and current (0,100): sides 100, 100 and
                        // 141.4 give cosB = 0, which is 90 degrees.
                        double lastToStart = calculateDistance(mStartPoint, mLastPoint);
                        double currentToStart = calculateDistance(mStartPoint, mCurrentPoint);
                        double currentToLast = calculateDistance(mLastPoint, mCurrentPoint);
                        double cosB = (lastToStart * lastToStart + currentToStart * currentToStart
                                - currentToLast * currentToLast) / (2 * lastToStart * currentToStart);
                        // The ratio of the finger's distances from the centre; in the example
                        // above both are 100, so the scale step is 1.
                        double matrixScale = currentToStart / lastToStart;
                        // Rounding can push cosB just above 1, and acos would then return NaN;
                        // clamping gives 0 degrees instead.
                        if (cosB >= 1) {
                            cosB = 1F;
                        }
                        float matrixDegrees = (float) toDegrees(Math.acos(cosB));
                        PointF v1, v2;
                        v1 = new PointF(mLastPoint.x - mStartPoint.x, mLastPoint.y - mStartPoint.y);
                        v2 = new PointF(mCurrentPoint.x - mStartPoint.x, mCurrentPoint.y - mStartPoint.y);
                        // The cross product's sign gives the turn direction, which acos alone
                        // cannot. In the example it is 100*100 - 0*0 = 10000 > 0, so the angle
                        // becomes -90.
                        float dir = v1.x * v2.y - v1.y * v2.x;
                        if (dir > 0) {
                            matrixDegrees = -matrixDegrees;
                        }
                        // The last point advances each event, so every callback carries only the
                        // step since the previous event, not the total since DOWN.
                        mLastPoint.set(event.getRawX(), event.getRawY());
                        // Half of the computed angle is reported, so the example reaches the
                        // callback as scale 1 and rotation -45.
                        if (transformCallback != null)
                            transformCallback.onTransform((float) matrixScale, matrixDegrees / 2);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (transformCallback != null)
                            transformCallback.onTouchEnd();
                        break;
                }
                // The event is always consumed, so drags on the handle never reach DragLayout's
                // own onTouchEvent.
                return true;
            }

            // Radians to degrees by hand, the same result as Math.toDegrees.
            public double toDegrees(double v) {
                return v * 180 / Math.PI;
            }

        });
    }

    /**
     * 返回中心坐标x,y
     */
    private int[] getLocation() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // getLocationOnScreen gives the top-left corner, so half the unscaled width and height are
        // added to get the centre, truncated to int.
        location[0] = (int) (location[0] + getWidth() / 2f);
        location[1] = (int) (location[1] + getHeight() / 2f);
        return location;
    }

    /**
     * Delete taps are reported through onSelected; there is no separate delete callback in
     * TransformCallback.
     */
    private void onDeleteClick(View view) {
        if (transformCallback != null)
            transformCallback.onSelected();
    }

    private void initScaleHandles() {
        initHorizontalScaleHandle();
        initVerticalScaleHandle();
    }

    /**
     * A thin handle on the end edge, 12dp by 30dp (0.4 of 30dp), centred vertically, that turns
     * horizontal drags into an X-only scale step.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initHorizontalScaleHandle() {
        int maxSize = DensityUtils.dpToPx(getContext(), 30);
        horizontalScaleView = new ImageView(getContext());
        horizontalScaleView.setImageResource(R.drawable.ic_line_scale);
        LayoutParams lp = new LayoutParams((int) (maxSize * .4), maxSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(horizontalScaleView, lp);
        horizontalScaleView.setOnTouchListener(new OnTouchListener() {

            private PointF mStartPoint = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartPoint.set(event.getRawX(), event.getRawY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw X distance since the previous event, positive when dragging toward
                        // the right.
                        float moveWidth = event.getRawX() - mStartPoint.x;
                        if (transformCallback != null) {
                            // The step is 1 plus or minus the drag as a fraction of the layout
                            // width. With width 200, a 20px move right gives 1.1 and a 20px move
                            // left gives 0.9; the Y factor stays 1.
                            if (moveWidth > 0) {
                                transformCallback.onScaleChange(Math.abs(moveWidth / getWidth()) + 1, 1);
                            } else {
                                transformCallback.onScaleChange(1 - Math.abs(moveWidth / getWidth()), 1);
                            }
                        }
                        // The start point is reset every event, so each call carries an
                        // incremental factor that the receiver multiplies in.
                        mStartPoint.set(event.getRawX(), event.getRawY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (transformCallback != null)
                            transformCallback.onTouchEnd();
                        break;
                }
                return true;
            }

        });
    }

    /**
     * A handle on the bottom edge, centred horizontally and with its image turned 90 degrees, that
     * turns vertical drags into a Y-only scale step.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initVerticalScaleHandle() {
        int maxSize = DensityUtils.dpToPx(getContext(), 30);
        verticalScaleView = new ImageView(getContext());
        verticalScaleView.setImageResource(R.drawable.ic_line_scale);
        verticalScaleView.setRotation(90);
        LayoutParams lp = new LayoutParams(maxSize, (int) (maxSize * .4));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(verticalScaleView, lp);
        verticalScaleView.setOnTouchListener(new OnTouchListener() {

            private PointF mStartPoint = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartPoint.set(event.getRawX(), event.getRawY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw Y distance since the previous event, positive when dragging
                        // downward.
                        float moveHeight = event.getRawY() - mStartPoint.y;
                        if (transformCallback != null) {
                            if (moveHeight > 0) {
                                // Divides by getWidth() as the horizontal handle does, so with
                                // width 200 a 20px move down gives a Y step of 1.1; the X factor
                                // stays 1.
                                transformCallback.onScaleChange(1, Math.abs(moveHeight / getWidth()) + 1);
                            } else {
                                transformCallback.onScaleChange(1, 1 - Math.abs(moveHeight / getWidth()));
                            }
                        }
                        mStartPoint.set(event.getRawX(), event.getRawY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (transformCallback != null)
                            transformCallback.onTouchEnd();
                        break;
                }
                return true;
            }

        });

    }

    private void onEditClick(View view) {
        if (transformCallback != null)
            transformCallback.onEdit();
    }

    /**
     * The angle of the line from pointer 1 to pointer 0, from atan2, in degrees between -180 and
     * 180. Only the difference between two calls is used.
     */
    private float getRotationAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Straight-line distance between the first two pointers in view-local coordinates; the pinch
     * scale uses the ratio of two such values.
     */
    private float getPointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Scales both axes by the same factor; postInvalidate schedules the redraw on the UI thread.
     */
    private void setScaleSize(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        postInvalidate();
    }

    /**
     * Receives every MOVE that reaches the end of handleMultiTouch, with the rotation total at
     * that time.
     */
    public interface MoveTouchListener {
        void onMove(MotionEvent event, float rotation);
    }

    public interface ScaleCallback {
        void onScale(float scale);
    }

    /**
     * onTouchAction gets the raw action on DOWN and on every gesture end; onRotation gets the
     * running rotation total in degrees.
     */
    public interface GestureCallback {
        void onTouchAction(View v, int action);

        void onLongClick(View v);

        void onRotation(float datle);
    }

    /**
     * onTransform carries the running scale and rotation from a pinch, but only per-event steps
     * from the rotate handle. onScaleChange carries per-axis steps from the scale handles, and
     * onTouchEnd fires when any of these gestures ends.
     */
    public interface TransformCallback {
        void onTransform(float scale, float rotation);

        void onDrag(float translateX, float translateY);

        void onScaleChange(float scale1, float scale2);

        void onSelected();

        void onTouchEnd();

        void onEdit();
    }

    /**
     * Called with the accumulated translation on each one-finger drag step.
     */
    public interface TranslationCallback {
        void onTranslate(float x, float y);
    }

    /**
     * Stores the content size, then widens the layout params by the padding on each side; a 100x50
     * size with 10px padding becomes 120x70.
     */
    @Override
    public void setViewSize(Size size) {
        try {
            // Set before the params are touched, so onMeasure still uses the size even when the
            // try block fails and the error is only logged.
            viewSize = size;
            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            layoutParams.width = size.getWidth() + padding * 2;
            layoutParams.height = size.getHeight() + padding * 2;
            setLayoutParams(layoutParams);
        } catch (Exception e) {
            Logger.error("MoveLinearLayout", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fallback height spec is AT_MOST with bound 0x1FFFFFFF, used whenever no size has
        // been set.
        int maxHeightSpec = MeasureSpec.makeMeasureSpec(0x1FFFFFFF, MeasureSpec.AT_MOST);
        if (viewSize != null) {
            // Measured at its set size, which may pass the parent's (a picture that fills the preview, plus the
            // padding): the border then lies around the picture.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewSize.getWidth() + padding * 2, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewSize.getHeight() + padding * 2, MeasureSpec.EXACTLY);
        }
        // Once viewSize is set, the height spec equals its height plus twice the padding, so this
        // test passes and the exact specs are used. Without a size the incoming width spec is kept
        // and the height gets the large AT_MOST bound.
        if (viewSize != null && MeasureSpec.getSize(heightMeasureSpec) >= viewSize.getHeight()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, maxHeightSpec);
        }
    }

    /**
     * Toggles only the delete and rotate handles; the edit and scale handles have their own show
     * and hide methods.
     */
    public void setControlsVisible(boolean visible) {
        if (deleteView != null) {
            deleteView.setVisibility(visible ? VISIBLE : GONE);
        }
        if (rotateView != null) {
            rotateView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private Paint strokePaint;

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The draw filter turns on anti-aliasing and bitmap filtering for this canvas; save and
        // restore limit it to the border drawing.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));//抗锯齿
        // Dividing by scaleX keeps the border about 4px on screen: at scale 2 a 2px stroke is
        // drawn and the view's scale doubles it back.
        borderPaint.setStrokeWidth(4f / getScaleX());
        // The border is inset by the padding, so it frames the content area and runs through the
        // handles sitting in the padding.
        borderRect.set(padding, padding, getWidth() - padding, getHeight() - padding);
        if (borderVisible)
            canvas.drawRect(borderRect, borderPaint);
        canvas.restore();
    }

    private float currentScale = 1F;
    private boolean locked = false;
    private boolean scaling = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With canMove set, every event is consumed and handled as a drag, pinch or long press.
        // Otherwise only touches inside touchRect are consumed, as a selection.
        if (canMove) {
            handleMultiTouch(event);//旋转和平移的
            return true;
        } else {
            if (isTouchInRect(event)) {
                if (transformCallback != null)
                    transformCallback.onSelected();//转换回调方法
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Assumes a DOWN came first: MOVE uses the lastTouch fields and the pinch baselines that DOWN
     * and POINTER_DOWN set.
     */
    private void handleMultiTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (gestureCallback != null)
                    gestureCallback.onTouchAction(this, event.getAction());
                //单点触摸
                touchMode = 1;//触摸模式为 单点触摸
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();//获取触摸 点x y
                longPressPending = true;
                pressTime = System.currentTimeMillis();//按下时间
                // The long press is a delayed runnable rather than a timer check; it fires after
                // 1000ms only if nothing has cleared longPressPending by then.
                MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (longPressPending) {
                            if (gestureCallback != null) {
                                gestureCallback.onLongClick(DragLayout.this);//长按
                            }
                        }
                    }
                }, 1000L);
                break;
            // A second finger switches to pinch mode, cancels the long press and records the
            // baseline distance and angle that MOVE compares against.
            case MotionEvent.ACTION_POINTER_DOWN:
                //多点触摸
                touchMode = 2;//多点触摸
                longPressPending = false;
                initialDistance = getPointerDistance(event);
                initialAngle = getRotationAngle(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture, including one finger of a pinch, so the
                // remaining finger does not drag until a new DOWN.
                touchMode = 0;
                longPressPending = false;
                if (gestureCallback != null)
                    gestureCallback.onTouchAction(this, event.getAction());
                if (transformCallback != null)
                    transformCallback.onTouchEnd();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move of more than 10px on either axis since the last recorded point cancels
                // the pending long press.
                if (Math.abs(event.getRawX() - lastTouchX) > 10 || Math.abs(event.getRawY() - lastTouchY) > 10)
                    longPressPending = false;
                if (touchMode == 1) {
                    //单点触摸
                    translateX = translateX + event.getRawX() - lastTouchX;
                    translateY = translateY + event.getRawY() - lastTouchY;//相减 移动的距离
                    setTranslationX(translateX);
                    setTranslationY(translateY);
                    if (translationCallback != null) {
                        translationCallback.onTranslate(translateX, translateY);//回调
                    }
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    if (transformCallback != null)
                        transformCallback.onDrag(translateX, translateY);//回调
                } else if (touchMode == 2) {
                    // A zero baseline would divide by zero, so the event is dropped, and
                    // moveTouchListener is not called for it.
                    if (initialDistance == 0) return;//多点触摸
                    // Scale compounds per event: at scale 1, a finger distance going from 200 to
                    // 220 gives 1.1, and later events multiply onto that.
                    currentScale = currentScale * getPointerDistance(event) / initialDistance;
                    // The baseline moves to the current distance, so the next event measures only
                    // its own change.
                    initialDistance = getPointerDistance(event);
                    longPressPending = false;
                    setScaleSize(currentScale);//缩放大小
                    if (scaleCallback != null)
                        scaleCallback.onScale(currentScale);
                    // Rotation also accumulates per event from the change in pointer angle, and
                    // the baseline angle is updated after it.
                    rotation = rotation + getRotationAngle(event) - initialAngle;//角度= 旋转角度 + 获取角度 - 初始角度
                    initialAngle = getRotationAngle(event);
                    // Keeps the total within -360 to 360 by removing one full turn at a time; for
                    // example 370 becomes 10.
                    if (rotation > 360) {
                        //角度大于360 进行 -360度
                        rotation -= 360;
                    }
                    if (rotation < -360) {
                        rotation += 360;
                    }
                    setRotation(rotation);//设置角度
                    if (gestureCallback != null) {
                        gestureCallback.onRotation(rotation);
                    }
                    if (transformCallback != null)
                        transformCallback.onTransform(currentScale, rotation);//transformCallback 转换 onTransform 更改 角度
                }
                // Runs after every MOVE that gets this far, whatever the touch mode.
                if (moveTouchListener != null) {
                    moveTouchListener.onMove(event, rotation);//移动的监听
                }
                break;
        }
    }

    public void hideDeleteButton() {
        if (deleteView != null)
            deleteView.setVisibility(GONE);
    }

    public void showEditButton() {
        if (editView != null)
            editView.setVisibility(VISIBLE);
    }

    public void hideEditButton() {
        if (editView != null)
            editView.setVisibility(GONE);
    }

    /**
     * Takes effect on the next draw; nothing here forces a redraw.
     */
    public void setBorder(boolean border) {
        borderVisible = border;

    }

    /**
     * Uses the event's view-local coordinates, truncated to int, against touchRect.
     */
    public boolean isTouchInRect(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return touchRect.contains((int) x, (int) y);
    }

    /**
     * Shows both one-axis scale handles, which start hidden.
     */
    public void showScaleHandles() {
        if (horizontalScaleView != null)
            horizontalScaleView.setVisibility(VISIBLE);
        if (verticalScaleView != null)
            verticalScaleView.setVisibility(VISIBLE);
    }

    public void hideScaleHandles() {
        if (horizontalScaleView != null)
            horizontalScaleView.setVisibility(GONE);
        if (verticalScaleView != null)
            verticalScaleView.setVisibility(GONE);
    }

    public String getEditBg() {
        return editBg;
    }

    public int getIdentity() {
        return identity;
    }

    public int getImgLocalId() {
        return localId;
    }

    public String getImgLocalPath() {
        return localPath;
    }

    public String getImgLogcalBitmap() {
        return bitmapKey;
    }

    public int getImgType() {
        return imgType;
    }

    public String getImgUrlPath() {
        return urlPath;
    }

    public MoveTouchListener getOnMoveLayoutTouchListener() {
        return moveTouchListener;
    }

    public ScaleCallback getOnScaleCallback() {
        return scaleCallback;
    }

    public int getOriHeight() {
        return oriHeight;
    }

    public int getOriWidth() {
        return oriWidth;
    }

    public void setBubble(boolean isBubble) {
        bubble = isBubble;
    }

    /**
     * 是否可以移动
     */
    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public void setEditBg(String bg) {
        editBg = bg;
    }

    public void setIdentity(int id) {
        identity = id;
    }

    public void setImgLocalId(int id) {
        localId = id;
    }

    public void setImgLocalPath(String path) {
        localPath = path;
    }

    public void setImgLogcalBitmap(String key) {
        bitmapKey = key;
    }

    public void setImgType(int type) {
        imgType = type;
    }

    public void setImgUrlPath(String path) {
        urlPath = path;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {

        super.setLayoutParams(params);
    }

    /**
     * Values below twice minSize are raised to it; with minSize 60, setMinHeight(50) stores 120.
     */
    public void setMinHeight(int height) {
        minHeight = height;
        if (height < minSize * 2) {
            minHeight = minSize * 2;
        }
    }

    /**
     * Values below three times minSize are raised to it; with minSize 60, setMinWidth(100) stores
     * 180.
     */
    public void setMinWidth(int width) {
        minWidth = width;
        if (width < minSize * 3) {
            minWidth = minSize * 3;
        }
    }

    public void setOnMoveLayoutTouchListener(MoveTouchListener listener) {
        moveTouchListener = listener;
    }

    public void setOnScaleCallback(ScaleCallback scaleCallback) {
        this.scaleCallback = scaleCallback;
    }

    /**
     * This overload only stores the GestureCallback; it does not register a View.OnTouchListener.
     */
    public void setOnTouchListener(GestureCallback onGestureCallback) {
        gestureCallback = onGestureCallback;
    }

    /**
     * Receives output from both the handle views and the main gesture code; every call site checks
     * it for null first.
     */
    private TransformCallback transformCallback;

    public void setOnTransformCallback(TransformCallback onTransformCallback) {
        transformCallback = onTransformCallback;
    }

    public void setOnTranslationCallback(TranslationCallback onTranslationCallback) {
        translationCallback = onTranslationCallback;
    }

    public void setOriHeight(int height) {
        oriHeight = height;
    }

    public void setOriWidth(int width) {
        oriWidth = width;
    }

}
