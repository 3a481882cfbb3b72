/*
 * Draws one attached music clip on the sub-track timeline as stacked layers: a waveform, a lane of
 * tempo markers along the bottom edge, and a title with a volume readout. getCenterView builds
 * these layers and must run before bindModel, because addTempoMarkers uses tempoContainer without
 * a null check. bindModel places the bar from the clip's start time and trim duration and updates
 * the texts. It asks for new waveform samples only when the trim range differs from the last one
 * seen, and it rebuilds the markers on every call.
 */
package com.aldatro.video.ui.edit.view.subtrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.TempoPointView;
import com.aldatro.video.widget.WaveformView;

import app.editor2.EffectThumbResolver;
import app.editor2.EditorItemType;

import display.DensityUtils;

public class MusicSubToolItemView<T extends MediaAssetsComposition.AttachedMusic> extends SubToolItemView<MediaAssetsComposition.AttachedMusic> {

    protected final String className = getClass().getSimpleName();
    private TextView titleView;
    private TextView volumeView;
    /**
     * Copy of the trim range the last waveform load was started for; as a separate object, later
     * edits to the model's own range still show up as a change.
     */
    private TimeRange trimRange;
    /**
     * Passed through to WaveformView.loadSamplesAsync with each sample load.
     */
    private TemplateMediaAssetsComposition templateAssets;
    private WaveformView waveformView;
    // 템포 마커 컨테이너 및 설정
    private FrameLayout tempoContainer;
    /**
     * Lane height and dot size in pixels; getCenterView sets them to 3 dp and 2 dp, and
     * addTempoMarkers resets both to 3 dp before laying out the dots.
     */
    private int tempoRowHeight = 0;
    private int tempoPointSize = 0;

    public MusicSubToolItemView(Context context, MediaAssetsComposition.AttachedMusic item, TemplateMediaAssetsComposition templateMediaAssetsComposition) {
        super(context, item);
        this.templateAssets = templateMediaAssetsComposition;
    }

    /**
     * Returns false for a null clip, and the first call records the range and returns true. After
     * that, it compares start and duration and records the new range only when either differs.
     */
    private boolean trimRangeChanged(MediaAssetsComposition.AttachedMusic nb) {
        if (nb == null) return false;
        TimeRange r = nb.musicTrimRange;
        if (trimRange == null) {
            trimRange = new TimeRange(r.startTime, r.getDuration());
            return true;
        }
        boolean changed = (r.getStartTimeL() != trimRange.getStartTimeL())
                || (r.getDuration() != trimRange.getDuration());
        if (changed) {
            trimRange = new TimeRange(r.startTime, r.getDuration());
        }
        return changed;
    }

