package app.shaders;

/**
 * Fragment shader of the progress bar filter: the progress image (progressTexture, a bitmap of
 * the frame size, premultiplied) drawn over the frame.
 */
public final class OffscreenShaderFactory {
    public static final OffscreenShaderFactory INSTANCE = new OffscreenShaderFactory();

    private static final String OFFSCREEN = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D progressTexture;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 bar = texture2D(progressTexture, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n"
            + "    gl_FragColor = vec4(bar.rgb + base.rgb * (1.0 - bar.a), max(base.a, bar.a));\n"
            + "}\n";

    private OffscreenShaderFactory() {
    }

    public String getOffscreenSource() {
        return OFFSCREEN;
    }
}
