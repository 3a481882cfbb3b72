/*
 * Mask of type 5 whose shape comes from an image file. The image is decoded and uploaded when the
 * program links, bound to texture unit 3 on every frame, and deleted on cleanup. The shader
 * samples the image's alpha inside the mask box, and a point counts as inside where that alpha
 * exceeds one half.
 */
package mask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;
import com.meicam.sdk.NvsCustomVideoFx;

import filter.GlFilter;

/**
 * A layer mask cut by the alpha of a shape image (shapePath) stretched over the mask box.
 */
public class ShapeMaskFilter extends MaskFilterBase {
    private final String shapePath;
    private int shapeTexture = -1;

    public ShapeMaskFilter(LayerMask mask, String shapePath, MediaAsset asset, Rect cropRect) {
        super(SHAPE, mask, asset, cropRect);
        this.shapePath = shapePath;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        // A negative shapeTexture means nothing is loaded. The check keeps a repeated link from
        // uploading the image a second time.
        if (shapeTexture < 0 && shapePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(shapePath);
            shapeTexture = GlFilter.loadTexture(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // Math.max keeps the -1 sentinel from reaching glBindTexture; 0 is bound in its place.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(shapeTexture, 0));
        GLES20.glUniform1i(shapeTextureLocation, 3);
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        // Resetting to -1 lets a later onProgramLinked decode and upload the image again.
        GlFilter.deleteTexture(shapeTexture);
        shapeTexture = -1;
    }
}
