/*
 * Shows a clip's thumbnails with a trim range that is picked by dragging and reported to a
 * DragCallback in microseconds. In normal mode the primary row is visible. Dragging either side
 * resizes leftSpace or rightSpace, and dispatchDrag turns those widths into a start and end time.
 * In edit mode the secondary row is shown instead, holding a window of fixed length
 * selectedDuration whose offset dispatchLeftDrag turns into times. setThumbnails must run first,
 * because it sets clipDuration and pixelPerMicrosecond, which every width-to-time conversion
 * divides by, and then sizes the secondary window.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.tools.ScreenUtils;
import com.meicam.sdk.NvsMultiThumbnailSequenceView;

import java.util.ArrayList;

/**
 * 裁剪视图 - 简化版
 * 显示缩略图和裁剪手柄，支持拖拽调整裁剪范围
 */
public class SimpleClipCutView extends RelativeLayout {

    /**
     * Views looked up from clip_cut_layout in initView; leftSpace and rightSpace are the spacers
     * whose pixel widths encode the primary start and end trim.
     */
    private View leftSpace, rightSpace;
    private View secondaryTrack, primaryTrack;
    private View secondaryLeftSpace, secondaryRightSpace;
    private View seekLine, seekLine2;
    private View primaryContainer, secondaryContainer;
    private NvsMultiThumbnailSequenceView thumbnailView;

    private boolean editMode = false;
    /**
     * Last times sent to the callback, in microseconds; both dispatch methods overwrite them on
     * every call.
     */
    private long leftTime;
    private long rightTime;
    /**
     * Clip length in microseconds, taken from the first thumbnail's outPoint; it stays 0 until
     * setThumbnails, so calling setSelectedDuration before that caps the window to 0.
     */
    private long clipDuration = 0;
    private long selectedDuration = 0;

    /**
     * Track scale from calcPixelPerMicroWithMargin; it is 0 until setThumbnails, so secondary
     * widths computed before that come out as 0.
     */
    private double pixelPerMicrosecond;
    private DragCallback dragCallback;

    /**
     * Pixel sizes of 20 dp and 15 dp, set in initView; at density 3 they are 60 and 45 px, the
     * values used in the examples here.
     */
    private int sideMargin;
    private int handleMargin;

    public SimpleClipCutView(Context context) {
        super(context);
        initView();
    }

    public SimpleClipCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleClipCutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Scale used only for the thumbnail strip: the screen width less sideMargin on each side,
     * spread over the whole duration. Example: (1080 - 2 * 60) / 10,000,000 µs gives 0.000096
     * px/µs, a bit larger than the track scale of 0.000087.
     */
    private double calcPixelPerMicro(long duration) {
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        int effectiveWidth = screenWidth - sideMargin * 2;
        return (double) effectiveWidth / duration;
    }

    /**
     * Same scale, but sideMargin + handleMargin is removed from each side. Example: 1080 - 2 * (60
     * + 45) = 870 px over 10,000,000 µs gives 0.000087. Secondary track widths and all dispatched
     * times use this value.
     */
    private double calcPixelPerMicroWithMargin(long duration) {
        int extraMargin = handleMargin + sideMargin;
        int screenWidth = ScreenUtils.getScreenWidth(getContext()) - extraMargin * 2;
        return (double) screenWidth / duration;
    }

