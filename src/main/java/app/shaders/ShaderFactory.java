/*
 * Keeps two fragment shader sources behind one shared instance, one for effects and one for
 * transitions. Each one outputs only newTexture's colour, so the frame below is replaced rather
 * than blended.
 */
package app.shaders;

/**
 * Fragment shaders of the PAG effect and PAG transition filters: both show newTexture, the
 * texture the PAG player rendered (rows top-down unless isUpsideDownTexture is 0).
 */
public final class ShaderFactory {
    public static final ShaderFactory INSTANCE = new ShaderFactory();

    /**
     * Flips rows only when isUpsideDownTexture is exactly 1; 0 or any other value samples
     * newTexture as it is.
     */
    private static final String EFFECT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D newTexture;\n"
            + "uniform int isUpsideDownTexture;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    if (isUpsideDownTexture == 1) {\n"
            + "        uv.y = 1.0 - uv.y;\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(newTexture, uv);\n"
            + "}\n";

    /**
     * Always flips the y coordinate and reads newTexture alone.
     */
    private static final String TRANSITION = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D newTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(newTexture, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n"
            + "}\n";

    private ShaderFactory() {
    }

    public String getEffectSource() {
        return EFFECT;
    }

    public String getTransitionSource() {
        return TRANSITION;
    }
}
