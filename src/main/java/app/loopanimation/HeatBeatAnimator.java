package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

/**
 * Heartbeat: two quick swells of up to 15% per loop, then a rest.
 */
public class HeatBeatAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        RenderRequest request = new RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        // Two beats in the first half of the loop.
        float beat = phase < 0.5f ? (float) Math.abs(Math.sin(phase * 2 * Math.PI * 2)) : 0f;
        request.scale = 1f + 0.15f * beat;
        return request;
    }
}
