/*
 * Eases the value from layout.aspectRatio() and turns it into a rotation on a request whose canvas
 * is 1.5 times the layout size.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class RotateBackTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        // The int casts truncate, so a width of 101 becomes 151.
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        float easedProgress = layout.aspectRatio();
        float easedRatio = Interpolators.Companion.easeInOut(easedProgress);
        // Rotation goes from -π/4 radians at eased 0 to 0 at eased 1.
        request.rotation = (float) ((1 - easedRatio) * -0.25 * Math.PI);
        return request;
    }
}
