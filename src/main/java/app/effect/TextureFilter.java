package app.effect;

import android.content.Context;
import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

import filter.GlFilter;

/**
 * Base of the app's own video fx. Each frame it draws the input frame through its fragment shader
 * into the output frame, then keeps a copy of the result in a texture of its own (getTextureId),
 * so another fx can sample this one's last frame. The shader gets inputImageTexture,
 * textureCoordinate, inputWidth, inputHeight, and time and duration in seconds from the effect
 * start. Subclasses set their own uniforms in onProgramLinked and applyUniforms.
 */
public class TextureFilter extends FramebufferProgram implements NvsCustomVideoFx.Renderer {
    protected String logTag = getClass().getSimpleName();

    private int inputTextureLocation;
    private int inputWidthLocation;
    private int inputHeightLocation;
    private int timeLocation;
    private int durationLocation;
    private int textureId = -1;
    private int textureWidth;
    private int textureHeight;
    private int inputWidth;
    private int inputHeight;
    private long effectStartTime;
    private long effectDuration;

    /**
     * Copies the frame unchanged; used to capture a clip's frames for another fx.
     */
    public TextureFilter() {
        this(GlResources.Companion.getCopyShader());
    }

    /**
     * Draws a text texture over the frame (the text and music-text overlays).
     */
    public TextureFilter(Context context) {
        this(GlResources.TEXT_OVERLAY_FRAGMENT);
    }

    public TextureFilter(String fragmentSource) {
        this(GlFilter.VERTEX_SHADER, fragmentSource);
    }

    public TextureFilter(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
    }

    @Override
    void findUniforms(int program) {
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        inputWidthLocation = GLES20.glGetUniformLocation(program, "inputWidth");
        inputHeightLocation = GLES20.glGetUniformLocation(program, "inputHeight");
        timeLocation = GLES20.glGetUniformLocation(program, "time");
        durationLocation = GLES20.glGetUniformLocation(program, "duration");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        GlFilter.deleteTexture(textureId);
        textureId = -1;
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        int width = renderContext.outputVideoFrame.width;
        int height = renderContext.outputVideoFrame.height;
        beginFrame(renderContext.outputVideoFrame.texId, width, height, true);
        inputWidth = renderContext.inputVideoFrame.width;
        inputHeight = renderContext.inputVideoFrame.height;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.inputVideoFrame.texId);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glUniform1f(inputWidthLocation, inputWidth);
        GLES20.glUniform1f(inputHeightLocation, inputHeight);
        GLES20.glUniform1f(timeLocation, (renderContext.effectTime - renderContext.effectStartTime) / 1000000f);
        GLES20.glUniform1f(durationLocation, (renderContext.effectEndTime - renderContext.effectStartTime) / 1000000f);
        applyUniforms(renderContext);
        drawQuad();
        // Keep a copy of the drawn frame for other fx (the framebuffer still reads the output).
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (textureId < 0 || textureWidth != width || textureHeight != height) {
            GlFilter.deleteTexture(textureId);
            textureId = GlFilter.createTexture(width, height);
            textureWidth = width;
            textureHeight = height;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        afterRender(renderContext);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Called with this filter's program in use, before the draw.
     */
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
    }

    /**
     * Called after the draw, while the output frame is still attached.
     */
    public void afterRender(NvsCustomVideoFx.RenderContext renderContext) {
    }

    /**
     * The copy of the last frame this filter drew, -1 before the first frame.
     */
    public int getTextureId() {
        return textureId;
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }

    public long getEffectStartTime() {
        return effectStartTime;
    }

    public void setEffectStartTime(long effectStartTime) {
        this.effectStartTime = effectStartTime;
    }

    public long getEffectDuration() {
        return effectDuration;
    }

    public void setEffectDuration(long effectDuration) {
        this.effectDuration = effectDuration;
    }
}
