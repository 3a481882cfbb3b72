package picker;

import com.luck.picture.lib.PictureSelectionModel;

/**
 * Crop, original-image and compression options a caller sets before the media picker opens
 * (ScreenUtils.openPickerWithConfigPermission). apply() hands them to pictureselector.
 */
public class CropConfig {
    private boolean cropEnabled;
    private boolean freeCrop;
    private boolean originalEnabled = true;
    private boolean compress;
    private int aspectX;
    private int aspectY;
    private int cropWidth;
    private int cropHeight;

    public void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
    }

    public void setFreeCrop(boolean freeCrop) {
        this.freeCrop = freeCrop;
    }

    public void setOriginalEnabled(boolean enabled) {
        this.originalEnabled = enabled;
    }

    /** The picked images are compressed; LocalMedia.getCompressPath gives the compressed file. */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /** Crop with this aspect ratio (e.g. the canvas size). */
    public void setCropRatio(int x, int y) {
        this.aspectX = x;
        this.aspectY = y;
    }

    /** Output size of the cropped image in pixels. */
    public void setCropSize(int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public boolean isCropEnabled() {
        return cropEnabled;
    }

    void apply(PictureSelectionModel model) {
        model.isEnableCrop(cropEnabled)
                .freeStyleCropEnabled(freeCrop)
                .isOriginalImageControl(originalEnabled)
                .isCompress(compress);
        if (aspectX > 0 && aspectY > 0) {
            model.withAspectRatio(aspectX, aspectY);
        }
        if (cropWidth > 0 && cropHeight > 0) {
            model.cropImageWideHigh(cropWidth, cropHeight);
        }
    }

    /** Applies the options to a selection model; for the picker entry points. */
    public static void applyTo(CropConfig config, PictureSelectionModel model) {
        if (config != null) {
            config.apply(model);
        }
    }
}
