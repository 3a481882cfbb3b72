/*
 * Declares a final EditorListener implementation with no members of its own.
 */
package app.editor.handlers;

import timeline.EditorListener;

public final class EmptyBlendCallback implements EditorListener {

}
