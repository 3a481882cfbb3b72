/*
 * Passes type 0, so the shader keeps one side of a line through the mask centre at the keyframe
 * rotation. Size plays no part.
 */
package mask;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;

/**
 * The linear layer mask (see MaskFilterBase).
 */
public class LinerMaskFilter extends MaskFilterBase {
    public LinerMaskFilter(LayerMask mask, MediaAsset asset, Rect cropRect) {
        super(LINER, mask, asset, cropRect);
    }
}
