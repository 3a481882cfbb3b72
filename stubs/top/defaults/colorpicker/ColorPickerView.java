// Stand-in for top.defaults colorpicker (not on Maven Central): a working colour picker. The upper
// band picks the hue, the lower band the brightness; observers hear every change.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final Paint paint = new Paint();
    private final List<ColorObserver> observers = new ArrayList<>();
    private final float[] hsv = {0f, 1f, 1f};
    /**
     * Alpha comes only from setInitialColor and no band changes it, unlike the library's optional
     * alpha slider.
     */
    private int alpha = 255;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInitialColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        notifyObservers(false);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public void unsubscribe(ColorObserver observer) {
        observers.remove(observer);
    }

    private void notifyObservers(boolean fromUser) {
        int color = getColor();
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.onColor(color, fromUser, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        float fraction = Math.max(0, Math.min(1, event.getX() / getWidth()));
        if (event.getY() < getHeight() / 2f) {
            hsv[0] = fraction * 359f;
            // A hue touch resets saturation to full, so the user cannot choose saturation, whereas
            // the library's wheel sets it by distance from the centre.
            hsv[1] = 1f;
        } else {
            hsv[2] = fraction;
        }
        invalidate();
        notifyObservers(true);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float half = getHeight() / 2f;
        float[] probe = new float[3];
        for (int x = 0; x < width; x += 2) {
            float fraction = x / (float) Math.max(1, width);
            probe[0] = fraction * 359f;
            probe[1] = 1f;
            probe[2] = 1f;
            paint.setColor(Color.HSVToColor(probe));
            canvas.drawRect(x, 0, x + 2, half, paint);
            probe[0] = hsv[0];
            probe[1] = hsv[1];
            probe[2] = fraction;
            paint.setColor(Color.HSVToColor(probe));
            canvas.drawRect(x, half, x + 2, getHeight(), paint);
        }
    }
}
