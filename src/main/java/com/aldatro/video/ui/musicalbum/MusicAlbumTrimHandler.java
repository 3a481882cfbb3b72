/*
 * Lets the user trim the music of an album: a MusicTrimView edits the MusicConfig's trim range,
 * and a MediaPlayer plays the music. showEditView adds the trim view and prepares the player, and
 * each finished drag seeks and restarts playback through seekPlayback. release stops the player,
 * posts the base release to the main thread and tells the edit target through
 * PlayerListener.onPlayerRelease.
 */
package com.aldatro.video.ui.musicalbum;

import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;

import java.io.File;

import log.Logger;
import editor.EditorContext;
import util.MainHandler;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class MusicAlbumTrimHandler<T extends MusicAlbumTrimHandler.PlayerListener> extends TimelineEditHandler<T> {
    private FrameLayout container;
    /**
     * preparePlayer releases this instance before it creates a new one.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * Records whether start was last requested; pausePlayback and syncPlayback read this flag
     * instead of asking the player.
     */
    private boolean playing = false;
    public MusicAlbumActivity.MusicConfig musicAsset;

    public MusicAlbumTrimHandler(EditorContext context, RelativeLayout layout, MusicAlbumActivity.MusicConfig musicAsset, TimelinePresenter<T> presenter) {
        super(context, layout, presenter);
        this.musicAsset = musicAsset;
    }

    private void preparePlayer() {
        try {
            String path = musicAsset.compositionUri;
            File file = new File(path);
            if (player != null) {
                player.release();
                player = null;
            }
            player = new MediaPlayer();
            // A path that names an existing file is passed as a file path; any other string goes
            // to setDataSource unchanged.
            if (file.exists()) {
                player.setDataSource(file.getPath());
            } else {
                player.setDataSource(path);
            }
            // prepare() blocks until the source is ready, so the player can be started as soon as
            // this method returns.
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    long startMs = musicAsset.getStartMs();
                    seekPlayback((int) (startMs / 1000));
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                }
            });

        } catch (Exception e) {
            // Errors are logged. The unprepared player is then released.
            Logger.error(logTag, e);
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Wraps super.release so that the base release can be posted to the main thread as a method
     * reference.
     */
    private void releaseBase() {
        super.release();
    }

    private void pausePlayback() {
        if (!playing) return;
        playing = false;
        player.pause();
    }

    private void syncPlayback() {
        if (player != null) {
            if (playing) player.start();
            else player.pause();
        }
    }

    /**
     * Pauses, seeks, then sets playing and starts again, so each seek leaves the player running.
     * It does nothing when there is no player, for example after a failed prepare or after
     * release.
     */
    private void seekPlayback(int pos) {
        if (player == null) return;
        pausePlayback();
        player.seekTo(pos);
        playing = true;
        syncPlayback();
    }

    @Override
    public void release() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // The base cleanup runs later on the main thread; the player has already been released by
        // then.
        MainHandler.getInstance().postOnMain(this::releaseBase);
        // editTarget is cast to PlayerListener, so the edit target must implement that interface.
        if (editTarget != null)
            ((PlayerListener) editTarget).onPlayerRelease();
    }

    @Override
    public void showEditView(SelectedAsset selectAsset) {
        super.showEditView(selectAsset);
        container = contentView.findViewById(R.id.fl_container);
        preparePlayer();
        MusicTrimView trimView = new MusicTrimView(getActivity());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the trim view fills the width, takes its
        // own height and is centred vertically.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        layoutParams.gravity= Gravity.CENTER_VERTICAL;
        container.addView(trimView,layoutParams);
        trimView.setMusicContext(musicAsset);
        trimView.setChangedCallback(new MusicTrimView.ChangedCallback() {
            @Override
            public void onChanged() {
                long startMs = musicAsset.getStartMs();
                seekPlayback((int) (startMs / 1000));
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_album_trim_layout;
    }

    public interface PlayerListener extends EditorListener {
        void onPlayerRelease();
    }
}
