/*
 * Draws an attached music track's text as a GL overlay on video frames inside a custom video
 * effect. onRender asks MusicTextRenderer for a text bitmap, flips it vertically and uploads it
 * into a texture that is reused across frames. An in or regular animator may then map that texture
 * to another id. The chosen texture id and the bitmap size are kept in fields that applyUniforms
 * binds to texture unit 2 with the text position and rotation. Uniform locations are cached in
 * onProgramLinked, and the animators are loaded, set up and released through the lifecycle hooks.
 */
package app.effect;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsCustomVideoFx;

import app.editor2.EffectParams;
import app.music.text.MusicTextRenderer;
import com.aldatro.video.base.JFTBaseApplication;
import app.transition.EffectRenderer;
import app.transition.LayoutProvider;
import log.Logger;

import java.util.Collections;

public class MusicTextFilter extends TextureFilter {

    /**
     * Texture reused across frames; -1 means none has been generated yet, and onCleanup sets it to
     * 0 after deleting it.
     */
    private int textureId = -1;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Size of the flipped bitmap, sent to the shader as textWidth and textHeight and used as the
     * layout size given to the animators.
     */
    private int width;
    private int height;
    /**
     * Texture that applyUniforms binds: either the uploaded textureId or the id an animator's
     * mapper returned for it.
     */
    private int currentTexture = 0;

    private int textTextureLocation;
    private int textWidthLocation;
    private int textHeightLocation;
    private int centerXLocation;
    private int centerYLocation;
    private int textScaleLocation;
    private int rotationLocation;
    private int rotationCenterOffsetXLocation;
    private int rotationCenterOffsetYLocation;

    /**
     * Either animator may be null; every use below checks for null first.
     */
    private EffectRenderer animator;
    private EffectRenderer inAnimator;

    private final MediaAssetsComposition.AttachedMusic music;
    private final TemplateMediaAssetsComposition composition;

    public MusicTextFilter(TemplateMediaAssetsComposition composition, MediaAssetsComposition.AttachedMusic music) {
        super(JFTBaseApplication.instance);
        this.composition = composition;
        this.music = music;
        this.animator = music.musicText.createAnimator();
        this.inAnimator = music.musicText.createInAnimator();
    }

