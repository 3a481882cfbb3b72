/*
 * Draws a horizontal trim bar for a music track and lets the user drag two round handles to set
 * the MusicConfig's trimRange, which is held as fractions of the track from 0 to 1. initViews
 * creates the views, and layoutTrack places them; it is called from onSizeChanged and builds
 * nothing while no asset is set. A drag moves a handle's leftMargin, turns it into a fraction,
 * writes a new Range into the asset and calls updateLabels, which moves the red selected bar and
 * the time labels. Lifting the finger calls the ChangedCallback.
 */
package com.aldatro.video.ui.musicalbum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Range;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.douchuangzuo.ttcreate.R;

import util.ColorUtils;
import util.TimeFormatUtils;

public class MusicTrimView extends LinearLayout {
    private TextView trackBar;
    private TextView selectedBar;
    private TextView leftHandle;
    private TextView rightHandle;
    private TextView startLabel;
    private TextView endLabel;

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * handleSize and edgePadding are in pixels. The track spans the view width less edgePadding on
     * each side, so a 1080-pixel view gives a 780-pixel track.
     */
    private int handleSize = 50;
    private int trackWidth = 0;
    private int edgePadding = 150;
    public MusicAlbumActivity.MusicConfig asset;
    RelativeLayout contentLayout;
    FrameLayout trackContainer;
    FrameLayout labelContainer;

    public interface ChangedCallback {
        void onChanged();
    }

    private ChangedCallback changedCallback;

    public MusicTrimView(Context context) {
        this(context, null);
        initViews();
    }

