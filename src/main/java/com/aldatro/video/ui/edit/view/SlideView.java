/*
 * Draws a selection frame over a chosen view in a timeline row and lets its two handles resize
 * that view. updateLayout sizes a left spacer, a middle frame and a right spacer from the selected
 * view's position and width so that the frame lines up with it. Each handle drag changes the
 * selected view's own width or position, then calls updateLayout again. setSelectedView and
 * setVideoViewWidth must be called before updateLayout gives a useful result, and setSelectedView
 * alone does not redraw.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import display.DensityUtils;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.utils.ScreenUtils;

import util.KeyboardUtils;

/**
 * 时间线选中样式的集合view，包含中间边框view和两端的控制区域
 *
 */
public class SlideView extends RelativeLayout {

    private View slideRoot;
    private View leftView;
    private View leftHandle;
    private View rightHandle;
    private View leftSpace;
    private View rightSpace;
    private View selectedView;
    private int handleWidth;
    /**
     * Field initializers run after the super constructor and before initView, so slideHeight and
     * borderWidth are ready when initView uses them.
     */
    private int halfScreenWidth = ScreenUtils.getScreenWidth(JFTBaseApplication.instance) / 2;
    private int slideHeight = (int) JFTBaseApplication.instance.getResources().getDimension(R.dimen.x48);
    private int videoViewWidth;
    private int borderWidth = (int) this.getResources().getDimension(R.dimen.x3);

    /**
     * Every constructor calls initView.
     */
    public SlideView(Context context) {
        super(context);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化选中样式，包括两端控制按钮，中间边框，两侧间隔色块
     */
    private void initView() {
        // 控制按钮宽度
        handleWidth = DensityUtils.dpToPx(this.getContext(), 9f);
        // 加载view
        slideRoot = LayoutInflater.from(getContext()).inflate(R.layout.thumb_slide_view, null);
        leftHandle = slideRoot.findViewById(R.id.iv_left_control);
        rightHandle = slideRoot.findViewById(R.id.iv_right_control);
        leftView = slideRoot.findViewById(R.id.ll_left_view);
        leftSpace = slideRoot.findViewById(R.id.iv_left_space);
        rightSpace = slideRoot.findViewById(R.id.iv_right_space);

        rightHandle.setOnTouchListener(new HandleTouchListener(false));
        leftHandle.setOnTouchListener(new HandleTouchListener(true));
        // Both handles are forced to the same 9 dp width that updateLayout subtracts, so the
        // spacer arithmetic matches what is drawn.
        ViewGroup.LayoutParams leftHandleParams = leftHandle.getLayoutParams();
        leftHandleParams.width = handleWidth;
        leftHandle.setLayoutParams(leftHandleParams);
        ViewGroup.LayoutParams rightHandleParams = rightHandle.getLayoutParams();
        rightHandleParams.width = handleWidth;
        rightHandle.setLayoutParams(rightHandleParams);
        KeyboardUtils.tintImage(this.getContext(), (ImageView) leftHandle, R.drawable.icon_handle_left, R.color.white);
        KeyboardUtils.tintImage(this.getContext(), (ImageView) rightHandle, R.drawable.icon_handle_right, R.color.white);
        leftView.setBackgroundResource(R.drawable.center_selected_bitmap_bg);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The row height is the slide height plus one border width, centered vertically in this
        // view.
        layoutParams.height = slideHeight + borderWidth ;
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(slideRoot, layoutParams);
    }

    /**
     * 更新选中样式，包括中间边框和两侧间隔色块
     */
    public void updateLayout() {
        if (selectedView == null) return;
        // y轴与选中view对齐
        slideRoot.setY(selectedView.getY());

        // The middle frame copies the selected view's width; getWidth is the width from the last
        // layout pass, not one just written to layout params.
        LinearLayout.LayoutParams leftViewParams = (LinearLayout.LayoutParams) leftView.getLayoutParams();
        leftViewParams.width = selectedView.getWidth();
        leftView.setLayoutParams(leftViewParams);

        LinearLayout.LayoutParams leftSpaceParams = (LinearLayout.LayoutParams) leftSpace.getLayoutParams();
        leftSpace.setBackgroundColor(0xffff0000);
        // The left spacer ends one handle width before the selected view's left edge, so the left
        // handle sits right beside it. Example: an X of 700 and a 27 px handle give 673 px.
        leftSpaceParams.width = (int) (selectedView.getX() - handleWidth);
        leftSpace.setLayoutParams(leftSpaceParams);

        LinearLayout.LayoutParams rightSpaceParams = (LinearLayout.LayoutParams) rightSpace.getLayoutParams();
        // The right spacer takes what is left of the full row, which is two half screens plus
        // videoViewWidth. Example: a 540 px half screen, 2000 px video width, 673 px left spacer,
        // 27 px handles and a 300 px view give 1080 + 2000 - 673 - 54 - 300 = 2053 px. The row
        // then totals 3080 px.
        rightSpaceParams.width = halfScreenWidth * 2 + videoViewWidth - leftSpaceParams.width - handleWidth * 2 -
                selectedView.getWidth();
        rightSpace.setBackgroundColor(0xffffff00);
        rightSpace.setLayoutParams(rightSpaceParams);
        postInvalidate();
    }

    public View getSelectedView() {
        return selectedView;
    }

    /**
     * Only stores the reference; call updateLayout afterwards to move the frame.
     */
    public void setSelectedView(View selectedView) {
        this.selectedView = selectedView;
    }

    public int getVideoViewWidth() {
        return videoViewWidth;
    }

    public void setVideoViewWidth(int videoViewWidth) {
        this.videoViewWidth = videoViewWidth;
    }

    /**
     * 选中框左右拉伸控制
     */
    public class HandleTouchListener implements OnTouchListener {

        /**
         * Raw X of the previous event; it is updated after every move, so each offset is
         * incremental.
         */
        private float x;
        private int p = 0;

        public HandleTouchListener(boolean isLeft) {
            this.isLeft = isLeft;
        }

        private boolean isLeft;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the parent from intercepting, so a scrolling container does not take
                    // over the handle drag; released again on UP and any other action.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    x = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Example: a previous event at 500 px and this one at 510 px give an offset of
                    // +10.
                    float offset = event.getRawX() - x;
                    if (isLeft) {
                        dragLeft(offset);
                    } else {
                        dragRight(offset);
                    }
                    x = event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }

        /**
         * Moves the left edge while keeping the right edge fixed: the width shrinks by offset and
         * X grows by it. Example: width 300 at X 700 with offset +10 becomes width 290 at X 710,
         * with the right edge still at 1000. No lower bound is applied to the width here.
         */
        private void dragLeft(float offset) {
            if (selectedView == null) {
                return;
            }
            ViewGroup.LayoutParams layoutParams = selectedView.getLayoutParams();
            layoutParams.width = (int) (layoutParams.width - offset);
            selectedView.setLayoutParams(layoutParams);
            float x = selectedView.getX();
            selectedView.setX(x + offset);
            updateLayout();
        }

        /**
         * Grows or shrinks from the right while X stays unchanged, with the width floored at 0.
         * The cast means the selected view must be a TextView when the right handle is dragged.
         * Example: a 300 px view with an offset of -20 becomes 280 px.
         */
        private void dragRight(float offset) {
            if (selectedView == null) {
                return;
            }
            int widthToSet = (int) (selectedView.getWidth() + offset);
            if (widthToSet <= 0) widthToSet = 0;
            ((TextView) selectedView).setWidth(widthToSet);
            updateLayout();
        }
    }
}
