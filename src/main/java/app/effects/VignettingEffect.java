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
 * Blends a vignette bitmap over the frame with the "vignetting" adjust value as strength.
 */
public class VignettingEffect extends TextureFilter {

    private Bitmap vignettingBitmap;

    private int vignettingTextureId;
    private VideoAdjust adjust;
    private TemplateMediaAssetsComposition composition;

    private int intensityLocation;

    private int vignettingTextureLocation;

    public VignettingEffect(TemplateMediaAssetsComposition composition, VideoAdjust adjust) {
        super(AdjustKeys.Companion.getVignettingShader());
        this.adjust = adjust;
        this.composition = composition;

        // The bitmap is decoded at construction and only turned into a GL texture in
        // onProgramLinked.
        this.vignettingBitmap = BitmapFactory.decodeResource(JFTBaseApplication.instance.getResources(), R.drawable.icon_vignetting);
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);

        if(this.adjust != null) {
            // The adjust value at the current effect time is sent unscaled as intensity.
            double alpha = ViewUtils.getAdjustValue(null, this.composition, adjust, renderContext.effectTime, "vignetting");
            GLES20.glUniform1f(intensityLocation, (float)alpha);

            // Unit 27 must match the value given to vignettingTexture. It is shared with
            // ParticleEffect, so the texture is bound right before the sampler is set.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE27);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.vignettingTextureId);
            GLES20.glUniform1i(vignettingTextureLocation, 27);
        }
    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);

        // A new texture is created each time a program is linked; the previous one is deleted first.
        GlFilter.deleteTexture(this.vignettingTextureId);
        this.vignettingTextureId = KeyboardUtils.loadTexture(this.vignettingBitmap);

        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity");

        vignettingTextureLocation = GLES20.glGetUniformLocation(programHandle, "vignettingTexture");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        GlFilter.deleteTexture(this.vignettingTextureId);
        this.vignettingTextureId = 0;
    }
}
