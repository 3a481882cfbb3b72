/*
 * Base of the layer mask filters: each subclass only picks a mask type, and this class drives the
 * shared fragment shader. onProgramLinked caches every uniform location. On each frame,
 * applyUniforms interpolates the asset's mask keyframe at the effect time and uploads the type,
 * crop, centre, size, rotation, feather, corner rounding and reverse flag. The shader gives each
 * pixel a signed distance d from the shape, negative inside. It then multiplies the pixel colour
 * by a smoothed inside weight.
 */
package mask;

import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;
import com.meicam.sdk.NvsCustomVideoFx;

import app.effect.TextureFilter;

/**
 * Shared body of the layer masks: cuts the clip's frame to one shape whose geometry comes from the
 * asset's mask keyframe at the frame time. Coordinates are relative to the visible (cropped) part
 * of the clip; the mask centre sits at its middle plus centerOffset. Outside the shape the frame
 * becomes transparent (inside, when the mask is reversed), with a soft edge of width feather.
 */
abstract class MaskFilterBase extends TextureFilter {
    /**
     * These values must match the maskType branches in FRAGMENT: 0 line, 1 band, 2 rounded box, 3
     * ellipse, 4 heart, and any other value the shape texture.
     */
    static final int LINER = 0;
    static final int MIRROR = 1;
    static final int RECT = 2;
    static final int CIRCLE = 3;
    static final int LOVE = 4;
    static final int SHAPE = 5;

    /**
     * Per pixel, the shader flips y and maps into crop-relative coordinates. It shifts to the
     * centre, stretches x by the cropped aspect so shapes keep their proportions, and rotates by
     * -rotation. Size is a fraction of the cropped width and height. Example: an uncropped
     * 1920x1080 clip gives an aspect of about 1.78, so size 0.5 by 0.5 gives half sizes 0.44 by
     * 0.25, an ellipse 960 by 540 pixels. The edge is feather times 0.2, at least 0.002. Pixels
     * with d below minus the edge are fully kept, and those at d of 0 or more are dropped.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D shapeTexture;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform int maskType;\n"
            + "uniform vec4 cropRect;\n"
            + "uniform vec2 center;\n"
            + "uniform vec2 size;\n"
            + "uniform float rotation;\n"
            + "uniform float feather;\n"
            + "uniform float roundCorner;\n"
            + "uniform int reverse;\n"
            + "float heart(vec2 p) {\n"
            + "    p.y = -p.y + 0.25;\n"
            + "    p.x = abs(p.x);\n"
            + "    float a = atan(p.x, p.y) / 3.141593;\n"
            + "    float r = length(p);\n"
            + "    float h = abs(a);\n"
            + "    float d = (13.0 * h - 22.0 * h * h + 10.0 * h * h * h) / (6.0 - 5.0 * h);\n"
            + "    return r - d * 0.5;\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 local = (vec2(textureCoordinate.x, 1.0 - textureCoordinate.y) - cropRect.xy) / cropRect.zw;\n"
            + "    float aspect = (inputWidth * cropRect.z) / (inputHeight * cropRect.w);\n"
            + "    vec2 p = local - center;\n"
            + "    p.x *= aspect;\n"
            + "    float s = sin(-rotation);\n"
            + "    float c = cos(-rotation);\n"
            + "    p = vec2(c * p.x - s * p.y, s * p.x + c * p.y);\n"
            + "    vec2 halfSize = max(size * vec2(aspect, 1.0) * 0.5, vec2(0.0001));\n"
            + "    float d;\n"
            + "    if (maskType == 0) {\n"
            + "        d = -p.y;\n"
            + "    } else if (maskType == 1) {\n"
            + "        d = abs(p.y) - halfSize.y;\n"
            + "    } else if (maskType == 2) {\n"
            + "        float r = roundCorner * min(halfSize.x, halfSize.y);\n"
            + "        vec2 q = abs(p) - halfSize + r;\n"
            + "        d = length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n"
            + "    } else if (maskType == 3) {\n"
            + "        d = (length(p / halfSize) - 1.0) * min(halfSize.x, halfSize.y);\n"
            + "    } else if (maskType == 4) {\n"
            + "        d = heart(p / (halfSize * 2.0)) * min(halfSize.x, halfSize.y) * 2.0;\n"
            + "    } else {\n"
            + "        vec2 uv = p / (halfSize * 2.0) + 0.5;\n"
            + "        float a = (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) ? 0.0 : texture2D(shapeTexture, uv).a;\n"
            + "        d = 0.5 - a;\n"
            + "    }\n"
            + "    float edge = max(feather * 0.2, 0.002);\n"
            + "    float inside = 1.0 - smoothstep(-edge, 0.0, d);\n"
            + "    if (reverse == 1) inside = 1.0 - inside;\n"
            + "    gl_FragColor = color * inside;\n"
            + "}\n";

    private final int type;
    protected final LayerMask mask;
    private final MediaAsset asset;
    private final Rect cropRect;
    /**
     * Uniform locations are valid only after onProgramLinked has run for the current program, so
     * applyUniforms depends on that call coming first.
     */
    private int maskTypeLocation;
    private int cropRectLocation;
    private int centerLocation;
    private int sizeLocation;
    private int rotationLocation;
    private int featherLocation;
    private int roundCornerLocation;
    private int reverseLocation;
    /**
     * Protected so ShapeMaskFilter can point this sampler at its texture unit. The other types
     * only reach branches that never sample it.
     */
    protected int shapeTextureLocation;

