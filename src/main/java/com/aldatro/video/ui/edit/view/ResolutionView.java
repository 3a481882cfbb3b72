/*
 * Export settings panel that lets the user pick output resolution and frame rate on two
 * BubbleSeekBars and shows an estimated file size. Construction inflates the layout and loads the
 * ParamsSettingBean from UserSession, creating and storing a 1080P, 30 fps default if none exists.
 * It then moves both bars to match that bean. Seek bar changes map progress bands to resolution,
 * bitrate and fps, write them into that bean, notify the PanelCallback and recompute the size from
 * the bitrate and the NvsTimeline duration. Preset views jump a bar to a fixed progress, and
 * togglePanel, showPanel and hidePanel switch visibility and report show or hide.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsTimeline;
import com.widget.BubbleSeekBar;

import util.UserSession;

/**
 * 导出参数设置面板
 */
public class ResolutionView extends LinearLayout implements View.OnClickListener {
    private View contentView;
    private LinearLayout resolutionLayout;
    private TextView tipsView;
    private BubbleSeekBar resolutionSeekBar;
    private BubbleSeekBar fpsSeekBar;
    private TextView fileSizeView;
    private PanelCallback selectedCallback;
    /**
     * Filled by initSeekBars and never set to null afterwards; the seek bar listeners write the
     * user's choices straight into it.
     */
    private ParamsSettingBean paramsBean;
    /**
     * Resolution presets; clicking sets resolutionSeekBar to 0, 33, 66 or 100 respectively, each
     * value in a different band of its listener.
     */
    private View radio480View;
    private View radio720View;
    private View radio1080View;
    private View radio2kView;
    /**
     * Each fpsNView sets fpsSeekBar to progress N; for example, fps75View gives 75, which the
     * listener maps to 50 fps.
     */
    private View fps0View;
    private View fps25View;
    private View fps50View;
    private View fps75View;
    private View fps100View;
    /**
     * Null until togglePanel, showPanel or setNvsTimeline supplies it; while null, no size text is
     * written.
     */
    private NvsTimeline timeline;

    @SuppressLint("SetTextI18n")
    private void updateFileSize() {
        if (fileSizeView != null && paramsBean != null && timeline != null) {
            // Size is bitrate times duration in seconds divided by 8, truncated by the int cast:
            // bitrate 15 with a duration of 60,000,000 gives 15 * 60 / 8 = 112.5, shown as 112.
            float fileSize = ((float) paramsBean.compileBitrate * ((float) timeline.getDuration() / 1000000f)) / 8f;
            fileSizeView.setText("文件大小约为" + (int) fileSize + "M");
        }
    }

