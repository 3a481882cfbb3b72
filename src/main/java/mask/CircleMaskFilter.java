/*
 * Passes type 3, so the shader measures each point's scaled radius against the keyframe size,
 * which gives an ellipse when width and height differ.
 */
package mask;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;

/**
 * The circle layer mask (see MaskFilterBase).
 */
public class CircleMaskFilter extends MaskFilterBase {
    public CircleMaskFilter(LayerMask mask, MediaAsset asset, Rect cropRect) {
        super(CIRCLE, mask, asset, cropRect);
    }
}
