package app.loopanimation;

import android.opengl.GLES20;
import android.util.Size;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

/**
 * Wave: the text ripples through the wave shader, moving by up to 5% of its height, one wave
 * period per loop (loopProgress comes from the loop length).
 */
public class WaveAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new WaveProgram(ShaderSources.Companion.getWaveSource());
        engine.initVertexBuffer();
    }

    private static class WaveProgram extends RemoteShaderFilter {
        private int altitudeLocation;

        WaveProgram(String fragmentSource) {
            super(Collections.emptyList(), fragmentSource);
        }

        @Override
        public void initLocations(int program) {
            super.initLocations(program);
            altitudeLocation = GLES20.glGetUniformLocation(program, "altitude");
        }

        @Override
        public void bindExtraTextures(Size size) {
            super.bindExtraTextures(size);
            GLES20.glUniform1f(altitudeLocation, 0.05f);
        }
    }
}
