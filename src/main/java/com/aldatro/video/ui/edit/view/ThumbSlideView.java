/*
 * Draws a trim bar with a left and a right drag handle over a thumbnail strip, and turns handle
 * drags into trim-in and trim-out times. The host must supply the margins, bounds,
 * pixelPerMicrosecond, currentPosition and listeners through the setters before a drag;
 * SlideTouchListener reads them on each gesture. Each move event adjusts the finger delta for
 * snapping and passes it to moveLeftBy or moveRightBy. Those clamp the margins and centerWidth,
 * then call updateViews to resize the spacer views, and the new time goes to the matching listener
 * with a false flag. Release commits the margins as backups, redraws, and reports the final time
 * with a true flag.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.utils.ScreenUtils;

import util.KeyboardUtils;
import util.TimeFormatUtils;

import display.DensityUtils;

public class ThumbSlideView extends RelativeLayout {
    /**
     * Lowest left margin; trim times are measured from here, so leftMargin == leftMinMargin gives
     * a start time of 0.
     */
    private int leftMinMargin;
    private int halfScreenWidth;
    /**
     * Pixel range, set to 4dp in initViews, within which a handle jumps onto the snap point.
     */
    private int snapDistance = 0;
    /**
     * Converted to a pixel width by ScreenUtils.scaleToInt on every ACTION_DOWN, so a new value
     * takes effect at the next press.
     */
    private long currentPosition;
    private int slideViewWidth;
    private int leftMargin;
    /**
     * Margin committed at the last release or setLeftMargin; updateViews compares the live margin
     * against it to split leftSpace and leftThumbSpace.
     */
    private int leftMarginBackup;
    private int rightMargin;
    private int rightMarginBackup;
    private int rightMaxMargin; //右滑块最右的位置
    /**
     * Smallest gap in pixels kept between the two margins; both move methods clamp to it.
     */
    private int minSplitWidth = 20;
    private View rootView;
    private View leftControl; // 左滑块
    private View rightControl; // 右滑块
    private View leftSpace;//左滑块的空白区域
    private View rightSpace;//右滑块的空白区域
    private View leftThumbSpace;//左缩略图div的空白区域
    private View rightThumbSpace;//右缩略图div的空白区域
    private TimelineSpanView.TrimInListener trimInListener;
    private TimelineSpanView.TrimOutListener trimOutListener;
    private View leftLayout;//左缩略图的div
    private int centerWidth;//中间可视区域的宽度
    private TextView thumbnailView;
    /**
     * Divisor for pixel-to-time conversion; it must be set to a non-zero value before any drag, or
     * the time arithmetic divides by zero.
     */
    private double pixelPerMicrosecond;
    /**
     * When true, moveRightBy lets the right margin pass rightMaxMargin.
     */
    private boolean bitmapMode = false;

    /**
     * Only this constructor calls initViews, which inflates the handles and attaches their touch
     * listeners.
     */
    public ThumbSlideView(Context context) {
        super(context);
        initViews();
    }

    public ThumbSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        // Half the screen width feeds maxOffset in the touch listener, which offsets the snap
        // point.
        halfScreenWidth = DensityUtils.getScreenWidth(getContext()) / 2;
        snapDistance = display.DensityUtils.dpToPx(getContext(), 4);
        slideViewWidth = display.DensityUtils.dpToPx(getContext(), 22);
        // Inflated without a parent, then added below with WRAP_CONTENT width and MATCH_PARENT
        // height, centred vertically.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.clip_thumb_slide_view, null);
        leftControl = rootView.findViewById(R.id.iv_left_control);
        rightControl = rootView.findViewById(R.id.iv_right_control);
        leftLayout = rootView.findViewById(R.id.ll_left_view);
        leftSpace = rootView.findViewById(R.id.iv_left_space);
        rightSpace = rootView.findViewById(R.id.iv_right_space);
        leftThumbSpace = rootView.findViewById(R.id.iv_left_space2);
        rightThumbSpace = rootView.findViewById(R.id.iv_right_space2);

        leftControl.setOnTouchListener(new SlideTouchListener(true));
        rightControl.setOnTouchListener(new SlideTouchListener(false));

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_VERTICAL);
        addView(rootView, layoutParams);
    }


    /**
     * One instance serves each handle; isLeftHandle selects which margin moves and which listener
     * is told.
     */
    public class SlideTouchListener implements OnTouchListener {
        private boolean isLeftHandle;
        private int baseOffset = 0;
        private int maxWidth = 0;
        private int timelineWidth = 0;
        /**
         * halfScreenWidth minus the handle width, recomputed on each press; both handles measure
         * their snap position from it.
         */
        private int maxOffset;
        private float lastRawX;
        private float leftStartX = 0;
        private float rightStartX = 0;
        /**
         * Finger travel in raw pixels needed to pull a handle off the snap point once it sits
         * exactly on it.
         */
        private float slop = 10;
        private float unusedOffset = 0;

        public SlideTouchListener(boolean isLeftHandle) {
            this.isLeftHandle = isLeftHandle;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int dx = 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the parent from taking over the gesture while a handle is held; it is
                    // released on up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    lastRawX = event.getRawX();
                    timelineWidth = ScreenUtils.scaleToInt(currentPosition, getContext());
                    // The left handle snaps 2dp short of the full timeline width, unlike the right
                    // handle, which snaps at timelineWidth itself.
                    maxWidth = timelineWidth - display.DensityUtils.dpToPx(getContext(), 2);
                    maxOffset = halfScreenWidth - slideViewWidth;
                    leftStartX = rightStartX = lastRawX;
                    if (isLeftHandle) {
                        if (trimInListener != null) {
                            trimInListener.onTrimStart();
                        }
                    } else {
                        if (trimOutListener != null) {
                            trimOutListener.onTrimStart();
                        }
                    }
                    // Returning true on down is what makes the view receive the following MOVE and
                    // UP events.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Commit the backups before updateViews. Then leftSpace takes the full
                    // leftMargin and both leftThumbSpace and rightThumbSpace shrink to 0.
                    rightMarginBackup = rightMargin;
                    leftMarginBackup = leftMargin;
                    updateViews();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if(isLeftHandle){
                        //入点
                        long startTime = (long)Math.floor((leftMargin-leftMinMargin)/pixelPerMicrosecond +0.5);
                        if(trimInListener != null)
                            trimInListener.onTrimChanged(startTime, true);
                    }else{
                        //出点
                        long endTime = computePosition() -
                                (long)Math.floor((rightMaxMargin - rightMargin)/pixelPerMicrosecond +0.5);
                        if(trimOutListener != null)
                            trimOutListener.onTrimChanged(endTime, true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    float movedX = event.getRawX();
                    // Rounds the raw-pixel change since the last event to an int, and lastRawX
                    // advances so each move gives only its own delta. From 100.0 to 102.6 this is
                    // floor(3.1) = 3.
                    dx = (int) Math.floor(movedX - lastRawX + 0.5);
                    lastRawX = movedX;

                    if(isLeftHandle) { //左指针
                        // disX is how far the handle sits left of the snap point. With
                        // snapDistance 12, maxWidth 500 and posX 495, disX is 5, and a rightward
                        // move of any size becomes exactly 5, landing on the point.
                        int posX = leftMargin - maxOffset;
                        int disX = maxWidth - posX;
                        if(disX>0) { // 在吸附点左侧
                            if(disX<=snapDistance){ // 进入吸附范围
                                if(dx>0) {
                                    // The anchor is reset when this move lands the handle on
                                    // the snap point, so the slop check starts from there.
                                    leftStartX = lastRawX;
                                }
                                if(dx>0){
                                    dx = disX;
                                    KeyboardUtils.performHaptic(getContext());
                                }
                            }
                        }else if (disX==0){ // 正好在吸附点
                            // While the handle sits on the snap point, finger travel under slop
                            // from the anchor is ignored. Past it, the handle steps one pixel, so
                            // disX becomes ±1 and the normal branches take over on later events.
                            float diff = movedX - leftStartX;
                            if(Math.abs(diff) < slop) { //贴着
                                dx = 0;
                            } else { //手指明显移动, 失去贴右
                                if(diff < 0) dx = -1; //左移
                                else dx = 1; //右移
                            }
                        } else { // 在吸附点右侧
                            // Mirror case on the far side: a leftward move within snapDistance
                            // becomes disX, which is negative, pulling the handle back onto the
                            // point.
                            if(disX>=-snapDistance){ // 进入吸附范围
                                if(dx<0) {
                                    leftStartX = lastRawX;
                                }
                                if(dx<0){
                                    dx = disX;
                                    KeyboardUtils.performHaptic(getContext());
                                }
                            }
                        }

                        // The time below is computed after moveLeftBy clamps the margin, so it
                        // reflects where the handle actually ended up.
                        moveLeftBy(dx); //以拖动实际增量去移动指针

                        long startTime = (long)Math.floor((leftMargin - leftMinMargin)/pixelPerMicrosecond +0.5);
                        // false marks an intermediate value during the drag; release sends the
                        // final value with true.
                        if(trimInListener != null)
                            trimInListener.onTrimChanged(startTime, false);
                    } else { //右指针
                        // posX is how far the right handle sits right of the snap point. With posX
                        // 3 and a leftward move, dx becomes −3, landing exactly on it.
                        int posX = rightMargin - maxOffset - timelineWidth;
                        if(posX>0) { // 在吸附点右侧
                            if(posX<=snapDistance) { // 进入吸附范围
                                if(dx<0) {
                                    rightStartX = lastRawX;
                                }
                                if(dx<0) {
                                    dx = -posX;
                                    KeyboardUtils.performHaptic(getContext());
                                }
                            }
                        } else if (posX==0) { // 正好在吸附点
                            // Same hold-until-slop rule as the left handle, measured against
                            // rightStartX.
                            float diff = movedX - rightStartX;
                            if(Math.abs(diff) < slop) { //贴着
                                dx = 0;
                            } else { //手指明显移动, 失去贴右
                                if(diff < 0) dx = -1; //左移
                                else dx = 1; //右移
                            }
                        } else { // 在吸附点左侧
                            if(posX>=-snapDistance){ // 进入吸附范围
                                if(dx>0) {
                                   rightStartX = lastRawX;
                                }
                                if(dx>0){
                                    dx = -posX;
                                    KeyboardUtils.performHaptic(getContext());
                                }
                            }
                        }

                        moveRightBy(dx);

                        // Same out-point formula as on release, evaluated after moveRightBy has
                        // clamped rightMargin.
                        long startTime = computePosition() -
                                (long)Math.floor((rightMaxMargin - rightMargin)/pixelPerMicrosecond +0.5);
                        if(trimOutListener != null)
                            trimOutListener.onTrimChanged(startTime, false);
                    }
                    return true;

            }
            return true;
        }
    }

    public void updateViews() {
        //leftSpace手动计算长度
        ViewGroup.LayoutParams leftSpaceLayoutParams = leftSpace.getLayoutParams();
        // leftSpace stays at the committed width while the handle is dragged right, and leftThumbSpace
        // fills the gap. For example, with backup 100 and margin 130, leftSpace is 100 and
        // leftThumbSpace is 30. With margin 80, leftSpace is 80 and leftThumbSpace is 0.
        if(leftMargin >= leftMarginBackup){
            leftSpaceLayoutParams.width = leftMarginBackup;
        }else {
            leftSpaceLayoutParams.width = leftMargin;
        }
        leftSpace.setLayoutParams(leftSpaceLayoutParams);

        ViewGroup.LayoutParams leftLayoutLayoutParams = leftLayout.getLayoutParams();
        // leftLayout, the thumbnail area between the handles, always takes centerWidth, which the
        // move methods keep in step with the margins.
        leftLayoutLayoutParams.width = centerWidth;
        leftLayout.setLayoutParams(leftLayoutLayoutParams);

        // 更新时长显示
        if(thumbnailView != null) {

            // Optional label; the unscaled centerWidth divided by 1000 is passed to
            // formatDuration, so it shows the length of the selected span.
            thumbnailView.setText(TimeFormatUtils.formatDuration(
                            ScreenUtils.unscaleToLong(centerWidth, getContext())/1000));
        }


        //leftThumbSpace手动计算长度
        ViewGroup.LayoutParams leftSpace2LayoutParams = leftThumbSpace.getLayoutParams();
        // Fills the gap left by the fixed leftSpace width, so leftSpace plus leftThumbSpace always
        // equals leftMargin when the margin has grown.
        if(leftMargin >= leftMarginBackup){
            leftSpace2LayoutParams.width = leftMargin - leftMarginBackup;
        }else {
            leftSpace2LayoutParams.width = 0;
        }
        leftThumbSpace.setLayoutParams(leftSpace2LayoutParams);

        //rightThumbSpace手动计算长度
        ViewGroup.LayoutParams rightSpace2LayoutParams = rightThumbSpace.getLayoutParams();
        // rightThumbSpace only grows while the right handle is left of its committed position. For
        // example, with backup 400 and margin 370, it is 30.
        if(rightMargin < rightMarginBackup){
            rightSpace2LayoutParams.width = rightMarginBackup - rightMargin;
        }else {
            rightSpace2LayoutParams.width = 0;
        }
        rightThumbSpace.setLayoutParams(rightSpace2LayoutParams);
    }

    private long computePosition() {
            // Whole span from leftMinMargin to rightMaxMargin in microseconds, rounded to nearest;
            // it anchors the out-point calculation.
            return (long)Math.floor((rightMaxMargin - leftMinMargin) / pixelPerMicrosecond +0.5);
    }

    private void moveLeftBy(int dx) {
        leftMargin+=dx;
        // Below the minimum, the margin is pinned and centerWidth is rebuilt from rightMargin
        // rather than shifted by dx, so overshoot is not counted.
        if(leftMargin<leftMinMargin){
            leftMargin=leftMinMargin;
            centerWidth=rightMargin-leftMinMargin;
        }else{
            centerWidth-=dx;
        }
        if(centerWidth<0){
            centerWidth=0;
        }
        // Keeps at least minSplitWidth between handles. With rightMargin 500 and minSplitWidth 20,
        // a leftMargin of 490 is pulled back to 480 and centerWidth set to 20.
        if(leftMargin>rightMargin-minSplitWidth){
            leftMargin=rightMargin-minSplitWidth;
            centerWidth=minSplitWidth;
        }
        updateViews();
    }

    private void moveRightBy(int dx) {
        //增加边界判断
        rightMargin += dx;
        // Keeps the right handle at least minSplitWidth right of the left one; otherwise
        // centerWidth grows or shrinks by the same dx.
        if (rightMargin <= leftMargin + minSplitWidth) {
            rightMargin = leftMargin + minSplitWidth;
            centerWidth = minSplitWidth;
        } else {
            centerWidth += dx;
        }
        // Without bitmapMode the right margin stops at rightMaxMargin, and centerWidth is
        // recomputed as the plain difference of the margins.
        if (!bitmapMode && rightMargin >= rightMaxMargin) {
            rightMargin = rightMaxMargin;
            centerWidth = rightMargin-leftMargin;
        }
        updateViews();
    }

    public int getSlideViewWidth() {
        return slideViewWidth;
    }

    public int getLeftMinMargin() {
        return leftMinMargin;
    }

    public int getRightMaxMargin() {
        return rightMaxMargin;
    }

    public void setmOnTrimOutChangeListener(TimelineSpanView.TrimOutListener trimOutListener){
        this.trimOutListener = trimOutListener;
    }

    public void setmOnTrimInChangeListener(TimelineSpanView.TrimInListener trimInListener){
        this.trimInListener = trimInListener;
    }

    /**
     * Sets only the field; nothing is redrawn until updateViews runs, directly or through a drag.
     */
    public void setCenterWith(int width){
        this.centerWidth = width;
    }

    /**
     * Sets the committed backup as well, so the next updateViews shows no leftThumbSpace gap.
     */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
        this.leftMarginBackup = leftMargin;
    }

    /**
     * Sets the committed backup as well, so the next updateViews shows no rightThumbSpace gap.
     */
    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
        this.rightMarginBackup = rightMargin;
    }

    public void setLeftMinMargin(int leftMinMargin) {
        this.leftMinMargin = leftMinMargin;
    }

    public void setRightMaxMargin(int rightMaxMargin) {
        this.rightMaxMargin = rightMaxMargin;
    }

    public long getCurrentPosition() {
        return this.currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setmPixelPerMicrosecond(double pixelPerMicrosecond){
        this.pixelPerMicrosecond = pixelPerMicrosecond;
    }

    public void setMinSplitWith(int minSplitWidth){
        this.minSplitWidth = minSplitWidth;
    }

    public void setThumbnailView(TextView mThumbnailView) {
        this.thumbnailView = mThumbnailView;
    }

    public void setBitmap(boolean bitmap) {
        this.bitmapMode = bitmap;
    }

    public TextView getThumbnailView() {
        return thumbnailView;
    }
}
