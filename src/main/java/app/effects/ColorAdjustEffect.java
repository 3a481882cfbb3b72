package app.effects;

import android.opengl.GLES20;

import app.editor2.AdjustKeys;
import app.editor2.ViewUtils;
import app.effect.TextureFilter;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.meicam.sdk.NvsCustomVideoFx;

public class ColorAdjustEffect extends TextureFilter {

    private VideoAdjust adjust;
    private TemplateMediaAssetsComposition composition;
    private String effectName;
    private int intensityLocation;

    public ColorAdjustEffect(TemplateMediaAssetsComposition composition, VideoAdjust adjust, String effectName) {
        // The shader is chosen from effectName, and unknown names fall back to the brightness
        // shader. A null effectName throws NullPointerException in the switch.
        super(ColorAdjustEffect.resolveEffectKey(effectName));
        this.adjust = adjust;
        this.composition = composition;
        this.effectName = effectName;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);

        // Without an adjust, the intensity uniform is left unset.
        if(this.adjust != null) {
            double intensity = this.computeAdjustedValue(this.effectName, renderContext.effectTime);
            GLES20.glUniform1f(intensityLocation, (float) intensity);
        }
    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity");
    }

    private double computeAdjustedValue(String effectName, long time) {
        double originalValue = ViewUtils.getAdjustValue(null, composition, adjust, time, effectName);
        double adjustedValue = originalValue;

        // Examples: brightness 0.8 becomes 0.1. Contrast 0 becomes 1 and 2 becomes 1.5. Saturation
        // -1 becomes 0. Gamma 1 becomes 1.5. Every other name, including "luminance" even though
        // it shares the brightness shader, is passed through unscaled.
        switch (effectName) {
            case "brightness":
                adjustedValue = originalValue / 8f;
                break;
            case "contrast":
                adjustedValue = originalValue / 4f + 1f;
                break;
            case "saturation":
                adjustedValue = originalValue + 1f;
                break;
            case "gamma":
                adjustedValue = originalValue / 2f + 1f;
                break;
            default:
                break;
        }

        return adjustedValue;
    }

    private static String resolveEffectKey(String effectName) {
        switch (effectName) {
            case "saturation":
                return AdjustKeys.Companion.getSaturationShader();
            case "gamma":
                return AdjustKeys.Companion.getGammaShader();
            case "exposure":
                return AdjustKeys.Companion.getExposureShader();
            case "luminance":
                return AdjustKeys.Companion.getBrightnessShader();
            case "vibrance":
                return AdjustKeys.Companion.getVibranceShader();
            case "contrast":
                return AdjustKeys.Companion.getContrastShader();
            case "vignetting":
                return AdjustKeys.Companion.getVignettingShader();
            case "fade":
                return AdjustKeys.Companion.getFadeShader();
            case "alpha":
                return AdjustKeys.Companion.getAlphaShader();
            case "shappen":
                return AdjustKeys.Companion.getSharpenShader();
            case "brightness":
            default:
                return AdjustKeys.Companion.getBrightnessShader();
        }
    }
}
