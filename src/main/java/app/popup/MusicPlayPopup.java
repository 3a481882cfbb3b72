/*
 * Plays one audio file or URL in a popup with a play/pause toggle, a draggable seek bar, an
 * elapsed-time label and an optional share button. preparePlayback (or play) builds a fresh
 * MediaPlayer. A play tap starts it and launches playbackLoop on a background thread, which keeps
 * posting progressUpdater to the main thread while isPlaying is true. Dragging the seek bar pauses
 * and seeks. dismiss releases the player, so play must be called again before the popup is reused.
 * isPlaying is the shared flag read by the click handler, the seek handler and the background
 * loop.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;

import java.io.File;

import log.Logger;
import util.MainHandler;
import util.TimeFormatUtils;

public class MusicPlayPopup extends BasePopup {
    private SeekBar seekBar;
    private ImageView playButton;
    private TextView timeText;
    private TextView nameText;
    private View shareLayout;

    private ShareListener shareListener;

    /**
     * Replaced on each preparePlayback call and set to null by releasePlayer.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Read by playbackLoop on a background thread; setting it to false is what ends that loop.
     */
    private boolean isPlaying = false;

    public MusicPlayPopup(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_play_music;
    }

    @Override
    protected void onViewReady() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from progressUpdater arrive with fromUser false and are
                // ignored here, so only real drags pause and seek.
                if (!fromUser) {
                    return;
                }
                if (mediaPlayer != null) {
                    // A drag leaves playback paused at the new position, and the user must tap
                    // play to resume. Progress is in milliseconds because the bar's max comes from
                    // getDuration.
                    isPlaying = false;
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.icon_video_play);
                    timeText.setText(TimeFormatUtils.formatMinutesSeconds(Long.valueOf(progress)));
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void showAtBottom(int y) {
        super.showAtBottom(y);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // State is reset after the base dismissal. releasePlayer nulls the player, so a later play
        // tap only flips the icon until play or preparePlayback runs again.
        isPlaying = false;
        playButton.setImageResource(R.drawable.icon_video_play);
        releasePlayer();
    }

    @Override
    protected void bindListeners() {
        playButton.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
    }

    @Override
    protected void findViews(View view) {
        seekBar = view.findViewById(R.id.seekbar);
        playButton = view.findViewById(R.id.iv_play);
        timeText = view.findViewById(R.id.tv_time);
        nameText = view.findViewById(R.id.tv_name);
        shareLayout = view.findViewById(R.id.ll_share);
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first. The body is wrapped so that a failing player call is logged
        // instead of propagating.
        super.onClick(v);
        try {
            if (v.getId() == R.id.iv_play) {
                // The flag is flipped first so the icon and the action below both follow the new
                // state: true starts playback and the progress loop, false pauses, and that also
                // ends the loop.
                isPlaying = !isPlaying;
                playButton.setImageResource(isPlaying ? R.drawable.icon_video_pause : R.drawable.icon_video_play);

                if (mediaPlayer != null) {
                    if (isPlaying) {
                        mediaPlayer.start();
                        MainHandler.getInstance().runInBackground(playbackLoop);
                    } else {
                        mediaPlayer.pause();
                    }
                }
            } else if (v.getId() == R.id.ll_share) {
                if (shareListener != null) {
                    // Sharing pauses playback and resets the icon before handing control to the
                    // listener; without a listener the tap does nothing.
                    isPlaying = false;
                    playButton.setImageResource(R.drawable.icon_video_play);
                    mediaPlayer.pause();
                    shareListener.onShare();
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @SuppressLint("SetTextI18n")
    public void play(String url, String name) {
        // Passes true as isListener, which makes the player loop and keeps the completion handler
        // from dismissing the popup.
        preparePlayback(url, name, true);
    }

    @SuppressLint("SetTextI18n")
    public void preparePlayback(String url, String name, boolean isListener) {
        try {
            if (nameText != null) {
                // Concatenating with "" turns a null name into the text "null" rather than passing
                // null to setText.
                nameText.setText("" + name);
            }
            // A path that exists locally is used as a file; anything else, such as a network URL,
            // is passed to setDataSource unchanged.
            File file = new File(url);
            if (mediaPlayer != null) {
                // Releases the previous player before creating a new one, so repeated calls don't
                // keep old players alive.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            if (file.exists()) {
                mediaPlayer.setDataSource(file.getPath());
            } else {
                mediaPlayer.setDataSource(url);
            }
            mediaPlayer.setLooping(isListener);
            // prepare() is synchronous, so the player is ready when it returns. Failures here or
            // in setDataSource land in the catch and are only logged.
            mediaPlayer.prepare();
            // When invoked, this sizes the seek bar to the duration in milliseconds and simulates
            // a play tap, which starts playback through onClick.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    seekBar.setMax(mp.getDuration());
                    playButton.performClick();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Only a non-looping player closes the popup at the end of the track.
                    if (!isListener) {
                        dismiss();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    public void releasePlayer() {
        // Pending progress updates are removed first so none runs after the player is released.
        MainHandler.getInstance().removeCallbacks(progressUpdater);
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            // Nulling the field makes the guarded calls elsewhere skip the released player and
            // lets a second releasePlayer call return quietly.
            this.mediaPlayer = null;
        }
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
        // The share area is revealed only when a listener is supplied; if the views are not yet
        // found, visibility is left unchanged.
        if (shareLayout != null) {
            shareLayout.setVisibility(View.VISIBLE);
        }
    }

    // Re-posts the progress update to the main thread every 10 ms while playing
    private Runnable playbackLoop = new Runnable() {
        public void run() {
            while (isPlaying) {
                try {
                    Thread.sleep(10L);
                    // Removing before posting keeps at most one progressUpdater queued, even if
                    // the main thread falls behind the 10 ms cadence.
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
                // The flag check stops updates as soon as playback is paused or the player is
                // released.
                if (isPlaying && mediaPlayer != null) {
                    final int position = mediaPlayer.getCurrentPosition();
                    int duration = mediaPlayer.getDuration();

                    // These setProgress calls report fromUser false, so they do not trigger the
                    // pause-and-seek handler above.
                    seekBar.setMax(duration);
                    seekBar.setProgress(position);
                    if (timeText != null) {
                        // The label update is posted again to the view's queue; position is final
                        // so that runnable can capture it.
                        timeText.post(new Runnable() {
                            public void run() {
                                timeText.setText(TimeFormatUtils.formatMinutesSeconds(Long.valueOf(position)));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Logger.error(tag, e);
            }
        }
    };

    public interface ShareListener {
        void onShare();
    }
}
