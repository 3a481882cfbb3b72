/*
 * Passes type 2: a box of the keyframe size whose corners are rounded by roundCorner, a fraction
 * of its shorter half side.
 */
package mask;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;

/**
 * The rect layer mask (see MaskFilterBase).
 */
public class RectMaskFilter extends MaskFilterBase {
    public RectMaskFilter(LayerMask mask, MediaAsset asset, Rect cropRect) {
        super(RECT, mask, asset, cropRect);
    }
}
