package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * A loop animation that moves each run on its own: every run gets the loop's phase (0..1).
 */
abstract class RunLoopAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        for (int i = 0; i < total; i++) {
            animate(runs.get(i), i, total, phase);
        }
        return new RenderRequest(layout.lines, canvasSize(layout.size));
    }

    /**
     * Sets the transform of run index (of total) at the given phase of the loop.
     */
    abstract void animate(TextRun run, int index, int total, float phase);

    /**
     * The canvas the runs move on; the text's own size unless a subclass needs room to move.
     */
    Size canvasSize(Size size) {
        return size;
    }

    /**
     * Rises from 0 to 1 and falls back within run index's turn (its share of the loop), 0 outside it.
     */
    static float turnBump(int index, int total, float phase) {
        float local = phase * total - index;
        return local >= 0 && local < 1 ? (float) Math.sin(local * Math.PI) : 0f;
    }
}
