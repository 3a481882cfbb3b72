package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * Animates the runs one after another: run i owns the slice from i * step to (i + 1) * step of the
 * duration (layout.height), and layout.width is the current time.
 */
abstract class RunInTurnAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return new RenderRequest(layout.lines, layout.size);
        }
        float step = layout.height / total;
        for (int i = 0; i < total; i++) {
            animate(runs.get(i), (layout.width - i * step) / step);
        }
        return new RenderRequest(layout.lines, canvasSize(layout.size));
    }

    /**
     * Sets the run's transform for local, where it stands in its slice: below 0 before it, 1 at its end.
     */
    abstract void animate(TextRun run, float local);

    /**
     * The canvas the runs move on; the text's own size unless a subclass needs room to move.
     */
    Size canvasSize(Size size) {
        return size;
    }
}
