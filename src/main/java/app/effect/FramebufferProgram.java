package app.effect;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import filter.GlFilter;

/**
 * What TextureFilter and TransitionSizeFilter share: one shader program that draws the full-frame
 * quad into an output texture through a framebuffer of its own, all made on the first frame.
 */
abstract class FramebufferProgram {
    private final String vertexSource;
    private final String fragmentSource;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private int framebuffer = -1;

    FramebufferProgram(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public void onInit() {
        positionBuffer = GlFilter.positionBuffer();
        texCoordBuffer = GlFilter.textureCoordinateBuffer();
    }

    public void onPreloadResources() {
        program = GlFilter.createProgram(vertexSource, fragmentSource);
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        findUniforms(program);
        onProgramLinked(program);
    }

    /**
     * Looks up the uniforms this class sets on every frame.
     */
    abstract void findUniforms(int program);

    /**
     * Called once the program is linked, to look up the subclass's uniform locations.
     */
    public void onProgramLinked(int program) {
    }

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

    /**
     * Makes what is not made yet, then targets outputTexture over a width x height viewport
     * (cleared to transparent when asked) with the program in use.
     */
    void beginFrame(int outputTexture, int width, int height, boolean clear) {
        if (positionBuffer == null) {
            onInit();
        }
        if (program == 0) {
            onPreloadResources();
        }
        if (framebuffer < 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);
        GLES20.glViewport(0, 0, width, height);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
    }

    void drawQuad() {
        GlFilter.drawQuad(positionHandle, texCoordHandle, positionBuffer, texCoordBuffer);
    }
}
