package app.loopanimation;

import app.transition.LayoutProvider.TextLayout;

/**
 * Where a loop animation stands: layout.width is the time and layout.progress the loop length
 * (1 second when unset), so the phase runs from 0 to 1 once per loop.
 */
final class LoopClock {
    private LoopClock() {
    }

    static float phase(TextLayout layout) {
        float loop = layout.progress > 0 ? layout.progress : 1f;
        float phase = (layout.width % loop) / loop;
        return phase < 0 ? phase + 1 : phase;
    }
}
