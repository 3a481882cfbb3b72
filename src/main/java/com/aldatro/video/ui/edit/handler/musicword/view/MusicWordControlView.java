/*
 * Draws a white outline around the rendered music text and turns touches on it into drag and pinch
 * callbacks for a TransformListener. updateMusicWordBounds sizes the outline from the renderer's
 * last bitmap and the text's centre position, and onDraw strokes it. onTouchEvent sends one-finger
 * events to handleDrag and two-finger events to handlePinch. The two methods share the multiTouch
 * and rotationStarted flags, so a drag does not resume after a pinch until every finger is lifted.
 * Without a listener, touches are not consumed.
 */
package com.aldatro.video.ui.edit.handler.musicword.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MusicText;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import app.editor2.EffectParams;
import display.DensityUtils;
import app.music.text.MusicTextRenderer;

/**
 * 有个控制框，用于缩放旋转
 */
public class MusicWordControlView extends View {
    private Paint paint = new Paint();
    private float strokeWidth = 1;
    private MusicText musicText; //音乐字结构
    private RectF bounds;

    public MusicWordControlView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        strokeWidth = DensityUtils.dpToPx(getContext(), 1.5f); // 将1.5dp转换为像素
        paint.setStrokeWidth(strokeWidth);
    }

    private TransformListener transformListener;

    // 是否处于双指操作
    private boolean multiTouch = false;

    /**
     * Running total of single-finger drag path length in raw pixels; the shown code only adds to
     * it.
     */
    private double totalDistance = 0;
    private double initialDistance;
    private double currentDistance;
    private final PointF startPinchVector = new PointF();
    private final PointF lastPoint = new PointF(0, 0);
    private final PointF currentPoint = new PointF(0, 0);
    private float lastRawX, lastRawY;

    // 旋转是否开始的标记
    private boolean rotationStarted = false;

    /**
     * After a pinch, all single-finger events are ignored until ACTION_UP resets the flags, so
     * lifting one finger does not make the text jump. Otherwise each move reports the step from
     * the previous point and then makes the current point the new start. onDrag therefore always
     * gets an incremental step in raw screen coordinates.
     */
    private void handleDrag(MotionEvent event) {

        if (multiTouch) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                multiTouch = false;
                rotationStarted = false;
            }
            return;
        }

        lastRawX = event.getRawX();
        lastRawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(lastRawX, lastRawY);
                break;
            case MotionEvent.ACTION_MOVE:
                totalDistance += Math.sqrt(Math.pow(lastRawX - lastPoint.x, 2) + Math.pow(lastRawY - lastPoint.y, 2));
                currentPoint.set(lastRawX, lastRawY);
                this.transformListener.onDrag(lastPoint, currentPoint);
                lastPoint.set(lastRawX, lastRawY);
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
    }


    private void handlePinch(MotionEvent event) {

        // The vector between the two fingers at the second touch becomes the base for both scale
        // and rotation.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            // 计算双指按下时的初始距离和向量
            float deltaX = event.getX(0) - event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);
            initialDistance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            startPinchVector.set(deltaX, deltaY);
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // 计算当前的距离和旋转角度
            float deltaX = event.getX(0) - event.getX(1);
            float deltaY = event.getY(0) - event.getY(1);

            // 计算起始向量的角度（初始旋转方向）
            float startAngle = (float) Math.toDegrees(Math.atan2(startPinchVector.x, startPinchVector.y));

            // 计算当前的双指向量的角度
            float currentAngle = (float) Math.toDegrees(Math.atan2(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)));

            // Both angles come from atan2(dx, dy), so their difference is the rotation in degrees
            // since the base vector.
            currentDistance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            // scaleFactor < 1 缩小， scaleFactor > 1 放大
            float scaleFactor = (float) (currentDistance / initialDistance);
            // Rotation below 3 degrees is reported as 0 until the threshold is crossed. After
            // that, rotationStarted stays true until the next single-finger down or up, and every
            // change is passed on.
            float deltaRotation = currentAngle - startAngle;

            // 判断是否开始旋转，通过阈值判断
            if (Math.abs(deltaRotation) > 3 || rotationStarted) {
                rotationStarted = true;
            } else {
                deltaRotation = 0;
            }

            // 触发缩放和旋转的回调
            if (transformListener != null) {
                transformListener.onScaleAndRotate(scaleFactor, deltaRotation);
            }

            // 以当前距离作为下次计算的基准，旋转开始后向量也以当前为基准
            initialDistance = currentDistance;
            // Scale is relative to the previous event: fingers moving from 200 to 220 px apart
            // give 1.1, and the next event compares against 220. Before rotation starts the base
            // vector is kept, so small turns add up toward the 3-degree threshold. Afterwards it
            // is reset each event, so deltaRotation is a per-event increment.
            if (rotationStarted) {
                startPinchVector.set(deltaX, deltaY);
            }
        }
    }


    public void updateMusicWordBounds(TemplateMediaAssetsComposition composition, MediaAssetsComposition.AttachedMusic attachedMusic, long currentTime) {
        musicText = attachedMusic.musicText;
        // The text is stored before the checks, so a null text hides the outline in onDraw. An
        // empty entity list returns early and keeps the earlier bounds, since the first entity
        // supplies the position.
        if (musicText == null || musicText.videoTextEntities.isEmpty()) return;

        EffectParams.TransformState transform = MusicTextRenderer.getInstance().getLastResult();
        // Bounds change only when the renderer has a last result with a bitmap; otherwise the
        // earlier outline stays.
        if (transform != null && transform.bitmap != null) {
            Bitmap bitmap = transform.bitmap;
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            if (musicText.animTypeId == AnimType.musicText3.getId()) {
                // For musicText3 only 60% of the bitmap height is outlined.
                imageHeight = (int) (imageHeight * 0.6f);
            }

            // 计算图片占预览尺寸的比例
            Size videoPreviewSize = composition.getVideoPreviewSize();
            float proportionW = imageWidth / (float) videoPreviewSize.getWidth();
            float proportionH = imageHeight / (float) videoPreviewSize.getHeight();

            Point point = musicText.videoTextEntities.get(0).getPosition();
            bounds = new RectF();
            // 位置是中心点
            float x = (point.x - proportionW * 0.5f) * videoPreviewSize.getWidth();
            // The position is the centre as a fraction of the preview, so the left edge is (centre
            // minus half the width fraction) times the preview width. With a 1000 px preview, a
            // 200 px bitmap and x 0.5, proportionW is 0.2 and the left edge is 400 px; the
            // bitmap's pixel size is then added directly.
            float y = (point.y - proportionH * 0.5f) * videoPreviewSize.getHeight();

            if (musicText.animTypeId == AnimType.musicText2.getId()) {
                // musicText2 outlines a band from 5% to 60% of the bitmap height. Both cases pad
                // by one stroke width at the left and top and by two at the right and bottom.
                bounds.set(x - strokeWidth, y - strokeWidth + (imageHeight * 0.05f), x + imageWidth + strokeWidth * 2, y + imageHeight * 0.6f + strokeWidth * 2);
            } else {
                bounds.set(x - strokeWidth, y - strokeWidth, x + imageWidth + strokeWidth * 2, y + imageHeight + strokeWidth * 2);
            }
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (musicText == null) return;
        if (bounds == null) return;
        canvas.drawRect(bounds, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (transformListener == null) return false;
        int pointerCount = event.getPointerCount();
        // Three or more pointers are neither handled nor consumed.
        if (pointerCount > 2) {
            return false;
        }

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            // A fresh one-finger down clears both flags and starts a new gesture.
            if (pointerCount == 1) {
                multiTouch = false;
                rotationStarted = false;
            }
        }

        if (pointerCount == 2) {
            multiTouch = true;
            // Every two-pointer event, including the second finger's pointer-up, goes to
            // handlePinch, which acts only on pointer-down and move.
            handlePinch(event);
        } else {
            handleDrag(event);
        }
        return true;
    }

    public void setTransformTouchEventListener(TransformListener transformListener) {
        this.transformListener = transformListener;
    }

    public interface TransformListener {
        void onDrag(PointF startPoint, PointF endPoint);

        void onScaleAndRotate(float scaleFactor, float rotationAngle);
    }

}
