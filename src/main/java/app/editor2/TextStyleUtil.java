/*
 * Prepares caption entities in a draft: it breaks plain caption text into lines that fit the edit
 * area, copies one caption's style onto another, and loads a color-caption configuration from disk
 * onto a caption. Both loaders first call resetTextStyle, which installs a fresh color-text
 * config, and then pass the Gson-parsed bean to applyColorTextConfig. That method only appends to
 * the config's lists, so the reset must come first or entries from an earlier style would pile up.
 * loadColorTextFromFile also copies the fill image into the target folder under an id-based name
 * before applying. Every method changes the passed entity in place.
 */
package app.editor2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;

import com.aldatro.video.model.ColorTextListBean;
import com.aldatro.video.model.ColorTextLocalBean;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import log.Logger;

import util2.StringUtils;

import app.file.FileUtil;


/**
 * @desc 关于文字的草稿效验与处理
 **/
public class TextStyleUtil {
    private static final String TAG = "TextStyleUtil";

    /**
     * Runs only for plain captions that have text: a null entity, a rich-text caption (non-null
     * textDecorator) or empty text leaves everything unchanged. The text is rewritten only when
     * its full measured width exceeds the limit.
     */
    public static void wrapText(String work, VideoTextEntity textEntity, Context context, Size editSize) {
        if (textEntity == null) {
            return;
        }
        if (textEntity.textDecorator != null) {
            //说明是富文本，不需要处理。
            return;
        }
        if (TextUtils.isEmpty(textEntity.getText())) {
            return;
        }
        // 换行处理
        float maxWidth = (float) (editSize.getWidth() * 0.82);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        // 设置字体
        String fontPath = textEntity.getFontPath(work);
        if (!TextUtils.isEmpty(fontPath)) {
            // A font that fails to load is logged, and the paint keeps its default typeface, so
            // measuring still goes ahead.
            try {
                textPaint.setTypeface(Typeface.createFromFile(fontPath));
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }

        // The text size is taken from the entity for this editSize, so the measured widths match
        // the size at which the caption is laid out.
        textPaint.setTextSize(textEntity.getFontSize(-1, editSize));
        String text = textEntity.getText();
        // Only when the whole text overflows is it rebuilt line by line, with its existing line
        // breaks kept as split points.
        if (textPaint.measureText(text) > maxWidth) {
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                // Lines narrower than the limit are kept as they are. Empty lines measure zero and
                // are kept too, so blank lines survive wrapping.
                if (textPaint.measureText(line) < maxWidth) {
                    lines.add(line);
                    continue;
                }

                // 该行超过 最大宽度 折行处理
                for (int i = 0; i <= line.length(); i++) {
                    // Measures the prefix [0, i); once it exceeds the limit, the prefix without its
                    // last character (at least one character) becomes a line and measuring restarts
                    // on the rest.
                    float width = textPaint.measureText(line, 0, i);
                    if (width > maxWidth) {
                        // Example: if a 10-character prefix fits but the 11-character prefix is
                        // too wide, i is 11 and the first 10 characters become a line. Math.max(1,
                        // ...) keeps the loop moving when a single character is already wider than
                        // the limit.
                        int cut = Math.max(1, i - 1);
                        lines.add(line.substring(0, cut));
                        line = line.substring(cut);
                        // 重置 i
                        i = 0;
                    }
                }
                // The tail left after the last cut is added as the final piece of this line. A
                // line that never exceeded the limit during measuring is added whole here.
                if (!StringUtils.isEmpty(line)) {
                    lines.add(line);
                }
            }
            // Both branches give the same text: the lines joined by "\n" with no trailing newline.
            // The manual join serves API levels below 26, where String.join is not available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                textEntity.setText(String.join("\n", lines));
            } else {
                StringBuilder builder = new StringBuilder();
                for (String line : lines) {
                    builder.append(line);
                    builder.append("\n");
                }
                String formatText = builder.toString();
                if (formatText.endsWith("\n")) {
                    formatText = formatText.substring(0, formatText.length() - 1);
                }
                textEntity.setText(formatText);
            }
        }
    }

    /**
     * copy {srcEntity} style to {dstEntity}
     */
    public static void copyTextStyle(VideoTextEntity dstEntity, VideoTextEntity srcEntity) {
        // dst keeps its own id, source tag and text, and every style field below comes from src.
        // The shadow settings are copied field by field into dst's existing shadow config, not by
        // handing over src's object.
        dstEntity.isValid = false;
        String id = dstEntity.id;
        String srcTag = dstEntity.srcTag;
        String editText = dstEntity.getText();
        dstEntity.id = id;
        dstEntity.srcTag = srcTag;
        dstEntity.setText(editText);
        dstEntity.setColor(srcEntity.getColor());
        dstEntity.setBackgroundColor(srcEntity.getBackgroundColor());
        dstEntity.setFontSizeInPercent(srcEntity.getFontSizeInPercent());
        dstEntity.setFont(srcEntity.getFont());
        dstEntity.setFontName(srcEntity.getFontName());
        dstEntity.setTextSpace(srcEntity.getTextSpace());
        dstEntity.setTextAlpha(srcEntity.getTextAlpha());
        dstEntity.setLineSpace(srcEntity.getLineSpace());
        dstEntity.setStrokeWidth(srcEntity.getStrokeWidth());
        dstEntity.setStrokeColor(srcEntity.getStrokeColor());
        dstEntity.setStrokeAlpha(srcEntity.getStrokeAlpha());
        dstEntity.setStrokeOutColor(srcEntity.getStrokeOutColor());
        dstEntity.imageName = srcEntity.imageName;
        dstEntity.setAngle(srcEntity.getAngle());
        dstEntity.setItalic(srcEntity.isItalic());
        dstEntity.setAlignment(srcEntity.getAlignment());
        dstEntity.getShadowConfig().color = srcEntity.getShadowConfig().color;
        dstEntity.getShadowConfig().opacity = srcEntity.getShadowConfig().opacity;
        dstEntity.getShadowConfig().shadowBlur = srcEntity.getShadowConfig().shadowBlur;
        dstEntity.getShadowConfig().distance = srcEntity.getShadowConfig().distance;
        dstEntity.getShadowConfig().angle = srcEntity.getShadowConfig().angle;

        // When src has no color-text config, dst's color-text config is left exactly as it was.
        if (srcEntity.mColorTextConfig == null) {
            return;
        }

        if (dstEntity.mColorTextConfig == null) {
            dstEntity.mColorTextConfig = new VideoTextEntity.ColorTextConfig();
        }

        // The fill image value is assigned directly. The gradient list keeps its own list object
        // and is cleared, then refilled with src's elements.
        dstEntity.mColorTextConfig.mFillContent.fillImage = srcEntity.mColorTextConfig.mFillContent.fillImage;
        dstEntity.mColorTextConfig.mFillContent.fillGradients.colors.clear();
        if (srcEntity.mColorTextConfig.mFillContent.fillGradients != null && srcEntity.mColorTextConfig.mFillContent.fillGradients.colors.size() > 0) {
            dstEntity.mColorTextConfig.mFillContent.fillGradients.colors.addAll(srcEntity.mColorTextConfig.mFillContent.fillGradients.colors);
        }

        // Each list is cleared before it is filled, so a repeated copy replaces entries instead of
        // appending. A null or empty src list leaves dst's list empty. Char colors, layers,
        // shadows and strokes are rebuilt as new objects, so later edits to dst do not reach src's
        // entries.
        dstEntity.mColorTextConfig.mCharColors.clear();
        if (srcEntity.mColorTextConfig.mCharColors != null && srcEntity.mColorTextConfig.mCharColors.size() > 0) {
            for (VideoTextEntity.ColorTextConfig.Color c : srcEntity.mColorTextConfig.mCharColors) {
                VideoTextEntity.ColorTextConfig.Color temp = new VideoTextEntity.ColorTextConfig.Color();
                temp.color = c.color;
                dstEntity.mColorTextConfig.mCharColors.add(temp);
            }

        }

        dstEntity.mColorTextConfig.mMultiTextLayers.clear();
        if (srcEntity.mColorTextConfig.mMultiTextLayers != null && srcEntity.mColorTextConfig.mMultiTextLayers.size() > 0) {

            for (VideoTextEntity.ColorTextConfig.TextLayer tl : srcEntity.mColorTextConfig.mMultiTextLayers) {
                VideoTextEntity.ColorTextConfig.TextLayer layer = new VideoTextEntity.ColorTextConfig.TextLayer();
                layer.offsetY = tl.offsetY;
                layer.offsetX = tl.offsetX;
                layer.alpha = tl.alpha;
                layer.color = tl.color;
                dstEntity.mColorTextConfig.mMultiTextLayers.add(layer);
            }
        }

        dstEntity.mColorTextConfig.mShadows.clear();
        if (srcEntity.mColorTextConfig.mShadows != null && srcEntity.mColorTextConfig.mShadows.size() > 0) {
            for (VideoTextEntity.ColorTextConfig.Shadow tl : srcEntity.mColorTextConfig.mShadows) {
                VideoTextEntity.ColorTextConfig.Shadow layer = new VideoTextEntity.ColorTextConfig.Shadow();
                layer.offsetY = tl.offsetY;
                layer.offsetX = tl.offsetX;
                layer.alpha = tl.alpha;
                layer.color = tl.color;
                dstEntity.mColorTextConfig.mShadows.add(layer);
            }
        }

        dstEntity.mColorTextConfig.mStrokes.clear();
        if (srcEntity.mColorTextConfig.mStrokes != null && srcEntity.mColorTextConfig.mStrokes.size() > 0) {
            for (VideoTextEntity.ColorTextConfig.Stroke tl : srcEntity.mColorTextConfig.mStrokes) {
                VideoTextEntity.ColorTextConfig.Stroke layer = new VideoTextEntity.ColorTextConfig.Stroke();
                layer.offsetY = tl.offsetY;
                layer.offsetX = tl.offsetX;
                layer.alpha = tl.alpha;
                layer.color = tl.color;
                layer.width = tl.width;
                dstEntity.mColorTextConfig.mStrokes.add(layer);
            }
        }

    }


    /**
     * 将富字幕的配置应用到字幕实体对象上。
     *
     * @param textEntity  要应用到的字幕实体。
     * @param colorConfig 富字幕配置对象。
     */
    private static void applyColorTextConfig(VideoTextEntity textEntity, ColorTextLocalBean colorConfig) {
        //1、字体大小
        if (colorConfig.text_size == 0) {
            // text_size becomes the divisor for every width and offset below. A value of 0 falls
            // back to 100, which also avoids dividing by zero; any other value is halved. For
            // example, a stored 80 becomes 40, so a stroke width of 10 is stored as 10 / 40. The
            // bean's own field is overwritten, so later steps see the halved value.
            colorConfig.text_size = 100;
        } else {
            colorConfig.text_size = (colorConfig.text_size / 2);
        }
        //2、字体颜色  默认是白色
        textEntity.isValid = false;
        textEntity.setColor(TextUtils.isEmpty(colorConfig.text_color) ? "#ffffff" : colorConfig.text_color);
        //3、描边，做逆转处理。 将后添加的放在前面。
        if (colorConfig.stroke != null) {
            // Strokes with no color are dropped before the list is reversed, so they never take a
            // slot.
            for (ColorTextLocalBean.Stroke s : colorConfig.stroke) {
                if (TextUtils.isEmpty(s.color)) {
                    continue;
                }
                VideoTextEntity.ColorTextConfig.Stroke stroke = new VideoTextEntity.ColorTextConfig.Stroke();
                if (s.alpha < 10) {
                    // alpha 过小时使用完全不透明的值。
                    stroke.alpha = 255;
                } else {
                    stroke.alpha = s.alpha;
                }
                stroke.color = s.color;
                stroke.width = s.width / colorConfig.text_size;
                stroke.offsetY = s.offset_y / colorConfig.text_size;
                stroke.offsetX = s.offset_x / colorConfig.text_size;
                textEntity.mColorTextConfig.mStrokes.add(stroke);
            }
            // The reversal covers the whole stroke list, which after resetTextStyle holds only the
            // strokes just added.
            Collections.reverse(textEntity.mColorTextConfig.mStrokes);
        }
        //4 字体颜色 或者是 图片背景。
        if (colorConfig.fill_content != null) {
            //不为空。
            //4 - 1 设置填充图片。
            if (TextUtils.isEmpty(colorConfig.fill_content.fill_image)) {
                // A missing fill image is stored as an empty string, not null.
                textEntity.mColorTextConfig.mFillContent.fillImage = "";
            } else {
                textEntity.mColorTextConfig.mFillContent.fillImage = colorConfig.fill_content.fill_image;
            }
            //4 - 2 设置填充颜色。
            if (colorConfig.fill_content.fill_gradients != null) {
                // The bean's gradient color list object is assigned itself, not copied. A missing
                // gradient block yields a new empty list.
                textEntity.mColorTextConfig.mFillContent.fillGradients.colors = colorConfig.fill_content.fill_gradients.colors;
            } else {
                textEntity.mColorTextConfig.mFillContent.fillGradients.colors = new ArrayList<>();
            }

        }
        //5 字体叠加层 有多个，做逆转。
        if (colorConfig.multi_text_layer != null) {
            for (ColorTextLocalBean.TextLayer mt : colorConfig.multi_text_layer) {
                VideoTextEntity.ColorTextConfig.TextLayer layer = new VideoTextEntity.ColorTextConfig.TextLayer();
                // An alpha of 0 is read as unset and becomes fully opaque 255.
                layer.alpha = mt.alpha == 0 ? 255 : mt.alpha;
                layer.color = mt.color;
                layer.offsetY = ((double) mt.offset_y) / ((double) colorConfig.text_size);
                layer.offsetX = mt.offset_x / colorConfig.text_size;
                textEntity.mColorTextConfig.mMultiTextLayers.add(layer);
            }
            // This reversal runs before the single text_layer below is appended, so that layer
            // always ends up last in the list.
            Collections.reverse(textEntity.mColorTextConfig.mMultiTextLayers);
        }
        // 6 字体叠加层 1个
        if (colorConfig.text_layer != null) {
            VideoTextEntity.ColorTextConfig.TextLayer layer = new VideoTextEntity.ColorTextConfig.TextLayer();
            layer.alpha = colorConfig.text_layer.alpha == 0 ? 255 : colorConfig.text_layer.alpha;
            layer.color = colorConfig.text_layer.color;
            layer.offsetX = ((double) colorConfig.text_layer.offset_x) / ((double) colorConfig.text_size);
            layer.offsetY = colorConfig.text_layer.offset_y / colorConfig.text_size;
            textEntity.mColorTextConfig.mMultiTextLayers.add(layer);
        }
        //7 阴影，不做逆转。
        if (colorConfig.shadows != null) {
            // Shadow alpha is copied without the zero fallback. A shadow with no shift keeps the
            // offsets of a newly created object. Whenever at least one shadow exists, the
            // caption's shadow distance is set to 5; with none, the 0 set by resetTextStyle stays,
            // for both loaders.
            for (ColorTextLocalBean.Shadow s : colorConfig.shadows) {
                VideoTextEntity.ColorTextConfig.Shadow shadow = new VideoTextEntity.ColorTextConfig.Shadow();
                shadow.alpha = s.alpha;
                shadow.color = s.color;
                if (s.shift != null) {
                    shadow.offsetX = s.shift.x / colorConfig.text_size;
                    shadow.offsetY = s.shift.y / colorConfig.text_size;
                }
                textEntity.getShadowConfig().distance = 5;
                textEntity.mColorTextConfig.mShadows.add(shadow);
            }
        }
        //8 颜色渐变。
        if (colorConfig.colorgradient != null) {
            // Only the color of each linear-gradient stop is carried over, and each gradient entry
            // gets its own new list.
            for (ColorTextLocalBean.ColorGradient s : colorConfig.colorgradient) {
                VideoTextEntity.ColorTextConfig.ColorGradient colorGradient = new VideoTextEntity.ColorTextConfig.ColorGradient();
                List<VideoTextEntity.ColorTextConfig.LinearGradient> linearGradientList = new ArrayList<>();
                for (ColorTextLocalBean.LinearGradient lg : s.lineargradient) {
                    VideoTextEntity.ColorTextConfig.LinearGradient linearGradient = new VideoTextEntity.ColorTextConfig.LinearGradient();
                    linearGradient.color = lg.color;
                    linearGradientList.add(linearGradient);
                }
                colorGradient.linearGradient = linearGradientList;
                textEntity.mColorTextConfig.mColorGradients.add(colorGradient);
            }
        }
        //9 字符级别的颜色
        if (colorConfig.character_color != null) {
            // Per-character colors are appended in config order, with no reversal.
            for (ColorTextLocalBean.Color s : colorConfig.character_color) {
                VideoTextEntity.ColorTextConfig.Color color = new VideoTextEntity.ColorTextConfig.Color();
                color.color = s.color;
                textEntity.mColorTextConfig.mCharColors.add(color);
            }

        }
    }

    /**
     * 重置字幕的所有参数
     */
    private static void resetTextStyle(VideoTextEntity textEntity) {
        // Restores the defaults that a color config builds on: no stroke or background, white text
        // and shadow color, line spacing 1.0, character spacing 0.08 and shadow distance 0.
        // Replacing mColorTextConfig empties every list that applyColorTextConfig appends to.
        if (textEntity == null) {
            return;
        }
        //1 - 2 重置描边
        textEntity.setStrokeOutColor("");
        textEntity.setStrokeColor("");
        textEntity.setStrokeAlpha(1);
        //1 - 3 重置特效
        textEntity.imageName = "";
        //1 - 4 重置行间距
        textEntity.setLineSpace(1.0f);  //重置为1.0
        //1 - 5 重置字符间距
        textEntity.setTextSpace(0.08f); //重置为默认
        //1 - 6 重置背景
        textEntity.setBackgroundColor("");
        //1 - 7 重置字体颜色为白色 和 新字幕样式中的白色匹配。
        textEntity.setColor("#ffffff");
        textEntity.getShadowConfig().distance = 0;
        textEntity.getShadowConfig().color = "#ffffff";
        //1 - 8 重置富字幕的所有配置。
        textEntity.mColorTextConfig = new VideoTextEntity.ColorTextConfig();
    }

    /**
     * 使用颜色字幕，通过解析配置文件应用到字体实体上。
     *
     * @param textEntity 字幕实体
     * @param f          字幕文件。
     * @param dir        要拷贝到的文件夹。
     */
    public static void loadColorTextFromFile(VideoTextEntity textEntity, File f, String dir, ColorTextListBean.Data data) {

        // f is a file inside a color-caption folder whose parent must contain config.json. A null
        // entity or null file leaves everything untouched.
        if (textEntity == null) {
            return;
        }
        if (f == null) {
            return;
        }
        String configParentPath = f.getParent();
        // When config.json is missing, the folder is treated as unusable: its contents and the
        // folder itself are deleted, and the caption is left unchanged, without a reset.
        if (!new File(configParentPath + "/config.json").exists()) {
            if (!TextUtils.isEmpty(configParentPath)) {
                File configFile = new File(configParentPath);
                FileUtil.deleteFilesInDir(configFile);
                if (configFile.exists()) {
                    configFile.delete();
                }
            }
            return;
        }
        // The reset happens only after the config file is known to exist, so a missing config
        // never wipes the caption's current style.
        resetTextStyle(textEntity);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        ColorTextLocalBean colorTextBean = gson.fromJson(FileUtil.readTextFile(configParentPath + "/config.json"), ColorTextLocalBean.class);
        String newFillImageName;
        //处理填充。
        if (colorTextBean.fill_content != null && !TextUtils.isEmpty(colorTextBean.fill_content.fill_image)) {
            //说明 有填充图片。
            String original = colorTextBean.fill_content.fill_image;
            //根据id生成填充图片的文件名。
            newFillImageName = FileUtil.buildFileName("colorText", data.getId(), colorTextBean.fill_content.fill_image);
            // The bean is pointed at the new name before it is applied, so the caption refers to
            // the copy in dir, not to the image in the source folder. data is used only to build
            // that name.
            colorTextBean.fill_content.fill_image = newFillImageName;
            //进行文件拷贝。
            FileUtil.copyFile(f.getParent() + "/" + original, dir + "/" + newFillImageName);
        }
        //应用字幕。
        applyColorTextConfig(textEntity, colorTextBean);
    }


    /**
     * 使用颜色字幕，通过解析配置文件应用到字体实体上。
     *
     * @param textEntity 字幕实体
     * @param configPath 字幕的配置文件。
     */
    public static void loadColorTextFromJson(VideoTextEntity textEntity, String configPath) {
        // Unlike the file variant, this method does no existence check and no fill-image copy, so
        // any fill image name in the config is applied as written.
        if (textEntity == null) {
            return;
        }
        resetTextStyle(textEntity);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // The config is the text of the file at configPath, not JSON text passed in.
        ColorTextLocalBean colorTextBean = gson.fromJson(FileUtil.readTextFile(configPath), ColorTextLocalBean.class);
        applyColorTextConfig(textEntity, colorTextBean);
    }
}
