/*
 * Builds a rectangle mask control. It draws a transparent rectangle of size.x by size.y with a
 * stroked, rounded border and a centre dot, a bottom handle that changes its height, a right
 * handle that changes its width, and a corner handle that changes the border's corner radius.
 * Translation places the rectangle's vertical middle on center.y and shifts the view by center.x
 * from its horizontally centred position, and updateRect re-applies size, radius and position.
 * Dragging the body moves the view, while a second finger scales the rectangle and rotates the
 * whole view. Changes are reported through RectListener, and the anonymous handle listeners reach
 * private state through the static accessors at the bottom.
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

public class MaskRectView extends BaseMaskView {
    /**
     * Mode 0 is set when a finger lifts; moves then do nothing until the next down.
     */
    private int mode = 1; // 1: drag, 2: pinch/rotate
    private float rotation;
    private float downRawX;
    private float downRawY;
    private RelativeLayout parentLayout;
    private Context context;
    private float startTranslationX;
    private float startTranslationY;
    private float pinchStartDx;
    private float pinchStartDy;
    private float startAngle;
    private float pinchStartDistance;
    /**
     * startHeight and startWidth hold the rectangle size captured when the second finger lands;
     * the pinch scale is applied to them.
     */
    private int startHeight;
    private int startWidth;
    private PointF center;
    private int parentBottom;
    private RelativeLayout rectLayout;
    private View handleCircle;
    private RectListener listener;
    /**
     * Sets the corner radius as cornerRatio times the larger side divided by 3; for example, 0.5
     * with a 300x200 rectangle gives a radius of 50px.
     */
    private float cornerRatio;
    private View fillView;
    private float startTranslationXPinch;
    private float startTranslationYPinch;

    /**
     * Reads the parent's bounds now, which are 0 if the parent has not been laid out yet.
     */
    public MaskRectView(
            Context context,
            PointF center,
            PointF size,
            RelativeLayout parentLayout,
            float cornerRatio,
            RectListener listener) {
        super(context);
        this.parentLayout = parentLayout;
        this.center = center;
        this.size = size;
        this.cornerRatio = cornerRatio;
        this.context = context;
        this.parentBottom = parentLayout.getHeight() + parentLayout.getTop();
        this.listener = listener;
        // offset must be set before init(), because buildLayout's translation uses it; it equals
        // the 20dp top handle plus its 10dp margin.
        this.offset = DensityUtils.dpToPx(this.context, 30f);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void buildLayout() {
        // -2 is WRAP_CONTENT, so the view takes the size of its handles and rectangle.
        RelativeLayout.LayoutParams parentLp =
                new RelativeLayout.LayoutParams(-2, -2);
        parentLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(parentLp);
        setId(R.id.id_mask_controller);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        int handleSize = DensityUtils.dpToPx(context, 20f);
        ImageView leftHandle = new ImageView(context);
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(handleSize, handleSize);
        leftLp.gravity = Gravity.CENTER_VERTICAL;
        leftLp.rightMargin = DensityUtils.dpToPx(context, 10f);
        rootLayout.addView(leftHandle, leftLp);
        LinearLayout centerRect = getCenterRect();
        rootLayout.addView(centerRect);

        ImageView rightHandle = new ImageView(context);
        rightHandle.setImageResource(R.drawable.ic_layermask_resize);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(handleSize, handleSize);
        rightLp.gravity = Gravity.CENTER_VERTICAL;
        rightLp.leftMargin = DensityUtils.dpToPx(context, 10f);
        rootLayout.addView(rightHandle, rightLp);

        // The right handle sets the width from a drag. It keeps its own start values, separate
        // from the pinch fields of the outer view.
        rightHandle.setOnTouchListener(new View.OnTouchListener() {
            private float startRawX;
            private float startRawY;
            private int startWidth;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // Takes the straight-line distance from the down point. Only the
                        // horizontal direction decides whether that distance is added or
                        // subtracted.
                        float distance = measureDistance(
                                MaskRectView.this,
                                startRawX,
                                startRawY,
                                event.getRawX(),
                                event.getRawY());
                        ViewGroup.LayoutParams layoutParams = getRectLayout(MaskRectView.this).getLayoutParams();
                        if (event.getRawX() - startRawX > 0) {
                            // For example, with startWidth 200, a move of (+30,+40) gives 250 and
                            // a move of (-30,+40) gives 150. The width never drops below 1px.
                            layoutParams.width = Math.max((int) (startWidth + distance), 1);
                        } else {
                            layoutParams.width = Math.max((int) (startWidth - distance), 1);
                        }
                        getRectLayout(MaskRectView.this).setLayoutParams(layoutParams);
                        if (getListener(MaskRectView.this) != null) {
                            getListener(MaskRectView.this).onResize(
                                    new Size(layoutParams.width, layoutParams.height),
                                    getRotationAngle(MaskRectView.this));
                        }
                    }
                } else {
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    // The base width is read from the current layout params on each new down, so
                    // successive drags build on each other.
                    startWidth = getRectLayout(MaskRectView.this).getLayoutParams().width;
                }
                return true;
            }
        });
        addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));

        ImageView cornerHandle = new ImageView(context);
        cornerHandle.setImageResource(R.drawable.ic_act_corner);
        FrameLayout.LayoutParams cornerLp = new FrameLayout.LayoutParams(handleSize, handleSize);
        cornerLp.gravity = Gravity.BOTTOM | Gravity.END;
        addView(cornerHandle, cornerLp);
        float cornerOffset = -DensityUtils.dpToPx(context, 10f);
        cornerHandle.setTranslationX(cornerOffset);
        cornerHandle.setTranslationY(cornerOffset);

        // The corner handle sets the border radius from a vertical drag and reports the resulting
        // fraction through onScale. It does nothing if fillView is null.
        cornerHandle.setOnTouchListener(new View.OnTouchListener() {
            private float startRawX;
            private float startRawY;
            private float startTranslation;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_MOVE &&
                            getFillView(MaskRectView.this) != null) {
                        // Moves within 5px vertically of the down point are ignored, which keeps
                        // small jitters from changing the radius.
                        if (Math.abs(event.getRawY() - startRawY) <= 5f) {
                            return true;
                        }
                        if (event.getRawY() >= startRawY) {
                            float distance = measureDistance(
                                    MaskRectView.this,
                                    startRawX,
                                    startRawY,
                                    event.getRawX(),
                                    event.getRawY());
                            float width = Math.max(getRectLayout(MaskRectView.this).getLayoutParams().width,
                                    getRectLayout(MaskRectView.this).getLayoutParams().height);
                            // The distance is clamped to the larger side. For example, on a
                            // 300x200 rectangle a 150px drag gives a radius of 50 and a ratio of
                            // 0.5, while a 400px drag clamps to 300, giving a radius of 100 and a
                            // ratio of 1. This is the same ratio*max/3 rule used for cornerRatio.
                            float clamped = Math.min(distance, width);
                            getFillView(MaskRectView.this).setBackground(
                                    createFillDrawable(MaskRectView.this, clamped / 3f));
                            float ratio = clamped / width;
                            if (getListener(MaskRectView.this) != null) {
                                getListener(MaskRectView.this).onScale(ratio);
                            }
                        } else {
                            // Dragging above the down point resets the corners to square and
                            // reports a ratio of 0.
                            getFillView(MaskRectView.this).setBackground(
                                    createFillDrawable(MaskRectView.this, 0));
                            if (getListener(MaskRectView.this) != null) {
                                getListener(MaskRectView.this).onScale(0);
                            }
                        }
                    }

                } else {
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    startTranslation = cornerHandle.getTranslationX();
                }
                return true;
            }
        });

        // The rectangle's top sits size.y/2 above center.y, because the offset covers the top
        // handle and its margin.
        setTranslationX(center.x);
        setTranslationY(center.y - size.y / 2.0F - offset);
        centerRect.setClipChildren(false);
        rootLayout.setClipChildren(false);
        setClipChildren(false);
    }

    /**
     * Builds the vertical middle column: an empty top handle slot, the rectangle holding the
     * centre dot and the full-size border view, and the bottom handle, which carries the height
     * listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private LinearLayout getCenterRect() {
        LinearLayout centerLayout = new LinearLayout(context);
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        int handleSize = DensityUtils.dpToPx(context, 20f);

        ImageView topHandle = new ImageView(context);
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(handleSize, handleSize);
        topLp.gravity = Gravity.CENTER_HORIZONTAL;
        topLp.bottomMargin = DensityUtils.dpToPx(context, 10f);
        centerLayout.addView(topHandle, topLp);

        int height = (int) size.y;
        rectLayout = new RelativeLayout(context);
        rectLayout.setBackgroundColor(getResources().getColor(R.color.transparentcolor));
        LinearLayout.LayoutParams rectLp =
                new LinearLayout.LayoutParams(
                        (int) size.x,
                        height);
        // Gives the rectangle its initial size in pixels from size; the handle listeners and the
        // pinch gesture later change these params.
        rectLp.gravity = Gravity.CENTER;

        handleCircle = new View(context);
        handleCircle.setBackgroundResource(R.drawable.mask_circle_shape);
        int circleSize = DensityUtils.dpToPx(context, 12f);
        RelativeLayout.LayoutParams circleLp =
                new RelativeLayout.LayoutParams(circleSize, circleSize);
        circleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rectLayout.addView(handleCircle, circleLp);

        fillView = new View(context);
        float maxSize = Math.max(size.x, size.y);
        fillView.setBackground(createBorderDrawable(cornerRatio * maxSize / 3f));
        RelativeLayout.LayoutParams fillLp =
                new RelativeLayout.LayoutParams(-1, -1);
        // The border view is added after the dot, so it draws over it; its fill is transparent, so
        // the dot stays visible.
        rectLayout.addView(fillView, fillLp);
        centerLayout.addView(rectLayout, rectLp);

        ImageView bottomHandle = new ImageView(context);
        bottomHandle.setImageResource(R.drawable.ic_layermask_resize_rotation);
        LinearLayout.LayoutParams bottomLp =
                new LinearLayout.LayoutParams(handleSize, handleSize);
        bottomLp.gravity = Gravity.CENTER_HORIZONTAL;
        bottomLp.topMargin = DensityUtils.dpToPx(context, 10f);
        centerLayout.addView(bottomHandle, bottomLp);

        // The bottom handle sets the height in the same way the right handle sets the width, but
        // uses vertical direction for the sign.
        bottomHandle.setOnTouchListener(new View.OnTouchListener() {
            private float startRawX;
            private float startRawY;
            private float startTranslation;
            private int startHeight;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        float distance = measureDistance(
                                MaskRectView.this,
                                startRawX,
                                startRawY,
                                event.getRawX(),
                                event.getRawY());
                        ViewGroup.LayoutParams layoutParams = getRectLayout(MaskRectView.this).getLayoutParams();
                        if (event.getRawY() - startRawY > 0) {
                            // For example, with startHeight 100, a move of (+40,+30) gives 150 and
                            // a move of (+40,-30) gives 50. The height never drops below 1px.
                            layoutParams.height = Math.max((int) (startHeight + distance), 1);
                        } else {
                            layoutParams.height = Math.max((int) (startHeight - distance), 1);
                        }
                        getRectLayout(MaskRectView.this).setLayoutParams(layoutParams);
                        if (getListener(MaskRectView.this) != null) {
                            getListener(MaskRectView.this).onResize(
                                    new Size(layoutParams.width, layoutParams.height),
                                    getRotationAngle(MaskRectView.this));
                        }
                    }

                } else {
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    startTranslation = getTranslationY();
                    startHeight = getRectLayout(MaskRectView.this).getLayoutParams().height;
                }
                return true;
            }
        });
        return centerLayout;
    }

    private float pinchAngle(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Gives the Euclidean distance between two points.
     */
    private float pointDistance(double x1, double y1, double x2, double y2) {
        return (float) Math.sqrt(Math.pow(y1 - y2, 2.0D) + Math.pow(x1 - x2, 2.0D));
    }

    /**
     * Makes a transparent fill with a 2dp primary-colour stroke. It serves both for the initial
     * border and for the live radius from the corner handle.
     */
    private GradientDrawable createBorderDrawable(float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(getResources().getColor(R.color.transparentcolor));
        drawable.setStroke(DensityUtils.dpToPx(context, 2f), getResources().getColor(R.color.primaryColor));
        return drawable;
    }

    private float pinchDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void init() {
        buildLayout();
    }

    private void setScaleSize(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        postInvalidate();
    }

    /**
     * Re-applies centre, size and corner ratio from outside. It rebuilds the border drawable and
     * the dot params, resizes the rectangle and re-centres the view using the same formula as
     * buildLayout.
     */
    public void updateRect(PointF center, PointF size, float cornerRatio) {
        this.center = center;
        this.size = size;
        this.cornerRatio = cornerRatio;
        float maxSize = Math.max(size.x, size.y);
        fillView.setBackground(createBorderDrawable(this.cornerRatio * maxSize / 3f));
        handleCircle.setBackgroundResource(R.drawable.mask_circle_shape);
        int circleSize = DensityUtils.dpToPx(context, 12f);
        RelativeLayout.LayoutParams circleLp = new RelativeLayout.LayoutParams(circleSize, circleSize);
        circleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        handleCircle.setLayoutParams(circleLp);

        // The cast is valid because getCenterRect adds rectLayout to a LinearLayout.
        LinearLayout.LayoutParams rectLp = (LinearLayout.LayoutParams) rectLayout.getLayoutParams();
        rectLp.width = (int) this.size.x;
        rectLp.height = (int) size.y;
        rectLayout.setLayoutParams(rectLp);

        setTranslationX(center.x);
        setTranslationY(center.y - this.size.y / 2.0F - offset);
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 255 equals MotionEvent.ACTION_MASK; it strips the pointer index so that POINTER_DOWN and
        // POINTER_UP match.
        int action = event.getAction() & 255;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mode = 1;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                if (listener != null) {
                    listener.onDragStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    float x = event.getRawX() - downRawX;
                    float y = event.getRawY() - downRawY;
                    // The cumulative offset is added to the translation saved at down, so the view
                    // follows the finger; for example, start 100 plus a 40px drag gives 140.
                    setTranslationX(startTranslationX + x);
                    setTranslationY(startTranslationY + y);
                    if (listener != null) {
                        listener.onDrag(x, y);
                    }
                    return true;
                } else if (mode == 2) {
                    float distant = pinchDistance(event);
                    float scale = distant / pinchStartDistance;
                    // If the fingers started on the same spot, the scale is NaN or infinite, and
                    // the size is left as it is.
                    if (!Float.isNaN(scale) && !Float.isInfinite(scale)) {
                        ViewGroup.LayoutParams layoutParams = rectLayout.getLayoutParams();
                        // Both sides scale by the same factor from their pinch-start values; for
                        // example, 200x100 with a gap going from 200 to 300 becomes 300x150.
                        layoutParams.height = (int) (startHeight * scale);
                        layoutParams.width = (int) (startWidth * scale);
                        rectLayout.setLayoutParams(layoutParams);
                    }
                    // Adds the finger angle change since the second finger landed to the current
                    // rotation, then wraps it once to stay within ±360.
                    rotation = getRotation() + pinchAngle(event) - startAngle;
                    if (rotation > 360.0F) {
                        rotation -= 360.0F;
                    }
                    if (rotation < -360.0F) {
                        rotation += 360.0F;
                    }
                    setRotation(rotation);
                    if (listener != null) {
                        ViewGroup.LayoutParams layoutParams = rectLayout.getLayoutParams();
                        // Reports the new layout size and rotation through the same callback the
                        // resize handles use.
                        listener.onResize(new Size(layoutParams.width, layoutParams.height), rotation);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = 2;
                pinchStartDistance = pinchDistance(event);
                startAngle = pinchAngle(event);
                pinchStartDx = event.getX(0) - event.getX(1);
                pinchStartDy = event.getY(0) - event.getY(1);
                startTranslationYPinch = getTranslationY();
                startTranslationXPinch = getTranslationX();
                startHeight = rectLayout.getLayoutParams().height;
                startWidth = rectLayout.getLayoutParams().width;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture without a listener callback.
                mode = 0;
                break;
            default:
                break;
        }
        // Every event is consumed, so this view keeps receiving the rest of a gesture it began.
        return true;
    }

    /**
     * These package-level static accessors let the anonymous touch listeners reach this view's
     * private fields and helpers.
     */
    static RelativeLayout getRectLayout(MaskRectView view) {
        return view.rectLayout;
    }

    static RectListener getListener(MaskRectView view) {
        return view.listener;
    }

    static View getFillView(MaskRectView view) {
        return view.fillView;
    }

    static float getRotationAngle(MaskRectView view) {
        return view.getRotation();
    }

    static float measureDistance(MaskRectView view, double x1, double y1, double x2, double y2) {
        return view.pointDistance(x1, y1, x2, y2);
    }

    static GradientDrawable createFillDrawable(MaskRectView view, float radius) {
        return view.createBorderDrawable(radius);
    }

    /**
     * 矩形叠加控制回调
     */
    public interface RectListener {
        /**
         * onDrag receives the cumulative offset from the down point, which has already been
         * applied to the view's translation.
         */
        void onDrag(float dx, float dy);

        void onDragStart();

        /**
         * onResize receives the rectangle's layout size in pixels and the view's rotation in
         * degrees.
         */
        void onResize(Size size, float angle);

        /**
         * onScale receives the corner-radius fraction from the corner handle, from 0 to 1.
         */
        void onScale(float ratio);
    }
}
