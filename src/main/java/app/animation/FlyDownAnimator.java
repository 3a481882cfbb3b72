package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;
import com.aldatro.video.ui.template.model.Point;
import easing.Interpolators;

import java.util.List;

/**
 * The runs drop into place one after another from two run heights above, easing out.
 */
public class FlyDownAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return new RenderRequest(layout.lines, layout.size);
        }
        // Run i owns the slice from i * step to (i + 1) * step of the duration.
        float step = duration / total;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            float local = (progress - i * step) / step;
            if (local <= 0) {
                run.alpha = 0;
            } else if (local < 1) {
                float eased = Interpolators.holder.easeOut(local);
                run.offset = new Point(0, -run.bounds.height * 2 * (1 - eased));
            }
        }
        return new RenderRequest(layout.lines, new Size(layout.size.getWidth(), layout.size.getHeight() * 3));
    }
}
