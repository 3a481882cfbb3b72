/*
 * Previews a local audio file while the user picks a start point and a volume, then reports both
 * through PlaybackListener when OK is tapped. preparePlayback builds a fresh MediaPlayer at half
 * volume. The start slider seeks and restarts playback on release and records startTime; the
 * volume slider applies the volume live and records it. The fields startTime and volume carry the
 * choices from the slider callbacks to the OK handler. dismiss releases the player, so
 * preparePlayback must run again before reuse.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.widget.BubbleSeekBar;

import java.io.File;

import log.Logger;
import util.MainHandler;
import util.TimeFormatUtils;

public class MusicSetPopup extends BasePopup {
    private ImageView okButton;
    private TextView inPointText;
    private TextView volumeText;
    private BubbleSeekBar startSeekBar;
    private BubbleSeekBar volumeSeekBar;

    /**
     * Replaced on each preparePlayback call and set to null by releasePlayer.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean isPlaying = false;
    /**
     * Written by the start slider as progressFloat multiplied by 1000.
     */
    private long startTime;
    /**
     * Integer progress of the volume slider, reported unchanged on OK.
     */
    private int volume;

    public interface PlaybackListener {
        void onPlaybackConfirmed(long startTime, int volume);
    }

    /**
     * Set through setListener; while it is null, OK only dismisses.
     */
    private PlaybackListener listener;

    public MusicSetPopup(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_play_music_set;
    }

    @Override
    protected void onViewReady() {
        startSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressReleased(bubbleSeekBar, progress, progressFloat);

                if (mediaPlayer != null) {
                    // On release the player seeks to the slider value and resumes at once, so the
                    // preview plays from the chosen point.
                    isPlaying = false;
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(progress);
                    mediaPlayer.start();
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                inPointText.setText(TimeFormatUtils.formatMinutesSeconds(Long.valueOf((long) progressFloat)));
                // Example: progressFloat 12.5 gives the label for 12 and stores startTime 12500.
                // The label truncates, but startTime keeps the fraction.
                startTime = (long) (progressFloat * 1000);
            }
        });

        volumeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                volumeText.setText("" + progress);
                // The listener gets the integer progress while the player gets the float scaled by
                // 100. Progress 50 gives a gain of 0.5 on both channels; 100 gives full volume.
                volume = progress;

                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(progressFloat / 100f, progressFloat / 100f);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isPlaying = false;
        releasePlayer();
    }

    @Override
    protected void bindListeners() {
        okButton.setOnClickListener(this);
    }

    @Override
    protected void findViews(View view) {
        okButton = view.findViewById(R.id.iv_ok);
        inPointText = view.findViewById(R.id.tv_in_point);
        volumeText = view.findViewById(R.id.tv_volume_size);
        startSeekBar = view.findViewById(R.id.startBubbleSeekBar);
        volumeSeekBar = view.findViewById(R.id.volumeBubbleSeekBar);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.iv_ok) {
            // Dismissal releases the player first, but startTime and volume are plain fields, so
            // the values passed to the listener survive it.
            dismiss();
            if (listener != null) {
                listener.onPlaybackConfirmed(startTime, volume);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void play(String url, String name) {
        // Passes false for looping, so the preview plays once; the completion handler does
        // nothing.
        preparePlayback(url, name, false);
    }

    @SuppressLint("SetTextI18n")
    public void preparePlayback(String url, String name, boolean isListener) {
        try {
            File file = new File(url);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            // Every preview starts at half gain, and the volume slider is moved to 50 to match the
            // 0.5 set here.
            mediaPlayer.setVolume(0.5f, 0.5f);
            volumeSeekBar.setProgress(50.0f);
            // Unlike MusicPlayPopup, there is no URL fallback. A failure in setDataSource or
            // prepare goes to the catch and is only logged.
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.setLooping(isListener);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // When invoked, this sizes the start slider to the duration and starts the
                    // preview immediately.
                    startSeekBar.setMax(mp.getDuration());
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    public void releasePlayer() {
        // Clears any queued progress update before stopping, then nulls the field so later guarded
        // calls skip it.
        MainHandler.getInstance().removeCallbacks(progressUpdater);
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    // Re-posts the progress update to the main thread every 10 ms while playing
    private Runnable playbackLoop = new Runnable() {
        public void run() {
            while (isPlaying) {
                try {
                    Thread.sleep(10L);
                    // Remove-then-post keeps at most one progressUpdater queued on the main
                    // thread.
                    MainHandler.getInstance().removeCallbacks(progressUpdater);
                    MainHandler.getInstance().postOnMain(progressUpdater);
                } catch (InterruptedException e) {
                    Logger.error(tag, e);
                }
            }
        }
    };
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            try {
                // Acts only while isPlaying is true and a player exists; it moves the start slider
                // to the current playback position.
                if (isPlaying && mediaPlayer != null) {
                    final int position = mediaPlayer.getCurrentPosition();
                    int duration = mediaPlayer.getDuration();

                    startSeekBar.setMax(duration);
                    startSeekBar.setProgress(position);
                }
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        }
    };
}
