/*
 * Builds a full-width band for a mirror-style mask. The band stacks, top to bottom, an empty top
 * handle slot, a divider, a transparent centre strip of height size.y with a dot in its middle, a
 * second divider and an empty bottom handle slot. The band is positioned by translation so the
 * strip's middle lands on position.y, and updatePosition resizes the strip and re-positions it the
 * same way. A one-finger drag only reports its offset to the MirrorListener and does not move the
 * view. A second finger switches to pinch mode, which changes the strip height, rotates the whole
 * view and reports the scale and angle.
 */
package com.aldatro.video.widget.mask;

import android.content.Context;
import android.graphics.PointF;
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

public class MaskMirrorView extends FrameLayout {
    /**
     * Gesture state set by onTouchEvent: 1 is a one-finger drag, 2 is a two-finger pinch/rotate,
     * and 0 is set once any finger lifts, after which moves do nothing until the next down.
     */
    private int mode = 1;
    private float rotation;
    private float downRawX;
    private float downRawY;
    private View anchorView;
    private Context context;
    private float startTranslationX;
    private float startTranslationY;
    private float pinchStartDx;
    private float pinchStartDy;
    private float startAngle;
    private float pinchStartDistance;
    private int startHeight;
    protected PointF size;
    /**
     * anchorTop and anchorBottom are read once in the constructor, so later changes to the anchor
     * are not seen; anchorBottom is the upper limit on the strip height during a pinch.
     */
    private int anchorTop;
    private int anchorBottom;
    private int dividerHeight = 0;
    private RelativeLayout centerRect;
    private MirrorListener listener;
    private PointF position;
    /**
     * The 30dp equals the 20dp handle plus its 10dp margin, so subtracting it in the translation
     * formula brings the top divider to the strip's edge.
     */
    protected int offset;
    private float pinchStartTranslationY;
    private float pinchStartTranslationX;
    private int anchorLeft;

    /**
     * Reads the anchor's bounds immediately; Android reports 0 for these if the anchor has not
     * been laid out yet.
     */
    public MaskMirrorView(
            Context context,
            PointF position,
            PointF size,
            View anchorView,
            MirrorListener listener) {
        super(context);
        this.anchorView = anchorView;
        this.position = position;
        this.anchorLeft = anchorView.getLeft();
        this.size = size;
        this.context = context;
        this.anchorBottom = anchorView.getHeight() + anchorView.getTop();
        this.anchorTop = anchorView.getTop();
        this.listener = listener;
        // Both pixel sizes must be set before init(), because buildLayout reads dividerHeight and
        // offset for its layout params and translation.
        this.dividerHeight = DensityUtils.dpToPx(context, 2f);
        this.offset = DensityUtils.dpToPx(context, 30f);
        init();
    }

    private void buildLayout() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int handleSize = DensityUtils.dpToPx(context, 20f);

        ImageView topHandle = new ImageView(context);
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(handleSize, handleSize);
        topLp.gravity = Gravity.CENTER_HORIZONTAL;
        topLp.bottomMargin = DensityUtils.dpToPx(context, 10f);
        rootLayout.addView(topHandle, topLp);

        View topDivider = new View(context);
        topDivider.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        FrameLayout.LayoutParams dividerLp = new FrameLayout.LayoutParams(-1, dividerHeight);
        rootLayout.addView(topDivider, dividerLp);

        int height = (int) size.y;
        centerRect = new RelativeLayout(context);
        centerRect.setBackgroundColor(getResources().getColor(R.color.transparentcolor));
        LinearLayout.LayoutParams centerLp = new LinearLayout.LayoutParams(-1, height);
        centerLp.gravity = Gravity.CENTER;

        View dot = new View(context);
        dot.setBackgroundResource(R.drawable.mask_circle_shape);
        int dotSize = DensityUtils.dpToPx(context, 12f);
        RelativeLayout.LayoutParams dotLp = new RelativeLayout.LayoutParams(dotSize, dotSize);
        dotLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerRect.addView(dot, dotLp);
        rootLayout.addView(centerRect, centerLp);

        View bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        LinearLayout.LayoutParams dividerLp2 =
                new LinearLayout.LayoutParams(-1, dividerHeight);
        rootLayout.addView(bottomDivider, dividerLp2);

