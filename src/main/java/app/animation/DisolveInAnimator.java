/*
 * Builds a fragment program from the noise fade source that samples an extra noise texture.
 * initLocations looks up the "shader" uniform and creates the texture on the first call only.
 * bindExtraTextures binds it to texture unit 26 on every draw. release deletes the texture and
 * resets the handle, so a later initLocations creates it again.
 */
package app.animation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Size;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.GlFilter;
import filter.RemoteShaderFilter;

import java.util.Collections;
import java.util.Random;

/**
 * Dissolves the text in through the noise fade shader; its noise (the "shader" sampler) is a
 * 64 x 64 grey noise image made here, with a fixed seed so every render dissolves alike.
 */
public class DisolveInAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        // loadEngine replaces the engine and then sets up its vertex buffer.
        engine = new NoiseProgram(ShaderSources.Companion.getNoiseFadeSource());
        engine.initVertexBuffer();
    }

    private static class NoiseProgram extends RemoteShaderFilter {
        /**
         * -1 means no texture exists yet; initLocations and release test and reset it.
         */
        private int noiseTexture = -1;
        private int noiseLocation;

        NoiseProgram(String fragmentSource) {
            super(Collections.emptyList(), fragmentSource);
        }

        @Override
        public void initLocations(int program) {
            super.initLocations(program);
            noiseLocation = GLES20.glGetUniformLocation(program, "shader");
            // The texture is made once per program object and reused if initLocations runs again
            // before release.
            if (noiseTexture < 0) {
                Bitmap noise = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                // Seed 7 gives the same 64 x 64 sequence every time; each pixel is opaque grey
                // with equal red, green and blue values from 0 to 255.
                Random random = new Random(7);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        int v = random.nextInt(256);
                        noise.setPixel(x, y, Color.argb(255, v, v, v));
                    }
                }
                noiseTexture = GlFilter.loadTexture(noise);
                // After the pixels are uploaded to a GL texture, the bitmap's memory is freed at
                // once.
                noise.recycle();
            }
        }

        @Override
        public void bindExtraTextures(Size size) {
            super.bindExtraTextures(size);
            // The active unit GL_TEXTURE26 and the value 26 given to the sampler must name the
            // same unit, or the shader reads a different texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE26);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, noiseTexture);
            GLES20.glUniform1i(noiseLocation, 26);
        }

        @Override
        public void release() {
            super.release();
            GlFilter.deleteTexture(noiseTexture);
            // Resetting to -1 lets the next initLocations build a fresh texture.
            noiseTexture = -1;
        }
    }
}