    private void initView() {
        sideMargin = ScreenUtils.dip2px(getContext(), 20.0f);
        handleMargin = ScreenUtils.dip2px(getContext(), 15.0f);
        
        // Inflated without a parent, so the layout root's own layout params are not applied;
        // addView at the end supplies full width and wrapped height instead.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.clip_cut_layout, null);

        // 主轨道初始化
        thumbnailView = rootView.findViewById(R.id.thumbnailSequenceView);
        primaryContainer = rootView.findViewById(R.id.ll_container);
        primaryTrack = rootView.findViewById(R.id.v_container);
        leftSpace = rootView.findViewById(R.id.v_left_space);
        rightSpace = rootView.findViewById(R.id.v_right_space);
        seekLine = rootView.findViewById(R.id.ll_line_seek);
        seekLine2 = rootView.findViewById(R.id.ll_line_seek2);

        View primaryLeftHandle = rootView.findViewById(R.id.iv_left_control);
        View primaryRightHandle = rootView.findViewById(R.id.iv_right_control);
        // This listener resizes leftSpace and reads rightSpace's width to bound the drag, so
        // touching either the spacer or the handle drags the start edge.
        LeftHandleTouchListener leftTouchListener = new LeftHandleTouchListener(leftSpace, primaryLeftHandle, rightSpace);
        leftSpace.setOnTouchListener(leftTouchListener);
        primaryLeftHandle.setOnTouchListener(leftTouchListener);

        // Mirror of the start edge: this listener resizes rightSpace and bounds it by leftSpace's
        // width.
        RightHandleTouchListener rightTouchListener = new RightHandleTouchListener(leftSpace, primaryRightHandle, rightSpace);
        rightSpace.setOnTouchListener(rightTouchListener);
        primaryRightHandle.setOnTouchListener(rightTouchListener);

        // 二级轨道初始化
        secondaryContainer = rootView.findViewById(R.id.ll_container2);
        secondaryTrack = rootView.findViewById(R.id.v_container2);
        secondaryLeftSpace = rootView.findViewById(R.id.v_left_space2);
        secondaryRightSpace = rootView.findViewById(R.id.v_right_space2);
        
        View secondaryLeftHandle = rootView.findViewById(R.id.iv_left_control2);
        View secondaryRightHandle = rootView.findViewById(R.id.iv_right_control2);
        // The track and both handles share one listener, and every drag only changes secondaryLeftSpace.
        // The window of selectedDuration therefore slides as a whole and is never resized here.
        SecondaryHandleTouchListener secondaryTouchListener = new SecondaryHandleTouchListener(secondaryLeftSpace, secondaryTrack, secondaryLeftHandle);
        secondaryTrack.setOnTouchListener(secondaryTouchListener);
        secondaryLeftHandle.setOnTouchListener(secondaryTouchListener);
        secondaryRightHandle.setOnTouchListener(secondaryTouchListener);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(rootView, layoutParams);
    }

    /**
     * Puts the secondary window back at time 0. The track takes selectedDuration and secondaryRightSpace
     * takes the rest. Example: at 0.000087 px/µs, a 10 s clip with 4 s selected gives a 348 px
     * track and a 522 px right space.
     */
    private void updateSegmentWidths() {
        ViewGroup.LayoutParams leftParams = secondaryLeftSpace.getLayoutParams();
        leftParams.width = 0;
        secondaryLeftSpace.setLayoutParams(leftParams);

        ViewGroup.LayoutParams rightParams = secondaryRightSpace.getLayoutParams();
        // The clamp only triggers if selectedDuration exceeds clipDuration, which
        // setSelectedDuration already prevents; it keeps the width from going negative.
        long rightDuration = clipDuration - selectedDuration;
        if (rightDuration < 0) rightDuration = 0;
        rightParams.width = (int) (rightDuration * pixelPerMicrosecond);
        secondaryRightSpace.setLayoutParams(rightParams);

        ViewGroup.LayoutParams trackParams = secondaryTrack.getLayoutParams();
        trackParams.width = (int) (selectedDuration * pixelPerMicrosecond);
        secondaryTrack.setLayoutParams(trackParams);
    }

    /**
     * Shows exactly one of the two rows: the secondary row in edit mode, the primary row
     * otherwise. Only visibility changes; widths and stored times are left as they are.
     */
    public void setEditMode(boolean isEditMode) {
        editMode = isEditMode;
        secondaryContainer.setVisibility(editMode ? VISIBLE : GONE);
        primaryContainer.setVisibility(editMode ? GONE : VISIBLE);
    }

    /**
     * Null or empty input is ignored. Only the first entry's outPoint is used as the clip length.
     */
    public void setThumbnails(ArrayList<NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc> thumbnails) {
        if (thumbnailView == null || thumbnails == null || thumbnails.size() <= 0)
            return;

        NvsMultiThumbnailSequenceView.ThumbnailSequenceDesc desc = thumbnails.get(0);
        clipDuration = desc.outPoint;
        // The track and the thumbnail strip get different scales: the track uses the
        // margin-reduced one, and the strip uses the side-margin-only one from calcPixelPerMicro.
        pixelPerMicrosecond = calcPixelPerMicroWithMargin(clipDuration);
        thumbnailView.setThumbnailSequenceDescArray(thumbnails);
        thumbnailView.setPixelPerMicrosecond(calcPixelPerMicro(desc.outPoint));
        // Starts with a 4,000,000 µs (4 s) window, capped at the clip length. This also resets
        // secondaryLeftSpace to 0.
        setSelectedDuration(4000000);
    }

    /**
     * Turns the primary spacer widths into times by dividing by pixelPerMicrosecond, with the cast
     * truncating. Example: at 0.000087 px/µs over a 10 s clip, an 87 px leftSpace gives about
     * 1,000,000 µs. A 174 px rightSpace gives a rightTime of about 10,000,000 - 2,000,000 =
     * 8,000,000 µs. onRangeChanged fires before the side-specific callback, and nothing is sent
     * while no callback is set.
     */
    public void dispatchDrag(boolean isLeftHandle) {
        int leftWidth = leftSpace.getLayoutParams().width;
        int rightWidth = rightSpace.getLayoutParams().width;
        leftTime = (long) (leftWidth / pixelPerMicrosecond);
        rightTime = clipDuration - (long) (rightWidth / pixelPerMicrosecond);
        
        if (dragCallback != null) {
            dragCallback.onRangeChanged(leftTime, rightTime);
            
            if (isLeftHandle) {
                dragCallback.onLeftDragged(leftTime);
            } else {
                dragCallback.onRightDragged(rightTime);
            }
        }
    }

