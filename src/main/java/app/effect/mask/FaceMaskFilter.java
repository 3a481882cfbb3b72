/*
 * Finds a face in each video frame and passes its position and size to a shader that draws a
 * sticker or mosaic over it. onRender scales the frame down to fit 480 by 480 and reads it back
 * through a framebuffer. The frame is converted to YUV for the face analyzer. The chosen face
 * rectangle is stored as normalized coordinates plus a sticker scale, and applyUniforms uploads
 * that state. Uniform locations come from onProgramLinked, the sticker texture from onInit and the
 * renderer program from onPreloadResources. onCleanup stops the analyzer and frees the GL objects.
 */
package app.effect.mask;

import android.graphics.ImageFormat;
import android.opengl.GLES20;
import android.util.Size;
import android.util.SparseArray;

import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.meicam.sdk.NvsCustomVideoFx;
import com.yuv.tool.YuvTool;

import app.effect.TextureFilter;

import app.editor2.FilterShaders;

import filter.GlFilter;

import app.file.FileUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import log.Logger;

import util.KeyboardUtils;

import util2.StringUtils;

/**
 * 五官
 *
 */
public class FaceMaskFilter extends TextureFilter {

    /**
     * Base directory that onInit joins with mask.imageUri to locate the sticker image.
     */
    private final String imagePath;
    private final VideoEffects.FaceMask mask;
    /**
     * Sized width * height * 4 RGBA bytes on the first read and reused for later frames,
     * reallocated when a frame needs more bytes.
     */
    private ByteBuffer inputBuffer;
    /**
     * -1 means no framebuffer exists yet. readFrameAsNv12 creates it on first use, and onCleanup
     * deletes it and resets the value.
     */
    private int framebufferId = -1;

    /**
     * Draws the input frame at the reduced size into its own texture, and that texture is what
     * gets read back for face analysis.
     */
    private final GlFilter renderer = new GlFilter(FilterShaders.Companion.getVerticalFlipShader());
    private MLFaceAnalyzer faceAnalyzer;
    /**
     * The six uniform locations below are filled by onProgramLinked and read by applyUniforms.
     */
    private int maskRectLocation;
    private int stickerTextureLocation;
    private int mosaicLocation;
    private int scaleLocation;
    private int stickerWidthLocation;
    private int stickerHeightLocation;
    /**
     * Face rectangle normalized to 0..1 with a bottom-left origin. An all-zero rect is used when
     * no face is found.
     */
    private Rect maskRect = new Rect(0, 0, 0, 0);
    private int stickerTextureId = -1;
    /**
     * Ratio of the face size to the sticker size in full-frame pixels. It is set to 0 when no face
     * is found.
     */
    private float maskScale;
    /**
     * Pixel size of the sticker image. It stays 0 by 0 until onInit loads one, and while zero it
     * blocks maskScale updates.
     */
    private Size imageSize = new Size(0, 0);
    /**
     * Border of the face chosen in the previous frame, in downscaled pixels, used to keep
     * following the same face. It is not cleared on frames without faces.
     */
    private android.graphics.Rect lastBorder;

    public FaceMaskFilter(VideoEffects.FaceMask mask, String imagePath) {
        super(RendererHolder.INSTANCE.get());
        this.imagePath = imagePath;
        this.mask = mask;
        initFaceAnalyzer();
    }

