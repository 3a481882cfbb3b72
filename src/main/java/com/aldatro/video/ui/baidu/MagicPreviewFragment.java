/*
 * Plays a looping preview video for one face-magic item on a SurfaceView, and runs a remote
 * generation job whose result is downloaded and saved. onStart creates the MediaPlayer and
 * registers a surface callback. Once the surface exists, the player is reset, given a proxied
 * cache URL and prepared asynchronously; it then seeks to savedPosition and starts only while
 * shouldPlay is set. Taps toggle shouldPlay, and onPause and onResume save and resume the
 * position. generate sends the request and counts down the server's wait on the progress dialog,
 * then pollResult hands off to MagicResultCallback and PollTimer until a video URL arrives.
 * downloadPreview and saveVideo end the flow and report through StatusListener.
 */
package com.aldatro.video.ui.baidu;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import request.ResponseListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MagicDoBean;
import com.aldatro.video.model.MagicListBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;

import request.RequestParams;

import app.network2.ApiError;

import download.DownloadManager;

import app.file.FileUtil;

import java.io.IOException;

import log.Logger;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.StatusBarUtils;

import util2.StringUtils;

/**
 * Instances must come from newInstance, because faceMagic is assigned only there and both onStart
 * and surfaceCreated read it.
 */
@SuppressLint("NonConstantResourceId")
public class MagicPreviewFragment extends JFTBaseFragment {

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, which sets the
     * bound view fields below back to null.
     */
    private Unbinder unbinder;
    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.avLoading)
    LinearLayout avLoading;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_desc)
    TextView tvDesc;
    @BindView(R.id.iv_pause)
    ImageView ivPause;

    /**
     * Created lazily in onStart or surfaceCreated, and set to null by releasePlayer in onDestroy,
     * so the player callbacks check it before use.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Supplies the preview URL, title and description shown here, and the id that generate sends
     * with the request.
     */
    private MagicListBean.FaceMagic faceMagic;
    /**
     * Shared by the generation, polling and download steps. Each end state dismisses it and sets
     * it to null, and the next step recreates it when needed.
     */
    ProgressDialog progressDialog;

    /**
     * 视频的资源Uri地址
     */
    private Uri previewUri;

    /**
     * surfaceView用于显示视频
     */
    private SurfaceHolder surfaceHolder;

    /**
     * 播放的位置
     */
    private int savedPosition = 0;

    /**
     * 是否surfaceCreated的标志位
     */
    private boolean surfaceAttached = false;

    /**
     * 是否播放的标志位
     */
    private boolean shouldPlay = true;

    /**
     * 状态回调接口
     */
    StatusListener statusListener;

    @Override
    public void initData() {
        super.initData();
        progressDialog = KeyboardUtils.createProgressDialog(getActivity());
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);

        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binding runs after the base class has built the view, so the @BindView fields stay null
        // until this returns.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.same_preview_page, null);
    }

    @Override
    @OnClick(R.id.surfaceView)
    public void onViewClick(View v) {
        super.onViewClick(v);
        if (v.getId() == R.id.surfaceView) {
            if (mediaPlayer == null)
                return;
            // The flag is flipped before the check, so the player starts only when it is idle and
            // the new flag asks for play. Every other combination pauses and shows the pause icon,
            // which keeps the icon in step with the flag.
            shouldPlay = !shouldPlay;
            if (!mediaPlayer.isPlaying() && shouldPlay) {
                mediaPlayer.start();
                ivPause.setVisibility(View.GONE);
            } else {
                mediaPlayer.pause();
                ivPause.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released in onDestroy, not in onStop, so the same instance is reused
        // across stop and start.
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This clears the bound views, which is why hideLoading checks avLoading for null.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved position is where seekToSavedPosition resumes after the surface is recreated.
        pauseAndSavePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the user or generate has paused playback. resumeIfReady also does nothing
        // until a surface exists.
        if (shouldPlay)
            resumeIfReady();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Reuses the existing player when the fragment restarts without being destroyed.
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A new video size triggers adjustVideoSize to re-fit the view.
            mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);

            if (faceMagic != null) {
                // previewUri is only recorded here; surfaceCreated loads a cache proxy URL built
                // from faceMagic.preview.
                previewUri = Uri.parse(faceMagic.preview);
                tvDesc.setText(faceMagic.desc);
                tvTitle.setText(faceMagic.title);
            }
            // A SurfaceView's background is drawn over its surface, so it is made fully
            // transparent to keep the video visible.
            surfaceView.setBackgroundColor(Color.parseColor("#00000000"));
            // setupSurface sets surfaceAttached at once, so repeated onStart calls before
            // surfaceCreated do not set the surface up again.
            if (!surfaceAttached) {
                setupSurface();
            }
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        adjustVideoSize();
    }

    /**
     * 初始化并设置SurfaceView
     */
    private void setupSurface() {
        // Set before the surface exists. surfaceDestroyed or a load error clears it, so the next
        // onStart registers again.
        surfaceAttached = true;
        // Stays visible until startAfterSeek hides it after the first seek.
        avLoading.setVisibility(View.VISIBLE);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Removing before adding keeps the callback registered only once across repeated setups.
        surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * 用于监听Surface的创建、改变、销毁三个事件
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceAttached = true;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setDisplay(MagicPreviewFragment.this.surfaceHolder);
            try {
                // Cleared before reset so restartIfPrepared cannot start a player that is not yet
                // prepared again.
                prepared = false;
                mediaPlayer.reset();
                // Plays through the application cache's proxy URL, so the preview can be served
                // from cache.
                String local = JFTBaseApplication.getCache(getActivity()).getProxyUrl(faceMagic.preview);
                mediaPlayer.setDataSource(getActivity(), Uri.parse(local));
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mediaPlayer.setDisplay(surfaceView.getHolder());
                mediaPlayer.setLooping(true);
                mediaPlayer.prepareAsync();
                // prepareAsync returns at once and the prepared event arrives later through the
                // player's event handler, so registering the listener right after it on the main
                // thread still catches the event.
                mediaPlayer.setOnPreparedListener(MagicPreviewFragment.this::seekToSavedPosition);
                mediaPlayer.setOnErrorListener(MagicPreviewFragment::onError);
            } catch (IOException e) {
                // Clearing the flag lets the next onStart retry the whole surface setup.
                surfaceAttached = false;
                Logger.logError(TAG, e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            surfaceAttached = false;
            // Only stopped, not released; the next surfaceCreated calls reset, which a stopped
            // player accepts.
            if (mediaPlayer != null)
                mediaPlayer.stop();
        }
    };

    /**
     * 播放资源就绪
     * @param mediaPlayer 媒体播放器对象
     */
    private void seekToSavedPosition(MediaPlayer mediaPlayer) {
        // The prepared event can arrive after releasePlayer has already dropped the player.
        if (this.mediaPlayer == null)
            return;
        prepared = true;
        // Seeks to 0 on first load, or to the position pauseAndSavePosition saved; playback itself
        // starts in startAfterSeek.
        this.mediaPlayer.seekTo(savedPosition);
        this.mediaPlayer.setOnSeekCompleteListener(this::startAfterSeek);
    }

    /**
     * 跳转到指定位置后
     * @param mediaPlayer 媒体播放器对象
     */
    private void startAfterSeek(MediaPlayer mediaPlayer) {
        // The player stays paused when the user or generate paused while it was loading.
        if (this.shouldPlay)
            this.mediaPlayer.start();
        // The indicator is hidden half a second after the seek, whether or not playback started.
        MainHandler.getInstance().postOnMainDelayed(this::hideLoading, 500);
    }

    protected void hideLoading() {
        if (avLoading != null)
            avLoading.setVisibility(View.GONE);
    }

    /**
     * Returning false reports the error as unhandled, so MediaPlayer goes on to call its
     * completion listener, if one is set.
     */
    private static boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    /**
     * Set in seekToSavedPosition and cleared in surfaceCreated before each reset.
     */
    private boolean prepared = false;

    /**
     * Fits the video inside the SurfaceView's current size and keeps its aspect ratio. The larger
     * ratio is used, so neither side exceeds the view. Example: a 1080x1920 video in a 720x1000
     * view gives 1.5 and 1.92, so the scale is 1.92 and the new size is 563x1000.
     */
    public void adjustVideoSize() {
        try {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            float scaleX;
            float scaleY;
            // 判断屏幕方向
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                 scaleX = (float) videoWidth / surfaceView.getWidth();
                 scaleY = (float) videoHeight / surfaceView.getHeight();
            } else {
                 scaleX = (float) videoWidth / surfaceView.getWidth();
                 scaleY = (float) videoHeight / surfaceView.getHeight();
            }
            // 根据缩放因子调整视频大小
            float scale = Math.max(scaleX, scaleY);
            int newWidth = (int) Math.ceil(videoWidth / scale);
            int newHeight = (int) Math.ceil(videoHeight / scale);
            // The SurfaceView's parent must be a RelativeLayout for these params; the resized view
            // is centered in it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    /**
     * onStatus carries intermediate text. onFinished is called with true after saving and with
     * false on each failure path.
     */
    public interface StatusListener {
        void onStatus(String string);
        void onFinished(boolean success, String string);
    }

    public static MagicPreviewFragment newInstance(MagicListBean.FaceMagic faceMagic) {
        MagicPreviewFragment fragment = new MagicPreviewFragment();
        fragment.faceMagic = faceMagic;
        return fragment;
    }

    /**
     * Runs one generation job for the given input. A response code other than "0", or a fetchTime
     * of 0 or less, ends with onFinished(false, ""). A positive fetchTime is counted down on the
     * dialog before the first poll, and network errors go through postFailure.
     */
    public void generate(String input, StatusListener statusListener) {
        try {
            // Clears shouldPlay so onResume and startAfterSeek do not restart the preview during
            // generation.
            pausePlayback();
            this.statusListener = statusListener;
            if (progressDialog == null) {
                // The dialog is created on the main thread; until it exists, the countdown ticks
                // skip the update.
                handler.post(this::initProgressDialog);
            }

            JFTBaseActivity activity = (JFTBaseActivity) getActivity();
            if (activity == null)
                return;
            showLoadingAsync(TimelineEditHandler.LoadingType.AI_TEXT);
            activity.activityHelper.requestMagicDo(faceMagic.id, input,
                    new RequestParams(false, false, new ResponseListener() {
                @Override
                public void onResult(Object response, String cacheKey, ResponseListener responseListener) {
                    try {
                        hideLoadingAsync();
                        if (response instanceof MagicDoBean) {
                            MagicDoBean magicDoBean = (MagicDoBean) response;
                            // Success is the string "0". Any other code, including null, shows the
                            // server's text and fails.
                            if (!"0".equals(magicDoBean.code)) {
                                activity.showToast(magicDoBean.desc + "");
                                if (statusListener != null)
                                    statusListener.onFinished(false, "");
                                return;
                            }
                            if (magicDoBean.data.fetchTime > 0) {
                                // fetchTime is in seconds and may be fractional; for example, 12.5
                                // becomes 12500 ms.
                                long fetchTimeMillis = (long) (magicDoBean.data.fetchTime * 1000);
                                new CountDownTimer(fetchTimeMillis, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Elapsed milliseconds. With fetchTime 12 and 9000 ms
                                        // left, this gives 3000, shown as 3 of 12 with 9 seconds
                                        // left.
                                        int progress = (int) (fetchTimeMillis - millisUntilFinished);
                                        handler.post(()-> {
                                            if (progressDialog != null)
                                                progressDialog.setProgress(progress / 1000, (int) magicDoBean.data.fetchTime,
                                                    "制作中..." + millisUntilFinished / 1000);
                                        });
                                    }
                                    @Override
                                    public void onFinish() {
                                        // The first status request; MagicResultCallback handles
                                        // the answer and any further polls.
                                        pollResult(magicDoBean.data.jobId);
                                    }
                                }.start();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                activity.showToast("制作失败");
                                if (statusListener != null)
                                    statusListener.onFinished(false, "");
                            }
                        }
                    } catch (Exception e) {
                        Logger.logError(TAG, e);
                    }
                }
                @Override
                public void onResponse(Object result) {
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof ApiError) {
                        // Only an ApiError passes its message on; other errors fall back to
                        // handleFailure's default text.
                        postFailure(error.getMessage());
                    } else {
                        postFailure("");
                    }
                }
            }));
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    /**
     * Called from network callbacks and MagicResultCallback; the failure handling is always moved
     * to the main thread.
     */
    void postFailure(String msg) {
        MainHandler.getInstance().postOnMain(()-> handleFailure(msg));
    }

    /**
     * Reuses the progress dialog for the download percent. Success saves the file; failure
     * dismisses the dialog and reports onFinished(false, ...).
     */
    void downloadPreview(String url) {
        if (progressDialog == null) {
            progressDialog = KeyboardUtils.createProgressDialog(getActivity());
        }
        DownloadManager.downloadAutoName(url, FileUtil.getTmpDownloadDir(), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailure() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (statusListener != null) {
                    statusListener.onFinished(false, "下载失败");
                }
            }

            @Override
            public void onSuccess(String filePath) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                saveVideo(filePath);
            }

            @Override
            public void onProgress(float progress) {
                if (progressDialog != null) {
                    // progress is treated as a 0-100 percentage, so 42.7 is shown as 42 of 100.
                    progressDialog.setProgress((int) progress, 100, (int) progress + "/100");
                }
            }
        });
    }

    /**
     * Sends one status request per call; MagicResultCallback schedules the next call through
     * PollTimer. The dialog is recreated first because PollTimer writes to it without a null
     * check.
     */
    void pollResult(String jobId) {
        try {
            if (progressDialog == null) {
                progressDialog = KeyboardUtils.createProgressDialog(getActivity());
            }

            JFTBaseActivity activity = (JFTBaseActivity) getActivity();
            if (activity == null)
                return;
            // Turns off the request's own loading UI; the progress dialog shows progress instead.
            boolean showLoading = false;
            activity.activityHelper.requestMagicResult(jobId,
                    new RequestParams(false, showLoading, new MagicResultCallback(this, jobId)));
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity. Otherwise it dismisses the
     * dialog, shows msg or the default text, and always reports the fixed failure text to the
     * listener.
     */
    private void handleFailure(String msg) {
        JFTBaseActivity activity = (JFTBaseActivity) getActivity();
        if (activity == null)
            return;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        activity.showToast(StringUtils.firstNonEmpty(msg, "制作失败"));
        if (statusListener != null) {
            statusListener.onFinished(false, "制作失败");
        }
        hideLoadingAsync();
    }

    private void initProgressDialog() {
        progressDialog = KeyboardUtils.createProgressDialog(getActivity());
    }

    /**
     * Success end state: dismisses the dialog and reports onFinished(true, "").
     */
    private void onComplete() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (statusListener != null) {
            statusListener.onFinished(true,"");
        }
    }

    /**
     * 停止播放并显示“暂停”图标
     */
    private void pausePlayback() {
        // The flag stays false until the user taps, so lifecycle resumes do not restart playback.
        shouldPlay = false;
        mediaPlayer.pause();
        // The icon change is posted through the view so it runs on that view's UI thread.
        ivPause.post(this::showPauseIcon);
    }

    private void showPauseIcon() {
        ivPause.setVisibility(View.VISIBLE);
    }

    /**
     * 记录播放位置并暂停
     */
    public void pauseAndSavePosition() {
        try {
            if (mediaPlayer != null) {
                // shouldPlay is left as it is, so onResume can continue from here if the user had
                // not paused.
                savedPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                ivPause.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    /**
     * 释放音视频播放资源
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            // After release the field is null, so late callbacks bail out and onStart builds a
            // fresh player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void restartIfPrepared() {
        // Before preparation finishes, the prepared and seek callbacks start playback themselves.
        if (mediaPlayer != null && prepared)
            resumeIfReady();
    }

    public void resumeIfReady() {
        // Without a surface there is nothing to show; surfaceCreated followed by
        // seekToSavedPosition takes over once one exists.
        if (surfaceAttached)
            resumePlayback(savedPosition, previewUri);
    }

    /**
     * 调用播放器开始播放
     * @param position 播放位置
     * @param dataUri 视频源
     */
    private void resumePlayback(int position, Uri dataUri) {
        // Continues from the player's current position and hides the pause icon even if no player
        // exists.
        try {
            if (mediaPlayer != null)
                mediaPlayer.start();
            ivPause.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.logError(TAG, e);
        }
    }

    private void saveVideo(String saveFile) {
        MediaSaver.saveVideoAndPrompt(saveFile, getActivity());
        // Posted so onComplete runs on the main thread after the save call returns.
        MainHandler.getInstance().postOnMain(this::onComplete);
    }
}
