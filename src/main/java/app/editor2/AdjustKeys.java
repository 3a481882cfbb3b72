package app.editor2;

/**
 * The fragment shaders of the colour adjustments (ColorAdjustEffect, VignettingEffect,
 * ParticleEffect). Each reads the frame from inputImageTexture at textureCoordinate and takes
 * the adjustment's value, already scaled by the effect, as the uniform intensity. Reached the
 * way Kotlin companions are: AdjustKeys.Companion.getBrightnessShader().
 */
public class AdjustKeys {
    public static final Companion Companion = new Companion();

    private static final String HEADER = "precision highp float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform float intensity;\n";

    /** intensity is added to each channel. */
    private static final String BRIGHTNESS = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp(color.rgb + vec3(intensity), 0.0, 1.0), color.a);\n"
            + "}\n";

    /** intensity scales the distance from mid grey (1 leaves the frame as it is). */
    private static final String CONTRAST = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp((color.rgb - vec3(0.5)) * intensity + vec3(0.5), 0.0, 1.0), color.a);\n"
            + "}\n";

    /** intensity in stops: +1 doubles the light. */
    private static final String EXPOSURE = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp(color.rgb * pow(2.0, intensity), 0.0, 1.0), color.a);\n"
            + "}\n";

    /** intensity 0 is grey, 1 the frame as it is, 2 twice as saturated. */
    private static final String SATURATION = HEADER
            + "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(color.rgb, W);\n"
            + "    gl_FragColor = vec4(clamp(mix(vec3(luminance), color.rgb, intensity), 0.0, 1.0), color.a);\n"
            + "}\n";

    /** Each channel is raised to the power intensity (1 leaves it as it is). */
    private static final String GAMMA = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(pow(color.rgb, vec3(max(intensity, 0.01))), color.a);\n"
            + "}\n";

    /** Raises the saturation of dull colours more than of vivid ones; negative lowers it. */
    private static final String VIBRANCE = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float average = (color.r + color.g + color.b) / 3.0;\n"
            + "    float mx = max(color.r, max(color.g, color.b));\n"
            + "    float amount = (mx - average) * (-intensity * 3.0);\n"
            + "    gl_FragColor = vec4(clamp(mix(color.rgb, vec3(mx), amount), 0.0, 1.0), color.a);\n"
            + "}\n";

    /** Lifts the blacks and flattens the frame towards grey by intensity (0..1). */
    private static final String FADE = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 faded = color.rgb * (1.0 - 0.3 * intensity) + vec3(0.15 * intensity);\n"
            + "    gl_FragColor = vec4(faded, color.a);\n"
            + "}\n";

    /** Multiplies the frame's opacity by intensity (0..1). */
    private static final String ALPHA = HEADER
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = color * clamp(intensity, 0.0, 1.0);\n"
            + "}\n";

    /** An unsharp mask of strength intensity over the four neighbours. */
    private static final String SHARPEN = HEADER
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "void main() {\n"
            + "    vec2 texel = vec2(1.0 / max(inputWidth, 1.0), 1.0 / max(inputHeight, 1.0));\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 around = texture2D(inputImageTexture, textureCoordinate + vec2(texel.x, 0.0)).rgb\n"
            + "        + texture2D(inputImageTexture, textureCoordinate - vec2(texel.x, 0.0)).rgb\n"
            + "        + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texel.y)).rgb\n"
            + "        + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texel.y)).rgb;\n"
            + "    vec3 sharp = color.rgb * (1.0 + 4.0 * intensity) - around * intensity;\n"
            + "    gl_FragColor = vec4(clamp(sharp, 0.0, 1.0), color.a);\n"
            + "}\n";

    /** Darkens the frame by the vignette texture, by intensity (0..1). */
    private static final String VIGNETTING = HEADER
            + "uniform sampler2D vignettingTexture;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 mask = texture2D(vignettingTexture, textureCoordinate);\n"
            + "    vec3 dark = color.rgb * mix(vec3(1.0), mask.rgb * mask.a + vec3(1.0 - mask.a), clamp(intensity, 0.0, 1.0));\n"
            + "    gl_FragColor = vec4(dark, color.a);\n"
            + "}\n";

    /**
     * Screens the particle image, repeated at its own size over the frame, on the frame by
     * intensity (0..1).
     */
    private static final String PARTICLE = HEADER
            + "uniform sampler2D particleTexture;\n"
            + "uniform float particleWidth;\n"
            + "uniform float particleHeight;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 tile = fract(textureCoordinate * vec2(inputWidth / max(particleWidth, 1.0), inputHeight / max(particleHeight, 1.0)));\n"
            + "    vec4 particle = texture2D(particleTexture, tile);\n"
            + "    vec3 screen = vec3(1.0) - (vec3(1.0) - color.rgb) * (vec3(1.0) - particle.rgb * particle.a);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, screen, clamp(intensity, 0.0, 1.0)), color.a);\n"
            + "}\n";

    public static final class Companion {
        private Companion() {
        }

        public String getBrightnessShader() {
            return BRIGHTNESS;
        }

        public String getContrastShader() {
            return CONTRAST;
        }

        public String getExposureShader() {
            return EXPOSURE;
        }

        public String getSaturationShader() {
            return SATURATION;
        }

        public String getGammaShader() {
            return GAMMA;
        }

        public String getVibranceShader() {
            return VIBRANCE;
        }

        public String getFadeShader() {
            return FADE;
        }

        public String getAlphaShader() {
            return ALPHA;
        }

        public String getSharpenShader() {
            return SHARPEN;
        }

        public String getVignettingShader() {
            return VIGNETTING;
        }

        public String getParticleShader() {
            return PARTICLE;
        }
    }
}