    /**
     * Called from the constructor, so the analyzer exists before any frame is rendered. onCleanup
     * stops it.
     */
    private void initFaceAnalyzer() {
        // 创建人脸分析器设置
        MLFaceAnalyzerSetting setting =
                new MLFaceAnalyzerSetting.Factory()
                        .setFeatureType(2)
                        .setPerformanceType(2)
                        .setKeyPointType(0)
                        .setShapeType(3)
                        // 关闭姿态检测
                        .setPoseDisabled(true)
                        .create();
        faceAnalyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting);
    }

    /**
     * Uploads the state left by the latest onRender. The mosaic flag is sent as 1 or 0. The
     * sticker is bound to texture unit 2 only when a texture was loaded.
     */
    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext context) {
        super.applyUniforms(context);
        GLES20.glUniform4f(maskRectLocation, maskRect.x, maskRect.y, maskRect.width, maskRect.height);
        GLES20.glUniform1f(mosaicLocation, mask.isMosaic() ? 1f : 0f);
        GLES20.glUniform1f(scaleLocation, maskScale);
        GLES20.glUniform1f(stickerWidthLocation, imageSize.getWidth());
        GLES20.glUniform1f(stickerHeightLocation, imageSize.getHeight());
        if (stickerTextureId >= 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, stickerTextureId);
            GLES20.glUniform1i(stickerTextureLocation, 2);
        }
    }


    /**
     * Locations are looked up once per linked program, so applyUniforms depends on this having
     * run.
     */
    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        maskRectLocation = GLES20.glGetUniformLocation(program, "maskRect");
        stickerTextureLocation = GLES20.glGetUniformLocation(program, "stickerTexture");
        mosaicLocation = GLES20.glGetUniformLocation(program, "mosaic");
        scaleLocation = GLES20.glGetUniformLocation(program, "scale");
        stickerWidthLocation = GLES20.glGetUniformLocation(program, "stickerWidth");
        stickerHeightLocation = GLES20.glGetUniformLocation(program, "stickerHeight");
    }

    /**
     * Each GL id is reset to -1 after deletion, so a second cleanup skips it. ByteBuffer.clear
     * only resets the buffer's position and limit, and the array stays allocated.
     */
    @Override
    public void onCleanup() {
        super.onCleanup();
        try {
            faceAnalyzer.stop();
        } catch (IOException e) {
            Logger.error(logTag, e);
        }
        if (framebufferId >= 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = -1;
        }
        if (stickerTextureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{stickerTextureId}, 0);
            stickerTextureId = -1;
        }
        if (inputBuffer != null) {
            inputBuffer.clear();
        }
        renderer.releaseTexture();
    }

    /**
     * A sticker is loaded only when the mask names an image. Its pixel size is read from the same
     * file so that maskScale can be computed.
     */
    @Override
    public void onInit() {
        super.onInit();
        renderer.initVertexBuffer();
        if (StringUtils.isNotEmpty(mask.imageUri)) {
            String stickerPath = FileUtil.joinPaths(imagePath, mask.imageUri);
            stickerTextureId = KeyboardUtils.loadTexture(stickerPath, stickerTextureId);
            imageSize = KeyboardUtils.getImageSize(stickerPath);
        }
    }

    @Override
    public void onPreloadResources() {
        super.onPreloadResources();
        renderer.initProgram();
    }

    /**
     * Every branch ends in super.onRender. Frames that yield no data or no face render with a
     * zeroed mask.
     */
    @Override
    public void onRender(NvsCustomVideoFx.RenderContext context) {
        Size originSize = new Size(context.inputVideoFrame.width, context.inputVideoFrame.height);
        Size maxSize = new Size(480, 480);
        float widthScale = ((float) maxSize.getWidth()) / originSize.getWidth();
        float heightScale = ((float) maxSize.getHeight()) / originSize.getHeight();
        // The smaller ratio keeps the aspect ratio. For example, 1920x1080 gives min(0.25, 0.444)
        // = 0.25.
        float scale = Math.min(widthScale, heightScale);
        // Each side is truncated and then rounded down to a multiple of 4. Continuing the example,
        // 480x270 becomes 480x268.
        Size currentSize = new Size((int) (originSize.getWidth() * scale) / 4 * 4, (int) (originSize.getHeight() * scale) / 4 * 4);
        renderer.prepareTexture(currentSize.getWidth(), currentSize.getHeight());
        renderer.draw(context.inputVideoFrame.texId, renderer.getTextureId(), originSize, currentSize);
        byte[] data = readFrameAsNv12(currentSize.getWidth(), currentSize.getHeight(), renderer.getTextureId());
        // No pixel data means no analysis, so the zeroed rect and scale keep a stale face from
        // being drawn.
        if (data == null) {
            maskScale = 0f;
            maskRect = new Rect(0, 0, 0, 0);
            super.onRender(context);
            return;
        }
        // The description must match the downscaled buffer exactly, so the same currentSize width
        // and height are used here.
        MLFrame.Property.Creator property = new MLFrame.Property.Creator();
        property.setFormatType(ImageFormat.NV21)
                .setWidth(currentSize.getWidth())
                .setHeight(currentSize.getHeight())
                .setQuadrant(0);
        SparseArray<MLFace> faces = faceAnalyzer.analyseFrame(MLFrame.fromByteArray(data, property.create()));
        if (faces.size() == 0) {
            maskScale = 0f;
            maskRect = new Rect(0, 0, 0, 0);
            super.onRender(context);
            return;
        }
        // Starts from the first face. Without a previous border, that face is used.
        android.graphics.Rect rect = faces.get(0).getBorder();
        // track the face closest to the one picked in the previous frame
        if (lastBorder != null) {
            // Keeps whichever face center is strictly nearest the previous one, so a tie keeps the
            // earlier face. For example, with the previous center at (100,100), centers at
            // (300,100) and (110,100) give distances 200 and 10, so the second face is chosen.
            for (int i = 0; i < faces.size(); i++) {
                android.graphics.Rect faceRect = faces.get(i).getBorder();
                if (Math.sqrt(Math.pow(faceRect.centerX() - lastBorder.centerX(), 2) + Math.pow(faceRect.centerY() - lastBorder.centerY(), 2)) < Math.sqrt(Math.pow(rect.centerX() - lastBorder.centerX(), 2) + Math.pow(rect.centerY() - lastBorder.centerY(), 2))) {
                    rect = faceRect;
                }
            }
        }
        lastBorder = rect;
        // Dividing by the downscaled size makes the values independent of the reduction. For
        // example, left 120, top 54, width 96 and height 81 in 480x268 give x 0.25, y ≈ 0.201,
        // width 0.2 and height ≈ 0.302.
        maskRect.x = ((float) rect.left) / currentSize.getWidth();
        maskRect.y = ((float) rect.top) / currentSize.getHeight();
        maskRect.width = ((float) rect.width()) / currentSize.getWidth();
        maskRect.height = ((float) rect.height()) / currentSize.getHeight();
        // flip y to a bottom-left origin
        maskRect.y = 1.0f - maskRect.y - maskRect.height;
        // Takes the larger of the width and height ratios to the sticker, then divides by scale to
        // express it in full-frame pixels. For example, a 96x81 face and a 200x200 sticker at
        // scale 0.25 give max(0.48, 0.405) / 0.25 = 1.92.
        if (imageSize.getWidth() > 0 && imageSize.getHeight() > 0) {
            maskScale = Math.max((float) rect.width() / imageSize.getWidth(), ((float) rect.height()) / imageSize.getHeight()) / scale;
        }
        super.onRender(context);
    }

    /**
     * Attaches the given texture to the shared framebuffer, reads it back as RGBA bytes and
     * converts them with YuvTool.
     */
    public byte[] readFrameAsNv12(int width, int height, int texId) {
        if (framebufferId < 0) {
            int[] frameBufferIds = new int[1];
            GLES20.glGenFramebuffers(1, frameBufferIds, 0);
            framebufferId = frameBufferIds[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texId, 0);
        // The buffer only grows. A smaller frame reuses the larger array, and the conversion is
        // told the actual width and height.
        if (inputBuffer == null || inputBuffer.capacity() < width * height * 4) {
            inputBuffer = ByteBuffer.wrap(new byte[width * height * 4]);
        }
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, inputBuffer);
        inputBuffer.rewind();
        return YuvTool.ARGBToNV12(inputBuffer.array(), width, height);
    }
}
