/*
 * Turns the loop phase into a rotation in radians on a square canvas whose side is twice the text
 * width.
 */
package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

/**
 * Clock: the text turns one full circle per loop.
 */
public class ClockAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        RenderRequest request = new RenderRequest(layout.lines, new Size(layout.size.getWidth() * 2, layout.size.getWidth() * 2));
        // A phase of 0.25 gives π/2, a quarter turn.
        request.rotation = (float) (2 * Math.PI * phase);
        return request;
    }
}
