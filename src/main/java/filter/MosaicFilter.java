/*
 * Pixellates or crystallizes only the part of each frame inside a mosaic layer's box, and the box
 * is recomputed at every render from the effect time. onProgramLinked caches the extra uniform
 * locations after the base class has set up its own. Before each draw, applyUniforms converts the
 * box from pixels to texture coordinates, sets the cell size and picks the mode.
 */
package filter;

import android.opengl.GLES20;
import android.util.Size;

import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Rect;
import com.meicam.sdk.NvsCustomVideoFx;

import app.effect.TextureFilter;

/**
 * Pixel mosaic (pixellate: square cells; crystallize: jittered cells) inside the mosaic layer's
 * moving box. The cell size grows with numOfGrid: 20 gives cells of 2% of the frame width.
 */
public class MosaicFilter extends TextureFilter {
    /**
     * Outside the region, or when cellSize is 0 or less, pixels pass through. A cell's height is
     * cellSize scaled by width/height so that cells are square in pixels: at 1920x1080 and
     * cellSize 0.02 a cell is 0.02 by 0.0356, which is 38.4 pixels each way. Crystallize takes the
     * nearest of the jittered points in the 3x3 neighbouring cells, and best starts at 10.0, above
     * any possible distance.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform vec4 region;\n"
            + "uniform float cellSize;\n"
            + "uniform int crystallize;\n"
            + "vec2 random2(vec2 p) {\n"
            + "    return fract(sin(vec2(dot(p, vec2(127.1, 311.7)), dot(p, vec2(269.5, 183.3)))) * 43758.5453);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    bool inside = uv.x >= region.x && uv.x <= region.x + region.z && uv.y >= region.y && uv.y <= region.y + region.w;\n"
            + "    if (!inside || cellSize <= 0.0) {\n"
            + "        gl_FragColor = texture2D(inputImageTexture, uv);\n"
            + "        return;\n"
            + "    }\n"
            + "    vec2 cell = vec2(cellSize, cellSize * inputWidth / inputHeight);\n"
            + "    vec2 grid = uv / cell;\n"
            + "    vec2 pick = floor(grid) + 0.5;\n"
            + "    if (crystallize == 1) {\n"
            + "        float best = 10.0;\n"
            + "        for (int j = -1; j <= 1; j++) {\n"
            + "            for (int i = -1; i <= 1; i++) {\n"
            + "                vec2 seed = floor(grid) + vec2(float(i), float(j));\n"
            + "                vec2 point = seed + random2(seed);\n"
            + "                float dist = length(point - grid);\n"
            + "                if (dist < best) { best = dist; pick = point; }\n"
            + "            }\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(inputImageTexture, pick * cell);\n"
            + "}\n";
    private final MosaicLayer layer;
    private final Size size;
    private int regionLocation;
    private int cellSizeLocation;
    private int crystallizeLocation;

    public MosaicFilter(MosaicLayer layer, Size size) {
        super(FRAGMENT);
        this.layer = layer;
        this.size = size;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        regionLocation = GLES20.glGetUniformLocation(program, "region");
        cellSizeLocation = GLES20.glGetUniformLocation(program, "cellSize");
        crystallizeLocation = GLES20.glGetUniformLocation(program, "crystallize");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        Rect rect = layer.displayRect(size, renderContext.effectTime);
        float x = rect.x / size.getWidth();
        float width = rect.width / size.getWidth();
        float height = rect.height / size.getHeight();
        // The box is top-left based; texture rows run bottom-up.
        float y = 1f - rect.y / size.getHeight() - height;
        // For a 1000x500 frame and a box at y 100 with height 100 pixels, height is 0.2 and y = 1
        // - 0.2 - 0.2 = 0.6.
        GLES20.glUniform4f(regionLocation, x, y, width, height);
        // A numOfGrid of 0 makes cellSize 0, which the shader treats as no mosaic.
        GLES20.glUniform1f(cellSizeLocation, layer.numOfGrid / 1000f);
        // Any mosaicType other than the crystallize value, null included, gives square cells.
        GLES20.glUniform1i(crystallizeLocation, MosaicLayer.MosaicType.crystallize.getValue().equals(layer.mosaicType) ? 1 : 0);
    }
}
