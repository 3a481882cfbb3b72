package app.loopanimation;

/**
 * Lyrics: the runs light up in turn; the run being sung is opaque and the others half transparent.
 */
public class Lyric2Animator extends RunLoopAnimator {

    @Override
    void animate(TextRun run, int index, int total, float phase) {
        int current = (int) (phase * total);
        run.alpha = index == current ? 1f : 0.5f;
    }
}
