/*
 * Passes type 1: a band through the mask centre, as thick as the keyframe height times its scale,
 * kept inside and softened by the feather.
 */
package mask;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;

/**
 * The mirror layer mask (see MaskFilterBase).
 */
public class MirrorMaskFilter extends MaskFilterBase {
    public MirrorMaskFilter(LayerMask mask, MediaAsset asset, Rect cropRect) {
        super(MIRROR, mask, asset, cropRect);
    }
}
