package app.effect;

/**
 * Shader sources of the app's own GL filters. Read as GlResources.INSTANCE.getX() (vertex and
 * two-image sources) or GlResources.Companion.getX() (single passes and blends). All fragment
 * shaders follow one convention: textureCoordinate, inputImageTexture for the frame,
 * inputImageTexture2 for a second image, inputWidth and inputHeight in pixels.
 */
public final class GlResources {
    public static final GlResources INSTANCE = new GlResources();
    public static final Companion Companion = new Companion();

    private static final String VERTEX = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";

    /**
     * Also hands the coordinate on as textureCoordinate2, for shaders that read two images.
     */
    private static final String IMAGE_VERTEX = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "    textureCoordinate2 = inputTextureCoordinate;\n"
            + "}\n";

    private static final String HEADER = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n";

    /**
     * blendColor(base, blend, mode): 0 normal, 1 multiply, 2 screen, 3 overlay, 4 add, 5 darken,
     * 6 lighten; any other mode is normal. blend is straight (not premultiplied) colour.
     */
    static final String BLEND_FUNCTIONS = "vec3 blendColor(vec3 base, vec3 blend, int mode) {\n"
            + "    if (mode == 1) return base * blend;\n"
            + "    if (mode == 2) return 1.0 - (1.0 - base) * (1.0 - blend);\n"
            + "    if (mode == 3) return mix(2.0 * base * blend, 1.0 - 2.0 * (1.0 - base) * (1.0 - blend), step(0.5, base));\n"
            + "    if (mode == 4) return min(base + blend, 1.0);\n"
            + "    if (mode == 5) return min(base, blend);\n"
            + "    if (mode == 6) return max(base, blend);\n"
            + "    return blend;\n"
            + "}\n"
            + "vec4 blendOver(vec4 base, vec4 top, int mode) {\n"
            + "    vec3 straight = top.a > 0.0 ? clamp(top.rgb / top.a, 0.0, 1.0) : vec3(0.0);\n"
            + "    vec3 color = mix(base.rgb, blendColor(base.rgb, straight, mode), top.a);\n"
            + "    return vec4(color, max(base.a, top.a));\n"
            + "}\n";

    private static final String COPY = HEADER
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    private static String blur(String step) {
        // 9-tap gaussian; factor scales the tap distance in pixels.
        return HEADER
                + "uniform float factor;\n"
                + "void main() {\n"
                + "    vec2 stepSize = " + step + " * factor;\n"
                + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.2270270270;\n"
                + "    sum += texture2D(inputImageTexture, textureCoordinate + stepSize * 1.3846153846) * 0.3162162162;\n"
                + "    sum += texture2D(inputImageTexture, textureCoordinate - stepSize * 1.3846153846) * 0.3162162162;\n"
                + "    sum += texture2D(inputImageTexture, textureCoordinate + stepSize * 3.2307692308) * 0.0702702703;\n"
                + "    sum += texture2D(inputImageTexture, textureCoordinate - stepSize * 3.2307692308) * 0.0702702703;\n"
                + "    gl_FragColor = sum;\n"
                + "}\n";
    }

    private static final String HORIZONTAL_BLUR = blur("vec2(1.0 / inputWidth, 0.0)");
    private static final String VERTICAL_BLUR = blur("vec2(0.0, 1.0 / inputHeight)");

    private static final String CROSSFADE = HEADER
            + "uniform sampler2D fromTexture;\n"
            + "uniform sampler2D toTexture;\n"
            + "uniform float progress;\n"
            + "void main() {\n"
            + "    vec2 uv = vec2(textureCoordinate.x, 1.0 - textureCoordinate.y);\n"
            + "    gl_FragColor = mix(texture2D(fromTexture, uv), texture2D(toTexture, uv), clamp(progress, 0.0, 1.0));\n"
            + "}\n";

