/*
 * Slides each run sideways by its own delayed progress, then returns a request twice the layout
 * width. Runs with higher indexes start earlier.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

import java.util.List;

public class SpreadHorizontalTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        List<LayoutProvider.TextRun> runList = layout.collectRuns();
        int count = runList.size();
        if (count == 0) return new LayoutProvider.RenderRequest(layout.lines, layout.size);

        // Each index lowers the start by half a step. With height 100 and 4 runs the step is 25,
        // so run 2 starts 25 units early.
        float step = layout.height / (float) count;
        for (int i = 0; i < count; i++) {
            LayoutProvider.TextRun tr = runList.get(i);
            double shift = layout.width - i * step / 2.0;
            float p = (float) (shift / (layout.height / 2f));
            // Runs at or past 1 keep their current offset. A negative p is not clamped before
            // easing.
            if (p >= 1f) continue;
            float eased = Interpolators.Companion.easeIn(p);
            // offset.x is 1.2 at eased 0 and 0 at eased 1.
            tr.offset.x = 1.2f * (1 - eased);
        }
        return new LayoutProvider.RenderRequest(layout.lines, new Size(layout.size.getWidth() * 2, layout.size.getHeight()));
    }
}
