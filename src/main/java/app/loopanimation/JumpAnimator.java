package app.loopanimation;

import android.util.Size;

import app.transition.LayoutProvider;
import com.aldatro.video.ui.template.model.Point;

import java.util.List;

/**
 * The runs jump by up to half their height in turn, one after another, once per loop.
 */
public class JumpAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // This run's turn is its share of the loop; the bump rises and falls within it.
            float local = phase * total - i;
            float bump = local >= 0 && local < 1 ? (float) Math.sin(local * Math.PI) : 0f;
            run.offset = new Point(0, -run.bounds.height * 0.5 * bump);
        }
        return new RenderRequest(layout.lines, new Size(layout.size.getWidth(), layout.size.getHeight() * 2));
    }
}
