/*
 * Runs as a texture filter in the video effect chain. On each frame applyUniforms builds a text
 * description of the frame size and the model; when it differs from the last one it redraws the
 * collage bitmap on a canvas, uploads it as a texture and binds it as the second input image. The
 * collage is built shape by shape: shapePath turns the shape's fractional outline into inset frame
 * pixels, picture decodes and caches the file, and placement gives the shader matrix. The picture
 * cache and the texture live until onCleanup, which also forces a redraw on the next frame.
 */
package puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.util.Size;

import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.ui.template.model.Point;
import com.meicam.sdk.NvsCustomVideoFx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.effect.GlResources;
import app.effect.TextureFilter;
import filter.GlFilter;

/**
 * Draws a picture collage over the frame: each shape of the model is filled with its picture
 * (centre-cropped to the shape, then scaled, rotated, moved and flipped as the shape says), inside
 * the outer padding, with the inner padding between shapes and the rounded corners. Paddings are
 * fractions of the longer frame side and corners a fraction of half the shorter side of a shape.
 * The collage image is drawn again whenever the model changed.
 */
public class PuzzleVideoFxRenderer extends TextureFilter {
    private final PuzzleImgModel model;
    private final Size previewSize;
    /**
     * Decoded pictures keyed by file path and kept across redraws; a path whose decode failed is
     * stored as null and is not tried again.
     */
    private final Map<String, Bitmap> pictures = new HashMap<>();
    /**
     * -1 means no texture yet, which forces a draw on the next frame.
     */
    private int collageTexture = -1;
    /**
     * The describe() text the current texture was drawn from.
     */
    private String drawnState = "";
    private int imageLocation;
    private int blendModeLocation;

