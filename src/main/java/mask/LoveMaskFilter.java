/*
 * Passes type 4, a heart drawn by the shader's heart() function and scaled to the keyframe width
 * and height.
 */
package mask;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;

/**
 * The love layer mask (see MaskFilterBase).
 */
public class LoveMaskFilter extends MaskFilterBase {
    public LoveMaskFilter(LayerMask mask, MediaAsset asset, Rect cropRect) {
        super(LOVE, mask, asset, cropRect);
    }
}
