/*
 * Places a small circle in a corner of a ViewGroup through that group's overlay. bind adds the
 * badge to the overlay and registers a layout listener, and unbind reverses both. place computes
 * the pixel rectangle from the gravity, the badge size and the target size, then lays the badge
 * out directly. The setters that change position call place, which does nothing while the badge is
 * unbound.
 */
package com.aldatro.video.widget.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A "new" mark drawn over a corner of another view: a red dot (style 1) or a red dot with a white
 * ring (other styles). It lives in the target's overlay, so the target's layout is untouched, and
 * follows the target's size changes until unbound.
 */
public class BadgeView extends View {
    private int style = 1;
    private int gravity = Gravity.END | Gravity.TOP;
    private int widthPx;
    private int heightPx;
    private ViewGroup target;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept as a single instance so that unbind removes exactly the listener that bind added.
     */
    private final View.OnLayoutChangeListener relayout = (v, l, t, r, b, ol, ot, or, ob) -> place();

    public BadgeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        widthPx = heightPx = (int) (8 * density);
        paint.setColor(Color.parseColor("#FF3B30"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(density);
    }

    public BadgeView setStyle(int style) {
        this.style = style;
        invalidate();
        return this;
    }

    public BadgeView setBadgeGravity(int gravity) {
        this.gravity = gravity;
        place();
        return this;
    }

    /** Size in dp. */
    public BadgeView setSize(int widthDp, int heightDp) {
        float density = getResources().getDisplayMetrics().density;
        this.widthPx = (int) (widthDp * density);
        this.heightPx = (int) (heightDp * density);
        place();
        return this;
    }

    /** Shows the badge over the target group. */
    public BadgeView bind(ViewGroup target) {
        // Detaches from any previous target first, so the badge sits in only one overlay at a
        // time.
        unbind();
        this.target = target;
        target.getOverlay().add(this);
        target.addOnLayoutChangeListener(relayout);
        place();
        return this;
    }

    /** Removes the badge from its target. */
    public void unbind() {
        if (target != null) {
            target.removeOnLayoutChangeListener(relayout);
            target.getOverlay().remove(this);
            target = null;
        }
    }

    private void place() {
        if (target == null) {
            return;
        }
        // A right or end gravity puts the badge against the right edge, for example left = 100 -
        // 24 = 76 for a 24 px badge on a 100 px target. Centre splits the spare space, and any
        // other value keeps the badge at the left; the vertical axis works the same way.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int left;
        if (horizontal == Gravity.END || horizontal == Gravity.RIGHT) {
            left = target.getWidth() - widthPx;
        } else if (horizontal == Gravity.CENTER_HORIZONTAL) {
            left = (target.getWidth() - widthPx) / 2;
        } else {
            left = 0;
        }
        int top;
        if (vertical == Gravity.BOTTOM) {
            top = target.getHeight() - heightPx;
        } else if (vertical == Gravity.CENTER_VERTICAL) {
            top = (target.getHeight() - heightPx) / 2;
        } else {
            top = 0;
        }
        // The parent does not lay out views in its overlay, so the bounds are set here directly.
        layout(left, top, left + widthPx, top + heightPx);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        // The ring is inset by half its stroke so that it stays inside the view bounds.
        if (style != 1) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - ringPaint.getStrokeWidth() / 2, ringPaint);
        }
    }
}