        ImageView bottomHandle = new ImageView(context);
        LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(handleSize, handleSize);
        bottomLp.gravity = Gravity.CENTER_HORIZONTAL;
        bottomLp.topMargin = DensityUtils.dpToPx(context, 10f);
        rootLayout.addView(bottomHandle, bottomLp);
        addView(rootLayout, new FrameLayout.LayoutParams(-1, -2));
        setTranslationX(position.x);
        // This puts the strip's centre at position.y. For example, with position.y 500, size.y
        // 200, a 4px divider and a 60px offset, translationY is 500-100-4-60=336, so the strip
        // starts at 336+60+4=400 and is centred on 500.
        setTranslationY(position.y - height / 2.0f - dividerHeight - offset);
        // Turning off clipping at all three levels lets the dot and handles draw past their
        // parents' bounds.
        centerRect.setClipChildren(false);
        rootLayout.setClipChildren(false);
        setClipChildren(false);
    }

    /**
     * Gives the angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0; the
     * event must carry at least two pointers.
     */
    private float pinchAngle(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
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
     * Uses the same centring formula as buildLayout with the new size, then requests a layout so
     * that onMeasure recomputes the band height from the new size.
     */
    public void updatePosition(PointF position, PointF size) {
        this.position = position;
        this.size = size;
        int height = (int) size.y;
        LinearLayout.LayoutParams rectLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height
        );
        rectLp.gravity = Gravity.CENTER;
        centerRect.setLayoutParams(rectLp);

        setTranslationX(this.position.x);
        setTranslationY(this.position.y - height / 2.0f - dividerHeight - offset);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (size != null) {
            // The band height is the strip plus two dividers plus two offsets; for example, 200 +
            // 2*4 + 2*60 gives 328px.
            float height = size.y + dividerHeight * 2 + offset * 2;
            super.onMeasure(widthMeasureSpec, (int) height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index, so that second-finger down and up events match the
        // POINTER_DOWN and POINTER_UP cases.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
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
                    // The offsets are cumulative from the down point in raw screen coordinates,
                    // not per move, so the listener gets the total drag each time.
                    float distX = event.getRawX() - downRawX;
                    float distY = event.getRawY() - downRawY;
                    if (listener != null) {
                        listener.onDrag(distX, distY);
                    }
                    return true;
                } else if (mode == 2) {
                    float distant = pinchDistance(event);
                    float scale = distant / pinchStartDistance;
                    // If the two fingers went down on the same spot, pinchStartDistance is 0 and
                    // the division gives NaN or infinity; the scale then falls back to 1 and the
                    // height is left unchanged.
                    if (Float.isNaN(scale) || Float.isInfinite(scale)) {
                        scale = 1.0f;
                    } else {
                        ViewGroup.LayoutParams layoutParams = centerRect.getLayoutParams();
                        // For example, with startHeight 200 and the finger gap growing from 300 to
                        // 450, the scale is 1.5 and the height becomes 300, capped at
                        // anchorBottom.
                        layoutParams.height = (int) (startHeight * scale);
                        if (startHeight * scale > anchorBottom) {
                            layoutParams.height = anchorBottom;
                        }
                    }
                    // Adds the change in finger angle since the second finger went down onto the
                    // view's current rotation.
                    rotation = getRotation() + pinchAngle(event) - startAngle;

                    // A single wrap keeps the angle within ±360; for example, 370 becomes 10.
                    if (rotation > 360f) {
                        rotation -= 360f;
                    }
                    if (rotation < -360f) {
                        rotation += 360f;
                    }
                    setRotation(rotation);
                    if (listener != null) {
                        listener.onScaleRotate(scale, rotation);
                    }
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = 2;
                // Records the baselines that later moves compare against: finger gap, angle and
                // strip height.
                pinchStartDistance = pinchDistance(event);
                startAngle = pinchAngle(event);
                pinchStartDx = event.getX(0) - event.getX(1);
                pinchStartDy = event.getY(0) - event.getY(1);
                pinchStartTranslationY = getTranslationY();
                pinchStartTranslationX = getTranslationX();
                startHeight = centerRect.getLayoutParams().height;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger, even while another stays down, ends the gesture and sends
            // onDragEnd.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                if (listener != null) {
                    listener.onDragEnd();
                }
                break;
            default:

                break;
        }
        // Every event is consumed, so this view keeps receiving the moves and ups of a gesture it
        // began.
        return true;
    }

    /**
     * onDrag receives cumulative raw deltas, and onScaleRotate receives the pinch scale (1 when
     * undefined) and the rotation in degrees.
     */
    public interface MirrorListener {
        void onDrag(float dx, float dy);
        void onDragStart();
        void onDragEnd();
        void onScaleRotate(float scale, float rotate);
    }
}
