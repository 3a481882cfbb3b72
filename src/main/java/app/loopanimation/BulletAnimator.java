package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

/**
 * Bullet comment: the text crosses from the right edge to the left edge once per loop.
 */
public class BulletAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        RenderRequest request = new RenderRequest(layout.lines, new Size(layout.size.getWidth() * 3, layout.size.getHeight()));
        request.translation.x = (1 - 2 * phase) * layout.size.getWidth();
        return request;
    }
}
