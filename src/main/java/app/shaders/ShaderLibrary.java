/*
 * Exposes one fragment shader source through the Companion's getter. The shader passes the frame
 * through unless enabled is 1. When enabled, it samples the second texture with rows flipped to
 * top-down and then applies the optional mirrors.
 */
package app.shaders;

/**
 * Fragment shader of the GIF sticker frames: while enabled, the clip shows the current frame
 * image (inputImageTexture2, rows top-down), mirrored by flipX and flipY.
 */
public final class ShaderLibrary {
    public static final Companion Companion = new Companion();

    /**
     * The flips apply after the row flip. With flipY set, uv.y returns to textureCoordinate.y, so
     * the two flips cancel out vertically.
     */
    private static final String DEFAULT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform int enabled;\n"
            + "uniform int flipX;\n"
            + "uniform int flipY;\n"
            + "void main() {\n"
            + "    if (enabled != 1) {\n"
            + "        gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "        return;\n"
            + "    }\n"
            + "    vec2 uv = vec2(textureCoordinate.x, 1.0 - textureCoordinate.y);\n"
            + "    if (flipX == 1) uv.x = 1.0 - uv.x;\n"
            + "    if (flipY == 1) uv.y = 1.0 - uv.y;\n"
            + "    gl_FragColor = texture2D(inputImageTexture2, uv);\n"
            + "}\n";

    private ShaderLibrary() {
    }

    public static final class Companion {
        private Companion() {
        }

        public String getDefault() {
            return DEFAULT;
        }
    }
}
