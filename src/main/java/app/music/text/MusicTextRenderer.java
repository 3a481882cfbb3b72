/*
 * Composes the lyric entities of the attached music into one bitmap for the current frame, with
 * the layout chosen by the music text's animation id. musicText2 stacks a group of three,
 * musicText3 lists up to four entities downward from the current one, and any other id splits two
 * entities between top-left and bottom-right. Each layout finds the entity whose time range holds
 * the local time and renders the needed entities through EditorCleaner. It scales them into a
 * canvas no wider than 90% of the template base width and recycles the source bitmaps once they
 * are drawn. render keeps the result in lastResult, which the singleton shares with all callers.
 */
package app.music.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.util.Size;

import app.editor2.EditorCleaner;
import app.editor2.EffectParams;

import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.List;

public class MusicTextRenderer {
    private static MusicTextRenderer instance;

    /**
     * Written by every render call and read by getLastResult; null until the first render.
     */
    private EffectParams.TransformState lastResult;

    private final int windowSize = 4; // 最多一起渲染 4 个实体
    private final float overlap = 0.2f; // 相邻实体间的重叠时长（秒）

    private MusicTextRenderer() {
    }

    /**
     * 左右两栏
     *
     * @param attachedMusic          背景音乐
     * @param templateComposition    模板组成
     * @param template1920x1080       模板基准尺寸
     * @param videoTime                  当前播放进度相对视频的时间位置（秒）
     * @param localTime              当前播放偏移量
     * @return 渲染后的位图状态（包含缩放、偏移等信息）
     */
    private EffectParams.TransformState buildTwoClipBitmap(MediaAssetsComposition.AttachedMusic attachedMusic, TemplateMediaAssetsComposition templateComposition, Size template1920x1080, float videoTime, float localTime) {
        EffectParams.TransformState textBmpDanceResult = new EffectParams.TransformState();

        // Both bitmaps are rendered with the same video and local time and with the last flag
        // true. Which of the two entities is the current one decides the side reported below.
        int index = findEntityIndex(attachedMusic, localTime);
        Pair<VideoTextEntity, VideoTextEntity> pair = findPairAround(attachedMusic, index);
        EffectParams.BitmapRequest bitmap1 = EditorCleaner.getInstance().renderEntity(pair.first, templateComposition.editorDirectory, template1920x1080, videoTime, localTime, true);
        EffectParams.BitmapRequest bitmap2 =  EditorCleaner.getInstance().renderEntity(pair.second, templateComposition.editorDirectory, template1920x1080, videoTime, localTime, true);

        // The heights and the widths of both bitmaps, summed.
        int totalHeight = bitmap1.bitmap.getHeight() + bitmap2.bitmap.getHeight();
        int totalWidth = bitmap1.bitmap.getWidth() + bitmap2.bitmap.getWidth();
        // Example: bitmaps 600x200 and 800x200 with a base width of 1080 give totalWidth = 1400 and
        // srcMaxWidth = min(972, 1400) = 972. Height is then 400 * 972 / 1400 = 277.
        int srcMaxWidth = (int) Math.min(templateComposition.templateEditBaseSize.getWidth() * 0.9, totalWidth); // 左右两边最大宽度
        int dstMaxHeight = (int) (totalHeight * ((float) srcMaxWidth / totalWidth)); // 左右两边最大高度

        Bitmap fullBitmap = Bitmap.createBitmap(srcMaxWidth, dstMaxHeight, Bitmap.Config.ARGB_8888); // 创建合成用的位图
        Canvas canvas = new Canvas(fullBitmap);

        Rect bitmap1Rect = new Rect(0, 0, bitmap1.bitmap.getWidth(), bitmap1.bitmap.getHeight()); // 原始图片大小矩形
        // Each bitmap gets half the canvas height and keeps its aspect ratio. Continuing the
        // example above, a row is 277 / 2 = 138.5 high, so the 600x200 bitmap becomes 415.5 wide.
        // Since that fits in half of 972, it is right-aligned to the center line and spans 70.5 to
        // 486.
        RectF rectF1 = new RectF(0, 0, ((float) bitmap1Rect.width() / bitmap1Rect.height()) * dstMaxHeight / 2f, dstMaxHeight / 2f); // 左侧目标矩形
        if (rectF1.right <= srcMaxWidth / 2f) {
            rectF1 = new RectF(srcMaxWidth / 2f - (((float) bitmap1Rect.width() / bitmap1Rect.height()) * dstMaxHeight / 2f), 0, srcMaxWidth / 2f, dstMaxHeight / 2f); // 左侧目标矩形
        }

        canvas.drawBitmap(bitmap1.bitmap, bitmap1Rect, rectF1, null);

        Rect bitmap3Rect = new Rect(0, 0, bitmap2.bitmap.getWidth(), bitmap2.bitmap.getHeight());
        // The second bitmap fills the bottom half. At 138.5 high the 800x200 one is 554 wide, more
        // than 486, so it stays right-aligned to the canvas edge, from 418 to 972. A narrower
        // bitmap would start at the center line instead.
        RectF rectF2 = new RectF(srcMaxWidth - ((float) bitmap3Rect.width() / bitmap3Rect.height()) * dstMaxHeight / 2f, dstMaxHeight / 2f, srcMaxWidth, dstMaxHeight); // 右侧目标矩形
        if (((float) bitmap3Rect.width() / bitmap3Rect.height()) * dstMaxHeight / 2f <= srcMaxWidth / 2f) {
            rectF2 = new RectF(srcMaxWidth / 2f, dstMaxHeight / 2f, srcMaxWidth / 2f + ((float) bitmap3Rect.width() / bitmap3Rect.height()) * dstMaxHeight / 2f, dstMaxHeight); // 右侧目标矩形
        }

        canvas.drawBitmap(bitmap2.bitmap, bitmap3Rect, rectF2, null);
        // The source bitmaps are recycled right after drawing and must not be used again; only the
        // composite goes to the caller.
        bitmap1.bitmap.recycle();
        bitmap2.bitmap.recycle();
        textBmpDanceResult.bitmap = fullBitmap;

        textBmpDanceResult.scale = 0.5f;
        textBmpDanceResult.alpha = 1f;

        // Current entity drawn first: the time range comes from the first bitmap, which sits on the
        // left. Otherwise it comes from the second, on the right, with flipped set and translateX 0.5.
        if (pair.first == attachedMusic.musicText.videoTextEntities.get(index)) {
            textBmpDanceResult.timeRange.setStartTime(pair.first.getStartTime());
            textBmpDanceResult.timeRange.setDuration(pair.first.getTimeRange().getDuration());
            textBmpDanceResult.translateX = 0;
            textBmpDanceResult.flipped = false;

            // translateY and rotation hold the empty margins to the left and right of the drawn
            // rectangle, as fractions of the canvas width. In the example these are 70.5 / 972 and
            // (972 - 486) / 972 = 0.5.
            textBmpDanceResult.translateY = rectF1.left / srcMaxWidth;
            textBmpDanceResult.rotation = (srcMaxWidth - rectF1.right) / srcMaxWidth;
        } else {
            textBmpDanceResult.timeRange.setStartTime(pair.second.getStartTime());
            textBmpDanceResult.timeRange.setDuration(pair.second.getTimeRange().getDuration());
            textBmpDanceResult.translateX = 0.5f;
            textBmpDanceResult.flipped = true;

            // The same margins for the bottom-right rectangle; in the example these are 418 / 972
            // and 0.
            textBmpDanceResult.translateY = rectF2.left / srcMaxWidth;
            textBmpDanceResult.rotation = (srcMaxWidth - rectF2.right) / srcMaxWidth;
        }

        return textBmpDanceResult;
    }

