/*
 * Adapts an EditorTimelinePresenter to EditorListener through the public final delegate field.
 */
package app.editor.preview;

import timeline.EditorListener;

public final class EditorCallbackWrapper implements EditorListener {
    public final EditorTimelinePresenter delegate;

    public EditorCallbackWrapper(EditorTimelinePresenter delegate) {
        this.delegate = delegate;
    }
}
