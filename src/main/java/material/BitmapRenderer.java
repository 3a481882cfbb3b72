package material;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Size;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.WatermarkingEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a watermark into a bitmap of its box: width and height are the entity's fractions of the
 * canvas. The main text comes first and the sub texts below it, one line each, centred, each at
 * its font size (a fraction of the canvas width), in white with a dark outline so it reads on any
 * frame. The filters upload the bitmap as a texture; the template list shows it.
 */
public final class BitmapRenderer {
    private static final BitmapRenderer INSTANCE = new BitmapRenderer();

    private BitmapRenderer() {
    }

    public static BitmapRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * At the composition's preview size.
     */
    public Bitmap render(TemplateMediaAssetsComposition composition, WatermarkingEntity entity) {
        return renderWatermark(composition, entity, composition.getVideoPreviewSize());
    }

    /**
     * canvas is the frame the watermark is drawn over, e.g. the video frame of the filter.
     */
    public Bitmap renderWatermark(TemplateMediaAssetsComposition composition, WatermarkingEntity entity, Size canvas) {
        int width = Math.max(1, Math.round(entity.getWidthInPercent() * canvas.getWidth()));
        int height = Math.max(1, Math.round(entity.getHeightInPercent() * canvas.getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        List<String> lines = new ArrayList<>();
        List<Float> sizes = new ArrayList<>();
        if (!entity.getText().isEmpty()) {
            lines.add(entity.getText());
            sizes.add(entity.getFontSizeInPercent() * canvas.getWidth());
        }
        for (String subText : entity.getSubTexts()) {
            lines.add(subText);
            sizes.add(entity.getSubFontSizeInPercent() * canvas.getWidth());
        }
        float total = 0f;
        for (float size : sizes) {
            total += size * 1.2f;
        }
        Canvas drawCanvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.WHITE);
        fill.setTextAlign(Paint.Align.CENTER);
        Paint outline = new Paint(fill);
        outline.setColor(0x99000000);
        outline.setStyle(Paint.Style.STROKE);
        // Lines are stacked from the middle of the box, each 1.2 times its font size high.
        float top = (height - total) / 2f;
        for (int i = 0; i < lines.size(); i++) {
            float size = sizes.get(i);
            fill.setTextSize(size);
            outline.setTextSize(size);
            outline.setStrokeWidth(Math.max(1f, size / 12f));
            float baseline = top + size;
            drawCanvas.drawText(lines.get(i), width / 2f, baseline, outline);
            drawCanvas.drawText(lines.get(i), width / 2f, baseline, fill);
            top += size * 1.2f;
        }
        return bitmap;
    }
}