    /**
     * Mirrors around the bitmap's centre by scaling by -1 on the chosen axes, so the size stays
     * the same: a 400x120 source gives a 400x120 result. The source is recycled, so callers must
     * use only the returned bitmap.
     */
    private Bitmap flipBitmap(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.postScale(
            horizontal ? -1.0f : 1.0f,
            vertical ? -1.0f : 1.0f,
            ((float) src.getWidth()) / 2.0f,
            ((float) src.getHeight()) / 2.0f
        );
        Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return dest;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // Texture unit 2 (GL_TEXTURE2) holds the text, which matches the value 2 given to the
        // textTexture sampler below.
        GLES20.glActiveTexture(33986);
        GLES20.glBindTexture(3553, this.currentTexture);
        GLES20.glUniform1i(this.textTextureLocation, 2);
        GLES20.glUniform1f(this.textWidthLocation, (float) this.width);
        GLES20.glUniform1f(this.textHeightLocation, (float) this.height);
        Point center = this.music.musicText.getPosition();
        // Rotation is negated before it reaches the shader, so a text rotation of 0.3 is sent as
        // -0.3.
        float rotationRadians = -this.music.musicText.getRotation();
        // Y is inverted, so a stored y of 0.2 is sent as 0.8, while x passes through unchanged.
        GLES20.glUniform1f(this.centerYLocation, (float) (1.0d - center.y));
        GLES20.glUniform1f(this.centerXLocation, center.x);
        // Scale and both rotation offsets are constants; only the texture, size, position and
        // rotation change from frame to frame.
        GLES20.glUniform1f(this.textScaleLocation, 1.0f);
        GLES20.glUniform1f(this.rotationLocation, rotationRadians);
        GLES20.glUniform1f(this.rotationCenterOffsetXLocation, 0.0f);
        GLES20.glUniform1f(this.rotationCenterOffsetYLocation, 0.0f);
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        // Locations are looked up by name once per link; a name the shader lacks yields -1, and GL
        // ignores glUniform calls on location -1.
        this.textTextureLocation = GLES20.glGetUniformLocation(program, "textTexture");
        this.textWidthLocation = GLES20.glGetUniformLocation(program, "textWidth");
        this.textHeightLocation = GLES20.glGetUniformLocation(program, "textHeight");
        this.centerXLocation = GLES20.glGetUniformLocation(program, "centerX");
        this.centerYLocation = GLES20.glGetUniformLocation(program, "centerY");
        this.textScaleLocation = GLES20.glGetUniformLocation(program, "textScale");
        this.rotationLocation = GLES20.glGetUniformLocation(program, "rotation");
        this.rotationCenterOffsetXLocation = GLES20.glGetUniformLocation(program, "rotationCenterOffsetX");
        this.rotationCenterOffsetYLocation = GLES20.glGetUniformLocation(program, "rotationCenterOffsetY");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        int[] textures = new int[1];
        // Only a positive id names a texture here; -1 (never generated) and 0 (already deleted or
        // failed upload) are skipped.
        if (this.textureId > 0) {
            textures[0] = this.textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            this.textureId = 0;
        }
        // Releasing here pairs with loadEngine in onInit and onSetup in onPreloadResources.
        if (this.animator != null) {
            this.animator.release();
        }
        if (this.inAnimator != null) {
            this.inAnimator.release();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        if (this.animator != null) {
            this.animator.loadEngine();
        }
        if (this.inAnimator != null) {
            this.inAnimator.loadEngine();
        }
    }

    @Override
    public void onPreloadResources() {
        super.onPreloadResources();
        if (this.animator != null) {
            this.animator.onSetup();
        }
        if (this.inAnimator != null) {
            this.inAnimator.onSetup();
        }
    }

    // Generates a new texture when id is negative, otherwise reuses the given one
    private int uploadTexture(Bitmap bitmap, int id) {
        int texture;
        int[] textureIds = new int[1];
        if (id < 0) {
            GLES20.glGenTextures(1, textureIds, 0);
        } else {
            textureIds[0] = id;
        }
        // A zero id, whether passed in or left by a failed glGenTextures, returns 0 without
        // touching GL or the bitmap.
        if (textureIds[0] == 0) {
            return 0;
        }
        // With no bitmap the texture is deleted, even one the caller passed in, and 0 is returned.
        if (bitmap == null) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            return 0;
        }
        int boundTexture = textureIds[0];
        GLES20.glBindTexture(3553, boundTexture);
        // Nearest filtering for minification and magnification, and clamp-to-edge wrapping on both
        // axes.
        GLES20.glTexParameterf(3553, 10241, 9728.0f);
        GLES20.glTexParameterf(3553, 10240, 9728.0f);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        // Passing null data allocates RGBA unsigned-byte storage at the bitmap's size, and
        // GLUtils.texImage2D then fills it from the bitmap.
        GLES20.glTexImage2D(3553, 0, 6408, bitmap.getWidth(), bitmap.getHeight(), 0, 6408, 5121, null);
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        GLES20.glGenerateMipmap(3553);
        texture = textureIds[0];
        // The bitmap is recycled once uploaded, so the caller's reference must not be used again;
        // the texture is then unbound.
        bitmap.recycle();
        GLES20.glBindTexture(3553, 0);
        return texture;
    }

