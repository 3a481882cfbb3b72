package app.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import app.editor2.AdjustKeys;
import app.editor2.ViewUtils;
import app.effect.TextureFilter;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.meicam.sdk.NvsCustomVideoFx;

import filter.GlFilter;
import util.KeyboardUtils;

/**
 * Overlays a particle bitmap whose strength follows the "particle" adjust value.
 */
public class ParticleEffect extends TextureFilter {

    private VideoAdjust adjust;
    private TemplateMediaAssetsComposition composition;

    private int intensityLocation;

    private int particleTextureLocation;
    private int particleWidthLocation;
    private int particleHeightLocation;

    private Bitmap particleBitmap;

    private int particleTexture;

    private int bitmapWidth;
    private int bitmapHeight;

    public ParticleEffect(TemplateMediaAssetsComposition composition, VideoAdjust adjust) {
        super(AdjustKeys.Companion.getParticleShader());
        this.adjust = adjust;
        this.composition = composition;

        // The bitmap is decoded at construction. The GL texture is made later in onProgramLinked,
        // where the GL calls happen.
        this.particleBitmap = BitmapFactory.decodeResource(JFTBaseApplication.instance.getResources(), R.drawable.icon_particle);
        // The dimensions are cached so that applyUniforms never reads the bitmap.
        this.bitmapHeight = this.particleBitmap.getHeight();
        this.bitmapWidth = this.particleBitmap.getWidth();
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);

        if(this.adjust != null) {
            // The adjust value at the current effect time is sent unscaled as intensity.
            double alpha = ViewUtils.getAdjustValue(null, this.composition, adjust, renderContext.effectTime, "particle");
            GLES20.glUniform1f(intensityLocation, (float)alpha);

            // Unit 27 must match the value given to particleTexture. VignettingEffect uses the
            // same unit, and each binds its own texture just before setting the sampler.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE27);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.particleTexture);
            GLES20.glUniform1i(particleTextureLocation, 27);

            GLES20.glUniform1f(particleWidthLocation, (float)this.bitmapWidth);
            GLES20.glUniform1f(particleHeightLocation, (float)this.bitmapHeight);
        }
    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);

        // A new texture is created each time a program is linked; the previous one is deleted first.
        GlFilter.deleteTexture(this.particleTexture);
        this.particleTexture = KeyboardUtils.loadTexture(this.particleBitmap);

        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity");

        particleTextureLocation = GLES20.glGetUniformLocation(programHandle, "particleTexture");
        particleWidthLocation = GLES20.glGetUniformLocation(programHandle, "particleWidth");
        particleHeightLocation = GLES20.glGetUniformLocation(programHandle, "particleHeight");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        GlFilter.deleteTexture(this.particleTexture);
        this.particleTexture = 0;
    }
}
