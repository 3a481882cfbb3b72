package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;
import easing.Interpolators;

/**
 * The whole text flies in from the left, 1.5 widths away, on a canvas twice as wide.
 */
public class FlyInAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        RenderRequest request = new RenderRequest(layout.lines, new Size(layout.size.getWidth() * 2, layout.size.getHeight()));
        float eased = Interpolators.Companion.easeInOut(layout.aspectRatio());
        request.translation.x = (float) (-1.5 * (1 - eased) * layout.size.getWidth());
        return request;
    }
}
