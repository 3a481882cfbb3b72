/*
 * Builds an Android StaticLayout for a text entity at a time and either reports its size or draws
 * it into an ARGB bitmap. The layout takes the font size at that time, the colour, an italic skew
 * and a typeface loaded from the font directory. Its wrap width is the widest line, capped at the
 * display width. Rendering draws an optional stroke pass, then a fill pass, and records one run
 * per laid-out line. The typeface cache lives in the single shared instance, and the synchronized
 * typeface() and cleanUp() are its only readers and writers.
 */
package app.editor2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;

import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.transition.LayoutProvider;
import log.Logger;

/**
 * Lays out and draws the editor's texts: measures a text at a time on a display size and renders
 * it into a bitmap for the text fx, with its font, size, colour, stroke and opacity. Typefaces
 * loaded from the editor's font files are kept until cleanUp() drops them
 * when an editor closes.
 */
public class EditorCleaner {
    private static final String TAG = "EditorCleaner";
    private static final EditorCleaner INSTANCE = new EditorCleaner();

    /**
     * Keyed by font file path. A failed load is not stored, so the next call tries the file again.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();

    private EditorCleaner() {
    }

    public static EditorCleaner getInstance() {
        return INSTANCE;
    }

    /** Width and height in pixels of the text at a time in seconds (negative: no keyframes). */
    public Size measureText(VideoTextEntity entity, String fontDir, Size displaySize, float time) {
        StaticLayout layout = layout(entity, fontDir, displaySize, time);
        // Clamped to 1 because empty text gives zero-sized lines, and Bitmap.createBitmap rejects
        // a width or height of 0.
        return new Size(Math.max(1, layoutWidth(layout)), Math.max(1, layout.getHeight()));
    }

    /**
     * The text drawn at a time (seconds of the timeline and of the text), with the layout of its
     * lines; the opacity of the keyframes is applied unless whole is set.
     */
    public EffectParams.BitmapRequest renderEntity(VideoTextEntity entity, String fontDir, Size displaySize, float videoTime, float localTime, boolean whole) {
        // The layout, and so the bitmap size and font size, follow videoTime, as does the opacity
        // below.
        StaticLayout layout = layout(entity, fontDir, displaySize, videoTime);
        int width = Math.max(1, layoutWidth(layout));
        int height = Math.max(1, layout.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = layout.getPaint();
        float alpha = whole ? 1f : entity.getTextAlpha(videoTime);
        float strokeWidth = entity.getStrokeWidth();
        // The stroke is drawn first so that the fill pass covers the inner half of the outline,
        // which leaves only the outer half visible.
        if (strokeWidth > 0 && !TextUtils.isEmpty(entity.getStrokeColor())) {
            int fill = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(parseColor(entity.getStrokeColor(), Color.BLACK));
            // The text opacity and stroke opacity multiply: 0.5 × 0.8 gives (int) 102.
            paint.setAlpha((int) (255 * alpha * entity.getStrokeAlpha()));
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
            // setColor also resets the alpha to the fill colour's own, and the next line overrides
            // it.
            paint.setColor(fill);
        }
        // The cast truncates, so 0.5 gives 127.
        paint.setAlpha((int) (255 * alpha));
        layout.draw(canvas);

        List<LayoutProvider.TextLine> lines = new ArrayList<>();
        CharSequence text = layout.getText();
        // Each laid-out line, including lines made by wrapping, becomes one TextLine with a single
        // run whose bounds are in bitmap pixels.
        for (int i = 0; i < layout.getLineCount(); i++) {
            LayoutProvider.TextLine line = new LayoutProvider.TextLine();
            LayoutProvider.TextRun run = new LayoutProvider.TextRun(text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString());
            run.bounds = new Rect(layout.getLineLeft(i), layout.getLineTop(i), layout.getLineWidth(i), layout.getLineBottom(i) - layout.getLineTop(i));
            run.alpha = alpha;
            line.runs.add(run);
            lines.add(line);
        }
        Size size = new Size(width, height);
        LayoutProvider.TextLayout textLayout = new LayoutProvider.TextLayout(lines, size, width, height);
        textLayout.lineCount = lines.size();
        textLayout.fontName = entity.getFontName();
        textLayout.progress = 1f;
        return new EffectParams.BitmapRequest(new LayoutProvider.RenderRequest(lines, size), textLayout, bitmap);
    }

    /** The text as the text fx draws it at a time: its keyframe opacity applied. */
    public EffectParams.BitmapRequest renderEffect(VideoTextEntity entity, String fontDir, Size displaySize, float localTime, float videoTime) {
        // The time arguments arrive in the opposite order to renderEntity, and whole=false applies
        // the keyframe opacity.
        return renderEntity(entity, fontDir, displaySize, videoTime, localTime, false);
    }

    private StaticLayout layout(VideoTextEntity entity, String fontDir, Size displaySize, float time) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Math.max(1, entity.getFontSize(time, displaySize)));
        paint.setColor(parseColor(entity.getColor(), Color.WHITE));
        Typeface typeface = typeface(entity, fontDir);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        if (entity.isItalic()) {
            // A negative skew slants the glyphs to the right as a synthetic italic.
            paint.setTextSkewX(-0.25f);
        }
        String text = entity.getText() == null ? "" : entity.getText();
        float widest = 0;
        // The -1 keeps trailing empty lines. With lines measuring 120.3 and 80 px on a 100 px
        // display, the width is ceil(min(120.3, 100)) = 100, so the first line wraps.
        for (String line : text.split("\n", -1)) {
            widest = Math.max(widest, paint.measureText(line));
        }
        int width = (int) Math.ceil(Math.min(Math.max(widest, 1), Math.max(1, displaySize.getWidth())));
        // No extra spacing and no font padding, so the height is just the sum of the line heights.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment(entity.getAlignment()))
                .setLineSpacing(0, 1f)
                .setIncludePad(false)
                .build();
    }

    private static int layoutWidth(StaticLayout layout) {
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return (int) Math.ceil(width);
    }

    /** 0 left, 2 right, anything else centred. */
    private static Layout.Alignment alignment(int alignment) {
        // NORMAL and OPPOSITE follow the text direction, so for right-to-left text they swap
        // sides.
        if (alignment == 0) {
            return Layout.Alignment.ALIGN_NORMAL;
        }
        return alignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
    }

    private synchronized Typeface typeface(VideoTextEntity entity, String fontDir) {
        if (fontDir == null || TextUtils.isEmpty(entity.getFontName())) {
            return null;
        }
        String path = entity.getFontPath(fontDir);
        // A missing file returns null, and the paint keeps its default typeface.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromFile(path);
                typefaces.put(path, typeface);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return typeface;
    }

    private static int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            // A missing '#' is added, so "FF0000" parses as red. A string that is neither 6 nor 8
            // hex digits throws and falls back.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Drops the loaded typefaces. */
    public synchronized void cleanUp() {
        // After this, the next typeface() call reloads from the file. Paints already built keep
        // the typeface they were given.
        typefaces.clear();
    }
}
