package app.loopanimation;

import android.util.Size;

import com.aldatro.video.ui.template.model.Point;

/**
 * The runs jump by up to half their height in turn, one after another, once per loop.
 */
public class JumpAnimator extends RunLoopAnimator {

    @Override
    void animate(TextRun run, int index, int total, float phase) {
        run.offset = new Point(0, -run.bounds.height * 0.5 * turnBump(index, total, phase));
    }

    @Override
    Size canvasSize(Size size) {
        return new Size(size.getWidth(), size.getHeight() * 2);
    }
}
