/*
 * Shows a full-width dialog at the bottom of the screen that loops a preview of one text-video
 * template and lets the user download it as a style. onStart creates a MediaPlayer and registers a
 * surface callback. When the surface exists, that callback points the player at the cache's proxy
 * URL for the item's preview, prepares it asynchronously and starts it if playback is wanted. Taps
 * on the preview flip playRequested, which the prepared callback and onResume also read, and
 * onPause pauses the player. The download button downloads and unzips the template, passes the
 * unpacked folder to the select listener and dismisses the dialog.
 */
package com.aldatro.video.ui.TextVideo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.activity.BaseAbstractActivity;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.TextVideo;

import download.DownloadManager;

import app.file.FileUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import util.HashUtils;
import util.MainHandler;

import dialog.ProgressDialog;

import log.Logger;

import util2.StringUtils;

@SuppressLint("NonConstantResourceId")
public class TextVideoPreviewDialog extends DialogFragment implements View.OnClickListener {
    private Unbinder unbinder;
    private static final String TAG = TextVideoPreviewDialog.class.getSimpleName();
    /**
     * ButterKnife fills the six view fields below in onCreateView, and unbind in onDestroy sets
     * them back to null, which is why delayed callbacks check them for null.
     */
    @BindView(R.id.iv_ok)
    ImageView ivOk;
    @BindView(R.id.rl_preview)
    RelativeLayout rlPreview;
    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.avLoading)
    LinearLayout avLoading;
    @BindView(R.id.iv_pause)
    ImageView ivPause;
    @BindView(R.id.btn_download)
    Button btnDownload;
    /**
     * Parsed from the item's preview string in onStart; it stays null when the dialog has no item.
     */
    private Uri previewUri;
    private TextVideo.Item videoItem;
    /**
     * Playback position in milliseconds, taken by pausePlayback just before pausing; it starts at
     * 0.
     */
    private int pausePosition = 0;

    private MediaPlayer mediaPlayer;
    /**
     * True from setupSurface until the surface is destroyed or setting the data source throws.
     * onStart reads it to avoid registering the surface again, and resumePlayback reads it to
     * start only while a surface is held.
     */
    private boolean surfaceAttached = false;
    private SurfaceHolder surfaceHolder;
    /**
     * The user's wish to play, flipped by each tap on the preview; it decides whether the prepared
     * player starts by itself and whether onResume restarts it.
     */
    private boolean playRequested = true;
    /**
     * Read by showError, which dismisses it when it is non-null.
     */
    private ProgressDialog downloadTask = null;

    public interface OnSelectListener {
        void onSelected(String path);
    }

    private OnSelectListener selectListener;

    /**
     * The listener receives the folder the template was unpacked into, once a download succeeds.
     */
    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public TextVideoPreviewDialog() {
        super();
    }

    /**
     * A dialog made through the no-argument constructor has no item, so surfaceCreated returns
     * before setting a source and the download button does nothing.
     */
    public TextVideoPreviewDialog(TextVideo.Item item) {
        super();
        videoItem = item;
    }

    /**
     * Returns at once when the fragment is already added; otherwise it adds the dialog by hand
     * instead of calling show(). Any exception, such as a missing field, is logged and the dialog
     * is not shown.
     */
    public void showSafely(FragmentManager fragmentManager, String tag) {
        try {
            if (isAdded()) {
                return;
            }
            // 强制清除状态，确保可以重新显示
            Field dismissField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissField.setAccessible(true);
            dismissField.set(this, false);

            // Setting mDismissed to false and mShownByMe to true mirrors the two flags that
            // DialogFragment.show() sets itself before adding the fragment.
            Field shownField = DialogFragment.class.getDeclaredField("mShownByMe");
            shownField.setAccessible(true);
            shownField.set(this, true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            // Unlike commit, this does not throw once the host's state has been saved, but the
            // addition can then be lost when that state is restored.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAttached = true;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            // Uses the holder saved by setupSurface; a second call further down sets the display
            // again from the surface view.
            mediaPlayer.setDisplay(surfaceHolder);
            try {
                // reset returns the player to its idle state, so setDataSource is legal again each
                // time the surface is recreated after surfaceDestroyed stopped the player.
                mediaPlayer.reset();
                if (videoItem == null) {
                    return;
                }
                // The player reads the preview through the URL that the application's cache
                // returns for the item's preview address.
                String outVideo = JFTBaseApplication.getCache(getActivity()).getProxyUrl(videoItem.preview);
                mediaPlayer.setDataSource(getActivity(), Uri.parse(outVideo));
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                mediaPlayer.setDisplay(surfaceView.getHolder());
                mediaPlayer.setLooping(true);
                // prepareAsync returns at once, and onPrepared runs later, when the source is
                // ready.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(mediaPlayer -> onPrepared(mediaPlayer));
                mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> onPlaybackError(mediaPlayer, what, extra));
            } catch (IOException e) {
                // Clearing the flag makes the next onStart run setupSurface again.
                surfaceAttached = false;
                Logger.error(TAG, e);
            }
        }

        // Returning false makes MediaPlayer fall back to its completion listener, and none is set
        // here.
        private boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int extra) {
            return false;
        }

        // Works on the field, not the argument, and returns when releasePlayer has already cleared
        // it.
        private void onPrepared(MediaPlayer player) {
            if (mediaPlayer == null) {
                return;
            }
            if (playRequested) {
                mediaPlayer.start();
            }
            // The loading view stays visible until 100 ms after preparation, then the surface
            // background turns transparent on the main thread.
            MainHandler.getInstance().postOnMainDelayed(() -> hideLoadingAndShowSurface(), 100);
        }

        private void hideLoadingAndShowSurface() {
            // The views can be null here when the dialog was unbound before the delayed task ran.
            if (avLoading != null) {
                avLoading.setVisibility(View.GONE);
            }

            if (surfaceView != null) {
                surfaceView.setBackgroundColor(Color.parseColor("#00000000"));
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            surfaceAttached = false;
            if (mediaPlayer != null) {
                // A stopped player cannot start again without reset and prepare, which
                // surfaceCreated performs when a new surface arrives.
                mediaPlayer.stop();
            }
        }
    };


    /**
     * Sets surfaceAttached before the callback fires, so a second onStart does not come back here.
     * Removing the callback before adding it keeps it registered only once. The loading view shows
     * until onPrepared hides it.
     */
    private void setupSurface() {
        surfaceAttached = true;
        avLoading.setVisibility(View.VISIBLE);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder.addCallback(surfaceCallback);
    }

    private void postErrorOnUiThread(final String message) {
        // Used by the download failure callback, so that showError changes views through a
        // MainHandler post instead of on the calling thread.
        MainHandler.getInstance().postOnMain(() -> showError(message));
    }

    private void startDownload(@NonNull TextVideo.Item item) {
        // The button stays disabled during the download and is enabled again only by onSuccess or
        // showError.
        btnDownload.setEnabled(false);
        btnDownload.setBackgroundResource(R.drawable.audio_downloading);
        String dir = FileUtil.getTextVideoDir();
        // The template is unzipped into the text-video folder, under a name hashed from the item
        // id; onSuccess receives the resulting folder path.
        DownloadManager.downloadAndUnzip(item.url, dir, HashUtils.hash(item.id), new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onFailure() {
                postErrorOnUiThread("下载失败");
            }

            @Override
            public void onSuccess(String destDirPath) {
                btnDownload.setEnabled(true);
                btnDownload.setText("选择此样式");
                btnDownload.setBackgroundResource(R.drawable.select_video_clip_output);
                if (selectListener != null) {
                    selectListener.onSelected(destDirPath);
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onProgress(float progress) {
                // Rounds to a whole number and appends a percent sign, so a progress of 42.6 shows
                // as "43%".
                btnDownload.setText(String.format(Locale.getDefault(), "%.0f%%", progress));
            }
        });
    }

    private void bindClickListeners(View view) {
        ivOk.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        rlPreview.setOnClickListener(this);
    }

    /**
     * Sets the button back to its ready state while the views are bound. It then shows the message
     * as a toast, or the fixed failure text when the message is empty.
     */
    private void showError(String error) {
        if (btnDownload != null) {
            btnDownload.setEnabled(true);
            btnDownload.setText("选择此样式");
            btnDownload.setBackgroundResource(R.drawable.select_video_clip_output);
        }
        // A detached dialog has no activity; the method then returns after the button reset and
        // shows no toast.
        BaseAbstractActivity activity = (JFTBaseActivity) getActivity();
        if (activity == null) {
            return;
        }
        if (downloadTask != null) {
            downloadTask.dismiss();
        }
        activity.showToast(StringUtils.firstNonEmpty(error, "下载失败"));
    }

    /**
     * Fires when the player learns or changes the video dimensions; the surface is then resized to
     * match.
     */
    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        adjustSurfaceSize();
    }

    /**
     * Starts the player if one exists and hides the pause icon in either case; exceptions from a
     * player in the wrong state are logged.
     */
    private void startPlayback(int position, Uri audioUri) {
        try {
            if (mediaPlayer != null)
                mediaPlayer.start();
            ivPause.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Cancels by the item's download URL; onDestroy calls this whether or not a download is
     * running.
     */
    public void cancelDownload() {
        if (videoItem != null) {
            DownloadManager.cancelDownload(videoItem.url);
        }
    }

    /**
     * Scales the video to fit inside the surface view's current size, keeping its aspect ratio.
     * For a 1080x1920 video in a 540x600 view, the ratios are 2 and 3.2; the larger one is used,
     * giving a 338x600 view. Any exception is logged and the layout is left unchanged.
     */
    public void adjustSurfaceSize() {
        try {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            float videoRatio;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoRatio = Math.max((float) videoWidth / (float) surfaceView.getWidth(), (float) videoHeight / (float) surfaceView.getHeight());
            } else {
                videoRatio = Math.max((float) videoWidth / (float) surfaceView.getWidth(), (float) videoHeight / (float) surfaceView.getHeight());
            }
            int scaledWidth = (int) Math.ceil((float) videoWidth / videoRatio);
            int scaledHeight = (int) Math.ceil((float) videoHeight / videoRatio);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
            // The new size replaces the surface view's layout parameters and keeps it centred in
            // its parent.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The position is taken before pausing so that it reflects where the video stopped; the pause
     * icon then shows.
     */
    public void pausePlayback() {
        try {
            if (mediaPlayer != null) {
                pausePosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                ivPause.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Stops and releases the player, then clears the field so every later null check skips it.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Does nothing until a surface has been set up, so resuming before the first surface cannot
     * start the player.
     */
    public void resumePlayback() {
        if (surfaceAttached) {
            startPlayback(pausePosition, previewUri);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_download:
                if (videoItem != null) {
                    startDownload(videoItem);
                }
                break;
            case R.id.rl_preview:
                if (mediaPlayer != null) {
                    playRequested = !playRequested;
                    // After the flip, a playing video or a cleared wish pauses, and anything else
                    // starts. A playing video with the wish set flips to false and pauses; a
                    // paused one with the wish cleared flips to true and starts.
                    if (mediaPlayer.isPlaying() || !playRequested) {
                        mediaPlayer.pause();
                        ivPause.setVisibility(View.VISIBLE);
                    } else {
                        mediaPlayer.start();
                        ivPause.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.iv_ok:
                dismissAllowingStateLoss();
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a bottom-anchored dialog as wide as the screen, without a title bar, that ignores
        // touches outside it.
        Dialog bottomDialog = new Dialog(getActivity(), R.style.BottomDialog);
        bottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.text_video_preview_layout, null);
        bottomDialog.setContentView(contentView);
        bottomDialog.setCanceledOnTouchOutside(false);
        Window window = bottomDialog.getWindow();
        window.setWindowAnimations(R.style.animate_dialog);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        return bottomDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout and binds the views through ButterKnife; the click listeners need
        // those bound fields.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.text_video_preview_layout, null);
        unbinder = ButterKnife.bind(this, view);
        bindClickListeners(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelDownload does nothing when the dialog was built without an item.
        unbinder.unbind();
        releasePlayer();
        cancelDownload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also shows the pause icon; playRequested is left unchanged, so onResume restarts
        // only if the user had not paused.
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playRequested) {
            resumePlayback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Creates a player when none exists, and the surface callback uses whichever instance is
            // current.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // Sets the audio stream and the size listener each time the dialog starts, on either a
            // new player or an existing one.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnVideoSizeChangedListener((mediaPlayer, width, height) ->
                    onVideoSizeChanged(mediaPlayer, width, height));

            if (videoItem != null) {
                previewUri = Uri.parse(videoItem.preview);
            }
            // The surface is set up only once while it stays attached; after surfaceDestroyed or a
            // failed source, the next start registers it again.
            if (!surfaceAttached) {
                setupSurface();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
