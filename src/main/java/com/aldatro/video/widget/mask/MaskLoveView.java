/*
 * Builds the controller for a heart-shaped mask as a transparent box with a centre dot and a
 * square-cornered outline, with no resize icons around it. The box's top is placed half its height
 * above center.y because offset is 0. A one-finger drag both moves the view itself and reports the
 * offset through onMove. A two-finger pinch scales the box and rotates the view, reporting through
 * onTransform. updateSize applies a new centre and size from the caller.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import display.DensityUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.Size;

public class MaskLoveView extends BaseMaskView {
    private OnLoveMaskListener listener;
    private Context context;
    private View circleView;
    private View handleView;
    private float pinchStartDeltaY;
    private float pinchStartDeltaX;
    private float pinchStartTranslationY;
    private float pinchStartTranslationX;
    private int startHeight;
    private int startWidth;
    private float startDistance;
    private float startAngle;
    private float startTranslationX;
    private float startTranslationY;
    private float rotationDegrees;
    private int touchMode = 1;
    private RelativeLayout maskContainer;
    private PointF center;
    private RelativeLayout parentLayout;
    private int parentBottom;
    private float touchStartX;
    private float touchStartY;

    /**
     * offset is 0 because nothing sits above the box in its column, unlike the icon slots in
     * MaskCircleView.
     */
    public MaskLoveView(Context context, PointF center, PointF size, RelativeLayout parentLayout, OnLoveMaskListener l) {
        super(context);
        this.parentLayout = parentLayout;
        this.center = center;
        this.size = size;
        this.context = context;
        this.parentBottom = parentLayout.getHeight() + parentLayout.getTop();
        listener = l;
        offset = 0;
        // Runs last because buildLayout reads context, size, center and offset.
        init();
    }

    /**
     * 设置视图内容
     */
    @SuppressLint("ClickableViewAccessibility")
    private void buildLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(params);
        setId(R.id.id_mask_controller);

        // 中间主体
        LinearLayout mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);

        ViewGroup centerRect = getCenterRect();
        mContainer.addView(centerRect);

        // 添加控制条容器
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(mContainer, controlParams);

        // X uses center.x directly as a shift from the horizontally centred spot that
        // CENTER_HORIZONTAL gives.
        setTranslationX(center.x);
        // Example: center.y 400 and a box height 120 give translationY 340, so the box spans 340
        // to 460.
        setTranslationY(center.y - size.y / 2 - offset);

        centerRect.setClipChildren(false);
        mContainer.setClipChildren(false);
        setClipChildren(false);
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
     * 创建边框（背景为透明色）
     */
    private GradientDrawable createHeartDrawable(float size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(size);
        drawable.setColor(getResources().getColor(R.color.transparentcolor));
        drawable.setStroke(DensityUtils.dpToPx(context, 2), getResources().getColor(R.color.primaryColor));
        return drawable;
    }

    /**
     * 获取触点间距
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void init() {
        buildLayout();
    }

    @SuppressLint("ClickableViewAccessibility")
    private LinearLayout getCenterRect() {
        LinearLayout mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        // 中间主体
        maskContainer = new RelativeLayout(context);
        maskContainer.setBackgroundColor(getResources().getColor(R.color.transparentcolor));

        int height = (int) size.y;
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int) size.x, height);
        containerParams.gravity = Gravity.CENTER;
        //圆心
        circleView = new View(context);
        circleView.setBackgroundResource(R.drawable.mask_circle_shape);
        int pointSize = DensityUtils.dpToPx(context, 12);
        RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(pointSize, pointSize);
        pointParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        maskContainer.addView(circleView, pointParams);
        //边界
        handleView = new View(context);
        handleView.setBackground(createHeartDrawable(0));
        // MATCH_PARENT lets the outline follow pinch resizing of the box.
        RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        maskContainer.addView(handleView, handleParams);
        mContainer.addView(maskContainer, containerParams);
        return mContainer;
    }

    private void setScaleSize(float scale) {
        setScaleX(scale);
        setScaleY(scale);
        postInvalidate();
    }

    /**
     * Takes a new centre and size, restores the dot's background and centred 12dp params, resizes
     * the box and recomputes the translations. The cast to LinearLayout params holds because the
     * box lives in the column built above.
     */
    public void updateSize(PointF centerPoint, PointF startSize) {
        this.center = centerPoint;
        this.size = startSize;
        int mSize = (int) startSize.y;
        circleView.setBackgroundResource(R.drawable.mask_circle_shape);
        int pointSize = DensityUtils.dpToPx(context, 12);
        RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(pointSize, pointSize);
        pointParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        circleView.setLayoutParams(pointParams);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) maskContainer.getLayoutParams();
        params.width = (int) this.size.x;
        params.height = mSize;
        maskContainer.setLayoutParams(params);

        setTranslationX(center.x);
        setTranslationY(center.y - size.y / 2 - offset);
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
        // Masking the action lets any finger's POINTER_DOWN and POINTER_UP match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 1;

                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                if (listener != null)
                    listener.onPressed();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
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
                if (touchMode == 1) {
                    x = event.getRawX() - touchStartX;
                    y = event.getRawY() - touchStartY;
                    // The view moves itself from its translation at the down by the total raw
                    // offset, and the same offset then goes to the listener.
                    setTranslationX(startTranslationX + x);
                    setTranslationY(startTranslationY + y);
                    if (listener != null)
                        listener.onMove(x, y);
                } else if (touchMode == 2) {
                    // Same pinch scheme as the circle mask: the scale is the finger distance over
                    // the distance at pinch start, and the resize is skipped when that start
                    // distance was 0.
                    float scale = pointerDistance(event) / startDistance;
                    if (!Float.isNaN(scale) && !Float.isInfinite(scale)) {
                        ViewGroup.LayoutParams mParams = maskContainer.getLayoutParams();
                        mParams.height = (int) (startHeight * scale);
                        mParams.width = (int) (startWidth * scale);
                        maskContainer.setLayoutParams(mParams);
                    }
                    // Adds the angle change since the pinch began to the current rotation and
                    // wraps it once past ±360.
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
                // Ending the gesture sends no callback; further moves are ignored until a new
                // first-finger down.
                touchMode = 0;
                break;
        }
        return true;
    }

    /**
     * 允许旋转和移动的监听事件
     */
    public interface OnLoveMaskListener {
        /**
         * 移动
         */
        void onMove(float x, float y);

        /**
         * Reports the box size in pixels and the view rotation in degrees after each pinch move.
         */
        void onTransform(Size size, float rotation);

        /**
         * 按下
         */
        void onPressed();
    }

}
