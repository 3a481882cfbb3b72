/*
 * Animates each run from collectRuns() in turn. A local progress per run comes from layout.width
 * and layout.height, with a delay that grows with the run's index. From that progress, rotation,
 * scale and horizontal offset are written straight onto the run objects. The returned request only
 * carries the original lines and size.
 */
package app.animation;

import easing.Interpolators;
import app.transition.LayoutProvider;

import java.util.List;

public class SequentialTransformer implements LayoutProvider {

    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        List<LayoutProvider.TextRun> runs = layout.collectRuns();
        int runCount = runs.size();
        // With no runs there is nothing to animate, and returning here avoids dividing by
        // runs.size() + 1 with nothing to loop over.
        if (runCount == 0) return new LayoutProvider.RenderRequest(layout.lines, layout.size);
        float totalHeight = layout.height;
        // The height is split into runCount + 1 slots, so a height of 100 with 3 runs gives a
        // stagger of 25.
        float stagger = (float) (totalHeight * 1.0 / (runs.size() + 1));

        for (int i = 0; i < runCount; ++i) {
            LayoutProvider.TextRun run = runs.get(i);
            float rowOffset = i * stagger;
            // Example with width 50 and height 100: run 2 has offset 50, so progress is (50 -
            // 12.5) / 50 = 0.75.
            float rowDelayed = (float) ((layout.width - rowOffset / 4.0) / (totalHeight / 2.0f));

            // A run that has not started yet is hidden.
            if (rowDelayed < 0f) {
                run.alpha = 0f;
                continue;
            }
            // A run past 1 is skipped and keeps the values it already has.
            if (rowDelayed > 1f) continue;
            // Rotation swings from +20 to -20 degrees, then eases back to 0.
            if (rowDelayed < 0.26) {
                // In the first phase rotation falls from 20 to -20 degrees.
                float p1 = (float) (rowDelayed / 0.26);
                float rotation = 20f - Interpolators.Companion.bezier(p1, new float[]{0f, 0f, 0.46f, 1.0f}) * 40f;
                run.rotation = (float) (Math.PI * rotation / 180.0);
            } else if (rowDelayed < 0.52) {
                // In the second phase the argument runs from 1 down to 0 across 0.26 to 0.52, so
                // rotation eases back to 0. After 0.52 no rotation is written.
                float p2 = (float) ((0.52 - rowDelayed) / 0.26);
                float rot2 = Interpolators.Companion.bezier(p2, new float[]{0.17f, 0f, 0.46f, 1.0f}) * 20f;
                run.rotation = (float) (-Math.PI * rot2 / 180.0);
            }

            // Scale only grows up to 0.26 of progress. After that, xScale and yScale keep what
            // they last held.
            if (rowDelayed <= 0.26) {
                float sq = Interpolators.Companion.bezier((float) (rowDelayed / 0.26), new float[]{0.25f, 0f, 0.99f, 1.0f});
                run.xScale = sq;
                run.yScale = sq;
            }

            if (rowDelayed <= 0.52) {
                float fadeFactor = Interpolators.Companion.bezier((float) (rowDelayed / 0.52), new float[]{0.14f, 0f, 0.66f, 1.0f});
                // Multiplying by the size width and then dividing by it cancels out. offset.x goes
                // from -bounds.width at fade 0 to +0.5 bounds.width at fade 1.
                float reducedShift = run.bounds.width * layout.size.getWidth();
                double dx = reducedShift * 1.5 * fadeFactor - reducedShift;
                run.offset.x = (float) (dx / layout.size.getWidth());
            } else {
                // At 0.52 the argument is 1 and at 1 it is 0, so the offset eases from 0.5
                // bounds.width back to 0.
                float u = Interpolators.Companion.bezier((float) ((1.0f - rowDelayed) / 0.48), new float[]{0.21f, 0f, 0.77f, 1.0f});
                double mergedShift = run.bounds.width * layout.size.getWidth() * 0.5 * u;
                run.offset.x = (float) (mergedShift / layout.size.getWidth());
            }
        }
        return new LayoutProvider.RenderRequest(layout.lines, layout.size);
    }
}
