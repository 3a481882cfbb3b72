package com.aldatro.video.model;

/**
 * Posted when the edit history changed: whether an undo (previous) and a redo (next) step exist.
 */
public class ResetViewRefreshEvent extends BaseEvent {
    private final boolean hasPre;
    private final boolean hasNext;

    public ResetViewRefreshEvent(boolean hasPre, boolean hasNext) {
        this.hasPre = hasPre;
        this.hasNext = hasNext;
    }

    public boolean isHasPre() {
        return hasPre;
    }

    public boolean isHasNext() {
        return hasNext;
    }
}
