package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoTransition;

import java.nio.FloatBuffer;

import filter.GlFilter;

/**
 * Base of the app's own transitions: draws the outgoing clip (inputImageTexture) and the incoming
 * clip (inputImageTexture2) through a transition shader into the output frame. The shader also
 * gets progress (0..1), time and duration in seconds, and inputWidth and inputHeight of the
 * incoming frame.
 */
public class TransitionSizeFilter implements NvsCustomVideoTransition.Renderer {
    private final String vertexSource;
    private final String fragmentSource;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int fromLocation;
    private int toLocation;
    private int progressLocation;
    private int timeLocation;
    private int durationLocation;
    private int widthLocation;
    private int heightLocation;
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private int framebuffer = -1;

    public TransitionSizeFilter(String fragmentSource) {
        this(GlFilter.VERTEX_SHADER, fragmentSource);
    }

    protected TransitionSizeFilter(String vertexSource, String fragmentSource) {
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
        fromLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        toLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
        timeLocation = GLES20.glGetUniformLocation(program, "time");
        durationLocation = GLES20.glGetUniformLocation(program, "duration");
        widthLocation = GLES20.glGetUniformLocation(program, "inputWidth");
        heightLocation = GLES20.glGetUniformLocation(program, "inputHeight");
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
    }

    @Override
    public void onRender(NvsCustomVideoTransition.RenderContext renderContext) {
        if (positionBuffer == null) {
            onInit();
        }
        if (program == 0) {
            onPreloadResources();
        }
        NvsCustomVideoTransition.VideoFrame output = renderContext.outputVideoFrame;
        if (framebuffer < 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, output.texId, 0);
        GLES20.glViewport(0, 0, output.width, output.height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.outGoingVideoFrame.texId);
        GLES20.glUniform1i(fromLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.comingInVideoFrame.texId);
        GLES20.glUniform1i(toLocation, 1);
        long span = renderContext.effectEndTime - renderContext.effectStartTime;
        long elapsed = renderContext.effectTime - renderContext.effectStartTime;
        GLES20.glUniform1f(progressLocation, span > 0 ? Math.min(1f, Math.max(0f, (float) elapsed / span)) : 0f);
        GLES20.glUniform1f(timeLocation, elapsed / 1000000f);
        GLES20.glUniform1f(durationLocation, span / 1000000f);
        GLES20.glUniform1f(widthLocation, renderContext.comingInVideoFrame.width);
        GLES20.glUniform1f(heightLocation, renderContext.comingInVideoFrame.height);
        applyUniforms(renderContext);
        GlFilter.drawQuad(positionHandle, texCoordHandle, positionBuffer, texCoordBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Called with the program in use, before the draw.
     */
    public void applyUniforms(NvsCustomVideoTransition.RenderContext renderContext) {
    }

    /**
     * Called once the program is linked, to look up the subclass's uniform locations.
     */
    public void onProgramLinked(int program) {
    }
}