    /**
     * Ignored until getCenterView has created waveformView.
     */
    private void updateWaveform(MediaAssetsComposition.AttachedMusic target, int[] samples) {
        if (waveformView != null) {
            waveformView.setMusic(target, samples);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindModel() {
        if (model != null) {
            if (model.musicTrimRange != null) {
                // 起始点根据音乐在总时间线上的位置确定，结束点根据音乐长度确定
                spanStart = (long) (model.getStartTime() * 1000000);
                spanEnd = spanStart + model.musicTrimRange.getDurationL();
                setLeftSpaceWidth(ScreenUtils.scaleToInt(spanStart, getContext()));

                // As with layers, a negative spanStart shortens the width. For example, spanStart = -500000 with a
                // 3000000 trim gives the width of 2500000.
                setCenterWidth(ScreenUtils.scaleToInt(model.musicTrimRange.getDurationL() + (spanStart > 0 ? 0 : spanStart), getContext()));

            }
            if (model.music != null) {
                // Both text views exist only after getCenterView; before that, the texts are
                // skipped.
                if (titleView != null)
                    titleView.setText(model.music.name + "");
                if (volumeView != null)
                    volumeView.setText(model.volume + "%");

                // 갱신 시점에도 파형 보강 (트림 변경 반영)
                refreshWaveform();

                // 마커도 다시 렌더
                addTempoMarkers();
            }
        }
    }

    @Override
    public View getCenterView() {
        // 마커 레인 높이와 마커 크기
        tempoRowHeight = ScreenUtils.dpToPx(getContext(), 3);
        tempoPointSize = ScreenUtils.dpToPx(getContext(), 2);

        // 루트: 파형, 마커 레인, 텍스트를 겹쳐 배치
        FrameLayout root = new FrameLayout(getContext());
        root.setClipChildren(false); // 마커가 살짝 벗어나도 보이게
        // 파형 위젯 추가 (가장 아래 레이어)
        waveformView = new WaveformView(getContext());
        FrameLayout.LayoutParams wfLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        wfLp.gravity = Gravity.CENTER_VERTICAL;
        root.addView(waveformView, wfLp);
        // 마커 레인 (컨테이너)
        tempoContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams laneLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                tempoRowHeight
        );
        laneLp.gravity = Gravity.BOTTOM;
        tempoContainer.setClipChildren(false);
        root.addView(tempoContainer, laneLp);


        LinearLayout centerView = new LinearLayout(getContext());
        centerView.setOrientation(LinearLayout.VERTICAL);
        int pad = DensityUtils.dpToPx(getContext(), 10);

        centerView.setBackgroundResource( EffectThumbResolver.Companion.getUnselectedThumbRes(EditorItemType.MUSIC));
        centerView.setPadding(pad, 0, 0, 0);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setLines(1);
        titleView.setTextColor(getResources().getColor(R.color.color_white));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Height 0 with weight 1 on both the title and the volume row splits the bar's height
        // equally between them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        centerView.addView(titleView, layoutParams);

        LinearLayout volumeLayout = new LinearLayout(getContext());
        volumeLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.icon_volume);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int imageH = DensityUtils.dpToPx(getContext(), 8);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(imageH, imageH);
        volumeLayout.setGravity(Gravity.CENTER_VERTICAL);
        volumeLayout.addView(imageView, imgParams);

        volumeView = new TextView(getContext());
        volumeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
        volumeView.setGravity(Gravity.CENTER_VERTICAL);
        volumeView.setLines(1);
        volumeView.setTextColor(getResources().getColor(R.color.color_white));
        LinearLayout.LayoutParams volumeViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The volume text starts half an icon height after the 8 dp icon.
        volumeViewParams.setMarginStart(imageH / 2);
        volumeLayout.addView(volumeView, volumeViewParams);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        layoutParams.weight = 1;
        centerView.addView(volumeLayout, layoutParams);
        // 텍스트 레이어(세로 LinearLayout) 추가
        FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        centerLp.gravity = Gravity.CENTER_VERTICAL;
        // Added last, so the texts draw over both the waveform and the marker lane.
        root.addView(centerView, centerLp);
        return root;
    }

    /**
     * 마커 레이블을 레인에 추가
     */

    private void addTempoMarkers() {
        // Marks each tempo point that falls inside the trim range; without a model it does
        // nothing.
        if (model == null) return;
        tempoRowHeight = ScreenUtils.dpToPx(getContext(), 3);
        tempoPointSize = ScreenUtils.dpToPx(getContext(), 3);

        MediaAssetsComposition.AttachedMusic m = model;

        // tempoContainer comes from getCenterView, so that must have run before bindModel() reaches here.
        tempoContainer.setVisibility(VISIBLE);
        // Clearing first keeps repeated bindModel() calls from stacking duplicate markers.
        tempoContainer.removeAllViews();

        for (Double sec : m.getTempoPoints()) {
            // Tempo values are multiplied by 1000 and then taken relative to the trim start. With
            // a trim from 1000000 to 4000000, a value of 1500 gives localUs 1500000 and relUs
            // 500000 and is drawn, while 500 gives relUs -500000 and is skipped, as is anything
            // past the trim end.
            long localUs = (long) (sec * 1000.0);
            long relUs = localUs - m.musicTrimRange.getStartTimeL();
            if (relUs < 0 || localUs > m.musicTrimRange.getEndTimeL()) continue;

            int px = ScreenUtils.scaleToInt(relUs, getContext());
            TempoPointView dot = new TempoPointView(getContext(), sec, px);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tempoPointSize, tempoPointSize);
            // Subtracting half the dot size centres each dot on its time, so a 6 px dot at px 100
            // gets leftMargin 97. With lane height and dot size both 3 dp, the top margin is 0.
            lp.leftMargin = px - (tempoPointSize / 2);
            lp.topMargin = (tempoRowHeight - tempoPointSize) / 2;
            tempoContainer.addView(dot, lp);
        }
    }

    /**
     * trimRangeChanged records the range when the load starts, so a second call before the samples
     * arrive starts nothing new for the same trim.
     */
    public void refreshWaveform() {
        if (model == null) return;

        final MediaAssetsComposition.AttachedMusic m = model;

        // 트림이 이전과 동일하면 불필요한 디코딩 방지
        if (!trimRangeChanged(m)) return;

        // getContext() must be a JFTBaseActivity, or the cast throws. The callback passes the clip
        // captured here, not whatever model is bound when the samples come back.
        WaveformView.loadSamplesAsync( (JFTBaseActivity) getContext(), templateAssets, m, samples -> updateWaveform(m, samples));
    }

}