    /**
     * 3字堆叠
     *
     * @param attachedMusic          背景音乐
     * @param templateComposition    模板组成
     * @param template1920x1080       模板基准尺寸
     * @param videoTime                  当前播放进度相对视频的时间位置（秒）
     * @param localTime              当前播放偏移量
     * @return 渲染后的位图状态（包含缩放、偏移等信息）
     */
    private EffectParams.TransformState buildStackedBitmap(MediaAssetsComposition.AttachedMusic attachedMusic, TemplateMediaAssetsComposition templateComposition, Size template1920x1080, float videoTime, float localTime) {
        EffectParams.TransformState textBmpDanceResult = new EffectParams.TransformState();

        int index = findEntityIndex(attachedMusic, localTime);
        List<VideoTextEntity> entities = attachedMusic.musicText.videoTextEntities;
        int totolSize = entities.size();
        // Entities are grouped in threes by integer division. Index 4 gives curIndex 3 and the
        // window 3 to 5, cut short at the list end, so the last group may hold only one or two
        // entities.
        int curIndex = index / 3 * 3;
        int minIndex = Math.min(curIndex + 3, totolSize);
        List<VideoTextEntity> videoTextEntities = entities.subList(curIndex, minIndex);

        // Only the current entity gets an animation, which lasts its full duration and uses the
        // music text's file uri; the others in the group have theirs cleared. This changes the
        // entity objects themselves, not copies.
        for (VideoTextEntity component : videoTextEntities) {
            int idx = entities.indexOf(component);
            if (idx == index) {
                VideoTextEntity.VideoTextAnimation animation = new VideoTextEntity.VideoTextAnimation();
                animation.animationDuration = component.getTimeRange().duration;
                animation.animationType = AnimType.byteDance.getId();
                animation.byteDance = new VideoTextEntity.ByteDanceItem(attachedMusic.musicText.getByteDanceFileUri());

                component.setAnimation(animation);
            } else {
                component.setAnimation(null);
            }
        }

        int height = 0; // 输入文字合计高度
        int width = 0; // 输入文字最大宽度
        List<EffectParams.BitmapRequest> rets = new ArrayList<>();
        for (VideoTextEntity entity : videoTextEntities) {
            // Each entity is rendered at its own elapsed time, videoTime minus its start and
            // floored at 0, and with the last flag false, unlike the other layouts.
            EffectParams.BitmapRequest request = EditorCleaner.getInstance().renderEntity(entity, templateComposition.editorDirectory, template1920x1080, (float) Math.max(0, videoTime - entity.getStartTime()), localTime, false);
            height += request.bitmap.getHeight();
            width = Math.max(request.bitmap.getWidth(), width);
            rets.add(request);
        }

        int srcMaxWidth = (int) Math.min(templateComposition.templateEditBaseSize.getWidth() * 0.9, width); // 最大宽度
        int dstMaxHeight = (int) (height * ((float) srcMaxWidth / width)); // 最大高度

        Bitmap fullBitmap = Bitmap.createBitmap(srcMaxWidth, dstMaxHeight, Bitmap.Config.ARGB_8888); // 创建合成用的位图
        Canvas canvas = new Canvas(fullBitmap);

        float singleHeight = (float) dstMaxHeight / rets.size(); // 每隔字分配的高度
        for (int i = 0; i < rets.size(); i++) {
            EffectParams.BitmapRequest ret = rets.get(i);

            Rect srcRect = new Rect(0, 0, ret.bitmap.getWidth(), ret.bitmap.getHeight()); // 原始图片大小矩形

            // 水平居中，高度为单行高度
            float calcWidth = ((float) srcRect.width() / srcRect.height()) * singleHeight;
            float centerY = srcMaxWidth / 2f;
            // Row i starts at i * singleHeight / 2 and is singleHeight tall, so neighbouring rows
            // overlap by half. With dstMaxHeight 300 and three rows, singleHeight is 100 and the
            // rows cover 0-100, 50-150 and 100-200. centerY holds the horizontal midpoint.
            RectF dstRect = new RectF(centerY - calcWidth / 2f, i * singleHeight - i * singleHeight / 2f, centerY + calcWidth / 2f, (i + 1) * singleHeight - i * singleHeight / 2f); // 目标矩形

            canvas.drawBitmap(ret.bitmap, srcRect, dstRect, null);

            ret.bitmap.recycle();
        }

        // Only the bitmap is set here; scale, alpha, offsets and time ranges keep the values a new
        // TransformState starts with.
        textBmpDanceResult.bitmap = fullBitmap;

        return textBmpDanceResult;
    }

