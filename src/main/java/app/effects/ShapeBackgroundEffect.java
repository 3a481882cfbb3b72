package app.effects;

import android.graphics.Color;
import android.opengl.GLES20;

import app.editor2.FilterShaders;
import app.effect.TextureFilter;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsCustomVideoFx;

public class ShapeBackgroundEffect extends TextureFilter {

    private int bgRLocation;
    private int bgGLocation;
    private int bgBLocation;
    private int bgALocation;

    private MediaAsset asset;

    public ShapeBackgroundEffect(MediaAsset asset) {
        super(FilterShaders.Companion.getMaskShader());
        this.asset = asset;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);

        // Without an asset, the background uniforms are left unset.
        if(this.asset == null) {
            return;
        }

        // parseColor throws IllegalArgumentException on an unparseable shapeBackColor.
        int color = Color.parseColor(this.asset.shapeBackColor);

        // The unsigned shift keeps alpha in 0..255. For 0x80336699: a 128 (0.502), r 51 (0.2), g
        // 102 (0.4), b 153 (0.6).
        int a = (color >>> 24);
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0x00FF00) >> 8;
        int b = color & 0x0000FF;

        GLES20.glUniform1f(this.bgALocation, ((float)a)/255f);
        GLES20.glUniform1f(this.bgRLocation, (float)r/255f);
        GLES20.glUniform1f(this.bgGLocation, (float)g/255f);
        GLES20.glUniform1f(this.bgBLocation, (float)b/255f);
    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);

        this.bgALocation = GLES20.glGetUniformLocation(programHandle, "bg_a");
        this.bgRLocation = GLES20.glGetUniformLocation(programHandle, "bg_r");
        this.bgGLocation = GLES20.glGetUniformLocation(programHandle, "bg_g");
        this.bgBLocation = GLES20.glGetUniformLocation(programHandle, "bg_b");
    }
}
