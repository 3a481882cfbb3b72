package app.effect;

import android.content.Context;
import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

import java.nio.FloatBuffer;

import filter.GlFilter;

/**
 * Base of the app's own video fx. Each frame it draws the input frame through its fragment shader
 * into the output frame, then keeps a copy of the result in a texture of its own (getTextureId),
 * so another fx can sample this one's last frame. The shader gets inputImageTexture,
 * textureCoordinate, inputWidth, inputHeight, and time and duration in seconds from the effect
 * start. Subclasses set their own uniforms in onProgramLinked and applyUniforms.
 */
public class TextureFilter implements NvsCustomVideoFx.Renderer {
    protected String logTag = getClass().getSimpleName();

    private final String vertexSource;
    private final String fragmentSource;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int inputTextureLocation;
    private int inputWidthLocation;
    private int inputHeightLocation;
    private int timeLocation;
    private int durationLocation;
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private int framebuffer = -1;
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
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    @Override
    public void onInit() {
        positionBuffer = GlFilter.positionBuffer();
        texCoordBuffer = GlFilter.textureCoordinateBuffer();
    }

    @Override
    public void onPreloadResources() {
        program = GlFilter.createProgram(vertexSource, fragmentSource);
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        inputWidthLocation = GLES20.glGetUniformLocation(program, "inputWidth");
        inputHeightLocation = GLES20.glGetUniformLocation(program, "inputHeight");
        timeLocation = GLES20.glGetUniformLocation(program, "time");
        durationLocation = GLES20.glGetUniformLocation(program, "duration");
        onProgramLinked(program);
    }

    @Override
    public void onCleanup() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (framebuffer >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = -1;
        }
        GlFilter.deleteTexture(textureId);
        textureId = -1;
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        if (positionBuffer == null) {
            onInit();
        }
        if (program == 0) {
            onPreloadResources();
        }
        inputWidth = renderContext.inputVideoFrame.width;
        inputHeight = renderContext.inputVideoFrame.height;
        int width = renderContext.outputVideoFrame.width;
        int height = renderContext.outputVideoFrame.height;
        if (framebuffer < 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderContext.outputVideoFrame.texId, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.inputVideoFrame.texId);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glUniform1f(inputWidthLocation, inputWidth);
        GLES20.glUniform1f(inputHeightLocation, inputHeight);
        GLES20.glUniform1f(timeLocation, (renderContext.effectTime - renderContext.effectStartTime) / 1000000f);
        GLES20.glUniform1f(durationLocation, (renderContext.effectEndTime - renderContext.effectStartTime) / 1000000f);
        applyUniforms(renderContext);
        GlFilter.drawQuad(positionHandle, texCoordHandle, positionBuffer, texCoordBuffer);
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
     * Called once the program is linked, to look up the subclass's uniform locations.
     */
    public void onProgramLinked(int program) {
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
