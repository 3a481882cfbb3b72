package material;

import android.util.Size;

import com.aldatro.video.ui.template.model.WatermarkingEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The watermark templates of the watermark panel: one per WatermarkingType, a title line and its
 * sub lines. Font sizes are fractions of the frame width; the box is 60% of the width and as high
 * as its lines (1.2 times each size, as BitmapRenderer draws them) for the given preview size.
 */
public final class TemplateCatalog {

    private TemplateCatalog() {
    }

    public static List<WatermarkingEntity> listWatermarks(Size previewSize) {
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date());
        List<WatermarkingEntity> list = new ArrayList<>();
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking01, false, "我的水印"));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking02, false, "@我的名字"));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking03, false, "原创视频", "禁止搬运"));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking04, false, "今日打卡", today));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking05, false, "旅行日记", today, "地点"));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking06, false, "Vlog", "记录生活"));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking07, false, "版权所有", "未经授权禁止转载"));
        list.add(create(previewSize, WatermarkingEntity.WatermarkingType.Watermarking08, true, "关注我", "每天更新"));
        return list;
    }

    private static WatermarkingEntity create(Size previewSize, WatermarkingEntity.WatermarkingType type, boolean animation,
                                             String text, String... subTexts) {
        WatermarkingEntity entity = new WatermarkingEntity(type, animation);
        entity.setText(text);
        entity.setSubTexts(new ArrayList<>(Arrays.asList(subTexts)));
        float width = Math.max(1, previewSize.getWidth());
        float height = Math.max(1, previewSize.getHeight());
        float lines = entity.getFontSizeInPercent() * 1.2f
                + entity.getSubFontSizeInPercent() * 1.2f * subTexts.length;
        entity.setWidth(0.6f);
        // The line heights are fractions of the width; a small margin keeps the outline inside.
        entity.setHeight(Math.min(1f, lines * width / height + 0.02f));
        return entity;
    }
}