    /**
     * 最多4字纵向排列
     *
     * @param attachedMusic          背景音乐
     * @param templateComposition    模板组成
     * @param template1920x1080       模板基准尺寸
     * @param videoTime                  当前播放进度相对视频的时间位置（秒）
     * @param localTime              当前播放偏移量
     * @return 渲染后的位图状态（包含缩放、偏移等信息）
     */
    private EffectParams.TransformState buildGridBitmap(MediaAssetsComposition.AttachedMusic attachedMusic,
                                                        TemplateMediaAssetsComposition templateComposition,
                                                        Size template1920x1080,
                                                        float videoTime,
                                                        float localTime) {
        EffectParams.TransformState textBmpDanceResult = new EffectParams.TransformState();

        int index = findEntityIndex(attachedMusic, localTime); // 当前时间包含的实体位置
        // Takes up to four entities from the current one onward, so the current entity is the
        // topmost row drawn.
        List<VideoTextEntity> videoTextEntities = collectWindow(attachedMusic, index); // 从当前位置起收集的实体

        int height = 0; // 输入文字合计高度
        int width = 0; // 输入文字最大宽度
        List<EffectParams.BitmapRequest> rets = new ArrayList<>();
        for (VideoTextEntity entity : videoTextEntities) {
            // Unlike the stacked layout, every entity is rendered at the same video and local
            // time.
            EffectParams.BitmapRequest request = EditorCleaner.getInstance().renderEntity(entity, templateComposition.editorDirectory, template1920x1080, videoTime,
                    localTime,
                    true);
            height += request.bitmap.getHeight();
            width = Math.max(request.bitmap.getWidth(), width);
            rets.add(request);
        }

        int srcMaxWidth = (int) Math.min(templateComposition.templateEditBaseSize.getWidth() * 0.9, width); // 最大宽度
        int dstMaxHeight = (int) (height * ((float) srcMaxWidth / width)); // 最大高度
        // The canvas holds one more row than there are entities, sized by integer division. Four
        // entities with dstMaxHeight 400 give a canvas 500 high, and each entity is drawn one row
        // down, so the top row stays empty.
        Bitmap fullBitmap = Bitmap.createBitmap(srcMaxWidth, dstMaxHeight / rets.size() * (rets.size() + 1), Bitmap.Config.ARGB_8888); // 创建合成用的位图
        Canvas canvas = new Canvas(fullBitmap);

        float singleHeight = (float) dstMaxHeight / rets.size(); // 每隔字分配的高度
        for (int i = 0; i < rets.size(); i++) {
            EffectParams.BitmapRequest ret = rets.get(i);

            Rect srcRect = new Rect(0, 0, ret.bitmap.getWidth(), ret.bitmap.getHeight()); // 原始图片大小矩形

            // 水平居中，高度为单行高度
            float calcWidth = ((float) srcRect.width() / srcRect.height()) * singleHeight;
            float centerY = srcMaxWidth / 2f;
            RectF dstRect = new RectF(centerY - calcWidth / 2f, i * singleHeight + singleHeight, centerY + calcWidth / 2f,
                    (i + 1) * singleHeight + singleHeight); // 目标矩形

            canvas.drawBitmap(ret.bitmap, srcRect, dstRect, null);

            ret.bitmap.recycle();

            // The time range and the margins describe the first entity, which is the current one.
            if (i == 0) {
                VideoTextEntity textEntity1 = videoTextEntities.get(0);
                textBmpDanceResult.timeRange.setStartTime(textEntity1.getStartTime());
                textBmpDanceResult.timeRange.setDuration(textEntity1.getTimeRange().getDuration());

                textBmpDanceResult.translateY = dstRect.left / srcMaxWidth;
                textBmpDanceResult.rotation = (srcMaxWidth - dstRect.right) / srcMaxWidth;

                if (rets.size() > 1) {
                    VideoTextEntity textEntity2 = videoTextEntities.get(1);
                    // clipRange covers the gap from the current entity's end to the next entity's
                    // start, reaching back by overlap. If the first ends at 2.0 s and the next
                    // starts at 2.5 s, the range starts at 1.8 s and lasts 0.7 s, ending at 2.5 s.
                    // With a single entity it is not set.
                    textBmpDanceResult.clipRange.setStartTime(textEntity1.getTimeRange().getEndTime() - overlap);
                    textBmpDanceResult.clipRange.setDuration(textEntity2.getStartTime() - textEntity1.getTimeRange().getEndTime() + overlap);
                }
            }
        }

        textBmpDanceResult.bitmap = fullBitmap;
        // All three values derive from the row count n + 1. Four entities give scale and
        // translateX 0.2 and alpha 0.8; a single entity gives 0.5 for each.
        textBmpDanceResult.scale = 1f / (rets.size() + 1);
        textBmpDanceResult.flipped = false;
        textBmpDanceResult.translateX = 1f / (rets.size() + 1);
        textBmpDanceResult.alpha = 1 - 1f / (rets.size() + 1);

        return textBmpDanceResult;
    }

