package app.effects;

import android.opengl.GLES20;

import app.effect.TextureFilter;
import app.editor2.FilterShaders;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsCustomVideoFx;

public class FlipEffect extends TextureFilter {
    private MediaAsset.Metadata metadata;
    private int flipXLocation;
    private int flipYLocation;
    public FlipEffect(MediaAsset.Metadata metadata) {
        super(FilterShaders.Companion.getFlipShader());
        this.metadata = metadata;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // Without metadata the flip uniforms are left unset.
        if(metadata == null)
            return;
        // The flags are passed as 0/1 ints.
        GLES20.glUniform1i(flipXLocation, metadata.flipX ? 1 : 0);
        GLES20.glUniform1i(flipYLocation, metadata.flipY ? 1 : 0);
    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);
        // applyUniforms depends on these locations, which are read once per linked program.
        flipXLocation = GLES20.glGetUniformLocation(programHandle, "flipX");
        flipYLocation = GLES20.glGetUniformLocation(programHandle, "flipY");
    }
}
