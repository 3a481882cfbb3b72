package app.effects;

import android.graphics.Color;
import android.opengl.GLES20;

import app.effect.TextureFilter;

import com.aldatro.video.ui.template.model.VideoEffects;
import com.meicam.sdk.NvsCustomVideoFx;

public class MagnifierEffect extends TextureFilter {

    private int pointXLocation;
    private int pointYLocation;
    private int sizeLocation;
    private int intensityLocation;
    private int colorLocation;
    private int alphaLocation;
    private final VideoEffects.Magnifier magnifier;

    public MagnifierEffect(String shaderName, VideoEffects.Magnifier magnifier) {
        super(shaderName);
        this.magnifier = magnifier;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // With no magnifier, only the base uniforms are set.
        if(magnifier == null)
            return;
        GLES20.glUniform1f(pointXLocation, magnifier.point.x);
        GLES20.glUniform1f(pointYLocation, magnifier.point.y);
        GLES20.glUniform1f(sizeLocation, magnifier.size);
        GLES20.glUniform1f(intensityLocation, magnifier.intensity);
        // parseColor throws IllegalArgumentException on an unparseable string. A #RRGGBB value
        // gets alpha 0xFF.
        int colorInt = Color.parseColor(magnifier.color);
        // Channels are scaled to 0..1. For 0x80FF0000, color is (1, 0, 0).
        GLES20.glUniform3f(colorLocation,
                (((colorInt&0x00FF0000)>>16)/(float)0xFF),
                (((colorInt&0x0000FF00)>>8)/(float)0xFF),
                (((colorInt&0x000000FF))/(float)0xFF));
        // The unsigned shift keeps alpha in 0..255 even though the sign bit is set. 0x80 gives
        // 128/255, about 0.502.
        float alpha = ((colorInt&0xFF000000)>>>24)/(float)0xFF;
        GLES20.glUniform1f(alphaLocation, alpha);
    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);
        pointXLocation = GLES20.glGetUniformLocation(programHandle, "point_x");
        pointYLocation = GLES20.glGetUniformLocation(programHandle, "point_y");
        sizeLocation = GLES20.glGetUniformLocation(programHandle, "size");
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity");
        colorLocation = GLES20.glGetUniformLocation(programHandle, "color");
        alphaLocation = GLES20.glGetUniformLocation(programHandle, "alpha");
    }
}
