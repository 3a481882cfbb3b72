// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets; currentImage draws the layers' images and texts.
// The view keeps its composition and plays it on a clock; it shows nothing on screen.
package org.libpag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The view has no onDraw override, so the clock only moves progress and notifies listeners, while
 * libpag's view renders each frame as it plays.
 */
public class PAGImageView extends View {
    private final List<PAGImageViewListener> listeners = new ArrayList<>();
    private PAGComposition composition;
    private String path;
    private int scaleMode = PAGScaleMode.LetterBox;
    private final PAGPlayback playback = new PAGPlayback(new PAGPlayback.Listener() {
        public long duration() {
            return composition == null ? 0 : composition.duration();
        }

        public void onStart() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(PAGImageView.this);
        }

        public void onUpdate() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationUpdate(PAGImageView.this);
        }

        public void onRepeat() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationRepeat(PAGImageView.this);
        }

        public void onEnd() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(PAGImageView.this);
        }

        public void onCancel() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(PAGImageView.this);
        }
    });

    public PAGImageView(Context context) {
        super(context);
    }

    public PAGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getPath() {
        return path;
    }

    public boolean setPath(String path) {
        this.path = path;
        composition = PAGFile.Load(path);
        return composition != null;
    }

    public PAGComposition getComposition() {
        return composition;
    }

    public void setComposition(PAGComposition composition) {
        this.composition = composition;
    }

    public int scaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public int repeatCount() {
        return playback.repeatCount;
    }

    public void setRepeatCount(int count) {
        playback.repeatCount = Math.max(0, count);
    }

    public void play() {
        playback.play();
    }

    public boolean isPlaying() {
        return playback.isPlaying();
    }

    public void pause() {
        playback.pause();
    }

    /** The composition drawn on a bitmap of its size; with none, a blank image of the view's size. */
    public Bitmap currentImage() {
        if (composition == null) {
            return getWidth() > 0 && getHeight() > 0 ? Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888) : null;
        }
        Bitmap image = Bitmap.createBitmap(composition.width(), composition.height(), Bitmap.Config.ARGB_8888);
        composition.draw(new Canvas(image));
        return image;
    }

    public void addListener(PAGImageViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PAGImageViewListener listener) {
        listeners.remove(listener);
    }

    public interface PAGImageViewListener {
        void onAnimationStart(PAGImageView view);

        void onAnimationEnd(PAGImageView view);

        void onAnimationCancel(PAGImageView view);

        void onAnimationRepeat(PAGImageView view);

        void onAnimationUpdate(PAGImageView view);
    }
}
