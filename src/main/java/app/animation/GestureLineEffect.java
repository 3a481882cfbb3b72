/*
 * Feeds a shader a white bar texture plus a position, size and alpha taken from the text run that
 * is currently being revealed. layout() hides runs whose time window has not started and shows the
 * current run at full alpha. prepare() uses the same window to work out the bar's numbers and
 * writes them into the private program, which uploads them as uniforms on every bind. loadEngine()
 * must run before prepare() is given non-empty text, since prepare() writes into the program that
 * loadEngine() creates.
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

public class GestureLineEffect extends EffectRenderer {
    /**
     * Set by loadEngine() and also used as engine; prepare() writes its fields and
     * bindExtraTextures() reads them.
     */
    private GestureLineProgram program;

    /**
     * Turns a run's bounds center into a fraction of the frame: scale it by maxWidth/maxHeight,
     * add half the spare frame space, divide by the frame size, then add startTime for x or
     * endTime for y. The factor offset*0.8-0.4 then shifts the point by -0.4, 0 or +0.4 of the
     * run's scaled size for offset 0, 0.5 or 1. Example: a frame 1000 wide, maxWidth 800 and
     * center x 0.5 give (400+100)/1000 = 0.5.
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
        // The layout's height is read as the total duration and its width as the current progress.
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return request;
        }
        // Runs share the duration equally: duration 2 over 4 runs gives step 0.5, so run 2 owns
        // progress (1.0, 1.5].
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
        // Fallback position from the first run's center (offset 0.5), shifted by half its width
        // and 0.6 of its height. It stays if no run is active, and in that case line size and
        // alpha keep their last values.
        Point first = computeTextPoint(runs.get(0), layout, 0.5f);
        program.offsetX = first.x - runs.get(0).bounds.width / 2f;
        program.offsetY = first.y + runs.get(0).bounds.height * 0.6f;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            if (progress < 0) {
                continue;
            }
            // Only the run whose window holds the progress drives the bar; Math.max keeps a
            // negative start at 0.
            float start = Math.max(i * step, 0);
            if (progress <= start) {
                continue;
            }
            if (start + step < progress) {
                continue;
            }
            // Eased fraction through the window; for example, progress 1.25 in (1.0, 1.5] feeds
            // 0.5. It becomes the bar's alpha.
            float offset = Interpolators.holder.easeInOut((progress - start) / step);
            // Offset 1 puts the point 0.4 of the run's scaled size past its center. The bar moves
            // a further 2/5 of the width and 1/6 of the height, and is sized to 10% of the run
            // height by 80% of its width.
            Point point = computeTextPoint(run, layout, 1);
            program.offsetX = point.x + run.bounds.width / 5 * 2;
            program.offsetY = point.y + run.bounds.height / 6;
            program.lineHeight = run.bounds.height * 0.1f;
            program.lineWidth = run.bounds.width * 0.8f;
            program.textAlpha = offset;
        }
        // rows and gravity go to the shader as textWidth and textHeight.
        program.rows = layout.rows;
        program.gravity = layout.gravity;
    }

    @Override
    protected Size frameSize(TextLayout layout) {
        return new Size(layout.size.getWidth(), layout.size.getHeight());
    }

    @Override
    public void loadEngine() {
        program = new GestureLineProgram(Collections.emptyList(), ShaderSources.Companion.getGestureTextSource());
        engine = program;
        engine.initVertexBuffer();
    }

    private static class GestureLineProgram extends RemoteShaderFilter {
        float offsetX;
        float offsetY;
        int rows;
        int gravity;
        int gestureHeight;
        int gestureWidth;
        float lineHeight;
        float lineWidth;
        float textAlpha;
        private int gestureTextureLocation;
        private int textureId = -1;
        private int gestureXLocation;
        private int gestureYLocation;
        private int rowsLocation;
        private int gravityLocation;
        private int gestureHeightLocation;
        private int gestureWidthLocation;
        private int lineHeightLocation;
        private int lineWidthLocation;
        private int textAlphaLocation;

        public GestureLineProgram(List<String> productUrlList, String videoUrl) {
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
            GLES20.glUniform1f(lineWidthLocation, lineWidth);
            GLES20.glUniform1f(textAlphaLocation, textAlpha);
            // Texture unit 27 and the sampler value 27 must match; changing one alone makes the
            // shader read another unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE27);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(gestureTextureLocation, 27);
        }

        @Override
        public void release() {
            super.release();
            if (textureId >= 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                // Resetting to -1 keeps a second release() from deleting the texture again.
                textureId = -1;
            }
        }

        @Override
        public void initLocations(int program) {
            super.initLocations(program);
            // A 240×5 solid white bitmap becomes the bar texture; its size goes to gestureWidth
            // and gestureHeight for the shader.
            Bitmap bitmap = Bitmap.createBitmap(240, 5, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            gestureHeight = bitmap.getHeight();
            gestureWidth = bitmap.getWidth();
            textureId = KeyboardUtils.loadTexture(bitmap, textureId);
            // A name absent from the shader yields location -1, and GL ignores uniform writes at
            // -1.
            gestureXLocation = GLES20.glGetUniformLocation(program, "gestureX");
            gestureYLocation = GLES20.glGetUniformLocation(program, "gestureY");
            rowsLocation = GLES20.glGetUniformLocation(program, "textWidth");
            gravityLocation = GLES20.glGetUniformLocation(program, "textHeight");
            gestureTextureLocation = GLES20.glGetUniformLocation(program, "gestureTexture");
            gestureHeightLocation = GLES20.glGetUniformLocation(program, "gestureHeight");
            gestureWidthLocation = GLES20.glGetUniformLocation(program, "gestureWidth");
            lineHeightLocation = GLES20.glGetUniformLocation(program, "lineHeight");
            lineWidthLocation = GLES20.glGetUniformLocation(program, "lineWidth");
            textAlphaLocation = GLES20.glGetUniformLocation(program, "textAlpha");
        }
    }

}
