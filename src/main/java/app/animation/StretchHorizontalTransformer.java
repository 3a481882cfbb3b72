/*
 * Builds a request twice the layout width and slides it sideways, easing the value from
 * layout.aspectRatio() twice.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class StretchHorizontalTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, new Size(layout.size.getWidth() * 2, layout.size.getHeight()));
        Interpolators.Companion interpolator = Interpolators.Companion;
        float t = layout.aspectRatio();
        float preScale = interpolator.easeInOut(t);
        float eased = interpolator.easeInOut(preScale);
        // At eased 0 the translation is 1.5 widths, and at eased 1 it is 0. For width 200, eased
        // 0.5 gives 150.
        request.translation.x = (float) (1.5 * (1 - eased) * layout.size.getWidth());
        return request;
    }
}
