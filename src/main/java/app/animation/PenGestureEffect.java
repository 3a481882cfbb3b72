/*
 * Gives a blend shader a pen image and a position that travels along the text run currently being
 * revealed, while that run fades in. layout() eases each run's alpha from 0 toward 1 over its time
 * window. prepare() places the pen along the same run in proportion to the eased progress and
 * hands the position to the private program. The program uploads that position and the pen texture
 * on every bind, and positions are computed against a frame twice the layout size.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Size;

import app.transition.EffectRenderer;
import app.transition.LayoutProvider.RenderRequest;
import app.transition.LayoutProvider.TextLayout;
import app.transition.LayoutProvider.TextRun;
import app.transition.ShaderSources;
import easing.Interpolators;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.Point;
import filter.RemoteShaderFilter;
import util.KeyboardUtils;

import java.util.Collections;
import java.util.List;

public class PenGestureEffect extends EffectRenderer {
    private PenGestureProgram program;

    /**
     * Converts a run to frame fractions: the center is scaled by maxWidth/maxHeight, plus half the
     * spare frame space, over the frame size, plus startTime/endTime. An offset from 0 to 1 slides
     * the point from −0.4 to +0.4 of the run's scaled size.
     */
    private Point computeTextPoint(TextRun run, TextLayout layout, float offset) {
        Size frameSize = frameSize(layout);
        float offsetX = (float) ((run.bounds.center().x * layout.maxWidth + (frameSize.getWidth() - layout.maxWidth) / 2) / frameSize.getWidth()
                + layout.startTime);
        float offsetY = (float) ((run.bounds.center().y * layout.maxHeight + (frameSize.getHeight() - layout.maxHeight) / 2) / frameSize.getHeight()
                + layout.endTime);
        double offsetWidth = run.bounds.width * layout.maxWidth / frameSize.getWidth() * (offset * 0.8 - 0.4);
        return new Point((float) (offsetX + offsetWidth),
                (float) (offsetY + run.bounds.height * layout.maxHeight / frameSize.getHeight() * (offset * 0.8 - 0.4)));
    }

    @Override
    public RenderRequest layout(TextLayout layout) {
        RenderRequest request = super.layout(layout);
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return request;
        }
        // Example: duration 2 with 2 runs gives step 1. At progress 1.5, run 0 keeps its alpha and
        // run 1 is halfway, getting easeInOut(0.5).
        float step = duration / total;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            if (progress < 0) {
                run.alpha = 0;
            } else {
                float start = Math.max(i * step, 0);
                if (progress <= start) {
                    run.alpha = 0;
                } else if (!(start + step < progress)) {
                    // Alpha follows the eased fraction of the window, so the run fades in over its
                    // own slot.
                    run.alpha = Interpolators.holder.easeInOut((progress - start) / step);
                }
            }
        }
        return request;
    }

    @Override
    protected void prepare(TextLayout layout) {
        super.prepare(layout);
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return;
        }
        float step = duration / total;
        // With no active run, the pen rests at the first run's center, because offset 0.5 gives a
        // zero shift.
        Point first = computeTextPoint(runs.get(0), layout, 0.5f);
        program.offsetX = first.x;
        program.offsetY = first.y;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // Only the run whose window holds the progress moves the pen.
            if (progress < 0) {
                continue;
            }
            float start = Math.max(i * step, 0);
            if (progress <= start) {
                continue;
            }
            if (start + step < progress) {
                continue;
            }
            float offset = Interpolators.holder.easeInOut((progress - start) / step);
            // The eased fraction is also the position along the run, so the pen crosses the run as
            // it fades in: fraction 0 lies 0.4 of the width before the center and 1 lies 0.4 past
            // it.
            Point point = computeTextPoint(run, layout, offset);
            program.offsetX = point.x;
            program.offsetY = point.y;
        }
        program.rows = layout.rows;
        program.gravity = layout.gravity;
    }

    @Override
    protected Size frameSize(TextLayout layout) {
        // Double the layout size: a 500×300 layout gives a 1000×600 frame, which both the
        // spare-space term and the divisor in computeTextPoint use.
        return new Size(layout.size.getWidth() * 2, layout.size.getHeight() * 2);
    }

    @Override
    public void loadEngine() {
        // Builds the pen program with the gesture blend shader and makes it the engine; prepare()
        // needs it to exist.
        program = new PenGestureProgram(Collections.emptyList(), ShaderSources.Companion.getGestureBlendSource());
        engine = program;
        engine.initVertexBuffer();
    }

    private static class PenGestureProgram extends RemoteShaderFilter {
        float offsetX;
        float offsetY;
        int rows;
        int gravity;
        /**
         * Stays -1 until initLocations loads the pen bitmap; release() deletes a non-negative id
         * once and resets it.
         */
        private int textureId = -1;
        private int gestureXLocation;
        private int gestureYLocation;
        private int rowsLocation;
        private int gravityLocation;
        private int gestureTextureLocation;

        public PenGestureProgram(List<String> productUrlList, String videoUrl) {
            super(productUrlList, videoUrl);
        }

        @Override
        public void bindExtraTextures(Size size) {
            super.bindExtraTextures(size);
            GLES20.glUniform1f(gestureXLocation, offsetX);
            GLES20.glUniform1f(gestureYLocation, offsetY);
            GLES20.glUniform1f(rowsLocation, rows);
            GLES20.glUniform1f(gravityLocation, gravity);
            // Texture unit 27 and the sampler value 27 must agree.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE27);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(gestureTextureLocation, 27);
        }

        @Override
        public void release() {
            super.release();
            if (textureId >= 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
            }
        }

        @Override
        public void initLocations(int program) {
            super.initLocations(program);
            // The pen image is decoded from the pen_01_1 drawable through the application's
            // resources and uploaded as the gesture texture.
            Bitmap bitmap = BitmapFactory.decodeResource(JFTBaseApplication.instance.getResources(), R.drawable.pen_01_1);
            textureId = KeyboardUtils.loadTexture(bitmap, textureId);
            gestureXLocation = GLES20.glGetUniformLocation(program, "gestureX");
            gestureYLocation = GLES20.glGetUniformLocation(program, "gestureY");
            // rows and gravity are bound to the uniforms textWidth and textHeight.
            rowsLocation = GLES20.glGetUniformLocation(program, "textWidth");
            gravityLocation = GLES20.glGetUniformLocation(program, "textHeight");
            gestureTextureLocation = GLES20.glGetUniformLocation(program, "gestureTexture");
        }
    }

}