    MaskFilterBase(int type, LayerMask mask, MediaAsset asset, Rect cropRect) {
        super(FRAGMENT);
        this.type = type;
        this.mask = mask;
        this.asset = asset;
        // A null crop falls back to a default Rect. The shader divides by the crop width and
        // height, so zero values would break the coordinate mapping.
        this.cropRect = cropRect == null ? new Rect() : cropRect;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        maskTypeLocation = GLES20.glGetUniformLocation(program, "maskType");
        cropRectLocation = GLES20.glGetUniformLocation(program, "cropRect");
        centerLocation = GLES20.glGetUniformLocation(program, "center");
        sizeLocation = GLES20.glGetUniformLocation(program, "size");
        rotationLocation = GLES20.glGetUniformLocation(program, "rotation");
        featherLocation = GLES20.glGetUniformLocation(program, "feather");
        roundCornerLocation = GLES20.glGetUniformLocation(program, "roundCorner");
        reverseLocation = GLES20.glGetUniformLocation(program, "reverse");
        shapeTextureLocation = GLES20.glGetUniformLocation(program, "shapeTexture");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // With no keyframe at this time, a default Keyframe is used, so the mask still draws
        // instead of failing.
        LayerMask.Keyframe keyframe = asset.interpolateMask(renderContext.effectTime);
        if (keyframe == null) {
            keyframe = new LayerMask.Keyframe();
        }
        // Line and mirror masks have no size of their own: their uniform scale sizes them.
        double width = type == LINER || type == MIRROR ? keyframe.size.h * keyframe.scale : keyframe.size.w;
        // Example: a line or band with size.h 0.1 and scale 2 gets width and height 0.2. The band
        // uses only the height, and the line uses neither.
        double height = type == LINER || type == MIRROR ? keyframe.size.h * keyframe.scale : keyframe.size.h;
        GLES20.glUniform1i(maskTypeLocation, type);
        GLES20.glUniform4f(cropRectLocation, cropRect.x, cropRect.y, cropRect.width, cropRect.height);
        // Offsets are relative to the middle of the visible part: an offset of (0.1, -0.2) puts
        // the centre at (0.6, 0.3).
        GLES20.glUniform2f(centerLocation, (float) (0.5 + keyframe.centerOffset.x), (float) (0.5 + keyframe.centerOffset.y));
        GLES20.glUniform2f(sizeLocation, (float) width, (float) height);
        // Keyframe rotation is stored in degrees, but the shader's sin and cos need radians.
        GLES20.glUniform1f(rotationLocation, (float) Math.toRadians(keyframe.rotation));
        GLES20.glUniform1f(featherLocation, keyframe.feather);
        GLES20.glUniform1f(roundCornerLocation, keyframe.roundCorner);
        // A null mask is treated as not reversed.
        GLES20.glUniform1i(reverseLocation, mask != null && mask.isReverse ? 1 : 0);
    }
}
