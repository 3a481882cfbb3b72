/*
 * Shows a panel for one clip adjustment at a time: a horizontal list picks which of thirteen
 * parameters is active, and a seek bar reads and writes that parameter's value. The active
 * parameter lives in paramsType and is shared by the list, the seek bar, the reset button and the
 * playback-time observer. User drags go through applyAdjust and setAdjustValue, which write the
 * value into the selected keyframe, the selected asset's base adjustment, or every asset in the
 * composition. showEditView must run before any handler that touches seekBar or progressText,
 * because it binds those views.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ParamsType;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.widget.BubbleSeekBar;

import editor.EditorContext;

import app.editor2.ViewUtils;

import java.util.List;

import log.Logger;

import timeline.TimelinePresenter;

import util.FloatFormatter;

public class ParamsAdjustView<T> extends TimelineEditHandler<T> {
    /**
     * Toggled by the use-for-all button; when true, applyAdjust writes the value to every asset's
     * base adjustment and resets all their keyframes.
     */
    protected boolean useForAll = false;
    /**
     * Passed straight to resetAdjust on each reset click; while it stays false, a reset touches
     * only the selected keyframe or selected asset.
     */
    protected boolean resetAll = false;
    private ImageView useForAllButton;
    /**
     * Chooses which VideoAdjust field the seek bar reads and writes, which list row is highlighted
     * and, through getRange, the seek bar's bounds.
     */
    @ParamsType
    private String paramsType = "brightness";
    private BubbleSeekBar seekBar;
    private TextView progressText;
 
    @Override
    protected int getLayoutResId() {
        return R.layout.select_params_view;
    }

    public ParamsAdjustView(EditorContext editorContext, RelativeLayout menuView, TimelinePresenter<T> presenter) {
        super(editorContext, menuView, presenter);
        // On every time tick, moves the slider and label to the active parameter's value at time
        // t, as computed by ViewUtils.getAdjustValue. The tick is skipped when no asset is
        // selected or when showEditView has not yet bound the seek bar.
        disposables.add(editorContext.observeTime(t -> {
            final MediaAsset asset = this.getSelectedAsset();
            if (asset == null) {
                return;
            }
            if (seekBar != null) {
                final double value = ViewUtils.getAdjustValue(getTimelineController().getVideoClip(asset), getComposition(), asset.videoAdjust, t,paramsType);
                progressText.setText(FloatFormatter.format((float) value,1));
                seekBar.setProgress((float) value);
            }
        }));
    }

    private Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }

    /**
     * Reads the stored base value from the selected asset's VideoAdjust, ignoring keyframes and
     * playback time. Returns 0 when there is no asset, no adjustment object, or an unrecognised
     * type.
     */
    private double getParamValue(@ParamsType String type) {
        MediaAsset mediaAsset = getSelectedAsset();
        if (mediaAsset == null || mediaAsset.videoAdjust == null) {
            return 0;
        }
        switch (type) {
            case "brightness":
                return mediaAsset.videoAdjust.getBrightness();
            case "contrast":
                return mediaAsset.videoAdjust.getContrast();
            case "exposure":
                return mediaAsset.videoAdjust.getExposure();
            case "gamma":
                return mediaAsset.videoAdjust.getGamma();
            case "blur":
                return mediaAsset.videoAdjust.getBlur();
            case "fade":
                return mediaAsset.videoAdjust.getFade();
            case "particle":
                return mediaAsset.videoAdjust.getParticle();
            case "saturation":
                return mediaAsset.videoAdjust.getSaturation();
            case "shappen":
                return mediaAsset.videoAdjust.getShappen();
            case "vignetting":
                return mediaAsset.videoAdjust.getVignetting();
            case "beauty":
                return mediaAsset.videoAdjust.getBeauty();
            case "vibrance":
                return mediaAsset.videoAdjust.getVibrance();
            case "luminance":
                return mediaAsset.videoAdjust.getLuminance();
            default:
        }
        return 0;
    }

    /**
     * Builds the parameter picker from the beans returned by VevEditBean and lays them out
     * horizontally.
     */
    private void setupParamList(RecyclerView rvTypes) {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.HORIZONTAL);
        List<VevEditorBean> sortActionList = VevEditBean.getInstance().initNewParamsBean(getActivity());
        rvTypes.setLayoutManager(llm);
        rvTypes.setAdapter(new RecyclerAdapter<VevEditorBean>(getActivity(), sortActionList, new int[]{R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean bean) {
                ImageView ivIcon = (ImageView) holder.getView(R.id.iv_action_icon);
                holder.setText(R.id.tv_action, bean.getName());
                ivIcon.setImageResource(bean.getResId());
                // A row whose parameter matches paramsType gets its icon and label tinted in the
                // primary color; every other row is drawn white.
                if (paramsType.equals(bean.getParamsType())){
                    //选中
                    tintDrawable(ivIcon.getDrawable(), ColorStateList.valueOf(getActivity().getResources().getColor(R.color.primaryColor)));
                    holder.setTextColor(R.id.tv_action, getActivity().getResources().getColor(R.color.primaryColor));
                }else{
                    //未选中
                    tintDrawable(ivIcon.getDrawable(), ColorStateList.valueOf(getActivity().getResources().getColor(R.color.colorWhite)));
                    holder.setTextColor(R.id.tv_action, getActivity().getResources().getColor(R.color.white));
                }
                // The listener is reattached on every bind, so a recycled row always selects the
                // bean it currently shows.
                holder.getConvertView().setOnClickListener(view -> onItemSelected(bean,view));
            }
            private void onItemSelected(VevEditorBean bean, View view) {
                // The seek bar's bounds are updated before its progress is set, so the new value
                // lands inside the new range. For example, picking "vibrance" widens the range to
                // -1.2..1.2, while "blur" narrows it to 0..1.
                ParamsAdjustView.this.paramsType = bean.getParamsType();
                PointF mPointF =ParamsAdjustView.this.getRange(ParamsAdjustView.this.paramsType);
                seekBar.setMax(mPointF.y);
                seekBar.setMin(mPointF.x);
                // Rebinds every row so the highlight moves from the old parameter to the new one.
                notifyDataSetChanged();//刷新列表
                MediaAsset mediaAsset = editorContext.getSelectedAsset();
                // With no selected asset, the range and highlight still change, but the slider
                // keeps its previous progress.
                if (mediaAsset == null){
                    return;
                }
                final double value = ViewUtils.getAdjustValue(getTimelineController().getVideoClip(mediaAsset), getComposition(), mediaAsset.videoAdjust, getCurrentTime(),paramsType);
                progressText.setText(FloatFormatter.format((float) value,1));
                seekBar.setProgress((float) value);
            }
        });
    }

    /**
     * The button's selected state mirrors the flag, so it always shows whether the next drag
     * applies to all assets.
     */
    private void toggleUseForAll(View view) {
        useForAll = !useForAll;
        useForAllButton.setSelected(useForAll);
    }

    private void onResetClicked(View view) {
        resetAdjust(resetAll);
        // After the reset, the label is filled by string concatenation rather than FloatFormatter.
        // It therefore shows the raw float text instead of one decimal place.
        seekBar.setProgress((float) getParamValue(paramsType));
        progressText.setText(seekBar.getProgressFloat()+"");
    }

    /**
     * Does nothing without an edit target. With resetAll, every asset's base adjustment and every
     * keyframe's adjustment are reset. Otherwise a selected keyframe takes priority over the
     * selected asset's base adjustment. resetEditor runs afterwards in both branches.
     */
    private void resetAdjust(boolean resetAll) {
        if (editTarget == null) {
            return;
        }
        if (resetAll) {
            final List<MediaAsset> assets = getComposition().getAssets();
            for (MediaAsset asset : assets) {
                if (asset.videoAdjust != null) {
                    asset.videoAdjust.reset();
                }
                // Keyframe lists are iterated without a null check, so each asset is expected to
                // hold a non-null list.
                final List<Keyframe> keyframes = asset.keyframes;
                if (keyframes.isEmpty()) {
                    continue;
                }
                for (Keyframe keyFrame : keyframes) {
                    keyFrame.videoAdjust.reset();
                }
            }
        } else {
            if (editorContext.getSelectedKeyframe() != null) {
                editorContext.getSelectedKeyframe().videoAdjust.reset();
            } else if (getSelectedAsset() != null && getSelectedAsset().videoAdjust != null) {
                getSelectedAsset().videoAdjust.reset();
            }
        }
        resetEditor();
    }

    /**
     * Does nothing without an edit target or a selected asset. When the asset already has
     * keyframes but none is selected, it first creates and selects a keyframe at the current time.
     * That keeps the drag from overwriting the base adjustment that other keyframes sit beside.
     */
    protected void applyAdjust(boolean useForAll, float progressFloat,@ParamsType String paramsType) {
        if (editTarget == null || getSelectedAsset() == null) {
            return;
        }
        final MediaAsset asset = getSelectedAsset();
        if (!asset.keyframes.isEmpty() && editorContext.getSelectedKeyframe() == null) {
            // 创建一个新的参数关键帧
            final Keyframe keyFrame = ViewUtils.findKeyframeAt(asset.keyframes, getCurrentTime());
            // The new keyframe is seeded from the keyframe found at the current time, or from the
            // asset's base adjustment if none is found. If addAssetKeyframe returns null, nothing
            // is selected and the value falls through to the asset's base adjustment.
            final Keyframe kf = addAssetKeyframe(asset,keyFrame == null ? asset.videoAdjust : keyFrame.videoAdjust);
            if (kf != null) {
                editorContext.setSelectedKeyframe(kf);
            }
        }
        // In this branch every asset's base value is set and all of its keyframes, including one
        // just created above, are reset. The result is a single uniform value across the
        // composition.
        if (useForAll) {
            // 设置所有参数
            final List<MediaAsset> assets = getComposition().getAssets();
            for (MediaAsset cAsset : assets) {
                setAdjustValue(cAsset.videoAdjust, paramsType, progressFloat);
                final List<Keyframe> keyframes = cAsset.keyframes;
                if (keyframes.isEmpty()) {
                    continue;
                }
                for (Keyframe keyFrame : keyframes) {
                    keyFrame.videoAdjust.reset();
                }
            }
        } else {
            // The single-asset branch writes to the selected keyframe when there is one, otherwise
            // to the asset's base adjustment. It uses the field paramsType, which the seek bar
            // listener passes in unchanged anyway.
            Keyframe keyframe = editorContext.getSelectedKeyframe();
            if (keyframe != null) {
                setAdjustValue(keyframe.videoAdjust, this.paramsType, progressFloat);
            } else {
                setAdjustValue(asset.videoAdjust, this.paramsType, progressFloat);
            }
        }
        resetEditor();
    }

    /**
     * A null adjustment is a no-op. An unrecognised type writes nothing, yet the selected asset is
     * still refreshed and the editor reset. The refresh always targets the selected asset, even
     * when the use-for-all loop is writing into another asset.
     */
    protected void setAdjustValue(VideoAdjust videoAdjust,@ParamsType String paramsType, float progressFloat) {
        if (videoAdjust == null) {
            return;
        }
        switch (paramsType) {
            case "brightness":
                videoAdjust.setBrightness(progressFloat);
                break;
            case "contrast":
                videoAdjust.setContrast(progressFloat);
                break;
            case "exposure":
                videoAdjust.setExposure(progressFloat);
                break;
            case "gamma":
                videoAdjust.setGamma(progressFloat);
                break;
            case "blur":
                videoAdjust.setBlur(progressFloat);
                break;
            case "fade":
                videoAdjust.setFade(progressFloat);
                break;
            case "particle":
                videoAdjust.setParticle(progressFloat);
                break;
            case "saturation":
                videoAdjust.setSaturation(progressFloat);
                break;
            case "shappen":
                videoAdjust.setShappen(progressFloat);
                break;
            case "vignetting":
                videoAdjust.setVignetting(progressFloat);
                break;
            case "beauty":
                videoAdjust.setBeauty(progressFloat);
                break;
            case "vibrance":
                videoAdjust.setVibrance(progressFloat);
                break;
            case "luminance":
                videoAdjust.setLuminance(progressFloat);
                break;
            default:
        }
        getTimelineController().refreshAsset(getSelectedAsset());
        resetEditor();
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        // The superclass call comes first and supplies contentView; without it nothing is bound
        // and every later handler would see null views.
        super.showEditView(selectedAsset);
        if (contentView == null) {
            return;
        }
        useForAllButton = contentView.findViewById(R.id.rb_use_for_all);
        progressText = contentView.findViewById(R.id.tv_progress);
        useForAllButton.setOnClickListener(this::toggleUseForAll);
        setupParamList(contentView.findViewById(R.id.rv_types));
        contentView.findViewById(R.id.tv_reset).setOnClickListener(this::onResetClicked);
        seekBar = contentView.findViewById(R.id.bubbleSeekBar);
        // Without a selected media asset, the slider shows the stored base value. Otherwise it
        // shows the time-dependent value at the current playback position, matching what the time
        // observer displays.
        if (selectedAsset == null || selectedAsset.selectedMediaAsset == null) {
            seekBar.setProgress((float) getParamValue(paramsType));
            progressText.setText(FloatFormatter.format(seekBar.getProgressFloat(),1));
        } else {
            final double value = ViewUtils.getAdjustValue(getTimelineController().getVideoClip(selectedAsset.selectedMediaAsset), getComposition(), selectedAsset.selectedMediaAsset.videoAdjust, getCurrentTime(),paramsType);
            seekBar.setProgress((float) value);
            progressText.setText(FloatFormatter.format((float) value,1));
        }
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressFinished(final BubbleSeekBar bubbleSeekBar, final int progress, final float progressFloat, final boolean fromUser) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat, fromUser);
                reportEdit("参数调节");
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(final BubbleSeekBar bubbleSeekBar, final int progress, final float progressFloat, final boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // Only changes flagged as user-driven are applied. This stops the code's own
                // setProgress calls from the time observer, list selection and reset from being
                // written back into the assets.
                if (!fromUser) {
                    return;
                }
                // Any failure while applying is logged and swallowed, so one bad write does not
                // break the listener for later drags.
                try {
                    progressText.setText(FloatFormatter.format(progressFloat,1));
                    applyAdjust(useForAll, progressFloat,paramsType);
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            }
        });
    }
    /**
     * Returns the slider bounds as x = minimum and y = maximum. The signed parameters (brightness,
     * contrast, exposure, gamma, saturation, luminance) span -1..1. Blur, fade, particle, shappen,
     * vignetting and beauty span 0..1, vibrance spans -1.2..1.2, and any other type falls back to
     * -1..1.
     */
    public PointF getRange(@ParamsType String paramsType){
        switch (paramsType){
            case "brightness"://亮度
                return new PointF(-1, 1);
            case "contrast"://对比
                return new PointF(-1, 1);
            case "exposure"://暴光
                return new PointF(-1, 1);
            case "gamma":
                return new PointF(-1, 1);
            case "blur"://模糊
                return new PointF(0, 1);
            case "fade"://褪色
                return new PointF(0, 1);
            case "particle"://颗粒
                return new PointF(0, 1);
            case "saturation"://饱和度
                return new PointF(-1, 1);
            case "shappen"://锐化
                return new PointF(0, 1);
            case "vignetting"://晕影
                return new PointF(0, 1);
            case "beauty"://磨皮
                return new PointF(0, 1);
            case "vibrance"://自然
                return new PointF(-1.2f, 1.2f);
            case "luminance":
                return new PointF(-1, 1);
                default:
                    return new PointF(-1, 1);
        }

    }

}
