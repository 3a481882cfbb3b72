package filter;

import android.opengl.GLES20;
import android.util.Size;

import com.aldatro.video.ui.template.model.Rect;

/**
 * Copies the part sourceRect (relative, top-left origin) of the input onto the whole output, so
 * the output texture holds the crop stretched to its own size.
 */
public class ColorPassFilter extends GlFilter {
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec4 sourceRect;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, sourceRect.xy + textureCoordinate * sourceRect.zw);\n"
            + "}\n";
    public Rect sourceRect = new Rect();
    private int sourceRectLocation;

    public ColorPassFilter() {
        super(FRAGMENT);
    }

    @Override
    public void initLocations(int program) {
        sourceRectLocation = GLES20.glGetUniformLocation(program, "sourceRect");
    }

    @Override
    public void bindExtraTextures(Size size) {
        Rect rect = sourceRect == null ? new Rect() : sourceRect;
        // Texture rows run bottom-up, so the top edge y becomes 1 - y - height.
        GLES20.glUniform4f(sourceRectLocation, rect.x, 1f - rect.y - rect.height, rect.width, rect.height);
    }
}