    public MusicTrimView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setChangedCallback(ChangedCallback changedCallback) {
        this.changedCallback = changedCallback;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindDragListeners() {
        leftHandle.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private int downMargin;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both handles' params are read on every event because each handle is clamped
                // against the other's current margin.
                FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftHandle.getLayoutParams();
                FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightHandle.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The raw screen x is used because the handle moves during the drag, and
                        // that would shift the view-relative event.getX().
                        downX = event.getRawX();
                        downMargin = leftParams.leftMargin;
                        leftHandle.bringToFront();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - downX;
                        float newMargin = downMargin + deltaX;
                        // The margin is measured from the container's padding edge, where the
                        // track starts, so -handleSize/2 centres the handle on the track's left
                        // end, and the handle can't pass the right one. Example with handleSize 50
                        // and trackWidth 780: margin 170 gives start (170 + 25) / 780 = 0.25.
                        leftParams.leftMargin = (int) Math.min(Math.max(-handleSize / 2.0f, newMargin), rightParams.leftMargin);
                        leftHandle.setLayoutParams(leftParams);
                        float start = (leftParams.leftMargin + handleSize / 2.0f) / trackWidth;
                        // A new Range is built because Range is immutable; the upper end is kept
                        // and the start is floored at 0.
                        asset.trimRange = new Range<>(Math.max(start, 0), asset.trimRange.getUpper());
                        updateLabels();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only the finger lift notifies, so the callback runs once per drag, not
                        // on every move.
                        if (changedCallback != null) changedCallback.onChanged();
                        break;
                }
                return true;
            }
        });

        rightHandle.setOnTouchListener(new OnTouchListener() {
            private float downX;
            private int downMargin;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FrameLayout.LayoutParams leftParams = (FrameLayout.LayoutParams) leftHandle.getLayoutParams();
                FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) rightHandle.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downMargin = rightParams.leftMargin;
                        rightHandle.bringToFront();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - downX;
                        float newMargin = (downMargin + deltaX);
                        // Mirrors the left handle: the margin stops at trackWidth - handleSize/2,
                        // which centres the handle on the track's right end (755 + 25 = 780, an
                        // end of 1.0 on a 780 track), and never goes left of the left handle.
                        rightParams.leftMargin = (int)Math.max(Math.min(trackWidth - handleSize / 2.0f, newMargin), leftParams.leftMargin);
                        rightHandle.setLayoutParams(rightParams);
                        float end = (rightParams.leftMargin + handleSize / 2.0f) / trackWidth;
                        asset.trimRange = new Range<>(asset.trimRange.getLower(), Math.min(end, 1));
                        updateLabels();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (changedCallback != null) changedCallback.onChanged();
                        break;
                }
                return true;
            }
        });

    }

    /**
     * With the OVAL shape the handle is drawn as a white circle inside its handleSize square.
     */
    private GradientDrawable createHandleBackground(float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(getResources().getColor(R.color.white));  // 绘制的圆圈颜色
        return drawable;
    }

    /**
     * The views are created without layout params; layoutTrack attaches them. The drag listeners
     * are bound here, once the handles exist.
     */
    private void initViews() {
        setOrientation(VERTICAL);
        trackBar = new TextView(getContext());
        trackBar.setBackgroundColor(Color.WHITE);

        selectedBar = new TextView(getContext());
        selectedBar.setBackgroundColor(ColorUtils.parseColor("#E75863"));
        leftHandle = new TextView(getContext());
        leftHandle.setBackgroundColor(Color.WHITE);
        rightHandle = new TextView(getContext());
        rightHandle.setBackgroundColor(Color.WHITE);
        startLabel = new TextView(getContext());
        startLabel.setTextColor(Color.WHITE);
        startLabel.setTextSize(8);
        startLabel.setLines(1);
        endLabel = new TextView(getContext());
        endLabel.setTextColor(Color.WHITE);
        endLabel.setTextSize(8);
        endLabel.setLines(1);
        bindDragListeners();
    }

    private void layoutTrack() {
        // Every child is removed before the rebuild, because each size change adds the same
        // TextViews again and a view can have only one parent.
        if (trackContainer != null) trackContainer.removeAllViews();
        if (labelContainer != null) labelContainer.removeAllViews();
        if (contentLayout != null) contentLayout.removeAllViews();
        removeAllViews();
        // Children are not clipped, so handles and labels that stick out past their parents still
        // draw.
        setClipChildren(false);
        // With no asset the view stays empty until the next size change.
        if (asset == null) return;
        contentLayout = new RelativeLayout(getContext());
        contentLayout.setClipChildren(false);
        LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(-1, -2);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(contentLayout, layoutParams);


        trackContainer = new FrameLayout(getContext());
        trackContainer.setClipChildren(false);
        // The id lets labelContainer be placed BELOW the track container.
        trackContainer.setId(R.id.container);
        // 设置轨道节点容器的布局参数
        RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
        // Half a handle wider on each side, taken back by padding: the track keeps its place and
        // the handles, centred on its ends, lie inside the container, where touches reach them.
        frameLayoutParams.leftMargin = edgePadding - handleSize / 2;
        frameLayoutParams.rightMargin = edgePadding - handleSize / 2;
        trackContainer.setPadding(handleSize / 2, 0, handleSize / 2, 0);
        trackContainer.setClipToPadding(false);
        contentLayout.addView(trackContainer, frameLayoutParams);
        // 设置轨道的布局参数
        FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(
                -1,
                3
        );
        trackParams.gravity = Gravity.CENTER_VERTICAL;
        trackContainer.addView(trackBar, trackParams);
        // This equals the width of the container's padding area: the view width minus edgePadding
        // on each side.
        trackWidth = viewWidth - edgePadding * 2;
        // Example: trackWidth 780 and trimRange 0.25 to 0.75 give startMargin 195 and trimWidth
        // 390.
        int startMargin = (int) (trackWidth * (asset.trimRange.getLower()));
        int trimWidth = (int) (trackWidth * (asset.trimRange.getUpper() - asset.trimRange.getLower()));
        // 设置轨道节点的布局参数
        FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams(
                -1,
                3
        );
        selectedParams.gravity = Gravity.CENTER_VERTICAL;
        selectedParams.leftMargin = startMargin;
        selectedParams.width = trimWidth;
        trackContainer.addView(selectedBar, selectedParams);

        //指向点
        FrameLayout.LayoutParams leftThumbParams = new FrameLayout.LayoutParams(this.handleSize, this.handleSize);
        leftThumbParams.gravity = Gravity.CENTER_VERTICAL;
        // Centres the handle on the start point: 195 - 25 = 170, the inverse of the formula used
        // while dragging.
        leftThumbParams.leftMargin = startMargin - this.handleSize / 2;
        leftHandle.setBackground(createHandleBackground(handleSize / 2.0f));
        trackContainer.addView(leftHandle, leftThumbParams);

        int endPos = (int) (trackWidth * asset.trimRange.getUpper());
        FrameLayout.LayoutParams rightThumbParams = new FrameLayout.LayoutParams(this.handleSize, this.handleSize);
        rightThumbParams.gravity = Gravity.CENTER_VERTICAL;
        rightThumbParams.leftMargin = endPos - this.handleSize / 2;
        rightHandle.setBackground(createHandleBackground(handleSize / 2.0f));
        trackContainer.addView(rightHandle, rightThumbParams);

        labelContainer = new FrameLayout(getContext());
        labelContainer.setClipChildren(false);

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
        labelLayoutParams.topMargin = 10;
        labelLayoutParams.addRule(RelativeLayout.BELOW, R.id.container);
        contentLayout.addView(labelContainer, labelLayoutParams);
        FrameLayout.LayoutParams leftLabelParams = new FrameLayout.LayoutParams(-2, -2);
        // These margins are provisional; updateLabels recomputes them straight after.
        leftLabelParams.leftMargin = (int) (trackWidth * asset.trimRange.getLower());
        labelContainer.addView(startLabel, leftLabelParams);
        FrameLayout.LayoutParams rightLabelParams = new FrameLayout.LayoutParams(-2, -2);
        rightLabelParams.leftMargin = (int) (trackWidth * asset.trimRange.getUpper());
        labelContainer.addView(endLabel, rightLabelParams);
        updateLabels();
    }

    private void updateLabels() {
        // Label positions are in labelContainer coordinates, which start at the view's left edge,
        // so edgePadding is added to the track offset: a lower bound of 0.25 on a 780 track gives
        // 195 + 150 = 345.
        int startWidth = (int) (trackWidth * (asset.trimRange.getLower())) + edgePadding;
        int endWidth = (int) (trackWidth * asset.trimRange.getUpper()) + edgePadding;
        // When durationMs is 0 the texts keep their previous values, and the label widths are
        // measured from those texts.
        if (asset.durationMs != 0) {
            startLabel.setText(TimeFormatUtils.formatMinutesSeconds(asset.getStartMs() / 1000));
            endLabel.setText(TimeFormatUtils.formatMinutesSeconds(asset.getEndMs() / 1000));
        }
        FrameLayout.LayoutParams leftLabelParams = (FrameLayout.LayoutParams) startLabel.getLayoutParams();
        FrameLayout.LayoutParams rightLabelParams = (FrameLayout.LayoutParams) endLabel.getLayoutParams();
        float leftW = startLabel.getPaint().measureText(startLabel.getText().toString());
        float rightW = endLabel.getPaint().measureText(endLabel.getText().toString());
        int space = endWidth - startWidth;
        // If the two labels, centred under their ends, would overlap, they are set back to back
        // around the midpoint instead. Example: startWidth 400, endWidth 420 and both labels 60
        // wide give space 20, which is under 60, so the left label starts at 400 + 10 - 60 = 350
        // and the right one at 410.
        if (space < (leftW / 2f + rightW / 2f)) {
            leftLabelParams.leftMargin = (int) (startWidth + space / 2 - leftW);
            rightLabelParams.leftMargin = startWidth + space / 2;
        } else {
            leftLabelParams.leftMargin = (int) (startWidth - leftW / 2f);
            rightLabelParams.leftMargin = (int) (endWidth - rightW / 2f);
        }
        startLabel.setLayoutParams(leftLabelParams);
        endLabel.setLayoutParams(rightLabelParams);

        // The selected bar follows the trim range by the same formula as in layoutTrack.
        int startMargin = (int) (trackWidth * (asset.trimRange.getLower()));
        int trimWidth = (int) (trackWidth * (asset.trimRange.getUpper() - asset.trimRange.getLower()));
        FrameLayout.LayoutParams selectedParams = (FrameLayout.LayoutParams) selectedBar.getLayoutParams();
        // 设置轨道节点的布局参数
        selectedParams.leftMargin = startMargin;
        selectedParams.width = trimWidth;
        selectedBar.setLayoutParams(selectedParams);
    }

    private void applyStyledAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, com.aldatro.video.R.styleable.RulerView, defStyleAttr, 0);
        a.recycle();
    }

    public MusicTrimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyledAttributes(attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        layoutTrack();
    }

    /**
     * Stores the config that the drag handlers write into. The track itself is built only in
     * layoutTrack, called from onSizeChanged, so the asset must be set before the view first gets
     * its size.
     */
    public void setMusicContext(MusicAlbumActivity.MusicConfig asset) {
        this.asset = asset;
        requestLayout();
    }
}
