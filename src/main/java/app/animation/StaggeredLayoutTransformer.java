/*
 * Gives each run a start delay, then eases a vertical squash and a downward offset for each run.
 * The progress for this comes from layout.width and layout.height. computeStaggerOffsets builds
 * the delays and shuffles them by the runs' text hashes. layout applies them by run index and
 * returns a request whose height is scaled by the first run's bounds height plus one.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StaggeredLayoutTransformer implements LayoutProvider {

    // Builds per-run start delays, then reorders them deterministically using each run's textHashCode().
    private List<Float> computeStaggerOffsets(LayoutProvider.TextLayout layout, List<LayoutProvider.TextRun> runs) {
        int totalRows = runs.size();
        // With one run no delays are made, and layout then returns early, so a single run is left
        // unanimated.
        if (totalRows <= 1) return Collections.emptyList();

        List<Float> offsets = new ArrayList<>();
        float maxOffset = (float) (layout.height * 0.6);
        float scale = (float) (1.0 / totalRows);

        for (int row = 0; row < totalRows; row++) {
            // totalRows / 2 is at least 1 here, so the modulo is never by zero. With 4 runs and
            // height 100, the delays are 0, 15, 0, 15.
            offsets.add(row % (totalRows / 2) * maxOffset * scale);
        }

        for (int i = 0; i < totalRows; i++) {
            // The double modulo keeps idx in range even for negative hashes. For example, i 0 and
            // hash -7 with 4 runs gives 1. The last index is never swapped forward.
            int idx = ((i + runs.get(i).textHashCode()) % totalRows + totalRows) % totalRows;
            if (idx + 1 < totalRows) {
                Collections.swap(offsets, idx, idx + 1);
            }
        }

        return offsets;
    }

    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        List<LayoutProvider.TextRun> runs = layout.collectRuns();
        int runCount = runs.size();
        if (runCount == 0) return new LayoutProvider.RenderRequest(layout.lines, layout.size);

        float width = layout.width;
        List<Float> offsets = computeStaggerOffsets(layout, runs);

        if (offsets.isEmpty()) return new LayoutProvider.RenderRequest(layout.lines, layout.size);

        for (int i = 0; i < runCount; ++i) {
            LayoutProvider.TextRun run = runs.get(i);
            float delay = i < offsets.size() ? offsets.get(i) : 0f;
            // Below 0 the run is hidden. Above 1 the run keeps its current values.
            float t = (width - delay) / layout.height;

            if (t < 0f) {
                run.alpha = 0f;
                continue;
            }
            if (t > 1f) continue;

            float easedY = Interpolators.Companion.easeOut(t);
            // The square root makes yScale rise fast early on. offset.y is 1.2 bounds heights at 0
            // and reaches 0 at 1.
            float flipFactor = (float) Math.sqrt(easedY);
            double offset = (1 - flipFactor) * 1.2 * run.bounds.height;

            run.yScale = flipFactor;
            run.offset.y = (float) offset;
        }

        List<LayoutProvider.TextRun> runList = layout.collectRuns();
        // runs was checked to be non-empty above, so index 0 exists. The height multiplier is the
        // first run's bounds.height + 1.
        LayoutProvider.TextRun firstRun = runList.get(0);
        return new LayoutProvider.RenderRequest(layout.lines,
                new Size(layout.size.getWidth(), (int) (layout.size.getHeight() * (firstRun.bounds.height + 1.0F))));
    }
}
