/*
 * A lazily created singleton that owns at most one MediaPlayer. release stops and frees it.
 */
package app.editor2;

import android.media.MediaPlayer;

public class MediaPlayerHolder {
    private static MediaPlayerHolder instance;
    private MediaPlayer player;

    private MediaPlayerHolder() {
    }

    public static MediaPlayerHolder getInstance() {
        if (instance == null) {
            synchronized (MediaPlayerHolder.class) {
                if (instance == null) {
                    instance = new MediaPlayerHolder();
                }
            }
        }
        return instance;
    }

    public void release() {
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the reference turns any later release into a no-op instead of acting on a
            // freed player.
            player = null;
        }
    }
}
