package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

/**
 * Waggle: the text tilts quickly from side to side, by up to 6 degrees, three times per loop.
 */
public class WaggleAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        RenderRequest request = new RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        request.rotation = (float) (Math.toRadians(6) * Math.sin(phase * 2 * Math.PI * 3));
        return request;
    }
}
