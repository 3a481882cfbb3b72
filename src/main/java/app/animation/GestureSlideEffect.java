/*
 * Supplies a shader with a tall, thin white texture plus a position, line height and alpha tied to
 * the text run currently being revealed. layout() zeroes the alpha of runs that have not started
 * and sets the running one to 1. prepare() derives the gesture's numbers from the same per-run
 * time window and stores them in the private program. The program pushes them as uniforms on each
 * bind and frees its texture on release.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Size;

import app.transition.EffectRenderer;
import app.transition.LayoutProvider.RenderRequest;
import app.transition.LayoutProvider.TextLayout;
import app.transition.LayoutProvider.TextRun;
import app.transition.ShaderSources;
import easing.Interpolators;
import com.aldatro.video.ui.template.model.Point;
import filter.RemoteShaderFilter;
import util.KeyboardUtils;

import java.util.Collections;
import java.util.List;

public class GestureSlideEffect extends EffectRenderer {
    /**
     * Created in loadEngine(); prepare() dereferences it, so calling prepare() on non-empty text
     * first fails with a NullPointerException.
     */
    private GestureSlideProgram program;

    /**
     * Places a run in frame fractions: (center × maxWidth + (frameWidth − maxWidth)/2) /
     * frameWidth + startTime, and likewise with heights and endTime for y. The factor
     * offset*0.8−0.4 adds −0.4 to +0.4 of the run's scaled size, so offset 1 lands 0.4 of the run
     * width further along x than its center.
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
        // The layout's height serves as duration and its width as progress.
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return request;
        }
        // Example: duration 3 with 3 runs gives step 1. At progress 1.5, run 0 keeps its alpha,
        // run 1 gets 1 and run 2 gets 0.
        float step = duration / total;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // A negative progress hides every run.
            if (progress < 0) {
                run.alpha = 0;
            } else {
                float start = Math.max(i * step, 0);
                if (progress <= start) {
                    run.alpha = 0;
                } else if (!(start + step < progress)) {
                    run.alpha = 1;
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
        // Before the loop the gesture rests at the first run's center less half its width, 0.6 of
        // its height away. lineHeight and gestureAlpha stay from the previous call unless a run is
        // active.
        Point first = computeTextPoint(runs.get(0), layout, 0.5f);
        program.offsetX = first.x - runs.get(0).bounds.width / 2f;
        program.offsetY = first.y + runs.get(0).bounds.height * 0.6f;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // The three checks keep only the run whose window (start, start+step] holds the
            // progress.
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
            // The eased fraction of the window becomes gestureAlpha; progress a quarter into the
            // window feeds 0.25.
            float offset = Interpolators.holder.easeInOut((progress - start) / step);
            Point point = computeTextPoint(run, layout, 1);
            // The gesture sits 1/5 of the run width and 1/6 of its height from the point taken at
            // offset 1, and lineHeight is the full run height.
            program.offsetX = point.x + run.bounds.width / 5;
            program.offsetY = point.y + run.bounds.height / 6;
            program.lineHeight = run.bounds.height;
            program.gestureAlpha = offset;
        }
        // rows and gravity reach the shader under the uniform names textWidth and textHeight.
        program.rows = layout.rows;
        program.gravity = layout.gravity;
    }

    @Override
    protected Size frameSize(TextLayout layout) {
        return new Size(layout.size.getWidth(), layout.size.getHeight());
    }

    @Override
    public void loadEngine() {
        // Builds the program from the gesture line shader with no URLs, then makes it the engine
        // and sets up its vertex buffer.
        program = new GestureSlideProgram(Collections.emptyList(), ShaderSources.Companion.getGestureLineSource());
        engine = program;
        engine.initVertexBuffer();
    }

    /**
     * Keeps the gesture uniforms and a vertical white texture; it uploads them on each bind and
     * frees the texture on release.
     */
    private static class GestureSlideProgram extends RemoteShaderFilter {
        float offsetX;
        float offsetY;
        int rows;
        int gravity;
        int gestureHeight;
        int gestureWidth;
        float lineHeight;
        float gestureAlpha;
        private int gestureTextureLocation;
        /**
         * -1 marks no texture; release() deletes only a non-negative id and then resets it.
         */
        private int textureId = -1;
        private int gestureXLocation;
        private int gestureYLocation;
        private int rowsLocation;
        private int gravityLocation;
        private int gestureHeightLocation;
        private int gestureWidthLocation;
        private int lineHeightLocation;
        private int gestureAlphaLocation;

        public GestureSlideProgram(List<String> productUrlList, String videoUrl) {
            super(productUrlList, videoUrl);
        }

        @Override
        public void bindExtraTextures(Size size) {
            super.bindExtraTextures(size);
            GLES20.glUniform1f(gestureXLocation, offsetX);
            GLES20.glUniform1f(gestureYLocation, offsetY);
            GLES20.glUniform1f(rowsLocation, rows);
            GLES20.glUniform1f(gravityLocation, gravity);
            GLES20.glUniform1f(gestureHeightLocation, gestureHeight);
            GLES20.glUniform1f(gestureWidthLocation, gestureWidth);
            GLES20.glUniform1f(lineHeightLocation, lineHeight);
            GLES20.glUniform1f(gestureAlphaLocation, gestureAlpha);
            // The sampler value 27 must match the GL_TEXTURE27 unit chosen here.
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
            // A 5×240 solid white bitmap becomes the texture, so gestureWidth becomes 5 and
            // gestureHeight 240.
            Bitmap bitmap = Bitmap.createBitmap(5, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            gestureHeight = bitmap.getHeight();
            gestureWidth = bitmap.getWidth();
            textureId = KeyboardUtils.loadTexture(bitmap, textureId);
            // Missing uniform names give location -1, which GL skips silently.
            gestureXLocation = GLES20.glGetUniformLocation(program, "gestureX");
            gestureYLocation = GLES20.glGetUniformLocation(program, "gestureY");
            rowsLocation = GLES20.glGetUniformLocation(program, "textWidth");
            gravityLocation = GLES20.glGetUniformLocation(program, "textHeight");
            gestureTextureLocation = GLES20.glGetUniformLocation(program, "gestureTexture");
            gestureHeightLocation = GLES20.glGetUniformLocation(program, "gestureHeight");
            gestureWidthLocation = GLES20.glGetUniformLocation(program, "gestureWidth");
            lineHeightLocation = GLES20.glGetUniformLocation(program, "lineHeight");
            gestureAlphaLocation = GLES20.glGetUniformLocation(program, "gestureAlpha");
        }
    }

}
