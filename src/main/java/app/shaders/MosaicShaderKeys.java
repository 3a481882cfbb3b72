package app.shaders;

/**
 * Fragment shader of the blur mosaic: inside the region x, y, width, height (relative,
 * bottom-left origin) the blurred frame (blurTexture) replaces the frame.
 */
public final class MosaicShaderKeys {
    public static final Companion Companion = new Companion();

    private static final String MOSAIC = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurTexture;\n"
            + "uniform float x;\n"
            + "uniform float y;\n"
            + "uniform float width;\n"
            + "uniform float height;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    bool inside = uv.x >= x && uv.x <= x + width && uv.y >= y && uv.y <= y + height;\n"
            + "    gl_FragColor = inside ? texture2D(blurTexture, uv) : texture2D(inputImageTexture, uv);\n"
            + "}\n";

    private MosaicShaderKeys() {
    }

    public static final class Companion {
        private Companion() {
        }

        public String getMosaicShader() {
            return MOSAIC;
        }
    }
}
