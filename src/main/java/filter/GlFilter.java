/*
 * Runs one render pass: draws an input texture through a fragment shader into a texture attached
 * to a framebuffer that the filter owns. A caller usually calls prepareTexture with the output
 * size and then draw, passing the texture that getTextureId returns. draw creates the vertex
 * buffers, the program and the framebuffer on first use. release deletes the GL objects, and the
 * next draw creates them again. All of these calls need a GLES context that is current on the
 * calling thread. Subclasses hook in through initLocations, which looks up their uniforms once,
 * and bindExtraTextures, which sets them on every draw.
 */
package filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import log.Logger;

/**
 * One off-screen GLES 2.0 pass: draws an input texture through a fragment shader into a texture,
 * by way of a framebuffer this filter owns. The shader reads inputImageTexture at
 * textureCoordinate and may use inputWidth and inputHeight (the input size in pixels).
 */
public class GlFilter {
    /**
     * Passes each clip-space position through unchanged and hands its texture coordinate on to the
     * fragment shader.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";
    /**
     * Corners in clip space in the order bottom-left, bottom-right, top-left, top-right. As a
     * four-vertex triangle strip they make two triangles that cover the whole viewport.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * One coordinate per corner above, so texture (0,0) lands on the bottom-left of the viewport
     * and the input is copied without flipping.
     */
    private static final float[] TEXTURE_COORDINATES = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String vertexSource;
    private final String fragmentSource;
    /**
     * Stays 0 until a program links. createProgram also returns 0 on failure, so after a failed
     * link every draw tries to build the program again.
     */
    protected int program;
    private int positionHandle;
    private int texCoordHandle;
    private int inputTextureLocation;
    private int inputWidthLocation;
    private int inputHeightLocation;
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * -1 until the first draw generates a framebuffer, which later draws reuse.
     */
    private int framebuffer = -1;
    /**
     * The texture made by prepareTexture, -1 while there is none.
     */
    public int outputTexture = -1;
    /**
     * Size of the current outputTexture. prepareTexture compares it with the requested size to
     * decide whether to reuse the texture.
     */
    private Size outputSize = new Size(0, 0);

    public GlFilter(String fragmentSource) {
        this(VERTEX_SHADER, fragmentSource);
    }

    public GlFilter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public void initVertexBuffer() {
        positionBuffer = floatBuffer(POSITIONS);
        texCoordBuffer = floatBuffer(TEXTURE_COORDINATES);
    }

    /**
     * glGetUniformLocation gives -1 for a uniform the shader does not declare, such as inputWidth
     * in ColorPassFilter, and GL ignores uniform calls made with location -1.
     */
    public void initProgram() {
        program = createProgram(vertexSource, fragmentSource);
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        inputWidthLocation = GLES20.glGetUniformLocation(program, "inputWidth");
        inputHeightLocation = GLES20.glGetUniformLocation(program, "inputHeight");
        // Runs after the program is linked and the base locations are read, so a subclass such as
        // FactorFilter can query its own uniforms from the same program.
        initLocations(program);
    }

    /**
     * Called once the program is linked, to look up the locations a subclass needs.
     */
    public void initLocations(int program) {
    }

    /**
     * Called on every draw after the common uniforms are set, to set a subclass's own.
     */
    public void bindExtraTextures(Size size) {
    }

    /**
     * Makes the output texture width x height, keeping the present one when the size matches.
     */
    public void prepareTexture(int width, int height) {
        // For example, prepareTexture(720, 1280) called twice returns early the second time, while
        // a later (1080, 1920) deletes the 720x1280 texture and creates a new one.
        if (outputTexture >= 0 && outputSize.getWidth() == width && outputSize.getHeight() == height) {
            return;
        }
        // The old texture is deleted before its id is overwritten, otherwise the GL texture would
        // leak.
        releaseTexture();
        outputTexture = createTexture(width, height);
        outputSize = new Size(width, height);
    }

