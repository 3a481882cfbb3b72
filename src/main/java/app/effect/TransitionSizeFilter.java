/*
 * Builds on FramebufferProgram: findUniforms caches the uniform locations once the program is
 * linked, and each onRender call attaches the output texture, binds the outgoing frame to unit 0
 * and the incoming frame to unit 1, sets the timing and size uniforms, lets a subclass add its own
 * through applyUniforms, draws one quad and detaches the framebuffer. Unlike TextureFilter, it
 * keeps no copy of what it drew, so other renderers cannot sample a transition's result.
 */
package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoTransition;

import filter.GlFilter;

/**
 * Base of the app's own transitions: draws the outgoing clip (inputImageTexture) and the incoming
 * clip (inputImageTexture2) through a transition shader into the output frame. The shader also
 * gets progress (0..1), time and duration in seconds, and inputWidth and inputHeight of the
 * incoming frame.
 */
public class TransitionSizeFilter extends FramebufferProgram implements NvsCustomVideoTransition.Renderer {
    private int fromLocation;
    private int toLocation;
    private int progressLocation;
    private int timeLocation;
    private int durationLocation;
    private int widthLocation;
    private int heightLocation;

    public TransitionSizeFilter(String fragmentSource) {
        this(GlFilter.VERTEX_SHADER, fragmentSource);
    }

    protected TransitionSizeFilter(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
    }

    @Override
    void findUniforms(int program) {
        fromLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        toLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
        timeLocation = GLES20.glGetUniformLocation(program, "time");
        durationLocation = GLES20.glGetUniformLocation(program, "duration");
        widthLocation = GLES20.glGetUniformLocation(program, "inputWidth");
        heightLocation = GLES20.glGetUniformLocation(program, "inputHeight");
    }

    @Override
    public void onRender(NvsCustomVideoTransition.RenderContext renderContext) {
        NvsCustomVideoTransition.VideoFrame output = renderContext.outputVideoFrame;
        beginFrame(output.texId, output.width, output.height, false);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.outGoingVideoFrame.texId);
        GLES20.glUniform1i(fromLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderContext.comingInVideoFrame.texId);
        GLES20.glUniform1i(toLocation, 1);
        // The render context times are divided by 1000000 below to give seconds, so span and
        // elapsed are in microseconds.
        long span = renderContext.effectEndTime - renderContext.effectStartTime;
        long elapsed = renderContext.effectTime - renderContext.effectStartTime;
        // Progress is clamped to 0..1. For example, start 0, end 2000000 and effectTime 500000
        // give 0.25. A zero or negative span yields 0 instead of dividing by zero.
        GLES20.glUniform1f(progressLocation, span > 0 ? Math.min(1f, Math.max(0f, (float) elapsed / span)) : 0f);
        GLES20.glUniform1f(timeLocation, elapsed / 1000000f);
        GLES20.glUniform1f(durationLocation, span / 1000000f);
        GLES20.glUniform1f(widthLocation, renderContext.comingInVideoFrame.width);
        GLES20.glUniform1f(heightLocation, renderContext.comingInVideoFrame.height);
        // This runs after the base uniforms and before drawQuad, so anything a subclass sets here
        // applies to this draw.
        applyUniforms(renderContext);
        drawQuad();
        // Unit 0 is made active again so that later binds which pick no unit do not replace the
        // incoming frame still bound to unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Called with the program in use, before the draw.
     */
    public void applyUniforms(NvsCustomVideoTransition.RenderContext renderContext) {
    }
}
