/*
 * Tints text with a color taken from the layout. prepare() copies the layout's fontName string
 * into the program, and each bind parses it into the karaokeColor RGB uniform, using red when
 * StringUtils.isEmpty reports the string empty.
 */
package app.animation;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Size;

import app.transition.EffectRenderer;
import app.transition.LayoutProvider.TextLayout;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;
import util.ColorUtils;
import util2.StringUtils;

import java.util.Collections;

public class KaraokeColorEffect extends EffectRenderer {
    private KaraokeColorProgram program;

    @Override
    protected void prepare(TextLayout layout) {
        super.prepare(layout);
        // Kept as a string and parsed again on every bind, never here.
        this.program.colorHex = layout.fontName;
    }

    @Override
    public void loadEngine() {
        program = new KaraokeColorProgram(ShaderSources.Companion.getKaraokeSource());
        engine = program;
        engine.initVertexBuffer();
    }

    /**
     * Holds the color string between prepare() and bindExtraTextures().
     */
    private static class KaraokeColorProgram extends RemoteShaderFilter {
        String colorHex;
        private int karaokeColorLocation;

        public KaraokeColorProgram(String shaderSource) {
            super(Collections.emptyList(), shaderSource);
        }

        @Override
        public void bindExtraTextures(Size size) {
            super.bindExtraTextures(size);
            int[] rgb;
            if (StringUtils.isEmpty(colorHex)) {
                rgb = ColorUtils.toRgb(Color.RED);
            } else {
                rgb = ColorUtils.toRgb(ColorUtils.parseColor(colorHex));
            }
            // Channels are scaled from 0–255 to 0–1; for example, (255, 128, 0) becomes (1.0,
            // 0.502, 0.0).
            GLES20.glUniform3f(karaokeColorLocation, rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f);
        }

        @Override
        public void initLocations(int programId) {
            super.initLocations(programId);
            karaokeColorLocation = GLES20.glGetUniformLocation(programId, "karaokeColor");
        }
    }

}
