package filter;

import android.opengl.GLES20;
import android.util.Size;

/**
 * A pass whose shader takes one strength value, the factor uniform (the blur passes).
 */
public class FactorFilter extends GlFilter {
    public float factor;
    private int factorLocation;

    public FactorFilter(String fragmentSource) {
        super(fragmentSource);
    }

    @Override
    public void initLocations(int program) {
        factorLocation = GLES20.glGetUniformLocation(program, "factor");
    }

    @Override
    public void bindExtraTextures(Size size) {
        GLES20.glUniform1f(factorLocation, factor);
    }
}
