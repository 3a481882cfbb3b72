/*
 * Image transition effect that loads one extra texture from a file path when its program is linked
 * and binds it to unit 6 as the shader's yvTexture sampler.
 */
package app.effect;

import static android.opengl.GLES20.*;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoTransition;

import util.KeyboardUtils;

public class YvTextureFilter extends ImageEffectBase {

    private int yvTextureLocation;
    private int yvTexture;
    private String yvTexturePath;

    public YvTextureFilter(String fragmentPath, String yvTexturePath) {
        super(GlResources.INSTANCE.getImageVertexSource(), fragmentPath);
        this.yvTexturePath = yvTexturePath;
    }

    @Override
    public void bindUniforms(NvsCustomVideoTransition.RenderContext renderContext) {
        // A location of -1 means the linked shader has no such uniform, so nothing is bound.
        if (yvTextureLocation != -1) {
            glActiveTexture(GL_TEXTURE6);
            glBindTexture(GL_TEXTURE_2D, yvTexture);
            glUniform1i(yvTextureLocation, 6);
        }
    }

    @Override
    public void onProgramLinked(int program) {
        // Loaded again on every link, so a relinked program gets a freshly loaded texture.
        yvTexture = KeyboardUtils.createTextureFromPath(yvTexturePath);
        yvTextureLocation = GLES20.glGetUniformLocation(program, "yvTexture");
    }

    @Override
    public void onPrepare(NvsCustomVideoTransition.RenderContext renderContext) {

    }
}
