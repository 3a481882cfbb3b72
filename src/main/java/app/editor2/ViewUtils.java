package app.editor2;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldatro.video.widget.JYVideoRelativeLayout;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WordsKeyframe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsTrackVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;

import java.util.ArrayList;
import java.util.List;

import app.editor.TemplatePlaybackController;

/**
 * Helpers the editor's panels share: media file info from the engine, colour strings for the
 * engine, press feedback and visibility of views, the geometry of the drag box over the preview
 * (hit tests, moves, scales and rotations written to the keyframe at the playhead or to the
 * metadata) and keyframe values. Several names are used for one helper.
 *
 * Units: centres and sizes are fractions of the canvas; rotations are radians (gestures hand in
 * degrees); asset keyframe times are seconds of source time, text keyframe times seconds of
 * timeline time.
 */
public class ViewUtils {
    /** Alpha of a view while a finger is down on it. */
    private static final float PRESSED_ALPHA = 0.6f;

    /** Info on the media file at the path (duration, type, streams), or null when it can't be read. */
    public static NvsAVFileInfo getAVFileInfo(String path) {
        if (path == null) {
            return null;
        }
        return NvsStreamingContext.getInstance().getAVFileInfo(path);
    }



    /** "#AARRGGBB" or "#RRGGBB" as an engine colour; null for an empty string. */
    public static NvsColor toNvsColor(String color) {
        return TemplatePlaybackController.toNvsColor(color);
    }

    public static NvsColor parseNvsColor(String color) {
        return TemplatePlaybackController.toNvsColor(color);
    }