    private LayoutProvider.TextLayout buildRenderParams(NvsCustomVideoFx.RenderContext renderContext, TimeRange timeRange) {
        // Time within the range: effectTime divided by 1,000,000, minus the range start; an
        // effectTime of 3,500,000 with a start of 2.0 gives 1.5.
        float effectiveEffectTime = (float) (renderContext.effectTime / 1000000.0f - timeRange.getStartTime());
        LayoutProvider.TextLayout layout = new LayoutProvider.TextLayout(Collections.emptyList(), new Size(this.width, this.height), effectiveEffectTime, (float) timeRange.getDuration());
        layout.rows = this.bitmapWidth;
        layout.gravity = this.bitmapHeight;
        layout.fontName = this.music.musicText.animColor;
        layout.progress = 0.0f;
        // Times before the range clamp to 0, so -0.4 becomes 0, while height carries the full
        // range duration.
        layout.width = effectiveEffectTime < 0.0f ? 0.0f : effectiveEffectTime;
        layout.height = (float) timeRange.getDuration();
        return layout;
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        // Render text using MusicTextRenderer
        float startTime = (renderContext.effectTime - renderContext.effectStartTime) / 1000000.0f;
        Size renderSize = new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height);
        EffectParams.TransformState textFrame;
        // Any exception from the renderer is logged and the frame is skipped, as it is for a null
        // frame or bitmap; super.onRender is then not called and the texture fields keep their
        // previous values.
        try {
            textFrame = MusicTextRenderer.getInstance().render(
                this.music,
                this.composition,
                renderSize,
                startTime,
                renderContext.effectTime / 1000000.0f
            );
        } catch (Exception e) {
            Logger.error(this.logTag, e);
            textFrame = null;
        }
        if (textFrame == null) {
            return;
        }

        Bitmap bitmap = textFrame.bitmap;
        if (bitmap == null) {
            return;
        }

        // This pre-flip size goes into the layout built by buildRenderParams; the flip keeps the
        // size, so it equals width and height below.
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();

        // Flip vertically for correct texture orientation
        bitmap = flipBitmap(bitmap, false, true);
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        // Upload bitmap as GL texture
        this.currentTexture = this.textureId = uploadTexture(bitmap, this.textureId);

        // Apply the in-animator while inside its range, otherwise apply the regular animator
        if (textFrame.clipRange.contains(renderContext.effectTime) && this.inAnimator != null) {
            // The in-animator is timed against clipRange and gets only the frame scale; a null
            // mapper leaves the uploaded texture in place.
            LayoutProvider.TextLayout defaultParams = buildRenderParams(renderContext, textFrame.clipRange);
            LayoutProvider.AnimatedLayout animatedLayout = new LayoutProvider.AnimatedLayout(
                defaultParams.lines,
                defaultParams.size,
                defaultParams.width,
                defaultParams.height
            );
            animatedLayout.startX = textFrame.scale;
            LayoutProvider.IntMapper mapper = this.inAnimator.layout(animatedLayout).getMapper();
            if (mapper != null) {
                this.currentTexture = mapper.map(this.currentTexture);
            }
        } else if (this.animator != null) {
            // The regular animator is timed against the frame's timeRange and gets the full
            // transform: translation, rotation, scale, flip, alpha and the text's animColor.
            LayoutProvider.TextLayout defaultParams = buildRenderParams(renderContext, textFrame.timeRange);
            LayoutProvider.AnimatedLayout animatedLayout = new LayoutProvider.AnimatedLayout(
                defaultParams.lines,
                defaultParams.size,
                defaultParams.width,
                defaultParams.height
            );
            animatedLayout.startY = textFrame.translateX;
            animatedLayout.endX = textFrame.translateY;
            animatedLayout.endY = textFrame.rotation;
            animatedLayout.startX = textFrame.scale;
            animatedLayout.reversed = textFrame.flipped;
            animatedLayout.alpha = textFrame.alpha;
            animatedLayout.fontName = this.music.musicText.animColor;
            LayoutProvider.IntMapper mapper = this.animator.layout(animatedLayout).getMapper();
            if (mapper != null) {
                this.currentTexture = mapper.map(this.currentTexture);
            }
        }

        // Runs only after currentTexture and the size fields have been set for this frame.
        super.onRender(renderContext);

        // The regular animator is destroyed after each rendered frame, while the in-animator is
        // left alone until onCleanup.
        if (this.animator != null) {
            this.animator.destroy();
        }
    }
}