    /**
     * Edit-mode counterpart: the start comes from secondaryLeftSpace's width and the end is start
     * plus selectedDuration, so the range spans the window length. Example: 174 px at 0.000087
     * px/µs is about 2,000,000 µs, giving roughly 2 s to 6 s for a 4 s window. Only onLeftDragged
     * follows onRangeChanged here.
     */
    public void dispatchLeftDrag() {
        int leftWidth = secondaryLeftSpace.getLayoutParams().width;
        leftTime = (long) (leftWidth / pixelPerMicrosecond);
        rightTime = leftTime + selectedDuration;
        
        if (dragCallback != null) {
            dragCallback.onRangeChanged(leftTime, rightTime);
            dragCallback.onLeftDragged(leftTime);
        }
    }

    public void setOnDragCallback(DragCallback callback) {
        dragCallback = callback;
    }

    /**
     * Caps the request at clipDuration, then re-lays the secondary row from time 0. Example:
     * asking for 4 s on a 3 s clip stores 3,000,000 µs.
     */
    public void setSelectedDuration(long duration) {
        selectedDuration = duration;
        if (clipDuration < duration)
            selectedDuration = clipDuration;
        updateSegmentWidths();
    }

    /**
     * Drags the start edge by resizing scaleView, which is the primary leftSpace. rightHandle here
     * holds the opposite spacer, not a handle, and its width limits how far this side can go.
     */
    private class LeftHandleTouchListener implements OnTouchListener {
        private View scaleView;
        private View leftHandle;
        private View rightHandle;
        private float lastRawX = 0;
        private int scaleWidth = 0;
        private int maxWidth = 0;
        private int handleWidth = 0;

