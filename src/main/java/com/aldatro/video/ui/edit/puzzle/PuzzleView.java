/*
 * Lays out and draws a grid of puzzle cells whose positions come from a 9x9 array of fractional
 * rectangles scaled to the view's measured size. buildCells turns each non-empty rectangle into a
 * new PuzzleCell, and it runs again on every measure pass and on setRects. onDraw paints a border
 * and add icon on visible cells, and a changer icon on hidden cells while another cell is
 * selected. Touches mark cells pressed and report releases through PuzzleViewCallback, and
 * handleChangerClick hit-tests the changer icon to report a swap.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import puzzle.PuzzleLayouts;
import display.DensityUtils;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Puzzle.PuzzleRect;

import java.util.ArrayList;
import java.util.List;

public class PuzzleView extends View {
    public interface PuzzleViewCallback {
        void onCellsBuilt(List<PuzzleCell> cells);
        void onCellsSwapped(PuzzleCell a, PuzzleCell b);
        void onCellReleased(PuzzleCell cell);
    }

    /**
     * Per-cell state: bounds are in view pixels, rect is the source fraction rectangle, and the
     * flags decide what onDraw paints; a rebuild makes fresh cells, so the flags return to their
     * defaults.
     */
    public static class PuzzleCell {
        public RectF bounds;
        public PuzzleRect rect;
        public boolean visible = true;
        public boolean pressed = false;
        public boolean selected = false;
    }

    /**
     * Cell from the last claimed ACTION_DOWN; ACTION_UP and ACTION_CANCEL clear its pressed flag.
     */
    private PuzzleCell touchedCell;
    /**
     * Stroke width in pixels from 1.5 dp, and also the amount createCell uses for half-width
     * insets on edge cells.
     */
    private float borderGap = 0;
    /**
     * Defaults to the grid held by the PuzzleLayouts singleton until setRects replaces it.
     * buildCells reads indices 0 to 8 in both directions, so any grid used here must be at least
     * 9x9 with no null entries.
     */
    private PuzzleRect[][] rects = PuzzleLayouts.getInstance().getRects();
    /**
     * Cells in row-major grid order; the same list object goes to onCellsBuilt and getDrawRects,
     * so flag changes made through it show on the next draw.
     */
    private final List<PuzzleCell> drawCells = new ArrayList<>();
    private Paint strokePaint;
    private Bitmap addBitmap;
    private Paint imagePaint;
    private Bitmap changerBitmap;
    private PuzzleViewCallback callback;

    public PuzzleView(Context context) {
        super(context);
        initPaints();
    }

    public PuzzleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PuzzleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);
        borderGap = DensityUtils.dpToPx(getContext(), 1.5f);
        strokePaint.setStrokeWidth(borderGap);
        strokePaint.setStyle(Paint.Style.STROKE);
        addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_puzzle_add);
        changerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_puzzle_changer);
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setAlpha(255);
    }

    /**
     * Walks the grid row by row, so where bounds overlap findCellAt returns the cell that comes
     * first in that order.
     */
    private void buildCells() {
        drawCells.clear();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                PuzzleRect rect = rects[i][j];
                // A zero product means zero width or zero height, so that slot gets no cell.
                if (rect.width() * rect.height() == 0) continue;
                drawCells.add(createCell(rect));
            }
        }
        if (callback != null) {
            callback.onCellsBuilt(drawCells);
        }
    }

    /**
     * Example with a 1000x600 view, 3 px gap and rect x 0, y 0.5, width 0.5, height 0.5: left 0,
     * top 300, right 500, bottom 600; x <= 0.1 moves left to 1.5 and y + height = 1.0 > 0.9 moves
     * bottom to 598.5, while the right edge at 0.5 stays put.
     */
    private PuzzleCell createCell(PuzzleRect rect) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        PuzzleCell cell = new PuzzleCell();
        RectF rectF = new RectF();
        rectF.left = (int) (rect.x() * w);
        rectF.top = (int) (rect.y() * h);
        rectF.right = rectF.left + (int) (rect.width() * w);
        rectF.bottom = rectF.top + (int) (rect.height() * h);
        // Cells on the outer edges are inset by half the stroke so the border stays inside the view
        if (rect.x() <= 0.1) rectF.left += borderGap / 2;
        if (rect.y() <= 0.1) rectF.top += borderGap / 2;
        if (rect.x() + rect.width() > 0.9) rectF.right -= borderGap / 2;
        if (rect.y() + rect.height() > 0.9) rectF.bottom -= borderGap / 2;
        cell.bounds = rectF;
        cell.rect = rect;
        return cell;
    }

    private PuzzleCell findCellAt(float x, float y) {
        if (drawCells == null) return null;
        for (PuzzleCell cell : drawCells) {
            if (cell.bounds != null && cell.bounds.contains(x, y)) {
                return cell;
            }
        }
        return null;
    }

    private boolean hasSelectedCell() {
        if (drawCells == null) return false;
        for (PuzzleCell cell : drawCells) {
            if (cell.selected) return true;
        }
        return false;
    }

    /**
     * Reports a swap only when a cell is selected, a cell holds dstRect by identity, and point
     * lies inside that cell and its changer icon; returns true only once the callback has been
     * told.
     */
    public boolean handleChangerClick(PuzzleRect dstRect, Point point) {
        if (drawCells == null) return false;
        RectF rectF = null;
        PuzzleCell srcCell = null;
        PuzzleCell dstCell = null;
        for (PuzzleCell cell : drawCells) {
            if (cell.rect == dstRect) {
                rectF = cell.bounds;
                dstCell = cell;
            }
            if (cell.selected) srcCell = cell;
        }
        if (changerBitmap == null) return false;
        if (srcCell == null || dstCell == null) return false;
        if (rectF == null) return false;
        if (!rectF.contains(point.x, point.y)) return false;
        // Same placement as onDraw: with bounds at left 0, top 0, width 400 and a 40x40 icon, the
        // icon spans x 340 to 380 and y 20 to 60.
        float changerX = rectF.left + rectF.width() - (3.0f * changerBitmap.getWidth() / 2.0f);
        float changerY = rectF.top + (1.0f * changerBitmap.getHeight() / 2.0f);
        RectF changerRect = new RectF(changerX, changerY, changerX + changerBitmap.getWidth(), changerY + changerBitmap.getHeight());
        if (changerRect.contains(point.x, point.y)) {
            if (callback != null) {
                callback.onCellsSwapped(srcCell, dstCell);
                return true;
            }
        }
        return false;
    }

    public List<PuzzleCell> getDrawRects() { return drawCells; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Visible cells get a border and a centred add icon, drawn at about half opacity while
        // pressed, and skip the changer check below.
        for (PuzzleCell cell : drawCells) {
            if (cell.visible) {
                if (cell.bounds == null) continue;
                canvas.drawRect(cell.bounds, strokePaint);
                if (cell.pressed) imagePaint.setAlpha(125);
                else imagePaint.setAlpha(255);
                canvas.drawBitmap(addBitmap,
                        cell.bounds.left + cell.bounds.width() / 2.0f - addBitmap.getWidth() / 2.0f,
                        cell.bounds.top + cell.bounds.height() / 2.0f - addBitmap.getHeight() / 2.0f,
                        imagePaint);
                continue;
            }
            // For each hidden cell that is not selected, hasSelectedCell scans the whole list, and
            // the changer icon is drawn if any cell is selected.
            if (!cell.selected && hasSelectedCell()) {
                canvas.drawBitmap(changerBitmap,
                        cell.bounds.left + cell.bounds.width() - (3.0f * changerBitmap.getWidth() / 2.0f),
                        cell.bounds.top + (1.0f * changerBitmap.getHeight() / 2.0f),
                        imagePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bounds scale with the measured size, so cells are rebuilt after each measure, which also
        // drops earlier pressed or selected flags.
        buildCells();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                PuzzleCell cell = findCellAt(event.getX(), event.getY());
                if (cell != null) cell.pressed = true;
                postInvalidate();
                // Only a visible cell claims the gesture; a hidden cell is still marked pressed,
                // but the event goes on to the default handling.
                if (cell != null && cell.visible) {
                    touchedCell = cell;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The callback gets the claimed cell before its pressed flag is cleared.
                if (callback != null) callback.onCellReleased(touchedCell);
                touchedCell.pressed = false;
                postInvalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchedCell != null) touchedCell.pressed = false;
                postInvalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        strokePaint.setColor(color);
        postInvalidate();
    }

    public void setICallback(PuzzleViewCallback callback) {
        this.callback = callback;
    }

    /**
     * A null grid is ignored and the current one kept; otherwise cells rebuild at once from the
     * current measured size.
     */
    public void setRects(PuzzleRect[][] rects) {
        if (rects == null) return;
        this.rects = rects;
        buildCells();
        postInvalidate();
    }
}