    private void initSeekBars() {
        paramsBean = UserSession.getInstance().getParams();
        if (paramsBean == null) {
            // These defaults match the 1080P band of the resolution listener, and storing the bean
            // gives later readers of the session the same values.
            paramsBean = new ParamsSettingBean();
            paramsBean.compileFps = 30;
            paramsBean.compileVideoRes = 1920;
            paramsBean.compileBitrate = 15;
            UserSession.getInstance().setParams(paramsBean);
        }

        // Labels for the four resolution sections, in order from 480P to 2K/4K.
        resolutionSeekBar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
            @NonNull
            @Override
            public SparseArray<String> buildSectionText(int sectionCount, @NonNull SparseArray<String> array) {
                array.clear();
                array.put(0, "480P");
                array.put(1, "720P");
                array.put(2, "1080P");
                array.put(3, "2K/4K");
                return array;
            }
        });
        // Registered before the setProgress calls below, unlike the fps listener, which is
        // registered after its own setProgress.
        resolutionSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressUpdated(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (ResolutionView.this.paramsBean == null) {
                    return;
                }
                String resolutionText = null;
                // Bands over 0..100: below 20 is 480P, 20 to 44 is 720P, 45 to 74 is 1080P and 75
                // up is 2K/4K; progress 33 therefore selects 1280 with bitrate 7.
                if (progress < 20) {
                    resolutionText = "480P";
                    ResolutionView.this.paramsBean.compileVideoRes = 960;
                    ResolutionView.this.paramsBean.compileBitrate = 3;
                } else if (progress < 45) {
                    resolutionText = "720P";
                    ResolutionView.this.paramsBean.compileVideoRes = 1280;
                    ResolutionView.this.paramsBean.compileBitrate = 7;
                } else if (progress < 75) {
                    resolutionText = "1080P";
                    ResolutionView.this.paramsBean.compileVideoRes = 1920;
                    ResolutionView.this.paramsBean.compileBitrate = 15;
                } else {
                    resolutionText = "2k/4k";
                    ResolutionView.this.paramsBean.compileVideoRes = 4096;
                    ResolutionView.this.paramsBean.compileBitrate = 45;
                }
                // The callback gets the band's label, not the numeric size.
                if (ResolutionView.this.selectedCallback != null) {
                    ResolutionView.this.selectedCallback.onResolutionChanged(resolutionText);
                }
                updateFileSize();
            }
        });
        // Labels for the five frame-rate sections, lowest first.
        fpsSeekBar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
            @NonNull
            @Override
            public SparseArray<String> buildSectionText(int sectionCount, @NonNull SparseArray<String> array) {
                array.clear();
                array.put(0, "24");
                array.put(1, "25");
                array.put(2, "30");
                array.put(3, "50");
                array.put(4, "60");
                return array;
            }
        });
        // Syncs the bar to the stored resolution; any value other than 960, 1280 or 4096,
        // including the 1920 default, lands on 66 and so in the 1080P band.
        switch (paramsBean.compileVideoRes) {
            case 960:
                resolutionSeekBar.setProgress(0);
                break;
            case 1280:
                resolutionSeekBar.setProgress(33);
                break;
            case 4096:
                resolutionSeekBar.setProgress(100);
                break;
            default:
                resolutionSeekBar.setProgress(66);
                break;
        }

