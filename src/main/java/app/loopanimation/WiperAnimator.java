package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

/**
 * Wiper: the text slides from side to side, by up to a quarter of its width, once per loop.
 */
public class WiperAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        RenderRequest request = new RenderRequest(layout.lines, new Size(layout.size.getWidth() * 2, layout.size.getHeight()));
        request.translation.x = (float) (0.25 * layout.size.getWidth() * Math.sin(phase * 2 * Math.PI));
        return request;
    }
}
