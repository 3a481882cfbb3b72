package app.editor2;

import com.aldatro.video.ui.template.model.Keyframe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Questions about an asset's keyframes.
 */
public class KeyframeUtils {

    /**
     * Whether any keyframe sets the adjustment (a VideoAdjust property such as "brightness") to a
     * value other than 0, so the adjustment needs its fx even when the asset's own value is 0.
     */
    public static boolean hasProperty(List<Keyframe> keyframes, String property) {
        if (keyframes == null || property == null) {
            return false;
        }
        for (Keyframe keyframe : keyframes) {
            if (keyframe.videoAdjust == null) {
                continue;
            }
            JsonElement value = ((JsonObject) keyframe.videoAdjust.toJson()).get(property);
            if (value != null && value.isJsonPrimitive() && value.getAsDouble() != 0) {
                return true;
            }
        }
        return false;
    }
}
