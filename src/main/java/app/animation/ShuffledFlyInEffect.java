/*
 * Flies text runs in from an offset while they spin and scale, each run starting at a delay taken
 * from a shuffled, evenly spaced list. layout() computes each run's delay and span, then applies
 * rotation, scale and offset for the elapsed fraction, and hides runs that are still before their
 * delay. The output frame is twice as wide and four times as tall as the layout.
 */
package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;
import easing.Interpolators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffledFlyInEffect implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return new RenderRequest(layout.lines, layout.size);
        }
        List<Float> delays = buildStartDelays(layout, runs);
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // A per-run factor from the text hash: a remainder r from −9 to 9 gives
            // (r*50+500)/1000. For example, i=1 and hash 13 give r=8 and a factor of 0.9, and the
            // span is that factor times the time left after the delay.
            float duration = (float) (((i * 5 + run.textHashCode()) % 10) * 500 / 10 + 500) * 0.001f;
            float span = (layout.height - delays.get(i)) * duration;
            float start = delays.get(i);
            float progress = layout.width;
            if (progress < start) {
                run.alpha = 0;
            } else {
                applyRotation(layout, run, start, span, progress);
                applyScaleFade(layout, run, start, span, layout.width);
                applyOffset(layout, run, start, span, layout.width);
            }
        }
        return new RenderRequest(layout.lines, new Size(layout.size.getWidth() * 2, layout.size.getHeight() * 4));
    }

    private void applyOffset(TextLayout layout, TextRun run, float startTime, float duration, float progress) {
        // 开始时间至当前时间
        float time = progress - startTime;
        // 起始时的时间进度比例
        float startScale = time / duration;
        // Past the end of the span the run's offset is not updated.
        if (startScale > 1) {
            return;
        }
        float scale = Interpolators.holder.easeOut(startScale);
        // The run starts 10 widths along x and 5 heights back along y, and eases to no offset.
        float maxYOffset = -run.bounds.height * 5;
        float maxXOffset = run.bounds.width * 10;
        run.offset.x = maxXOffset * (1f - scale);
        run.offset.y = maxYOffset * (1f - scale);
    }

    private void applyScaleFade(TextLayout layout, TextRun run, float startTime, float duration, float progress) {
        // 开始时间至当前时间
        float time = progress - startTime;
        // 起始时的时间进度比例
        float startScale = time / duration;
        if (startScale > 1) {
            return;
        }
        float xScale = Interpolators.holder.easeOut(startScale);
        float yScale = Interpolators.holder.easeOutBack(startScale);
        run.xScale = xScale;
        run.yScale = yScale;
    }

    private void applyRotation(TextLayout layout, TextRun run, float startTime, float duration, float progress) {
        // 开始时间至当前时间
        float time = progress - startTime;
        // 起始时的时间进度比例
        float startScale = time / duration;
        if (startScale > 1) {
            return;
        }
        float scale = Interpolators.holder.easeOut(startScale);
        // Two full turns (4π) over the span, ending at an upright angle.
        float radian = (float) (Math.PI * 4 * scale);
        run.rotation = radian;
    }

    private List<Float> buildStartDelays(TextLayout layout, List<TextRun> runs) {
        int total = runs.size();
        if (total == 0) {
            return Collections.emptyList();
        }
        List<Float> delays = new ArrayList<>();
        // Delays spread over the first 60% of the duration: 4 runs with height 1 get 0, 0.2, 0.4
        // and 0.6.
        float span = layout.height * 0.6f;
        // a single run starts at once instead of getting 0 * Infinity = NaN
        float step = total > 1 ? 1f / (total - 1) : 0f;
        for (int i = 0; i < total; i++) {
            delays.add(i * span * step);
        }
        for (int i = 0; i < total; i++) {
            // 打乱
            int index1 = ((i * 5 + runs.get(i).textHashCode()) % total + total) % total;
            int index2 = index1 + 2;
            if (index2 < total) {
                Collections.swap(delays, index1, index2);
            }
        }
        return delays;
    }

}
