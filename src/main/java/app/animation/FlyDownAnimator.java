package app.animation;

import android.util.Size;

import com.aldatro.video.ui.template.model.Point;
import easing.Interpolators;

/**
 * The runs drop into place one after another from two run heights above, easing out.
 */
public class FlyDownAnimator extends RunInTurnAnimator {

    @Override
    void animate(TextRun run, float local) {
        if (local <= 0) {
            run.alpha = 0;
        } else if (local < 1) {
            float eased = Interpolators.holder.easeOut(local);
            run.offset = new Point(0, -run.bounds.height * 2 * (1 - eased));
        }
    }

    @Override
    Size canvasSize(Size size) {
        return new Size(size.getWidth(), size.getHeight() * 3);
    }
}