    /**
     * 获取时间范围内的实体索引
     *
     * @param attachedMusic 背景音乐
     * @param localTime 当前播放偏移量
     * @return 时间范围内的实体索引
     */
    private int findEntityIndex(MediaAssetsComposition.AttachedMusic attachedMusic, float localTime) {
        // Negative local time is clamped to 0. The first entity whose range contains the time
        // wins; when none does, 0 is returned, so the layouts fall back to the first entity.
        localTime = Math.max(localTime, 0);
        List<VideoTextEntity> entities = attachedMusic.musicText.videoTextEntities;
        for (VideoTextEntity entity : entities) {
            if (entity.getTimeRange().contains(localTime)) {
                return entities.indexOf(entity);
            }
        }
        return 0;
    }

    /**
     * 获取第一个加上后一个 2 个实体
     *
     * @param attachedMusic 背景音乐
     * @param index         起始索引
     * @return 两个实体的 Pair
     */
    private Pair<VideoTextEntity, VideoTextEntity> findPairAround(MediaAssetsComposition.AttachedMusic attachedMusic, int index) {
        List<VideoTextEntity> entities = attachedMusic.musicText.videoTextEntities;
        // Even indexes pair with the next entity and odd ones with the previous. Even with a next
        // entity gives (index, index + 1); odd with a next entity gives (index + 1, index), so for
        // index 1 of four entities the pair is (2, 1) and the current entity is second. At the
        // list end an even index gives (index - 1, index) and an odd one gives (index, index - 1);
        // a one-entity list returns that entity twice.
        if (index % 2 == 0) {
            if (entities.size() > index + 1) {
                return new Pair<>(entities.get(index), entities.get(index + 1));
            } else {
                return new Pair<>(entities.get(Math.max(index - 1, 0)), entities.get(index));
            }
        } else {
            if (entities.size() > index + 1) {
                return new Pair<>(entities.get(index + 1), entities.get(index));
            } else {
                return new Pair<>(entities.get(index), entities.get(index - 1));
            }
        }
    }

