package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;
import easing.Interpolators;

/**
 * The whole text springs up from nothing, overshooting its size before it settles.
 */
public class SpringAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        RenderRequest request = new RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        request.scale = Interpolators.Companion.easeOutBack(layout.aspectRatio());
        return request;
    }
}
