/*
 * Horizontal scroll view that forwards scroll changes, turns two-finger pinches into scale ratios,
 * and tracks whether a fling is still moving. A fling marks it as scrolling and polls scrollX
 * every 100 ms through scrollChecker until it stops; meanwhile a linked ObservableScrollView is
 * told to swallow touches. Two-finger touches go to handleMultiTouch instead of the normal scroll,
 * and the ScaleGestureDetector only switches flinging off for the length of a scale gesture.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView implements ScaleGestureDetector.OnScaleGestureListener {
    private ScrollViewListener scrollListener = null;
    private TouchScaleListener touchScaleListener;
    private ObservableScrollView linkedScrollView;
    private ScaleGestureDetector scaleDetector;
    private boolean canScroll = true;
    private boolean touchMoving = false;
    private boolean canFling = true;
    private boolean scrolling = false;
    private boolean jumpTo = false;
    private double lastSpan, currentSpan;
    private PointF oldPoint = new PointF();
    private Runnable scrollChecker = this::checkScrollStopped;
    private int lastScrollX;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // scrollChecker is also set where the field is declared, so every constructor has it.
        scrollChecker = this::checkScrollStopped;
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Compares scrollX with the value stored at the previous poll. If they are equal, scrolling is
     * cleared and the linked view may scroll again; otherwise the new value is stored and another
     * poll runs in 100 ms. For example, 300 then 300 ends polling, while 300 then 340 schedules
     * another poll.
     */
    private void checkScrollStopped() {
        int dx = lastScrollX - getScrollX();
        if (dx == 0) {
            scrolling = false;

            if (null != linkedScrollView) {
                linkedScrollView.setCanScroll(true);
            }

            // Also drops any other queued copy of the checker, such as one posted by a second
            // fling.
            removeCallbacks(scrollChecker);
        } else {
            lastScrollX = getScrollX();
            scrolling = true;

            if (null != linkedScrollView) {
                linkedScrollView.setCanScroll(false);
            }

            postDelayed(scrollChecker, 100);
        }
    }

    private void handleMultiTouch(MotionEvent event) {
        // A second finger landing sets the starting span and notifies onPinchStart.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            setOldPoint(event);
            return;
        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

            // oldPoint is reset to 0,0 on finger lifts and on cancel, so the first move after that
            // sets a new baseline instead of scaling against a stale span.
            if (oldPoint.x == 0 && oldPoint.y == 0) {
                setOldPoint(event);
                return;
            }

            float newX = event.getX(0) - event.getX(1);
            float newY = event.getY(0) - event.getY(1);

            double oldAngle = Math.toDegrees(Math.atan2(oldPoint.x, oldPoint.y));
            double newAngle = Math.toDegrees(Math.atan2(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)));

            // 只管两根手指距离
            double newSpan = Math.sqrt(newX * newX + newY * newY);
            currentSpan = newSpan;

            // Span changes under 10 px are ignored and the baseline is kept, so small pinch
            // movements add up until they pass the threshold.
            if (Math.abs(currentSpan - lastSpan) < 10) {
                return;
            }

            // Ratio to the last reported span: 200 px to 260 px gives 1.3, after which 260 becomes
            // the new baseline.
            float scale = (float) (newSpan / lastSpan);
            if (null != this.touchScaleListener) {
                this.touchScaleListener.onScale(scale);
            }

            lastSpan = newSpan;
            oldPoint.set(newX, newY);
        }
    }

    private ScaleGestureDetector getScaleGestureDetect() {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), this);
        }
        return scaleDetector;
    }

    /**
     * Records the current finger vector and its length as the baseline span. It is called for each
     * new baseline, so onPinchStart can fire more than once within one gesture.
     */
    private void setOldPoint(MotionEvent event) {
        float scaleX = event.getX(0) - event.getX(1);
        float scaleY = event.getY(0) - event.getY(1);

        double space = Math.sqrt(scaleX * scaleX + scaleY * scaleY);

        lastSpan = space;

        oldPoint.set(scaleX, scaleY);

        if (null != this.touchScaleListener) {
            this.touchScaleListener.onPinchStart();
        }
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public boolean isTouchMoving() {
        return touchMoving;
    }

    public boolean isJumpTo() {
        return jumpTo;
    }

    @Override
    public void fling(int velocityX) {
        // With flinging off, the scroll still starts at velocity 0, and the view is still marked
        // as scrolling and polled until it settles.
        super.fling(canFling ? velocityX : 0);
        scrolling = true;
        if (null != linkedScrollView) {
            linkedScrollView.setCanScroll(false);
        }

        post(scrollChecker);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return true;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Flinging is off for the length of a scale gesture; during that time onTouchEvent
        // consumes single-finger events without scrolling.
        canFling = false;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        canFling = true;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Swallows every event while a linked view has locked this one, so the gesture detector
        // does not see them either.
        if (!canScroll) {
            return true;
        }

        getScaleGestureDetect().onTouchEvent(ev);

        // Two-finger events never reach the parent, so a pinch does not also scroll.
        if (ev.getPointerCount() == 2) {
            handleMultiTouch(ev);
            return true;
        }

        if (!canFling) {
            return true;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMoving = true;
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoving = true;
                break;
            // Lifting a finger resets the pinch vector, so the next two-finger move starts a fresh
            // baseline.
            case MotionEvent.ACTION_POINTER_UP:
                oldPoint.set(0, 0);
                break;
            case MotionEvent.ACTION_UP:
                oldPoint.set(0, 0);
                touchMoving = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                oldPoint.set(0, 0);
                touchMoving = false;
                break;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setCanFling(boolean canFling) {
        this.canFling = canFling;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setJumpTo(boolean jumpTo) {
        this.jumpTo = jumpTo;
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    /**
     * The lock works one way: for two views to lock each other, each must be given the other.
     */
    public void setSecondScrollView(ObservableScrollView linkedScrollView) {
        this.linkedScrollView = linkedScrollView;
    }

    public void setTouchScaleListener(TouchScaleListener touchScaleListener) {
        this.touchScaleListener = touchScaleListener;
    }

    public interface ScrollViewListener {
        void onScrolled(ObservableScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public interface TouchScaleListener {
        void onPinchStart();

        void onScale(float scale);
    }
}
