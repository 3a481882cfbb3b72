package app.loopanimation;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * Lyrics: the runs light up in turn; the run being sung is opaque and the others half transparent.
 */
public class Lyric2Animator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            int current = (int) (phase * total);
            run.alpha = i == current ? 1f : 0.5f;
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
