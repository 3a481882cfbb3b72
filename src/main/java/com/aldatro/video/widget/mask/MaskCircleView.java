/*
 * Builds the on-screen controller for a circular mask. It is a horizontal row of a blank 20dp
 * slot, a column and a resize icon; the column stacks a blank slot, the mask box (transparent,
 * with a centre dot and an oval outline filling it) and a second resize icon. The right icon
 * stretches the box's width and the bottom icon its height, and each stretch redraws the outline.
 * A one-finger drag on the view only reports its offset through onMove, while a two-finger pinch
 * scales the box and rotates the view. Size and rotation changes go to
 * OnCircleMaskListener.onTransform, and updateSize repositions everything from a new centre and
 * size.
 */
package com.aldatro.video.widget.mask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import display.DensityUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.Size;

/**
 * size and offset come from the superclass: size is the mask box in pixels (x is width, y is
 * height), and offset is how far the view is lifted so that the box, not the view's top, lines up
 * with the centre.
 */
public class MaskCircleView extends BaseMaskView {

    /**
     * Outline thickness in pixels, converted once from 2dp.
     */
    private int strokeWidth;
    private RelativeLayout parentLayout;
    private Context context;
    /**
     * Angle last applied by a pinch, in degrees, kept within one turn either side of zero.
     */
    private float rotationDegrees;
    /**
     * 1 means a one-finger drag, 2 a two-finger pinch, and 0 idle; moves are ignored in mode 0
     * until the next first-finger down.
     */
    private int touchMode = 1;
    private OnCircleMaskListener listener;
    private RelativeLayout maskContainer;
    private LinearLayout centerRect;
    private View circleHandle;
    /**
     * Mask centre in the parent's coordinates, used only to compute translations; updateSize
     * replaces it.
     */
    private PointF center;
    private LinearLayout controlRow;
    private int parentBottom;

    public MaskCircleView(Context context, PointF center, PointF size, RelativeLayout parentLayout, OnCircleMaskListener l) {
        super(context);
        this.parentLayout = parentLayout;
        this.center = center;
        this.size = size;
        this.context = context;
        this.parentBottom = parentLayout.getHeight() + parentLayout.getTop();
        listener = l;
        strokeWidth = DensityUtils.dpToPx(this.context, 2);
        // 30dp equals the blank 20dp slot plus its 10dp bottom margin above the box, so
        // subtracting it puts the box's vertical middle on center.y.
        offset = DensityUtils.dpToPx(this.context, 30);
        // Runs last because buildLayout reads context, size, strokeWidth and offset.
        init();
    }

    /**
     * 设置视图内容
     */
    @SuppressLint("ClickableViewAccessibility")
    private void buildLayout() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The view wraps its content and is centred horizontally in the parent; the translations
        // set below shift it from that spot.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(params);
        setId(R.id.id_mask_controller);

        controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);

        int iconSize = DensityUtils.dpToPx(context, 20);

        // This slot has no image; its 20dp size and 10dp margin mirror the resize icon on the
        // right, so the row stays symmetric around the mask column.
        ImageView iconRotate = new ImageView(context);
        LinearLayout.LayoutParams iconRotateParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconRotateParams.gravity = Gravity.CENTER_VERTICAL;
        iconRotateParams.rightMargin = DensityUtils.dpToPx(context, 10);
        controlRow.addView(iconRotate, iconRotateParams);

        // 中间主体
        centerRect = getCenterRect();
        controlRow.addView(centerRect);

        ImageView iconScale = new ImageView(context);
        iconScale.setImageResource(R.drawable.ic_layermask_resize);
        LinearLayout.LayoutParams iconScaleParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconScaleParams.gravity = Gravity.CENTER_VERTICAL;
        iconScaleParams.leftMargin = DensityUtils.dpToPx(context, 10);
        controlRow.addView(iconScale, iconScaleParams);
        // Dragging this icon changes only the box width, measured from the width at finger down,
        // so each move replaces rather than adds to the last result.
        iconScale.setOnTouchListener(new OnTouchListener() {

            private float touchStartX;
            private float touchStartY;
            private int startWidth;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        startWidth = maskContainer.getLayoutParams().width;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The straight-line drag distance includes vertical motion, e.g. from
                        // (100,100) to (130,140) gives 50.
                        float scale = distanceBetween(touchStartX, touchStartY,
                                event.getRawX(), event.getRawY());
                        ViewGroup.LayoutParams mParams = maskContainer.getLayoutParams();
                        // Horizontal direction alone picks the sign: with a start width of 200, a
                        // 30 right and 40 down drag gives 250, and 30 left and 40 down gives 150.
                        if (event.getRawX() - touchStartX > 0) {
                            // Clamped to at least 1 pixel, so the width never reaches zero or goes
                            // negative.
                            mParams.width = Math.max((int) (startWidth + scale), 1);
                        } else {
                            mParams.width = Math.max((int) (startWidth - scale), 1);
                        }
                        maskContainer.setLayoutParams(mParams);

                        // The larger side becomes the corner radius; because the shape is an oval
                        // filling the box, it turns into an ellipse when width and height differ.
                        circleHandle.setBackground(createCircleDrawable(Math.max(maskContainer.getLayoutParams().width,
                                maskContainer.getLayoutParams().height)));

                        // Rotation is passed unchanged from the view, since this drag changes size
                        // only.
                        if (listener != null)
                            listener.onTransform(new Size(mParams.width, mParams.height),
                                    getRotation());
                        break;
                }
                // Returning true keeps the move events coming after the down.
                return true;
            }
        });

        // 添加控制条容器
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        controlParams.gravity = Gravity.CENTER_VERTICAL;
        addView(controlRow, controlParams);

        // Vertical example: center.y 600, box height 200 and offset 60px give translationY 440;
        // the box then starts at 500 and its middle sits at 600.
        setTranslationX(center.x - params.width / 2.0F);
        setTranslationY(center.y - size.y / 2 - offset);

        // Turned off at all three nesting levels, so content drawn past a container's bounds is
        // not cut off.
        centerRect.setClipChildren(false);
        controlRow.setClipChildren(false);
        setClipChildren(false);
    }

    /**
     * 获取可缩放和旋转的圆形区域
     */
    @SuppressLint("ClickableViewAccessibility")
    private LinearLayout getCenterRect() {

        // Column order matters: the blank top slot plus its margin must equal offset for the
        // vertical placement to hold.
        LinearLayout mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        int iconSize = DensityUtils.dpToPx(context, 20);

        ImageView centerIconScale = new ImageView(context);
        LinearLayout.LayoutParams centerIconScaleParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        centerIconScaleParams.gravity = Gravity.CENTER_HORIZONTAL;
        centerIconScaleParams.bottomMargin = DensityUtils.dpToPx(context, 10);
        mContainer.addView(centerIconScale, centerIconScaleParams);

        // 中间主体
        int height = (int) size.y;
        maskContainer = new RelativeLayout(context);
        maskContainer.setBackgroundColor(getResources().getColor(R.color.transparentcolor));

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int) size.x, height);
        containerParams.gravity = Gravity.CENTER;

        //圆心
        View centerPoint = new View(context);
        centerPoint.setBackgroundResource(R.drawable.mask_circle_shape);
        int pointSize = DensityUtils.dpToPx(context, 12);
        RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(pointSize, pointSize);
        pointParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        maskContainer.addView(centerPoint, pointParams);

        //圆形边界
        circleHandle = new View(context);
        PointF mSize = this.size;
        float radius = Math.max(mSize.x, mSize.y);

        circleHandle.setBackground(createCircleDrawable(radius));
        // MATCH_PARENT makes the outline follow every change to the box size without being re-laid
        // out by hand.
        RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        maskContainer.addView(circleHandle, handleParams);

        mContainer.addView(maskContainer, containerParams);

        // 下方图标，拖动时调整高度
        ImageView centerIconRotate = new ImageView(context);
        centerIconRotate.setImageResource(R.drawable.ic_layermask_resize_rotation);
        LinearLayout.LayoutParams centerIconRotateParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        centerIconRotateParams.gravity = Gravity.CENTER_HORIZONTAL;
        centerIconRotateParams.topMargin = DensityUtils.dpToPx(context, 10);
        mContainer.addView(centerIconRotate, centerIconRotateParams);

        centerIconRotate.setOnTouchListener(new OnTouchListener() {

            private float touchStartX;
            private float touchStartY;
            private float startTranslationY;
            private int startSize;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        startTranslationY = getTranslationY();
                        startSize = maskContainer.getLayoutParams().height;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float scale = distanceBetween(touchStartX, touchStartY,
                                event.getRawX(), event.getRawY());
                        ViewGroup.LayoutParams mParams = maskContainer.getLayoutParams();
                        // Downward drag grows the box and upward drag shrinks it, with the full
                        // diagonal distance as the amount; the result is clamped to at least 1.
                        if (event.getRawY() - touchStartY > 0) {
                            mParams.height = Math.max((int) (startSize + scale), 1);
                        } else {
                            mParams.height = Math.max((int) (startSize - scale), 1);
                        }
                        maskContainer.setLayoutParams(mParams);

                        circleHandle.setBackground(createCircleDrawable(Math.max(maskContainer.getLayoutParams().width,
                                maskContainer.getLayoutParams().height)));

                        if (listener != null)
                            listener.onTransform(new Size(mParams.width, mParams.height),
                                    getRotation());
                        break;
                }
                return true;
            }
        });
        return mContainer;
    }

    /**
     * 获取两联系触点的角度
     */
    private float angleBetween(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * 计算两点之间的距离
     */
    private float distanceBetween(double x1, double y1, double x2, double y2) {
        // Plain Euclidean distance between two raw screen points.
        return (float) Math.sqrt(Math.pow(y1 - y2, 2) + Math.pow(x1 - x2, 2));
    }

    /**
     * 创建圆形边框（背景为透明色）
     */
    private GradientDrawable createCircleDrawable(float size) {
        // Only the stroke is visible because the fill is transparent; the oval stretches to the
        // bounds of whatever view it backs.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setCornerRadius(size);
        shape.setColor(getResources().getColor(R.color.transparentcolor));
        shape.setStroke(strokeWidth, getResources().getColor(R.color.primaryColor));
        return shape;
    }

    /**
     * Snapshot taken when the second finger lands; startHeight and startWidth are the bases that
     * the pinch scale multiplies.
     */
    private float pinchStartDeltaY;
    private float pinchStartDeltaX;
    private float pinchStartTranslationY;
    private float pinchStartTranslationX;
    private int startHeight;
    private int startWidth;

    /**
     * 获取触点间距
     */
    private float pointerDistance(MotionEvent event) {
        // Distance between the first two pointers in view-local coordinates; only its ratio to
        // startDistance is used.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Snapshot taken at the first finger down in raw screen coordinates, so drag offsets are not
     * skewed by this view's own translation or rotation.
     */
    private float touchStartX;
    private float touchStartY;
    private float startDistance;
    private float startAngle;
    private float startTranslationX;
    private float startTranslationY;

    private void init() {
        buildLayout();
    }

    /**
     * Scales the drawn view uniformly without touching layout params, so sizes reported to the
     * listener stay unchanged.
     */
    private void setScaleSize(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        postInvalidate();
    }

    /**
     * Takes a new centre and box size, resizes the box and recomputes both translations with the
     * same formulas as buildLayout. The casts hold only while the box sits in its LinearLayout
     * column and this view keeps RelativeLayout params; otherwise a ClassCastException is thrown.
     */
    public void updateSize(PointF centerPoint, PointF startSize) {
        this.center = centerPoint;
        this.size = startSize;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maskContainer.getLayoutParams();
        params.width = (int) this.size.x;
        params.height = (int) this.size.y;
        maskContainer.setLayoutParams(params);

        RelativeLayout.LayoutParams parentParams =
                (RelativeLayout.LayoutParams) getLayoutParams();
        setTranslationX(center.x - parentParams.width / 2.0F);
        setTranslationY(center.y - size.y / 2 - offset);
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
        // Masking the action lets a second or later finger match POINTER_DOWN and POINTER_UP
        // whatever its pointer index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                // Called once per gesture, at the first finger down.
                if (listener != null)
                    listener.onPressed();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch baselines (distance, angle, box size) are frozen here, and every later
                // move is measured against them.
                touchMode = 2;
                startDistance = pointerDistance(event);
                startAngle = angleBetween(event);
                pinchStartDeltaX = event.getX(0) - event.getX(1);
                pinchStartDeltaY = event.getY(0) - event.getY(1);
                pinchStartTranslationY = getTranslationY();
                pinchStartTranslationX = getTranslationX();
                startHeight = maskContainer.getLayoutParams().height;
                startWidth = maskContainer.getLayoutParams().width;
                break;
            case MotionEvent.ACTION_MOVE:
                // The listener gets the total offset since the down, not a per-event step; this
                // view does not translate itself during a drag.
                if (touchMode == 1) {
                    x = event.getRawX() - touchStartX;
                    y = event.getRawY() - touchStartY;
                    if (listener != null)
                        listener.onMove(x, y);
                } else if (touchMode == 2) {
                    // The NaN and infinity check skips resizing when startDistance was 0, which
                    // happens when both fingers started on the same spot.
                    float scale = pointerDistance(event) / startDistance;
                    if (!Float.isNaN(scale) && !Float.isInfinite(scale)) {
                        ViewGroup.LayoutParams mParams = maskContainer.getLayoutParams();
                        // Example: a start height of 200 with the finger distance going from 100
                        // to 150 gives a scale of 1.5, so the height becomes 300.
                        mParams.height = (int) (startHeight * scale);
                        mParams.width = (int) (startWidth * scale);
                        maskContainer.setLayoutParams(mParams);
                    }
                    // Adds the angle change since the pinch began to the current rotation, then
                    // wraps it by one turn; for example, 350 plus 20 gives 370, which becomes 10.
                    rotationDegrees = getRotation() + angleBetween(event) - startAngle;
                    if (rotationDegrees > 360) {
                        rotationDegrees -= 360;
                    }
                    if (rotationDegrees < -360) {
                        rotationDegrees += 360;
                    }
                    setRotation(rotationDegrees);
                    if (listener != null) {
                        ViewGroup.LayoutParams mParams = maskContainer.getLayoutParams();
                        listener.onTransform(new Size(mParams.width, mParams.height),
                                rotationDegrees);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture, so the remaining finger cannot drag. It
                // also means pinch moves, which read pointer 1, only run while two pointers are
                // down.
                touchMode = 0;
                break;
        }
        // Consumes every event so the whole gesture stays with this view.
        return true;
    }

    /**
     * 允许缩放、旋转和移动的监听事件
     */
    public interface OnCircleMaskListener {
        /**
         * 移动
         */
        void onMove(float x, float y);

        /**
         * 按下
         */
        void onPressed();

        /**
         * Reports the box size in pixels and the rotation in degrees.
         */
        void onTransform(Size size, float rotation);
    }
}
