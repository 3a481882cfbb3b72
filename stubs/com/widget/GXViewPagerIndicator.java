// Stand-in for the GXViewPagerIndicator widget library (com.widget, not served): working page dots
// that follow a ViewPager.
package com.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class GXViewPagerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int current;

    public GXViewPagerIndicator(Context context) {
        this(context, null);
    }

    public GXViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GXViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUpWidthViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count <= 1) {
            return;
        }
        float radius = Math.min(getHeight() / 2f, 8);
        float gap = radius * 3;
        float start = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.rgb(255, 64, 129) : Color.LTGRAY);
            canvas.drawCircle(start + i * gap, getHeight() / 2f, radius, paint);
        }
    }
}
