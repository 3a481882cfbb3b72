package app.animation;

import android.util.Size;

import com.aldatro.video.ui.template.model.Point;
import easing.Interpolators;

/**
 * The runs rise into place one after another from one run height below, fading in as they go.
 */
public class WordByWord4Animator extends RunInTurnAnimator {

    @Override
    void animate(TextRun run, float local) {
        if (local <= 0) {
            run.alpha = 0;
        } else if (local < 1) {
            float eased = Interpolators.holder.easeOut(local);
            run.alpha = eased;
            run.offset = new Point(0, run.bounds.height * (1 - eased));
        }
    }

    @Override
    Size canvasSize(Size size) {
        return new Size(size.getWidth(), size.getHeight() * 2);
    }
}
