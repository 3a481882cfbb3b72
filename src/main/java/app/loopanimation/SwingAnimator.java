package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

/**
 * Swing: the text swings like a pendulum, by up to 15 degrees, once per loop.
 */
public class SwingAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        RenderRequest request = new RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        request.rotation = (float) (Math.toRadians(15) * Math.sin(phase * 2 * Math.PI));
        return request;
    }
}