// fps  [24, 25, 30, 50, 60]
        switch (paramsBean.compileFps) {
            case 24:
                fpsSeekBar.setProgress(0);
                break;
            case 25:
                fpsSeekBar.setProgress(25);
                break;
            case 50:
                fpsSeekBar.setProgress(75);
                break;
            case 60:
                fpsSeekBar.setProgress(100);
                break;
            default:
                fpsSeekBar.setProgress(50);
                break;
        }
        fpsSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if (ResolutionView.this.paramsBean == null) {
                    return;
                }
                // Bands: below 10 is 24, 10 to 29 is 25, 30 to 59 is 30, 60 to 79 is 50 and 80 up
                // is 60, so the presets 0, 25, 50, 75 and 100 each pick a different rate.
                if (progress < 10) {
                    ResolutionView.this.paramsBean.compileFps = 24;
                } else if (progress < 30) {
                    ResolutionView.this.paramsBean.compileFps = 25;
                } else if (progress < 60) {
                    ResolutionView.this.paramsBean.compileFps = 30;
                } else if (progress < 80) {
                    ResolutionView.this.paramsBean.compileFps = 50;
                } else {
                    ResolutionView.this.paramsBean.compileFps = 60;
                }
                if (ResolutionView.this.selectedCallback != null) {
                    ResolutionView.this.selectedCallback.onFpsChanged(ResolutionView.this.paramsBean.compileFps);
                }
                updateFileSize();
            }

            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressUpdated(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
        // When reached from a constructor the timeline is still null, so no size text is written
        // yet.
        updateFileSize();
    }

    /**
     * Shows a notice dialog whose cancel and confirm handlers are empty.
     */
    private void showTips(String tips) {
        ExitInputDialog dialog = new ExitInputDialog(getContext(), new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {
            }

            @Override
            public void sure(String inputString) {
            }
        }, ExitInputDialog.DialogMode.EXIT, false, false);
        dialog.setTitleCaption("注意事项？").setTipsText(tips).setSureText("我知道了");
        dialog.show();
    }

    /**
     * Stores the timeline before switching visibility; the size text is not refreshed here, only
     * by setNvsTimeline and the seek bar listeners.
     */
    public void togglePanel(NvsTimeline timeline) {
        this.timeline = timeline;
        if (getVisibility() == VISIBLE) {
            hidePanel();
        } else {
            showPanel(timeline);
        }
    }

    /**
     * Also reached from a tap on the content area.
     */
    public void hidePanel() {
        setVisibility(View.GONE);
        if (this.selectedCallback != null) {
            this.selectedCallback.hide();
        }
    }

    public ResolutionView(Context context) {
        super(context);
        initViews();
    }

    public ResolutionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ResolutionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public void initViews() {
        // Inflating with this as root attaches the layout as this view's children, and the lookups
        // below must find the bars before initSeekBars uses them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.resolution_pop_layout, this);
        contentView = view.findViewById(R.id.ll_content);
        resolutionLayout = (LinearLayout) view.findViewById(R.id.ll_resolution);
        tipsView = (TextView) view.findViewById(R.id.tv_tips);
        resolutionSeekBar = (BubbleSeekBar) view.findViewById(R.id.bb_resolution);
        fpsSeekBar = (BubbleSeekBar) view.findViewById(R.id.bb_frame);
        fileSizeView = (TextView) view.findViewById(R.id.tv_file_size);
        radio480View = view.findViewById(R.id.radio_v_480);
        radio720View = view.findViewById(R.id.radio_v_720);
        radio1080View = view.findViewById(R.id.radio_v_1080);
        radio2kView = view.findViewById(R.id.radio_v_2k);
        fps0View = view.findViewById(R.id.fps_v_0);
        fps25View = view.findViewById(R.id.fps_v_25);
        fps50View = view.findViewById(R.id.fps_v_50);
        fps75View = view.findViewById(R.id.fps_v_75);
        fps100View = view.findViewById(R.id.fps_v_100);
        // Runs from the constructors while selectedCallback is still null, so any change fired by
        // the initial setProgress calls reaches no PanelCallback.
        initSeekBars();
        resolutionLayout.setOnClickListener(this);
        contentView.setOnClickListener(this);
        radio480View.setOnClickListener(this);
        radio720View.setOnClickListener(this);
        radio1080View.setOnClickListener(this);
        radio2kView.setOnClickListener(this);
        fps0View.setOnClickListener(this);
        fps25View.setOnClickListener(this);
        fps50View.setOnClickListener(this);
        fps75View.setOnClickListener(this);
        fps100View.setOnClickListener(this);
    }

    /**
     * Like togglePanel, this stores the timeline without refreshing the size text.
     */
    public void showPanel(NvsTimeline timeline) {
        this.timeline = timeline;
        setVisibility(View.VISIBLE);
        if (this.selectedCallback != null) {
            this.selectedCallback.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_content:
                hidePanel();
                break;
            case R.id.ll_resolution:
                showTips("不同的分辨率导出后的时长及大小会有一定差别，默认使用当前选中的第一个视频的比例导出1080P的视频。" +
                        "选择其他分辨率也会使用第一个视频对应的比例导出。");
                break;
            case R.id.radio_v_480:
                resolutionSeekBar.setProgress(0);
                break;
            case R.id.radio_v_720:
                resolutionSeekBar.setProgress(33);
                break;
            case R.id.radio_v_1080:
                resolutionSeekBar.setProgress(66);
                break;
            case R.id.radio_v_2k:
                resolutionSeekBar.setProgress(100);
                break;
            case R.id.fps_v_0:
                fpsSeekBar.setProgress(0);
                break;
            case R.id.fps_v_25:
                fpsSeekBar.setProgress(25);
                break;
            // Progress 50 falls in the 30 fps band, not 50 fps.
            case R.id.fps_v_50:
                fpsSeekBar.setProgress(50);
                break;
            case R.id.fps_v_75:
                fpsSeekBar.setProgress(75);
                break;
            case R.id.fps_v_100:
                fpsSeekBar.setProgress(100);
                break;
        }
    }

    /**
     * Replaces any earlier callback; only one is held.
     */
    public void setISelectedCallback(PanelCallback callback) {
        this.selectedCallback = callback;
    }

    /**
     * Unlike togglePanel and showPanel, this also refreshes the size text straight away.
     */
    public void setNvsTimeline(NvsTimeline timeline) {
        this.timeline = timeline;
        updateFileSize();
    }

    /**
     * Receives frame-rate and resolution picks from the seek bar listeners, and show or hide from
     * showPanel and hidePanel.
     */
    public interface PanelCallback {
        void onFpsChanged(int fps);

        void onResolutionChanged(String resolutionText);

        void hide();

        void show();
    }
}
