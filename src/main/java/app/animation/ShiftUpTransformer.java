/*
 * Builds a request twice the layout height and moves it by a negative vertical translation that
 * shrinks to zero as progress passes through easeInOut twice.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class ShiftUpTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, new Size(layout.size.getWidth(), layout.size.getHeight() * 2));
        Interpolators.Companion interpolator = Interpolators.Companion;
        float t = layout.aspectRatio();
        float ease = interpolator.easeInOut(t);
        // Easing twice makes the motion steeper in the middle than a single easeInOut.
        float eased = interpolator.easeInOut(ease);
        // At eased 0 the request moves by -1.2 times the height, and at eased 1 it does not move.
        request.translation.y -= 1.2 * (1 - eased) * layout.size.getHeight();
        return request;
    }
}