    /**
     * A frame image (inputImageTexture2, bitmap rows top-down) stretched over the whole frame and
     * blended with blendMode.
     */
    private static final String DEFAULT_FRAME = HEADER
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform int blendMode;\n"
            + BLEND_FUNCTIONS
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 top = texture2D(inputImageTexture2, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n"
            + "    gl_FragColor = blendOver(base, top, blendMode);\n"
            + "}\n";

    /**
     * A 512x512 lookup table (8x8 cells of 64x64) in inputImageTexture2, mixed in by intensity.
     */
    private static final String DEFAULT_LUT = HEADER
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float blue = color.b * 63.0;\n"
            + "    vec2 quad1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n"
            + "    vec2 quad2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n"
            + "    vec2 inner = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n"
            + "    vec4 c1 = texture2D(inputImageTexture2, quad1 * 0.125 + inner);\n"
            + "    vec4 c2 = texture2D(inputImageTexture2, quad2 * 0.125 + inner);\n"
            + "    vec4 mapped = mix(c1, c2, fract(blue));\n"
            + "    gl_FragColor = vec4(mix(color.rgb, mapped.rgb, intensity), color.a);\n"
            + "}\n";

    /**
     * Blends a second video (inputImageTexture2, a frame captured by a TextureFilter) over the
     * frame with blendMode.
     */
    private static final String DEFAULT_BLEND = HEADER
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform int blendMode;\n"
            + BLEND_FUNCTIONS
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = blendOver(base, texture2D(inputImageTexture2, textureCoordinate), blendMode);\n"
            + "}\n";

    /**
     * Effect clips are drawn on black, so they are screened over the frame.
     */
    private static final String EFFECT_BLEND = HEADER
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 effect = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    gl_FragColor = vec4(1.0 - (1.0 - base.rgb) * (1.0 - effect.rgb), base.a);\n"
            + "}\n";

    /**
     * A text texture (textWidth x textHeight pixels, premultiplied) scaled by textScale, centred
     * at (centerX, centerY) of the frame and turned by rotation radians about its centre moved by
     * (rotationCenterOffsetX, rotationCenterOffsetY) text sizes.
     */
    static final String TEXT_OVERLAY_FRAGMENT = HEADER
            + "uniform sampler2D textTexture;\n"
            + "uniform float textWidth;\n"
            + "uniform float textHeight;\n"
            + "uniform float centerX;\n"
            + "uniform float centerY;\n"
            + "uniform float textScale;\n"
            + "uniform float rotation;\n"
            + "uniform float rotationCenterOffsetX;\n"
            + "uniform float rotationCenterOffsetY;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 frame = vec2(inputWidth, inputHeight);\n"
            + "    vec2 size = vec2(textWidth, textHeight) * textScale;\n"
            + "    if (size.x <= 0.0 || size.y <= 0.0) { gl_FragColor = base; return; }\n"
            + "    vec2 center = vec2(centerX, centerY) * frame;\n"
            + "    vec2 pivot = center + vec2(rotationCenterOffsetX, rotationCenterOffsetY) * size;\n"
            + "    vec2 d = textureCoordinate * frame - pivot;\n"
            + "    float s = sin(rotation);\n"
            + "    float c = cos(rotation);\n"
            + "    d = vec2(c * d.x - s * d.y, s * d.x + c * d.y);\n"
            + "    vec2 uv = (d + pivot - center) / size + 0.5;\n"
            + "    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) { gl_FragColor = base; return; }\n"
            + "    vec4 text = texture2D(textTexture, uv);\n"
            + "    gl_FragColor = vec4(text.rgb + base.rgb * (1.0 - text.a), max(base.a, text.a));\n"
            + "}\n";

    private GlResources() {
    }

    public String getVertexSource() {
        return VERTEX;
    }

    public String getImageVertexSource() {
        return IMAGE_VERTEX;
    }

    public String getCrossfadeFragmentSource() {
        return CROSSFADE;
    }

    public static final class Companion {
        private Companion() {
        }

        public String getCopyShader() {
            return COPY;
        }

        /**
         * The plain pass of the realtime background blur.
         */
        public String getPrimaryResources() {
            return COPY;
        }

        /**
         * The first (horizontal) pass of the realtime background blur.
         */
        public String getBlurPassResources() {
            return HORIZONTAL_BLUR;
        }

        /**
         * The second (vertical) pass of the realtime background blur.
         */
        public String getSecondaryResources() {
            return VERTICAL_BLUR;
        }

        public String getHorizontalBlurShader() {
            return HORIZONTAL_BLUR;
        }

        public String getVerticalBlurShader() {
            return VERTICAL_BLUR;
        }

        public String getDefaultFrameShader() {
            return DEFAULT_FRAME;
        }

        /**
         * The source of the LUT shader used when a filter ships none.
         */
        public String getDefaultLutPath() {
            return DEFAULT_LUT;
        }

        /**
         * The source of the blend shader used when an effect ships none.
         */
        public String getDefaultBlendPath() {
            return DEFAULT_BLEND;
        }

        public String getEffectBlendShader() {
            return EFFECT_BLEND;
        }
    }
}