    public PuzzleVideoFxRenderer(PuzzleImgModel model, Size previewSize) {
        super(GlResources.INSTANCE.getVertexSource(), GlResources.Companion.getDefaultFrameShader());
        this.model = model;
        this.previewSize = previewSize;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        // The locations are read once per link; applyUniforms sets the uniforms on each frame.
        imageLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        blendModeLocation = GLES20.glGetUniformLocation(program, "blendMode");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        int width = renderContext.inputVideoFrame.width;
        int height = renderContext.inputVideoFrame.height;
        String state = describe(width, height);
        // Redraws only on a change, so a still model costs one string build and compare per frame
        // instead of a full draw and upload.
        if (collageTexture < 0 || !state.equals(drawnState)) {
            Bitmap collage = drawCollage(width, height);
            // The old texture is deleted before its id is replaced; the bitmap is recycled once
            // loadTexture returns, and only the texture is used afterwards.
            GlFilter.deleteTexture(collageTexture);
            collageTexture = GlFilter.loadTexture(collage);
            collage.recycle();
            drawnState = state;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // Texture unit 3 carries the collage and the sampler uniform is pointed at it; Math.max
        // keeps a negative id from reaching glBindTexture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(collageTexture, 0));
        GLES20.glUniform1i(imageLocation, 3);
        GLES20.glUniform1i(blendModeLocation, 0);
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        // Resetting the id and the state makes the next applyUniforms draw again; the cache is
        // emptied after its bitmaps are recycled, so each picture is decoded anew.
        GlFilter.deleteTexture(collageTexture);
        collageTexture = -1;
        drawnState = "";
        for (Bitmap bitmap : pictures.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        pictures.clear();
    }

    // Everything the drawing depends on, to tell when the model changed.
    private String describe(int width, int height) {
        // The frame size comes first because the same model gives a different collage at a new
        // frame size; the shapes follow in list order, so reordering shapes also counts as a
        // change.
        StringBuilder state = new StringBuilder().append(width).append('x').append(height)
                .append(':').append(model.getInnerPadding()).append(':').append(model.getOutPadding())
                .append(':').append(model.getCorners());
        for (PuzzleImgModel.ShapeMode shape : model.getShapeModes()) {
            state.append('|').append(shape.getFilePath()).append(',').append(shape.getRotation())
                    .append(',').append(shape.getScaleX()).append(',').append(shape.getOffsetX())
                    .append(',').append(shape.getOffsetY()).append(',').append(shape.getFlipX())
                    .append(',').append(shape.getFlipY());
            if (shape.getPath() != null) {
                for (Point point : shape.getPath().getPoints()) {
                    state.append(',').append(point.x).append(';').append(point.y);
                }
            }
        }
        return state.toString();
    }

    private Bitmap drawCollage(int width, int height) {
        // At least 1x1, since createBitmap rejects zero sizes.
        Bitmap collage = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        float longSide = Math.max(width, height);
        // Example: for a 1920x1080 frame with outer padding 0.02 and inner padding 0.01, outer =
        // 38.4 and inner = 19.2, and the shape area is 1843.2 x 1003.2 pixels, starting 38.4 in
        // from each edge.
        float outer = model.getOutPadding() * longSide;
        float inner = model.getInnerPadding() * longSide;
        float areaWidth = width - outer * 2;
        float areaHeight = height - outer * 2;
        for (PuzzleImgModel.ShapeMode shape : model.getShapeModes()) {
            // An outline with fewer than three points encloses no area; such shapes are skipped,
            // as are empty bounds and pictures that cannot be decoded.
            if (shape.getPath() == null || shape.getPath().getPoints().size() < 3) {
                continue;
            }
            // Each shape gives up half the inner padding, so two neighbouring shapes end up a
            // whole inner padding apart (19.2 in the example).
            Path path = shapePath(shape.getPath().getPoints(), outer, areaWidth, areaHeight, inner / 2);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                continue;
            }
            Bitmap picture = picture(shape.getFilePath(), width, height);
            if (picture == null) {
                continue;
            }
            // CLAMP repeats the edge pixels wherever a scaled-down or moved picture leaves part of
            // the shape uncovered.
            BitmapShader shader = new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(placement(shape, picture, bounds, width, height));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            // With corners 0.2 and bounds of 902.4 x 984 the radius is 0.2 * 902.4 / 2 = 90.24;
            // CornerPathEffect rounds the outline's joints at that radius.
            float radius = model.getCorners() * Math.min(bounds.width(), bounds.height()) / 2;
            if (radius > 0) {
                paint.setPathEffect(new CornerPathEffect(radius));
            }
            canvas.drawPath(path, paint);
        }
        return collage;
    }

    // The outline in frame pixels, drawn in by inset on each side towards its centre.
    private static Path shapePath(List<Point> points, float outer, float areaWidth, float areaHeight, float inset) {
        // Bounding box of the outline in area fractions.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Point point : points) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        float boxWidth = (maxX - minX) * areaWidth;
        float boxHeight = (maxY - minY) * areaHeight;
        // Scaling about the box centre moves each box edge in by inset; a box no wider than 2 *
        // inset collapses to zero size, and drawCollage then skips the shape.
        float shrinkX = boxWidth > 0 ? Math.max(0, boxWidth - inset * 2) / boxWidth : 0;
        float shrinkY = boxHeight > 0 ? Math.max(0, boxHeight - inset * 2) / boxHeight : 0;
        float centerX = outer + (minX + maxX) / 2 * areaWidth;
        float centerY = outer + (minY + maxY) / 2 * areaHeight;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            // Example: points spanning x 0 to 0.5 in the 1843.2 wide area give boxWidth 921.6, and
            // with inset 9.6 shrinkX is 902.4 / 921.6 ≈ 0.9792; centerX is 38.4 + 0.25 * 1843.2 =
            // 499.2, so the left point at 38.4 moves to 499.2 - 460.8 * 0.9792 ≈ 48.0, which is
            // 9.6 inward.
            float x = centerX + (outer + points.get(i).x * areaWidth - centerX) * shrinkX;
            float y = centerY + (outer + points.get(i).y * areaHeight - centerY) * shrinkY;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    // Maps the picture to frame pixels: centre-cropped to the bounds, then the shape's transform.
    private static Matrix placement(PuzzleImgModel.ShapeMode shape, Bitmap picture, RectF bounds, int width, int height) {
        Matrix matrix = new Matrix();
        // The larger ratio makes the picture cover the bounds on both axes: a 1000x500 picture in
        // 900x900 bounds gets max(0.9, 1.8) = 1.8 and becomes 1800x900, with its sides cropped.
        float fill = Math.max(bounds.width() / picture.getWidth(), bounds.height() / picture.getHeight());
        // A zero scale counts as 1; the one value scales both axes, so proportions are kept.
        float scale = fill * (shape.getScaleX() == 0 ? 1 : shape.getScaleX());
        // Order matters: centring the picture on the origin first makes the flip, scale and
        // rotation turn about its centre, and the last move puts that centre on the bounds centre
        // plus the offsets, which are fractions of the frame width and height.
        matrix.postTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
        matrix.postScale(shape.getFlipX() ? -scale : scale, shape.getFlipY() ? -scale : scale);
        matrix.postRotate(shape.getRotation());
        matrix.postTranslate(bounds.centerX() + shape.getOffsetX() * width, bounds.centerY() + shape.getOffsetY() * height);
        return matrix;
    }

    // Decoded once per path, at most about the frame's size.
    private Bitmap picture(String filePath, int width, int height) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }
        if (pictures.containsKey(filePath)) {
            return pictures.get(filePath);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sample = 1;
        // The limit is the longer side of the frame or of the preview, whichever is larger; zero
        // turns downsampling off.
        int limit = Math.max(Math.max(width, height), previewSize == null ? 0 : Math.max(previewSize.getWidth(), previewSize.getHeight()));
        // The sample doubles while one more halving still leaves the longer side at or above the
        // limit: a 4000x3000 picture with limit 1920 stops at sample 2, since 4000 / 4 = 1000 is
        // below, and decodes to about 2000x1500. A failed size read leaves negative sizes, so the
        // loop does not run.
        while (limit > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= limit) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        pictures.put(filePath, bitmap);
        return bitmap;
    }
}