    /** Dims the view while it is pressed; clicks still reach its click listener. */
    @SuppressLint("ClickableViewAccessibility")
    public static void addClickEffect(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(PRESSED_ALPHA);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        });
    }













    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    // ---- canvas and sizes ----

    /** Two keyframes closer than this (seconds, about one frame) are the same keyframe. */
    private static final double KEYFRAME_TOLERANCE = 1.0 / 30;
    /** Rotations within this of a multiple of 90 degrees count as snapped (radians). */
    private static final double SNAP_TOLERANCE = Math.toRadians(0.5);
    /** A centre within this many pixels of the canvas centre line shows the guide. */
    private static final float ALIGN_TOLERANCE_PX = 3f;
    /** Long edge of the timeline resolution of a fixed canvas ratio. */
    private static final int CANVAS_LONG_EDGE = 1280;

    /**
     * The timeline resolution of a canvas ratio, by the ratio's code (see AspectRatio): the long
     * edge is 1280, the short one follows the ratio, width a multiple of 4 and height of 2 as the
     * engine wants.
     */
    public static NvsVideoResolution getVideoResolution(int ratioCode) {
        AspectRatio ratio = AspectRatio.RADIO_NONE;
        for (AspectRatio r : AspectRatio.values()) {
            if (r.getCode() == ratioCode) {
                ratio = r;
                break;
            }
        }
        double w = ratio.getWidth();
        double h = ratio.getHeight();
        int width;
        int height;
        if (w >= h) {
            width = CANVAS_LONG_EDGE;
            height = (int) Math.round(CANVAS_LONG_EDGE * h / w);
        } else {
            height = CANVAS_LONG_EDGE;
            width = (int) Math.round(CANVAS_LONG_EDGE * w / h);
        }
        NvsVideoResolution resolution = new NvsVideoResolution();
        resolution.imageWidth = width - width % 4;
        resolution.imageHeight = height - height % 2;
        return resolution;
    }

    /** The largest size of the content's aspect that fits in the box. */
    public static Size fitSize(Size content, Size box) {
        if (content == null || box == null || content.getWidth() <= 0 || content.getHeight() <= 0) {
            return box;
        }
        double fit = Math.min((double) box.getWidth() / content.getWidth(), (double) box.getHeight() / content.getHeight());
        return new Size((int) Math.round(content.getWidth() * fit), (int) Math.round(content.getHeight() * fit));
    }

    /**
     * The size of a new layer as fractions of the canvas: the asset fitted into half of the
     * canvas. A 1000x500 image on a 1000x1000 canvas gives 0.5 x 0.25.
     */
    public static Point fitSize(MediaAsset asset, Size canvas) {
        Size dimension = asset == null ? null : asset.getDimension();
        if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0
                || dimension == null || dimension.getWidth() <= 0 || dimension.getHeight() <= 0) {
            return new Point(0.5, 0.5);
        }
        Size half = new Size(canvas.getWidth() / 2, canvas.getHeight() / 2);
        Size fitted = fitSize(dimension, half);
        return new Point((double) fitted.getWidth() / canvas.getWidth(), (double) fitted.getHeight() / canvas.getHeight());
    }






    /** The asset's centre in pixels of the canvas. */
    public static Point getDisplaySize(MediaAsset asset, Size canvas) {
        Point center = asset.getMetadata().getCenter();
        return new Point(center.x * canvas.getWidth(), center.y * canvas.getHeight());
    }

    // ---- keyframes ----

    /** Seconds of source time of a timeline time on the clip (microseconds in). */
    private static double sourceSeconds(NvsVideoClip clip, MediaAsset asset, long timelineTime) {
        if (clip == null) {
            return timelineTime / 1e6;
        }
        double speed = asset.speed == null ? 1 : asset.speed;
        return (clip.getTrimIn() + (timelineTime - clip.getInPoint()) * speed) / 1e6;
    }

    /** The keyframe within one frame of the time, or null. */
    private static <K extends Keyframe> K keyframeNear(List<K> keyframes, double seconds) {
        if (keyframes == null) {
            return null;
        }
        for (K keyframe : keyframes) {
            if (Math.abs(keyframe.time - seconds) < KEYFRAME_TOLERANCE) {
                return keyframe;
            }
        }
        return null;
    }

    /**
     * Linear between the keyframes around the time, the nearest one outside them; a default
     * keyframe when the list is empty. The result is a new object.
     */
    private static Keyframe interpolate(List<? extends Keyframe> keyframes, double seconds) {
        Keyframe result = new Keyframe();
        if (keyframes == null || keyframes.isEmpty()) {
            return result;
        }
        Keyframe prev = null;
        Keyframe next = null;
        for (Keyframe keyframe : keyframes) {
            if (keyframe.time <= seconds && (prev == null || keyframe.time > prev.time)) {
                prev = keyframe;
            }
            if (keyframe.time >= seconds && (next == null || keyframe.time < next.time)) {
                next = keyframe;
            }
        }
        if (prev == null || next == null || prev == next) {
            (prev != null ? prev : next).copyProperty(result);
            result.time = seconds;
            return result;
        }
        double f = (seconds - prev.time) / (next.time - prev.time);
        prev.copyProperty(result);
        result.time = seconds;
        result.center = new Point(prev.center.x + (next.center.x - prev.center.x) * f, prev.center.y + (next.center.y - prev.center.y) * f);
        result.scale = (float) (prev.scale + (next.scale - prev.scale) * f);
        result.scaleX = (float) (prev.scaleX + (next.scaleX - prev.scaleX) * f);
        result.scaleY = (float) (prev.scaleY + (next.scaleY - prev.scaleY) * f);
        result.rotation = (float) (prev.rotation + (next.rotation - prev.rotation) * f);
        result.opacity = (float) (prev.opacity + (next.opacity - prev.opacity) * f);
        result.filterIntensity = (float) (prev.filterIntensity + (next.filterIntensity - prev.filterIntensity) * f);
        return result;
    }

    /** The keyframe values at a time in seconds (see interpolate); never null. */
    public static Keyframe keyframeAt(double seconds, List<Keyframe> keyframes, TimeRange range) {
        return interpolate(keyframes, seconds);
    }

    /** The keyframe lying at the time (seconds) inside the range, or null. */
    public static Keyframe findKeyframe(double seconds, List<Keyframe> keyframes, TimeRange range) {
        Keyframe keyframe = keyframeNear(keyframes, seconds);
        if (keyframe == null || (range != null && !range.contains(keyframe.getTimeL()))) {
            return null;
        }
        return keyframe;
    }

    public static Keyframe findWordsKeyframe(float seconds, List<WordsKeyframe> keyframes) {
        return keyframeNear(keyframes, seconds);
    }

    /** The keyframe at the time in microseconds, or null. */
    public static Keyframe findKeyframeAt(List<Keyframe> keyframes, long time) {
        return keyframeNear(keyframes, time / 1e6);
    }

    /**
     * The keyframe that an edit at the playhead goes to: the one there, or a new one with the
     * values there, added to the asset (created). Null when the asset has no keyframes, so edits
     * go to its metadata.
     */
    public static KeyframeResult resolveKeyframe(NvsVideoClip clip, MediaAsset asset, long timelineTime, Point canvasSize) {
        if (asset == null || asset.keyframes == null || asset.keyframes.isEmpty()) {
            return null;
        }
        double seconds = sourceSeconds(clip, asset, timelineTime);
        KeyframeResult result = new KeyframeResult();
        result.keyframe = keyframeNear(asset.keyframes, seconds);
        if (result.keyframe == null) {
            result.keyframe = interpolate(asset.keyframes, seconds);
            result.keyframe.maskKeyframe = asset.interpolateMask((long) (seconds * 1e6));
            asset.keyframes.add(result.keyframe);
            asset.sort();
            result.created = true;
        }
        return result;
    }

    /** Intensity of the numeric value at the time (microseconds): keyframes' filterIntensity, else the value. */
    public static float getKeyframeValue(List<Keyframe> keyframes, long time, float value) {
        if (keyframes == null || keyframes.isEmpty()) {
            return value;
        }
        return interpolate(keyframes, time / 1e6).filterIntensity;
    }


    public static float getSeekProgress(List<Keyframe> keyframes, Long time, float value) {
        return getKeyframeValue(keyframes, time == null ? 0 : time, value);
    }

    /** The asset of the composition (main track, layers, mosaics) that owns the filter or adjust. */
    private static MediaAsset findOwner(TemplateMediaAssetsComposition composition, Object part) {
        if (composition == null || part == null) {
            return null;
        }
        List<MediaAsset> assets = new ArrayList<>(composition.getAssets());
        for (LayerAssetComposition layer : composition.getLayers()) {
            assets.add(layer.asset);
        }
        for (MosaicLayer mosaic : composition.mosaics) {
            assets.add(mosaic.asset);
        }
        for (MediaAsset asset : assets) {
            if (asset != null && (asset.filter == part || asset.videoAdjust == part)) {
                return asset;
            }
        }
        return null;
    }

    /**
     * The filter intensity at a timeline time (microseconds) on the clip, from its asset's
     * keyframes at that source time when it has any.
     */
    public static float getFilterIntensity(NvsVideoClip clip, TemplateMediaAssetsComposition composition, VideoFilter filter, long time) {
        float intensity = filter == null || filter.intensity == null ? 0f : filter.intensity;
        MediaAsset asset = findOwner(composition, filter);
        if (asset == null || asset.keyframes.isEmpty()) {
            return intensity;
        }
        return interpolate(asset.keyframes, sourceSeconds(clip, asset, time)).filterIntensity;
    }

    public static float getFilterIntensity(NvsVideoClip clip, TemplateMediaAssetsComposition composition, VideoFilter filter, Long time) {
        return getFilterIntensity(clip, composition, filter, time == null ? 0L : time.longValue());
    }

    /**
     * One adjustment ("brightness", "blur", "vignetting" ...) at a timeline time in microseconds
     * on the clip (without a clip, the time is taken as the keyframes' own): linear between its
     * asset's keyframes, else the adjust's own value.
     */
    public static double getAdjustValue(NvsVideoClip clip, TemplateMediaAssetsComposition composition, VideoAdjust adjust, long time, String name) {
        if (adjust == null || name == null) {
            return 0;
        }
        MediaAsset asset = findOwner(composition, adjust);
        if (asset == null || asset.keyframes.isEmpty()) {
            return adjustValue(adjust, name);
        }
        double seconds = sourceSeconds(clip, asset, time);
        Keyframe prev = null;
        Keyframe next = null;
        for (Keyframe keyframe : asset.keyframes) {
            if (keyframe.time <= seconds && (prev == null || keyframe.time > prev.time)) {
                prev = keyframe;
            }
            if (keyframe.time >= seconds && (next == null || keyframe.time < next.time)) {
                next = keyframe;
            }
        }
        if (prev == null || next == null || prev == next) {
            return adjustValue((prev != null ? prev : next).videoAdjust, name);
        }
        double f = (seconds - prev.time) / (next.time - prev.time);
        double a = adjustValue(prev.videoAdjust, name);
        return a + (adjustValue(next.videoAdjust, name) - a) * f;
    }

    public static double getAdjustValue(NvsVideoClip clip, TemplateMediaAssetsComposition composition, VideoAdjust adjust, Long time, String name) {
        return getAdjustValue(clip, composition, adjust, time == null ? 0L : time.longValue(), name);
    }

    private static double adjustValue(VideoAdjust adjust, String name) {
        if (adjust == null) {
            return 0;
        }
        JsonElement value = ((JsonObject) adjust.toJson()).get(name);
        return value == null || !value.isJsonPrimitive() ? 0 : value.getAsDouble();
    }

    // ---- moves, scales and rotations from the drag box ----

    /** Centre moved by pixels of the canvas. */
    private static void moveCenter(Keyframe keyframe, float dx, float dy, Size canvas) {
        keyframe.center = new Point(keyframe.center.x + dx / canvas.getWidth(), keyframe.center.y + dy / canvas.getHeight());
    }

    /**
     * Moves the asset by pixels of the canvas: the keyframe at the playhead when it has keyframes
     * (true when that keyframe was created), else its metadata.
     */
    public static boolean applyAssetTranslate(NvsVideoClip clip, long time, MediaAsset asset, float dx, float dy, Size canvas, Point defaultSize) {
        KeyframeResult result = resolveKeyframe(clip, asset, time, null);
        if (result == null) {
            MediaAsset.Metadata metadata = asset.getMetadata();
            metadata.center = new Point(metadata.center.x + dx / canvas.getWidth(), metadata.center.y + dy / canvas.getHeight());
            return false;
        }
        moveCenter(result.keyframe, dx, dy, canvas);
        return result.created;
    }


    /** The mosaic's asset keyframes are timed from the mosaic's showing time. */
    private static long mosaicTime(MosaicLayer mosaic, long time) {
        return time - mosaic.getShowingTimeL() + mosaic.asset.range.getStartTimeL();
    }

    public static boolean applyMosaicTranslate(MosaicLayer mosaic, long time, float dx, float dy, Size canvas, Point defaultSize) {
        if (mosaic == null) {
            return false;
        }
        return applyAssetTranslate(null, mosaicTime(mosaic, time), mosaic.asset, dx, dy, canvas, defaultSize);
    }


    /**
     * Scales the asset by factors and turns it by degrees, on the keyframe at the playhead or on
     * the metadata (see applyAssetTranslate).
     */
    public static boolean applyAssetScaleRotation(NvsVideoClip clip, long time, MediaAsset asset, float scaleX, float scaleY, float degrees, Point defaultSize) {
        KeyframeResult result = resolveKeyframe(clip, asset, time, null);
        if (result == null) {
            MediaAsset.Metadata metadata = asset.getMetadata();
            metadata.scaleX *= scaleX;
            metadata.scaleY *= scaleY;
            metadata.scale *= scaleX;
            metadata.rotation += (float) Math.toRadians(degrees);
            return false;
        }
        Keyframe keyframe = result.keyframe;
        keyframe.scaleX *= scaleX;
        keyframe.scaleY *= scaleY;
        keyframe.scale *= scaleX;
        keyframe.rotation += (float) Math.toRadians(degrees);
        return result.created;
    }


    public static boolean rotateClip(NvsVideoClip clip, long time, MediaAsset asset, float degrees, Size defaultSize) {
        return applyAssetScaleRotation(clip, time, asset, 1f, 1f, degrees, null);
    }

    /** Mosaics only scale: the two factors scale width and height. */
    public static boolean applyMosaicScaleRotation(MosaicLayer mosaic, long time, float scaleX, float scaleY) {
        if (mosaic == null) {
            return false;
        }
        return applyAssetScaleRotation(null, mosaicTime(mosaic, time), mosaic.asset, scaleX, scaleY, 0f, null);
    }


    /**
     * The text keyframe an edit at the playhead goes to, or null when the text has none; a new
     * one is made from the values there (created).
     */
    private static KeyframeResult resolveTextKeyframe(VideoTextEntity text, long time) {
        List<WordsKeyframe> keyframes = text.getKeyframes();
        if (keyframes == null || keyframes.isEmpty()) {
            return null;
        }
        float seconds = time / 1e6f;
        KeyframeResult result = new KeyframeResult();
        result.keyframe = keyframeNear(keyframes, seconds);
        if (result.keyframe == null) {
            WordsKeyframe keyframe = text.getPlayKeyframeInfo(seconds);
            keyframe.time = seconds;
            keyframes.add(keyframe);
            keyframes.sort((a, b) -> Double.compare(a.time, b.time));
            result.keyframe = keyframe;
            result.created = true;
        }
        return result;
    }

    public static boolean applyTextTranslate(NvsTimelineVideoFx fx, long time, VideoTextEntity text, TemplateMediaAssetsComposition composition, float dx, float dy, Size canvas) {
        KeyframeResult result = resolveTextKeyframe(text, time);
        if (result == null) {
            Point position = text.getPosition();
            text.setPosition(new Point(position.x + dx / canvas.getWidth(), position.y + dy / canvas.getHeight()));
            return false;
        }
        moveCenter(result.keyframe, dx, dy, canvas);
        return result.created;
    }


    /** The font size (a part of the canvas width) scales with the factor; degrees turn the text. */
    public static boolean applyTextScaleRotation(NvsTimelineVideoFx fx, long time, VideoTextEntity text, TemplateMediaAssetsComposition composition, float scale, float degrees) {
        KeyframeResult result = resolveTextKeyframe(text, time);
        if (result == null) {
            text.setFontSizeInPercent(text.getFontSizeInPercent() * scale);
            text.setAngle(text.getAngle() + (float) Math.toRadians(degrees));
            return false;
        }
        WordsKeyframe keyframe = (WordsKeyframe) result.keyframe;
        keyframe.setFontSizeInPercent(keyframe.getFontSizeInPercent() * scale);
        keyframe.rotation += (float) Math.toRadians(degrees);
        return result.created;
    }


    /** Sets the text's opacity (0..1) on the keyframe at the playhead, or on the text. */
    public static boolean applyTextAlpha(NvsTimelineVideoFx fx, long time, VideoTextEntity text, TemplateMediaAssetsComposition composition, float alpha) {
        KeyframeResult result = resolveTextKeyframe(text, time);
        if (result == null) {
            text.setTextAlpha(alpha);
            return false;
        }
        result.keyframe.opacity = alpha;
        return result.created;
    }

    /**
     * Which centre guides a centre (fractions) shows on the canvas: 1 both, 2 the x guide, 3 the
     * y guide, 0 none.
     */
    public static int computeAlignment(Point center, Size canvas) {
        boolean x = Math.abs(center.x * canvas.getWidth() - canvas.getWidth() / 2f) <= ALIGN_TOLERANCE_PX;
        boolean y = Math.abs(center.y * canvas.getHeight() - canvas.getHeight() / 2f) <= ALIGN_TOLERANCE_PX;
        if (x && y) {
            return 1;
        }
        return x ? 2 : (y ? 3 : 0);
    }

    /** Whether a rotation in radians lies on a multiple of 90 degrees. */
    public static boolean isSnapAngle(float rotation) {
        double quarter = Math.PI / 2;
        double rest = Math.abs(rotation % quarter);
        return rest <= SNAP_TOLERANCE || quarter - rest <= SNAP_TOLERANCE;
    }



    // ---- drag box and hit tests ----

    /** Puts the drag box around a rect of canvas pixels, turned by radians. */
    private static void placeBox(JYVideoRelativeLayout box, Rect rect, float rotation) {
        if (box == null || rect == null) {
            return;
        }
        Size size = new Size(Math.max(1, Math.round(rect.width)), Math.max(1, Math.round(rect.height)));
        box.setViewSize(size);
        int padX = box.getLayoutParams() == null ? 0 : (box.getLayoutParams().width - size.getWidth()) / 2;
        int padY = box.getLayoutParams() == null ? 0 : (box.getLayoutParams().height - size.getHeight()) / 2;
        box.setX(rect.x - padX);
        box.setY(rect.y - padY);
        box.setRotation((float) Math.toDegrees(rotation));
    }

    /** The asset's box at the playhead in canvas pixels, with the keyframe values there. */
    private static Rect assetRect(MediaAsset asset, Keyframe frame, Size canvas, Point defaultSize) {
        MediaAsset.Metadata metadata = asset.getMetadata();
        Point center = metadata.center;
        float scaleX = metadata.scaleX;
        float scaleY = metadata.scaleY;
        metadata.center = frame.center;
        metadata.scaleX = frame.scaleX;
        metadata.scaleY = frame.scaleY;
        try {
            return asset.displayRect(canvas, defaultSize);
        } finally {
            metadata.center = center;
            metadata.scaleX = scaleX;
            metadata.scaleY = scaleY;
        }
    }

    public static void updateAssetBox(NvsVideoClip clip, long time, MediaAsset asset, JYVideoRelativeLayout box, Size canvas, Point defaultSize) {
        if (asset == null) {
            return;
        }
        Keyframe frame = asset.keyframes.isEmpty() ? asset.metadataToKeyframe() : interpolate(asset.keyframes, sourceSeconds(clip, asset, time));
        placeBox(box, assetRect(asset, frame, canvas, defaultSize), frame.rotation);
    }

    public static void updateAssetLayout(MediaAsset asset, JYVideoRelativeLayout box, Size canvas, Point defaultSize) {
        if (asset == null) {
            return;
        }
        placeBox(box, asset.displayRect(canvas, defaultSize), asset.getMetadata().rotation);
    }

    public static void updateMosaicBox(MosaicLayer mosaic, long time, JYVideoRelativeLayout box, Size canvas, Point defaultSize) {
        if (mosaic == null) {
            return;
        }
        placeBox(box, mosaic.displayRect(canvas, time), 0f);
    }

    /** The box of an asset drawn by a track fx (a shape layer): the asset is the fx's "shape" attachment. */
    public static void updateFxAdjustView(NvsTrackVideoFx fx, long time, JYVideoRelativeLayout box, Size canvas, Point defaultSize) {
        if (fx != null && fx.getAttachment("shape") instanceof MediaAsset) {
            updateAssetBox(null, time, (MediaAsset) fx.getAttachment("shape"), box, canvas, defaultSize);
        }
    }

    public static void updateTextBox(NvsTimelineVideoFx fx, long time, String fontDir, VideoTextEntity text, JYVideoRelativeLayout box, Size canvas) {
        if (text == null) {
            return;
        }
        WordsKeyframe frame = text.getPlayKeyframeInfo(time / 1e6f);
        Rect rect = text.displayRect(time, canvas, fontDir);
        if (frame != null && !text.getKeyframes().isEmpty()) {
            rect = new Rect(frame.center.x * canvas.getWidth() - rect.width / 2, frame.center.y * canvas.getHeight() - rect.height / 2, rect.width, rect.height);
        }
        placeBox(box, rect, frame == null ? text.getAngle() : frame.rotation);
    }

    /**
     * The topmost asset under a point of the canvas: layers from the top down, then the main
     * track; only those the filter accepts (e.g. shown at the playhead).
     */
    public static MediaAsset findAssetAt(TemplateMediaAssetsComposition composition, Point point, Size canvas, ClipRangeFilter filter) {
        if (composition == null || point == null) {
            return null;
        }
        List<LayerAssetComposition> layers = composition.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            LayerAssetComposition layer = layers.get(i);
            MediaAsset asset = layer.asset;
            if (asset != null && (filter == null || filter.isInRange(asset))
                    && asset.displayRect(canvas, composition.getDefaultSize(asset)).contain(point)) {
                return asset;
            }
        }
        for (MosaicLayer mosaic : composition.mosaics) {
            if (mosaic.asset != null && (filter == null || filter.isInRange(mosaic.asset))
                    && mosaic.asset.displayRect(canvas, mosaic.size).contain(point)) {
                return mosaic.asset;
            }
        }
        for (MediaAsset asset : composition.getAssets()) {
            if (filter == null || filter.isInRange(asset)) {
                return asset;
            }
        }
        return null;
    }


    /** The topmost text (last in the list) whose box holds the point. */
    public static VideoTextEntity findTextAt(List<VideoTextEntity> texts, Point point, Size canvas, String fontDir, ClipRangeFilter filter) {
        if (texts == null || point == null) {
            return null;
        }
        for (int i = texts.size() - 1; i >= 0; i--) {
            VideoTextEntity text = texts.get(i);
            if ((filter == null || filter.isInRange(text)) && text.displayRect((long) (text.getStartTime() * 1e6), canvas, fontDir).contain(point)) {
                return text;
            }
        }
        return null;
    }



    /** Decides which items a hit test may find, e.g. those shown at the playhead. */
    public interface ClipRangeFilter {
        default boolean isInRange(Object item) {
            return accept(item);
        }

        default boolean accept(Object item) {
            return true;
        }
    }

    /** The keyframe an edit goes to, and whether it was made for the edit. */
    public static class KeyframeResult {
        public Keyframe keyframe;
        public boolean created;
    }
}