    /**
     * 获取单例实例
     */
    public static MusicTextRenderer getInstance() {
        // The null check is repeated inside the class lock, so threads that race on the first call
        // build only one instance.
        if (instance == null) {
            synchronized (MusicTextRenderer.class) {
                if (instance == null) {
                    instance = new MusicTextRenderer();
                }
            }
        }
        return instance;
    }

    /**
     * 收集从当前索引开始的最多 4 个实体。
     */
    private List<VideoTextEntity> collectWindow(MediaAssetsComposition.AttachedMusic attachedMusic, int anchor) {

        List<VideoTextEntity> targetEntities = new ArrayList<>();

        List<VideoTextEntity> entities = attachedMusic.musicText.videoTextEntities;
        // Takes four entities when at least four remain from anchor, otherwise the rest: with six
        // entities and anchor 3 it returns entities 3 to 5. The result is a new list, so changes
        // to its structure leave the music text's list alone.
        if (anchor <= entities.size() - 4) {
            targetEntities.addAll(entities.subList(anchor, anchor + 4));
        } else {
            targetEntities.addAll(entities.subList(anchor, entities.size()));
        }

        return targetEntities;
    }


    /**
     * 根据动画类型进行文字排版
     *
     * @param attachedMusic          背景音乐
     * @param templateComposition    模板组成
     * @param template1920x1080       模板基准尺寸
     * @param videoTime                  当前播放进度相对视频的时间位置（秒）
     * @param localTime              当前播放偏移量
     * @return 渲染结果
     */
    public EffectParams.TransformState render(MediaAssetsComposition.AttachedMusic attachedMusic, TemplateMediaAssetsComposition templateComposition, Size template1920x1080, float videoTime, float localTime) {
        // Dispatches by animation id. musicText2 goes to the stacked layout, musicText3 to the
        // four-row layout, and any other id, unknown ones included, to the two-column layout.
        // attachedMusic and its music text must not be null.
        if (attachedMusic.musicText.animTypeId == AnimType.musicText2.getId()) {
            lastResult = buildStackedBitmap(attachedMusic, templateComposition, template1920x1080, videoTime, localTime);
        } else if (attachedMusic.musicText.animTypeId == AnimType.musicText3.getId()) {
            lastResult = buildGridBitmap(attachedMusic, templateComposition, template1920x1080, videoTime, localTime);
        } else {
            lastResult = buildTwoClipBitmap(attachedMusic, templateComposition, template1920x1080, videoTime, localTime);
        }
        return lastResult;
    }

    /**
     * 返回最后一次渲染结果，若无则返回 null
     */
    public EffectParams.TransformState getLastResult() {
        return lastResult;
    }
}
