/*
 * Builds a request 1.5 times the layout size and scales it down as eased progress rises. It also
 * sets every run's alpha to that progress on the run objects from collectRuns(), not on the
 * request.
 */
package app.animation;

import android.util.Size;

import easing.Interpolators;
import app.transition.LayoutProvider;

public class ScaleFadeTransformer implements LayoutProvider {
    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, new Size((int) (layout.size.getWidth() * 1.5), (int) (layout.size.getHeight() * 1.5)));
        float progress = layout.aspectRatio();
        Interpolators.Companion interpolator = Interpolators.Companion;
        // Scale is 1.5 at eased 0 and 1.0 at eased 1.
        request.scale = (float) (1 + (1 - interpolator.easeInOut(progress)) * 0.5);
        float easedProgress = interpolator.easeInOut(progress);
        // Every run gets the same alpha, so the runs fade as one unit.
        for (LayoutProvider.TextRun run : layout.collectRuns()) {
            run.alpha = (easedProgress);
        }
        return request;
    }
}
