/*
 * Hands out one fragment shader source through a single shared instance; the caller binds the two
 * textures and sets cropRect and rotation. For each pixel the shader rotates the texture
 * coordinate about the centre. Where the rotated point falls outside the unit square, it keeps the
 * frame; elsewhere it samples the cropped second texture and blends it over the frame with
 * premultiplied alpha.
 */
package app.shaders;

/**
 * Fragment shader of DefaultShaderEffect: the second texture (inputImageTexture2), cut to cropRect
 * (relative, top-left origin) and turned by rotation degrees about its centre, drawn over the
 * frame.
 */
public final class DefaultShaderFactory {
    public static final DefaultShaderFactory INSTANCE = new DefaultShaderFactory();

    /**
     * cropRect is (x, y, w, h) with a top-left origin, so its y is flipped. For example, crop
     * (0.25, 0.25, 0.5, 0.5) maps uv (0, 0) to (0.25, 1 − 0.25 − 0.5) = (0.25, 0.25).
     */
    private static final String DEFAULT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform vec4 cropRect;\n"
            + "uniform float rotation;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float angle = radians(rotation);\n"
            + "    vec2 d = textureCoordinate - 0.5;\n"
            + "    vec2 uv = vec2(cos(angle) * d.x - sin(angle) * d.y, sin(angle) * d.x + cos(angle) * d.y) + 0.5;\n"
            + "    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) { gl_FragColor = base; return; }\n"
            + "    vec2 crop = vec2(cropRect.x, 1.0 - cropRect.y - cropRect.w) + uv * cropRect.zw;\n"
            + "    vec4 top = texture2D(inputImageTexture2, crop);\n"
            + "    gl_FragColor = vec4(top.rgb + base.rgb * (1.0 - top.a), max(base.a, top.a));\n"
            + "}\n";

    private DefaultShaderFactory() {
    }

    public String getDefaultSource() {
        return DEFAULT;
    }
}
