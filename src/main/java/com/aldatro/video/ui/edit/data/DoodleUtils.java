/*
 * Builds the paint and the fixed sample paths used for doodle strokes: a round-capped,
 * anti-aliased stroke paint, an eleven-point zigzag inside a 50 dp square, and copies of that
 * zigzag with an arrowhead at its end or at both ends. The arrow helpers append two arms to the
 * caller's path and return that same path object. The paths with arrows recompute the zigzag's
 * geometry so the arrow points land on its vertices.
 */
package com.aldatro.video.ui.edit.data;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import display.DensityUtils;

/**
 * 绘制工具类
 */

public class DoodleUtils {

    /**
     * 创建普通样式{@link Paint}
     *
     * @param color       颜色
     * @param size        画笔粗细
     * @param pathEffect  为空则为实线
     */
    public static Paint createNormalPaint(String color, float size, PathEffect pathEffect) {
        Paint paint = new Paint();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; a null
        // pathEffect clears any effect, giving a solid line.
        paint.setColor(Color.parseColor(color));
        paint.setStrokeWidth(size);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(pathEffect);
        return paint;
    }


    //固定形状的折线
    public static Path createPath() {
        // With dpToPx(50) = 150: startX 15, perlen 12.5, startY 75, perhig 37.5, so x steps 15,
        // 27.5, up to 140, and each y is 75·f + 37.5 with f between 0 and 1, keeping every vertex
        // between 37.5 and 112.5.
        int width = DensityUtils.dpToPx(50);
        int height = DensityUtils.dpToPx(50);
        Path path = new Path();
        path.reset();
        float startX = width / 10f;
        float startY = height / 2f;
        float perlen = width / 12f;
        float perhig = height / 4f;
        path.moveTo(startX, startY);
        path.lineTo(startX + perlen, startY * 0.5f + perhig);
        path.lineTo(startX + perlen * 2, startY * 0.37626842f + perhig);
        path.lineTo(startX + perlen * 3, startY * 0.49180424f + perhig);
        path.lineTo(startX + perlen * 4, startY * 0.15104792f + perhig);
        path.lineTo(startX + perlen * 5, startY * 0.8763911f + perhig);
        path.lineTo(startX + perlen * 6, startY * 0.22404487f + perhig);
        path.lineTo(startX + perlen * 7, startY * 0.9674692f + perhig);
        path.lineTo(startX + perlen * 8, startY * 0.8154832f + perhig);
        path.lineTo(startX + perlen * 9, startY * 0.37550354f + perhig);
        path.lineTo(startX + perlen * 10, startY * 0.37626842f + perhig);
        return path;
    }

    /**
     * 斜方向创建箭头(90°+45°、90°-45°)
     * */
    public static Path createLeftArrow(Path pa, float x1, float y1, float x2, float y2, float widthOrHeight) {
        // angle is the direction from (x1,y1) to (x2,y2) in degrees; arms at angle±135° point back
        // along the segment, so the tip sits at (x2,y2). Example: (0,0) to (10,0) with size 10
        // gives arms ending near (2.93, 7.07) and (2.93, -7.07).
        float angle = (float) (Math.atan2(y2 - y1, x2 - x1) * 180 / Math.PI);
        float sx, sy;
        double radian = (float) ((angle + 135) * Math.PI / 180);
        sx = (float) (widthOrHeight * Math.cos(radian));
        sy = (float) (widthOrHeight * Math.sin(radian));
        float ox = x2 + sx;
        float oy = y2 + sy;
        radian = (float) ((angle - 135) * Math.PI / 180);
        sx = (float) (widthOrHeight * Math.cos(radian));
        sy = (float) (widthOrHeight * Math.sin(radian));
        float ox2 = x2 + sx;
        float oy2 = y2 + sy;
        // Starting each arm with moveTo means this arrow does not depend on where the path's
        // current point was.
        pa.moveTo(x2, y2);
        pa.lineTo(ox, oy);
        pa.moveTo(x2, y2);
        pa.lineTo(ox2, oy2);
        return pa;
    }

    //斜方向创建箭头(±45°)
    public static Path createRightArrow(Path pa, float x1, float y1, float x2, float y2, float widthOrHeight) {
        // Here the angle points from (x2,y2) back toward (x1,y1), so arms at ±45° of it match
        // createLeftArrow's ±135° arms: the tip is at (x2,y2), facing away from (x1,y1).
        float angle = (float) (Math.atan2(y1 - y2, x1 - x2) * 180 / Math.PI);
        float sx, sy;

        double radian = (float) ((angle + 45) * Math.PI / 180);
        sx = (float) (widthOrHeight * Math.cos(radian));
        sy = (float) (widthOrHeight * Math.sin(radian));
        float ox = x2 + sx;
        float oy = y2 + sy;
        radian = (float) ((angle - 45) * Math.PI / 180);
        sx = (float) (widthOrHeight * Math.cos(radian));
        sy = (float) (widthOrHeight * Math.sin(radian));
        float ox2 = x2 + sx;
        float oy2 = y2 + sy;
        // The first arm starts with lineTo, so the path's current point must already be (x2,y2);
        // createPathWithEndArrow meets this because createPath ends exactly there.
        pa.lineTo(ox, oy);
        pa.moveTo(x2, y2);
        pa.lineTo(ox2, oy2);
        return pa;
    }

    //只有结尾的箭头
    public static Path createPathWithEndArrow() {
        int width = DensityUtils.dpToPx(50);
        int height = DensityUtils.dpToPx(50);
        // These must equal createPath's values, because the arrow's two points are its last two
        // vertices; if the values drift apart, the arrowhead no longer sits on the line.
        float startX = width / 10f;
        float startY = height / 2f;
        float perlen = width / 12f;
        float perhig = height / 4f;

        Path path = createPath();
        return createRightArrow(path, startX + perlen * 9, startY * 0.37550354f + perhig, startX + perlen * 10, startY * 0.37626842f + perhig, DensityUtils.dpToPx(3));
    }

    //加了两个的箭头
    public static Path createPathWithAllArrow() {
        int width = DensityUtils.dpToPx(50);
        float perlen = width / 12f;

        Path path = createPathWithEndArrow();
        int height = DensityUtils.dpToPx(50);
        float startX = width / 10f;
        float startY = height / 2f;
        float perhig = height / 4f;
        // The points run from the second vertex to the first, putting an outward-facing tip on the
        // zigzag's start; arms are 3 dp long.
        return createLeftArrow(path, startX + perlen, startY * 0.5f + perhig, startX, startY, DensityUtils.dpToPx(3));
    }
}
