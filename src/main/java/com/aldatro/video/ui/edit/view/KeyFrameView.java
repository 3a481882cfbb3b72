/*
 * Draws one clickable icon for each keyframe of a media asset, a video effect or a text entity.
 * Each icon sits at the keyframe's timeline position and is centred vertically.
 * highlightKeyframeAt highlights the icon whose time window holds a given time. Each set*Keyframes
 * call clears the previous icons and keyframeRanges, so only one source is shown at a time.
 * Clicking an icon marks it selected and reports onKeyframeSeek; highlightKeyframeAt repaints
 * every icon and reports onKeyframeHighlighted. The windows are sized by the shared static
 * keyframeWidthSec, which the constructors set.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WordsKeyframe;
import com.aldatro.video.utils.ScreenUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import display.DensityUtils;

public class KeyFrameView extends FrameLayout {

    /**
     * 关键帧图标所占的时长（秒），按图标宽度的 70% 计算
     */
    public static double keyframeWidthSec;

    /**
     * Placeholders; both constructors overwrite them with 30 dp and 45 dp in pixels.
     */
    private int keyFrameSize = 40;
    private int minHeight = 40;
    /**
     * Maps each icon to its highlight window in seconds. It is rebuilt by each set*Keyframes call
     * and read by highlightKeyframeAt.
     */
    private Map<ImageView, TimeRange> keyframeRanges = new HashMap<>();
    private KeyFrameCallback keyFrameCallback;

    public KeyFrameView(@NonNull Context context) {
        super(context);
        keyFrameSize = DensityUtils.dpToPx(context, 30);
        minHeight = DensityUtils.dpToPx(context, 45);
        // This field is static, so the latest construction sets it for every
        // instance. The XML constructors set it and the sizes the same way. Dividing by
        // 1,000,000 matches the curTs / 1000000D windows below.
        keyframeWidthSec = ScreenUtils.unscaleToLong(keyFrameSize * 0.7F, getContext()) / 1000000D;
    }

    public KeyFrameView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Delegates to the three-argument constructor, which sizes the view the same way as the
        // code-only one.
        this(context, attrs, 0);
    }

    public KeyFrameView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        keyFrameSize = DensityUtils.dpToPx(context, 30);
        minHeight = DensityUtils.dpToPx(context, 45);
        keyframeWidthSec = ScreenUtils.unscaleToLong(keyFrameSize * 0.7F, getContext()) / 1000000D;
    }

    private ImageView createKeyframeIcon() {
        ImageView imageView = new ImageView(getContext());
        // default
        imageView.setImageResource(R.drawable.ic_normal_keyframe);
        return imageView;
    }

    /**
     * Paints the clicked icon as selected without resetting the others, and passes its timeline
     * time to the callback.
     */
    private void onKeyframeClicked(ImageView iv, long ts, Keyframe keyframe, View v) {
        // 选中
        iv.setImageResource(R.drawable.ic_scrubber_keyframe);

        if (keyFrameCallback != null) {
            keyFrameCallback.onKeyframeSeek(ts, keyframe);
        }
    }

    private void onEffectKeyframeClicked(ImageView iv, long ts, Keyframe keyframe, View v) {
        // 选中
        iv.setImageResource(R.drawable.ic_scrubber_keyframe);

        if (keyFrameCallback != null) {
            keyFrameCallback.onKeyframeSeek(ts, keyframe);
        }
    }

    /**
     * Passing a WordsKeyframe to onKeyframeSeek compiles only because WordsKeyframe is a Keyframe,
     * and that also lets highlightKeyframeAt cast text icon tags.
     */
    private void onTextKeyframeClicked(ImageView iv, long ts, WordsKeyframe keyframe, View v) {
        iv.setImageResource(R.drawable.ic_scrubber_keyframe);

        if (keyFrameCallback != null) {
            keyFrameCallback.onKeyframeSeek(ts, keyframe);
        }
    }

    /**
     * A null asset returns before clearing, so the previous icons stay; an empty keyframe list
     * clears them and shows none.
     */
    public void setAssetKeyframes(final long trimStart, final long timelinePosition, MediaAsset pipVideoAsset) {
        if (null == pipVideoAsset) {
            return;
        }

        removeAllViews();
        keyframeRanges.clear();

        List<Keyframe> keyframes = pipVideoAsset.keyframes;
        if (keyframes == null || keyframes.isEmpty()) {
            return;
        }

        for (Keyframe keyframe : keyframes) {
            // Keyframes with isFollow set get no icon.
            if (keyframe.isFollow) continue;

            // 关键帧在时间线上的时间
            long curTs = trimStart + (keyframe.getTimeL() - pipVideoAsset.range.getStartTimeL());

            // curTs maps the keyframe from source time to timeline time. With trimStart 5,000,000,
            // a range starting at 1,000,000 and a keyframe at 3,000,000, curTs is 7,000,000. The
            // keyframe is kept only if curTs lies within trimStart plus the asset range's
            // duration.
            TimeRange assentTimeRange = TimeRange.fromMicrosecond(trimStart, pipVideoAsset.range.getDurationL());
            // 关键帧不在素材范围内则跳过
            if (!assentTimeRange.contains(curTs)) {
                continue;
            }

            // 需要显示的位置
            int assetKeyframeXPos = ScreenUtils.scaleToInt(curTs - timelinePosition, getContext());
            ImageView kfImageView = this.createKeyframeIcon();
            kfImageView.setTag(keyframe);
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(keyFrameSize, keyFrameSize);
            // Centres the icon on the keyframe: x is the pixel distance from timelinePosition,
            // minus half the icon width.
            linearParams.leftMargin = assetKeyframeXPos - keyFrameSize / 2;
            // getHeight is 0 before layout, so minHeight stands in for it; at a density of 2 this
            // gives 90 px / 2 - 60 px / 2 = 15 px from the top.
            linearParams.topMargin = Math.max(getHeight(), minHeight) / 2 - keyFrameSize / 2;
            addView(kfImageView, linearParams);
            // The lambda captures this icon and its timeline time, and onKeyframeSeek receives
            // that time.
            kfImageView.setOnClickListener(v -> onKeyframeClicked(kfImageView, curTs, keyframe, v));

            // 记录图标对应的时间区间，用于后续高亮
            TimeRange timeRange = new TimeRange(curTs / 1000000D - keyframeWidthSec / 2, keyframeWidthSec);
            // The window is in seconds and centred on curTs: 7,000,000 with a keyframeWidthSec of
            // 0.2 gives start 6.9 and length 0.2.
            keyframeRanges.put(kfImageView, timeRange);
        }
    }


    /**
     * Lays icons out as setAssetKeyframes does, except that keyframe times are used directly as
     * timeline times, with no trimStart offset and no isFollow filter.
     */
    public void setEffectKeyframes(final long trimStart, final long timelinePosition, VideoEffects videoEffects) {
        if (null == videoEffects) {
            return;
        }

        removeAllViews();
        keyframeRanges.clear();

        List<Keyframe> keyframes = videoEffects.getKeyframes();
        if (keyframes == null || keyframes.isEmpty()) {
            return;
        }

        for (Keyframe keyframe : keyframes) {
            long curTs = keyframe.getTimeL();

            TimeRange assentTimeRange = TimeRange.fromMicrosecond(trimStart, videoEffects.getRange().getDurationL());
            // 关键帧不在特效范围内则跳过
            if (!assentTimeRange.contains(curTs)) {
                continue;
            }

            // 需要显示的位置
            int assetKeyframeXPos = ScreenUtils.scaleToInt(curTs - timelinePosition, getContext());
            ImageView kfImageView = this.createKeyframeIcon();
            kfImageView.setTag(keyframe);
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(keyFrameSize, keyFrameSize);
            linearParams.leftMargin = assetKeyframeXPos - keyFrameSize / 2;
            linearParams.topMargin = Math.max(getHeight(), minHeight) / 2 - keyFrameSize / 2;
            addView(kfImageView, linearParams);
            kfImageView.setOnClickListener(v -> onEffectKeyframeClicked(kfImageView, curTs, keyframe, v));

            // 记录图标对应的时间区间，用于后续高亮
            TimeRange timeRange = new TimeRange(curTs / 1000000D - keyframeWidthSec / 2, keyframeWidthSec);
            keyframeRanges.put(kfImageView, timeRange);
        }
    }

    /**
     * Works like setEffectKeyframes, for a text entity's WordsKeyframe list.
     */
    public void setTextKeyframes(final long trimStart, final long timelinePosition, VideoTextEntity videoTextEntity) {
        if (null == videoTextEntity) {
            return;
        }

        removeAllViews();
        keyframeRanges.clear();

        List<WordsKeyframe> keyframes = videoTextEntity.getKeyframes();
        if (keyframes == null || keyframes.isEmpty()) {
            return;
        }

        for (WordsKeyframe keyframe : keyframes) {
            long curTs = keyframe.getTimeL();

            TimeRange assentTimeRange = TimeRange.fromMicrosecond(trimStart, videoTextEntity.getTimeRange().getDurationL());
            // 关键帧不在文字范围内则跳过
            if (!assentTimeRange.contains(curTs)) {
                continue;
            }

            // 需要显示的位置
            int assetKeyframeXPos = ScreenUtils.scaleToInt(curTs - timelinePosition, getContext());
            ImageView kfImageView = this.createKeyframeIcon();
            kfImageView.setTag(keyframe);
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(keyFrameSize, keyFrameSize);
            linearParams.leftMargin = assetKeyframeXPos - keyFrameSize / 2;
            linearParams.topMargin = Math.max(getHeight(), minHeight) / 2 - keyFrameSize / 2;
            addView(kfImageView, linearParams);
            kfImageView.setOnClickListener(v -> onTextKeyframeClicked(kfImageView, curTs, keyframe, v));

            // 记录图标对应的时间区间，用于后续高亮
            TimeRange timeRange = new TimeRange(curTs / 1000000D - keyframeWidthSec / 2, keyframeWidthSec);
            keyframeRanges.put(kfImageView, timeRange);
        }
    }

    /**
     * 重新加载此资源下的关键帧
     */
    public void resetAssetKeyframes(long trimStart, MediaAsset pipVideoAsset) {
        // A timelinePosition of 0 places each icon at the pixel form of its full timeline time.
        setAssetKeyframes(trimStart, 0L, pipVideoAsset);
    }

    /**
     * 根据时间高亮关键帧
     */
    public void highlightKeyframeAt(long ts) {
        // Does nothing while the view is not visible, and sends no callback then.
        if (this.getVisibility() == View.VISIBLE) {
            // set keyframe highlight
            Set<ImageView> imageViewSet = keyframeRanges.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet());

            // Every icon is repainted. If several windows contain ts, the last one iterated wins,
            // and set order follows no time order. If none contains ts, curKeyframe stays null and
            // the callback receives null.
            Keyframe curKeyframe = null;
            for (ImageView imageView : imageViewSet) {
                TimeRange timeRange = keyframeRanges.get(imageView);

                if (timeRange.contains(ts)) {
                    // Tags are a Keyframe or its WordsKeyframe subtype, as set in the three
                    // set*Keyframes methods.
                    curKeyframe = (Keyframe) imageView.getTag();
                    imageView.setImageResource(R.drawable.ic_scrubber_keyframe);
                } else {
                    imageView.setImageResource(R.drawable.ic_normal_keyframe);
                }
            }

            // Fires on every visible call, even when the highlighted keyframe has not changed.
            if (keyFrameCallback != null) {
                keyFrameCallback.onKeyframeHighlighted(curKeyframe);
            }
        }
    }

    public void setKeyFrameCallback(KeyFrameCallback keyFrameCallback) {
        this.keyFrameCallback = keyFrameCallback;
    }

    @Override
    public void setVisibility(int visibility) {
        // Only forwards to the parent.
        super.setVisibility(visibility);
    }

    public interface KeyFrameCallback {
        /**
         * 根据时间高亮关键帧后回调
         * @param keyframe 当前高亮的关键帧， 可能是 null
         */
        void onKeyframeHighlighted(Keyframe keyframe);

        /**
         * ts is the icon's timeline time: the mapped curTs for asset keyframes, and the keyframe's
         * own time for effect and text keyframes.
         */
        void onKeyframeSeek(long ts, Keyframe keyframe);
    }
}
