/*
 * Builds a request twice the layout height and moves it vertically by a distance that shrinks as
 * the doubly eased progress rises.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class StretchVerticalTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, new Size(layout.size.getWidth(), layout.size.getHeight() * 2));
        Interpolators.Companion interpolator = Interpolators.Companion;
        float progress = layout.aspectRatio();
        float adjustedProgress = interpolator.easeInOut(progress);
        float eased = interpolator.easeInOut(adjustedProgress);
        // At eased 0 the translation is 1.2 heights, and at eased 1 it is 0. For height 100, eased
        // 0.5 gives 60.
        request.translation.y = (float) (layout.size.getHeight() * 1.2 * (1 - eased));
        return request;
    }
}
