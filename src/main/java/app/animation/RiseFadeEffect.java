/*
 * Stretches each text run vertically in turn: yScale grows with an eased fraction, and the run
 * shifts by 1.2 of its height times (1 − yScale). The returned height adds room for that shift.
 */
package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;
import easing.Interpolators;
import com.aldatro.video.ui.template.model.Point;

import java.util.List;

public class RiseFadeEffect implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return new RenderRequest(layout.lines, layout.size);
        }
        float step = duration / (total + 1);
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // Run i starts when progress reaches i*step/2 and takes half the duration. Duration 2
            // with 3 runs gives step 0.5, so run 1 goes from progress 0.25 to 1.25.
            float start = (progress - i * step / 2) / (duration / 2);
            if (start < 0) {
                run.alpha = 0;
            } else if (!(start > 1)) {
                float sy = (float) Math.sqrt(Interpolators.holder.easeIn(start));
                run.xScale = 1;
                run.yScale = sy;
                run.offset = new Point(0, run.bounds.height * 1.2 * (1 - sy));
            }
        }
        return new RenderRequest(layout.lines, new Size(layout.size.getWidth(), (int) (layout.size.getHeight() + runs.get(0).bounds.height * layout.size.getHeight() * 1.2)));
    }

}
