/*
 * Abstract presenter over a model of type T; subclasses supply the container, model and editor
 * layout, and implement refresh and seekTo.
 */
package timeline;

import android.view.ViewGroup;

import com.aldatro.video.ui.edit.view.TimelineEditorLayout;

public abstract class TimelinePresenter<T> {
    public abstract ViewGroup getContainer();

    public abstract T getModel();

    public abstract void refresh();

    public abstract TimelineEditorLayout getLayout();

    public abstract void seekTo(long time, boolean force);
}
