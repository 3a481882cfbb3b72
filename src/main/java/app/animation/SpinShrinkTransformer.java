/*
 * Scales and spins a request 1.5 times the layout size, using the value from layout.aspectRatio()
 * passed through easeInOut.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class SpinShrinkTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        float frac = layout.aspectRatio();
        float easedScale = Interpolators.Companion.easeInOut(frac);
        // Scale is the eased value itself, so at eased 0 the content is drawn at zero size.
        request.scale = easedScale;
        // At eased 0 rotation is -4π (two full turns), unwinding to 0 at eased 1.
        request.rotation = (float) ((1 - easedScale) * -4 * Math.PI);
        return request;
    }
}