    public int getTextureId() {
        return outputTexture;
    }

    public Size getOutputSize() {
        return outputSize;
    }

    /**
     * Draws inputTexture (inputSize pixels) into outputTexture over a viewport of outputSize. The
     * program and vertex buffers are made on the first draw if they were not made before.
     */
    public void draw(int inputTexture, int outputTexture, Size inputSize, Size outputSize) {
        // Lazy setup lets draw run without an explicit init, including after release has deleted
        // the program and framebuffer.
        if (positionBuffer == null) {
            initVertexBuffer();
        }
        if (program == 0) {
            initProgram();
        }
        if (framebuffer < 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // The outputTexture parameter hides the field, so any texture can be the target, not only
        // the one that prepareTexture made.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);
        // The viewport comes from the outputSize argument, not from the field, so it has to match
        // the attached texture's real size.
        GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // The input is bound on unit 0 and the sampler is pointed at unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLES20.glUniform1i(inputTextureLocation, 0);
        GLES20.glUniform1f(inputWidthLocation, inputSize.getWidth());
        GLES20.glUniform1f(inputHeightLocation, inputSize.getHeight());
        // Called after the common uniforms and before the quad is drawn, so a subclass's values
        // apply to this draw. It receives the input size, not the output size.
        bindExtraTextures(inputSize);
        drawQuad(positionHandle, texCoordHandle, positionBuffer, texCoordBuffer);
        // Resets the active unit to 0 in case bindExtraTextures switched units. It then binds
        // framebuffer 0 so later drawing goes to the default surface and not to this filter's
        // texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void releaseTexture() {
        if (outputTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
            outputTexture = -1;
        }
    }

    /**
     * Leaves the vertex buffers alone: they are direct Java buffers, not GL objects, and the next
     * draw reuses them.
     */
    public void release() {
        releaseTexture();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (framebuffer >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = -1;
        }
    }

    // ---- shared GLES helpers of the app's filters ----

    public static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float. GL reads the buffer memory directly, so it must use native byte
        // order, and position(0) rewinds it so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static FloatBuffer positionBuffer() {
        return floatBuffer(POSITIONS);
    }

    public static FloatBuffer textureCoordinateBuffer() {
        return floatBuffer(TEXTURE_COORDINATES);
    }

    /**
     * Draws the full-screen quad as a triangle strip with the given attribute buffers.
     */
    public static void drawQuad(int positionHandle, int texCoordHandle, FloatBuffer positions, FloatBuffer texCoords) {
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are disabled afterwards so they stay off for the next program that draws.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a failed compile the log is written, the shader is deleted and 0 is returned, which
        // createProgram checks.
        if (status[0] == 0) {
            Logger.logError("GlFilter", "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Compiles and links a program; returns 0 when either step fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            // GLES silently ignores glDeleteShader(0), so both are deleted even when only one of
            // them failed to compile.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders can be deleted once the program is linked; they stay attached until the
        // program itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] == 0) {
            Logger.logError("GlFilter", "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * An empty RGBA texture of width x height, linear filtered and clamped to its edges.
     */
    public static int createTexture(int width, int height) {
        int texture = newTexture();
        // Passing null data allocates storage without uploading pixels. The texture is then
        // unbound, leaving no texture bound on the active unit.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * Uploads bitmap into a new texture; returns -1 for a null or recycled bitmap.
     */
    public static int loadTexture(Bitmap bitmap) {
        // -1 matches the "no texture" value that outputTexture uses.
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int texture = newTexture();
        // GLUtils uploads with the bitmap's own format and size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * Leaves the new texture bound to GL_TEXTURE_2D, which createTexture and loadTexture rely on
     * for their upload before they unbind it.
     */
    private static int newTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    public static void deleteTexture(int texture) {
        // Skips -1 (the "no texture" value) and 0, which glGenTextures never returns.
        if (texture > 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }
}
