package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

/**
 * Runs a shader over the window that starts at startTime and lasts duration (timeline
 * microseconds, like the effect time), giving it progress from 0 to 1 across that window.
 */
public class ProgressFilter extends TextureFilter {
    private int progressLocation;

    public ProgressFilter(String fragmentSource, long startTime, long duration) {
        super(fragmentSource);
        setEffectStartTime(startTime);
        setEffectDuration(duration);
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        float progress = getEffectDuration() > 0 ? (float) (renderContext.effectTime - getEffectStartTime()) / getEffectDuration() : 1f;
        GLES20.glUniform1f(progressLocation, Math.min(1f, Math.max(0f, progress)));
    }
}