        public LeftHandleTouchListener(View scaleView, View leftHandle, View rightHandle) {
            this.scaleView = scaleView;
            this.leftHandle = leftHandle;
            this.rightHandle = rightHandle;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The new width is computed from the position at ACTION_DOWN, not from the
                    // previous move, so lastRawX and scaleWidth must be captured here.
                    lastRawX = motionEvent.getRawX();
                    scaleWidth = scaleView.getLayoutParams().width;
                    // The handle width is read once and then cached for the listener's lifetime.
                    if (handleWidth == 0) {
                        handleWidth = leftHandle.getLayoutParams().width;
                    }
                    // If the other spacer has width, the limit is the screen width less this
                    // handle, that spacer and x110; otherwise it is the screen width less twice
                    // x70.
                    if (rightHandle.getLayoutParams().width > 0) {
                        int screenWidth = com.aldatro.video.utils.ScreenUtils.getScreenWidth(view.getContext());
                        int spacing = (int) view.getContext().getResources().getDimension(R.dimen.x110);
                        maxWidth = screenWidth - handleWidth - rightHandle.getLayoutParams().width - spacing;
                    } else {
                        int screenWidth = com.aldatro.video.utils.ScreenUtils.getScreenWidth(view.getContext());
                        int spacing = (int) (view.getContext().getResources().getDimension(R.dimen.x70) * 2.0F);
                        maxWidth = screenWidth - spacing;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = motionEvent.getRawX() - lastRawX;
                    // Example: a scaleWidth of 100 px and a finger 30 px to the left give 70; 150
                    // px to the left gives -50, which is clamped to 0.
                    int newWidth = (int) (scaleWidth + deltaX);
                    
                    if (newWidth >= maxWidth) {
                        newWidth = maxWidth;
                    }
                    if (newWidth < 0) {
                        newWidth = 0;
                    }
                    
                    // After the clamps this only fails when maxWidth is negative; the width then
                    // stays as it was, yet the drag is still dispatched below.
                    if ((newWidth >= 0) && (Math.abs(newWidth) <= maxWidth)) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scaleView.getLayoutParams();
                        layoutParams.width = newWidth;
                        scaleView.setLayoutParams(layoutParams);
                    }
                    scaleView.postInvalidate();
                    dispatchDrag(true);
                    break;
                default:
                    break;
            }
            // Returning true consumes each event, so this view keeps receiving the MOVE events of
            // the gesture.
            return true;
        }
    }

    /**
     * Mirror of LeftHandleTouchListener for the end edge, with a different constructor order: the
     * first argument is the primary leftSpace, used only as the bound, and scaleView is
     * rightSpace, which this listener resizes.
     */
    private class RightHandleTouchListener implements OnTouchListener {
        private View scaleView;
        private View leftHandle;
        private View rightHandle;
        private float lastRawX = 0;
        private int scaleWidth = 0;
        private int maxWidth = 0;
        private int handleWidth = 0;

        public RightHandleTouchListener(View leftHandle, View rightHandle, View scaleView) {
            this.leftHandle = leftHandle;
            this.rightHandle = rightHandle;
            this.scaleView = scaleView;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = motionEvent.getRawX();
                    scaleWidth = scaleView.getLayoutParams().width;
                    if (handleWidth == 0) {
                        handleWidth = rightHandle.getLayoutParams().width;
                    }
                    if (leftHandle.getLayoutParams().width > 0) {
                        int screenWidth = com.aldatro.video.utils.ScreenUtils.getScreenWidth(view.getContext());
                        int spacing = (int) view.getContext().getResources().getDimension(R.dimen.x110);
                        maxWidth = screenWidth - handleWidth - leftHandle.getLayoutParams().width - spacing;
                    } else {
                        int screenWidth = com.aldatro.video.utils.ScreenUtils.getScreenWidth(view.getContext());
                        // With leftSpace at 0 the limit uses x60 here, where the start-edge
                        // listener uses x70.
                        int spacing = (int) (view.getContext().getResources().getDimension(R.dimen.x60) * 2.0F);
                        maxWidth = screenWidth - spacing;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The delta is reversed because rightSpace grows toward the left: a finger
                    // moving 40 px left turns a 50 px spacer into 90 px, which pulls rightTime
                    // earlier.
                    float deltaX = lastRawX - motionEvent.getRawX();
                    int newWidth = (int) (scaleWidth + deltaX);
                    
                    if (newWidth >= maxWidth) {
                        newWidth = maxWidth;
                    }
                    if (newWidth < 0) {
                        newWidth = 0;
                    }
                    
                    if ((newWidth >= 0) && (Math.abs(newWidth) <= maxWidth)) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scaleView.getLayoutParams();
                        layoutParams.width = newWidth;
                        scaleView.setLayoutParams(layoutParams);
                    }
                    scaleView.postInvalidate();
                    dispatchDrag(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Slides the fixed-length window by resizing secondaryLeftSpace. The room is the screen minus x110,
     * the track width and the handle width.
     */
    private class SecondaryHandleTouchListener implements OnTouchListener {
        /**
         * leftSpace and container are secondaryLeftSpace and secondaryTrack; leftHandle is only
         * read for its width in the bound.
         */
        private View leftSpace;
        private View container;
        private View leftHandle;
        private float lastRawX = 0;
        private int maxWidth = 0;
        private int startWidth = 0;

        public SecondaryHandleTouchListener(View leftSpace, View container, View leftHandle) {
            this.leftSpace = leftSpace;
            this.container = container;
            this.leftHandle = leftHandle;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = event.getRawX();
                    // maxWidth is recomputed on each touch-down from the track's current width.
                    startWidth = leftSpace.getLayoutParams().width;
                    int screenWidth = com.aldatro.video.utils.ScreenUtils.getScreenWidth(view.getContext());
                    int spacing = (int) view.getContext().getResources().getDimension(R.dimen.x110);
                    maxWidth = screenWidth - spacing - container.getLayoutParams().width - leftHandle.getLayoutParams().width;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - lastRawX;
                    // As in the primary listeners, the width is measured from the touch-down
                    // position. Example: a startWidth of 100 px and a move 50 px to the right give
                    // 150, capped at maxWidth.
                    int newWidth = (int) (startWidth + deltaX);
                    
                    if (newWidth < 0) {
                        newWidth = 0;
                    }
                    if (Math.abs(newWidth) >= maxWidth) {
                        newWidth = maxWidth;
                    }
                    if (newWidth <= maxWidth) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftSpace.getLayoutParams();
                        layoutParams.width = newWidth;
                        leftSpace.setLayoutParams(layoutParams);
                    }
                    leftSpace.postInvalidate();
                    // Sent on every move, including moves clamped at an end, so the callback can
                    // get the same range more than once.
                    dispatchLeftDrag();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * 拖拽回调接口
     */
    public interface DragCallback {
        /**
         * Times are microseconds within the clip. Per move, onRangeChanged comes first; the
         * primary track then calls onLeftDragged or onRightDragged for the side moved, while the
         * secondary track calls only onLeftDragged.
         */
        void onLeftDragged(long startTime);
        void onRightDragged(long endTime);
        void onRangeChanged(long startTime, long endTime);
    }
}
