package timeline;

/**
 * The type of the object a handler's presenter hands back as its model (getModel): the host that
 * a handler reports to. It has no members of its own; each handler declares a sub-interface with
 * the callbacks it makes, and hosts that need none pass an empty implementation.
 */
public interface EditorListener {
}
