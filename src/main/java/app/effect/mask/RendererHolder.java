/*
 * Exposes one constant GLSL fragment source through the singleton's get(). A mosaic value above
 * 0.5 selects pixelation inside the box. Otherwise the sticker is blended in, and a scale of 0 or
 * less turns the sticker off.
 */
package app.effect.mask;

/**
 * Holds the face-mask fragment shader of FaceMaskFilter. Inside the face box maskRect (x, y,
 * width, height relative, bottom-left origin) it either pixelates the frame (mosaic 1) or draws
 * the sticker image (stickerWidth x stickerHeight pixels, scaled by scale, centred on the box).
 */
public enum RendererHolder {
    INSTANCE;

    /**
     * The mosaic cell is a twelfth of the box width, with its height scaled by
     * inputWidth/inputHeight so cells are square in pixels. For example, a box width of 0.24 on a
     * 1920x1080 frame gives cells of 0.02 x 0.0356, about 38.4 pixels each way. The max(…, 0.0001)
     * guards stop division by zero on an empty box. The sticker is flipped vertically and
     * composited as premultiplied colour over the frame.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D stickerTexture;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform vec4 maskRect;\n"
            + "uniform float mosaic;\n"
            + "uniform float scale;\n"
            + "uniform float stickerWidth;\n"
            + "uniform float stickerHeight;\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    vec4 base = texture2D(inputImageTexture, uv);\n"
            + "    vec2 local = (uv - maskRect.xy) / max(maskRect.zw, vec2(0.0001));\n"
            + "    bool inside = maskRect.z > 0.0 && local.x >= 0.0 && local.x <= 1.0 && local.y >= 0.0 && local.y <= 1.0;\n"
            + "    if (mosaic > 0.5) {\n"
            + "        if (inside) {\n"
            + "            vec2 cell = vec2(maskRect.z / 12.0);\n"
            + "            cell.y *= inputWidth / inputHeight;\n"
            + "            base = texture2D(inputImageTexture, (floor(uv / cell) + 0.5) * cell);\n"
            + "        }\n"
            + "        gl_FragColor = base;\n"
            + "        return;\n"
            + "    }\n"
            + "    vec2 size = vec2(stickerWidth, stickerHeight) * scale / vec2(inputWidth, inputHeight);\n"
            + "    vec2 center = maskRect.xy + maskRect.zw * 0.5;\n"
            + "    vec2 st = (uv - center) / max(size, vec2(0.0001)) + 0.5;\n"
            + "    if (scale > 0.0 && st.x >= 0.0 && st.x <= 1.0 && st.y >= 0.0 && st.y <= 1.0) {\n"
            + "        vec4 sticker = texture2D(stickerTexture, vec2(st.x, 1.0 - st.y));\n"
            + "        base = vec4(sticker.rgb + base.rgb * (1.0 - sticker.a), max(base.a, sticker.a));\n"
            + "    }\n"
            + "    gl_FragColor = base;\n"
            + "}\n";

    public String get() {
        return FRAGMENT;
    }
}
