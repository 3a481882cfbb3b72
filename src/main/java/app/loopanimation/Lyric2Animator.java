package app.loopanimation;

/**
 * Lyrics: the runs light up in turn; the run being sung is opaque and the others half transparent.
 */
public class Lyric2Animator extends RunLoopAnimator {

    @Override
    void animate(TextRun run, int i, int total, float phase) {
        int current = (int) (phase * total);
        run.alpha = i == current ? 1f : 0.5f;
    }
}
