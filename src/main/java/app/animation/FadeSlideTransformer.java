/*
 * Turns the value from layout.aspectRatio() into an eased progress and uses it to set scale and
 * vertical translation on a new request that keeps the layout's lines and size.
 */
package app.animation;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class FadeSlideTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        float t = layout.aspectRatio();
        float eased = Interpolators.Companion.easeInOut(t);

        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, layout.size);
        // Eased 0 gives scale 0.9, eased 1 gives 1.0.
        request.scale = (float) (0.9 + eased * 0.1);
        // At eased 0 the translation is minus 15% of the height, and it shrinks to 0 at eased 1.
        request.translation.y = (float) (-layout.size.getHeight() * 0.15 * (1.0f - eased));
        return request;
    }
}
