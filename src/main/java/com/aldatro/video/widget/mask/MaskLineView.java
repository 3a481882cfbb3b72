/*
 * Draws a full-width horizontal mask line: two 2dp coloured segments with a 12dp dot between them,
 * inside an 80dp-tall strip whose vertical middle sits on center.y. Touches become callbacks and
 * are not applied to the view here. A one-finger drag reports its offset through onMove, a second
 * finger reports an angle through onRotate, and onPressed and onReleased bracket the gesture.
 * updateCenter repositions the strip when the caller changes the centre.
 */
package com.aldatro.video.widget.mask;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import display.DensityUtils;

import com.douchuangzuo.ttcreate.R;

public class MaskLineView extends FrameLayout {
    private Context context;
    private float rotationDegrees;
    private float touchStartX;
    /**
     * 1 means a drag, 2 a rotate, and 0 idle after any finger lifts.
     */
    private int touchMode = 1;
    private OnLineMaskListener listener;
    private PointF center;
    private float startAngle;
    private float touchStartY;
    private float startTranslationX;
    private float startTranslationY;

    public MaskLineView(Context context, PointF center, OnLineMaskListener l) {
        super(context);
        this.center = center;
        this.context = context;
        listener = l;
        // Runs last because buildLayout reads context and center.
        init();
    }

    /**
     * 为布局增加线段
     */
    private void addLineSegment(LinearLayout mContainer) {
        View mLine = new View(context);
        // A zero width with weight 1 on both segments splits the leftover width equally on either
        // side of the dot.
        LinearLayout.LayoutParams mLineParams = new LinearLayout.LayoutParams(0, DensityUtils.dpToPx(context, 2));
        mLineParams.weight = 1;
        mLine.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        mContainer.addView(mLine, mLineParams);
    }

    /**
     * 为布局增加中间项
     */
    private void addHandle(LinearLayout mContainer) {
        View mLine = new View(context);
        mLine.setBackgroundResource(R.drawable.mask_circle_shape);
        int mPointSize = DensityUtils.dpToPx(context, 12);
        LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(mPointSize, mPointSize);
        mContainer.addView(mLine, pointParams);
    }


    /**
     * 设置视图内容
     */
    private void buildLayout() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The strip is 80dp tall although the line is only 2dp, so touches up to 40dp above or
        // below the line still land on this view.
        params.height = DensityUtils.dpToPx(context, 80);
        setLayoutParams(params);

        // 中间主体
        LinearLayout mLine = new LinearLayout(context);
        mLine.setOrientation(LinearLayout.HORIZONTAL);

        // Centres the 2dp segments and the 12dp dot vertically within the strip.
        mLine.setGravity(Gravity.CENTER);

        //添加主体
        addLineSegment(mLine);
        addHandle(mLine);
        addLineSegment(mLine);

        // 添加控制条容器
        LayoutParams controlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mLine, controlParams);

        // Example: at a density of 2 the strip is 160px tall, so center.y 500 gives translationY
        // 420 and the line sits at 500.
        setTranslationY(center.y - params.height / 2.0F);
        // The full-width line's dot sits at the parent's middle, and center.x is measured from it.
        setTranslationX(center.x);

        mLine.setClipChildren(false);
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

    private void init() {
        buildLayout();
    }

    /**
     * Reads the strip height from the current layout params, which must still be RelativeLayout
     * params.
     */
    public void updateCenter(PointF centerPoint) {
        this.center = centerPoint;

        RelativeLayout.LayoutParams parentParams =
                (RelativeLayout.LayoutParams) getLayoutParams();
        setTranslationY(center.y - parentParams.height / 2.0F);
        setTranslationX(center.x);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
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
                startAngle = angleBetween(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are the total since the first finger down, measured in raw screen
                // coordinates.
                x = event.getRawX() - touchStartX;
                y = event.getRawY() - touchStartY;
                if (touchMode == 1) {
                    if (listener != null)
                        listener.onMove(x, y);
                } else if (touchMode == 2) {
                    // The view never calls setRotation itself, so the result is its current
                    // rotation plus the angle change since the second finger landed. It is wrapped
                    // by one turn past ±360 and passed to the listener.
                    rotationDegrees = getRotation() + angleBetween(event) - startAngle;
                    if (rotationDegrees > 360) {
                        rotationDegrees -= 360;
                    }
                    if (rotationDegrees < -360) {
                        rotationDegrees += 360;
                    }
                    if (listener != null)
                        listener.onRotate(rotationDegrees);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any lift or cancel ends the gesture and fires onReleased, including when only
                // one of two fingers lifts.
                touchMode = 0;
                if (listener != null)
                    listener.onReleased();
                break;
        }
        return true;
    }

    /**
     * 允许旋转和移动的监听事件
     */
    public interface OnLineMaskListener {
        /**
         * 移动
         */
        void onMove(float x, float y);

        /**
         * 旋转
         */
        void onRotate(float degrees);

        /**
         * 按下
         */
        void onPressed();

        /**
         * 释放
         */
        void onReleased();
    }
}
