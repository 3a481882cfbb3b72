/*
 * Records microphone audio to a WAV file while drawing a live waveform, driven by one tap target:
 * a first tap runs a three-second countdown and then starts recording, and a second tap cancels
 * the countdown or stops the recording. initRecorder configures the recorder, registers callbacks
 * through setRecorderCallbacks and installs the tap handler; toggleRecord and stopRecord keep the
 * recording and paused flags in step with the calls made on the recorder. countDownTimer holds the
 * state of the tap target: null means idle, non-null means counting or recording. The lifecycle
 * methods stop the recorder, reset that state and attach or detach the callbacks.
 */
package com.aldatro.video.ui.editor.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.widget.WaveView;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import log.Logger;

import util.StatusBarUtils;

import media.MediaFileUtils;

@Route(path = "/ui/other/RecordActivity")
public class RecordActivity extends JFTBaseActivity {
    /**
     * In toggleRecord, recording is checked first and chooses pause over the other two calls;
     * paused then chooses resume over start and is cleared only by stopRecord.
     */
    private boolean recording = false;
    private boolean paused = false;
    final RecordManager recorder = RecordManager.getInstance();

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.audioView)
    WaveView audioView;
    @BindView(R.id.rl_top)
    RelativeLayout rlTop;
    @BindView(R.id.tv_time)
    TextView tvTime;

    @BindView(R.id.iv_record)
    ImageView ivRecord;

    @BindView(R.id.iv_record_doing)
    ImageView ivRecordDoing;

    @BindView(R.id.iv_start)
    ImageView ivStart;

    @BindView(R.id.tv_num)
    TextView tvNum;

    @BindView(R.id.rl_record)
    RelativeLayout rlRecord;

    @BindView(R.id.iv_resume)
    ImageView ivResume;
    @BindView(R.id.iv_cmp)
    ImageView ivCmp;

    private CountDownTimer countDownTimer;

    private void toggleRecord() {
        if (recording) {
            recorder.pause();
            paused = true;
            recording = false;
        } else {
            if (paused) {
                recorder.resume();
            } else {
                recorder.start();
            }

            recording = true;
        }
    }

    /**
     * Resets both flags so the next toggleRecord calls start; it also runs from onResume and
     * onStop, including when nothing is recording.
     */
    private void stopRecord() {
        recorder.stop();
        paused = false;
        recording = false;
    }

    /**
     * Needs ivRecord already bound, since it sets its listener. Audio is set to 16000 Hz WAV and
     * written to the path from MediaFileUtils.getExternalFilesPath plus /audio.
     */
    private void initRecorder() {
        recorder.init(JFTBaseApplication.instance, false);
        recorder.changeRecordConfig(recorder.getRecordConfig().setSampleRate(16000));
        recorder.changeFormat(RecordConfig.RecordFormat.WAV);
        recorder.changeRecordConfig(recorder.getRecordConfig().setEncodingConfig(2));
        String recFilePath = MediaFileUtils.getExternalFilesPath(this) + "/audio";
        recorder.changeRecordDir(recFilePath);
        setRecorderCallbacks();
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // countDownTimer is created here and stays set after onFinish, so the next tap
                // always takes the stop branch below, whether the count is still running or
                // recording has begun.
                if (countDownTimer == null) {
                    // three second countdown before recording begins
                    countDownTimer = new CountDownTimer(3000, 1000) {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public void onTick(long millisUntilFinished) {
                            // tvNum is null once the view bindings are cleared, so a tick arriving
                            // after that returns without touching any view.
                            if (tvNum == null) {
                                return;
                            }
                            if (tvNum.getVisibility() == View.GONE) {
                                tvNum.setVisibility(View.VISIBLE);
                                ivStart.setVisibility(View.GONE);
                            }
                            // Integer division truncates, so 2400 ms left shows 2.
                            tvNum.setText("" + millisUntilFinished / 1000);
                        }

                        @Override
                        public void onFinish() {
                            if (tvNum == null) {
                                return;
                            }
                            tvNum.setVisibility(View.GONE);
                            ivRecordDoing.setVisibility(View.VISIBLE);
                            ivStart.setVisibility(View.VISIBLE);
                            // A PauseEvent goes out on the default EventBus just before recording
                            // starts.
                            EventBus.getDefault().post(new PauseEvent());
                            startRecordAnimation();
                        }

                        private void startRecordAnimation() {
                            try {
                                // Spins ivRecordDoing one full turn per second about its centre,
                                // repeating until clearAnimation; setFillAfter keeps the last
                                // frame.
                                Animation rotateAnimation = new RotateAnimation(0f, 360f,
                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                rotateAnimation.setDuration(1000);
                                rotateAnimation.setFillAfter(true);
                                rotateAnimation.setRepeatCount(Animation.INFINITE);
                                rotateAnimation
                                        .setInterpolator(new AccelerateInterpolator());
                                ivRecordDoing.startAnimation(rotateAnimation);

                                new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
                                // Inside the try, so a failure from the recorder is shown as a
                                // toast, another PauseEvent is posted and the spinner stops.
                                toggleRecord();
                            } catch (Exception e) {
                                EventBus.getDefault().post(new PauseEvent());
                                showToast(e.getMessage());
                                ivRecordDoing.clearAnimation();
                            }

                        }
                    };
                    countDownTimer.start();
                } else {
                    // Stop branch: cancels the count (no effect if it already finished), hides the
                    // countdown and spinner, resets the start icon and stops the recorder; nulling
                    // countDownTimer lets the next tap start a fresh countdown.
                    countDownTimer.cancel();
                    countDownTimer = null;
                    tvNum.setVisibility(View.GONE);
                    ivRecordDoing.setVisibility(View.GONE);
                    ivRecordDoing.clearAnimation();
                    ivStart.setImageResource(R.drawable.icon_video_play);
                    stopRecord();
                }
            }
        });
    }

    /**
     * Registers four listeners; only errors, the finished file and raw data are acted on, while
     * state changes and sound size are ignored. onResume calls this again and onDestroy removes
     * each one.
     */
    private void setRecorderCallbacks() {
        recorder.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onError(String error) {
                Logger.log(tag, String.format("onError %s", error));
            }

            @Override
            public void onStateChange(RecordHelper.RecordState result) {
            }
        });
        recorder.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int volume) {
            }
        });
        recorder.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File file) {
                showToast("录音文件： " + file.getAbsolutePath());
            }
        });
        recorder.setRecordDataListener(new RecordDataListener() {
            @Override
            public void onData(byte[] data) {
                // feed every 80th sample to the waveform view
                for (int i = 0; i + 1 < data.length; i += 80) {
                    audioView.addSample((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                }
            }
        });
    }

    @Override
    public void initLoading() {
        super.initLoading();
        // Runs after the base class's own loading step.
        initRecorder();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen leaves it idle: the recorder is stopped, a timer that onStop
        // cancelled but kept is cleared here with the countdown and spinner views, and the
        // callbacks are registered again.
        stopRecord();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            tvNum.setVisibility(View.GONE);
            ivRecordDoing.setVisibility(View.GONE);
            ivRecordDoing.clearAnimation();
            ivStart.setVisibility(View.VISIBLE);
            ivStart.setImageResource(R.drawable.icon_video_play);
        }
        setRecorderCallbacks();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the countdown but keeps the reference, so onResume can see the screen needs
        // resetting.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        stopRecord();
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before super.onDestroy so none of the recorder callbacks points at
        // this activity afterwards.
        recorder.setRecordStateListener(null);
        recorder.setRecordSoundSizeListener(null);
        recorder.setRecordResultListener(null);
        recorder.setRecordDataListener(null);
        super.onDestroy();
    }
}
