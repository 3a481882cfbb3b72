package com.aldatro.video.ui.edit.view;

/**
 * Listener types of a clip's trim handles on the timeline (trim in: the left edge, trim out: the
 * right edge). Positions are in microseconds; fromUser / force is true while the finger drags.
 */
public final class TimelineSpanView {

    private TimelineSpanView() {
    }

    /** Trim-in listener of the editor: a touch on the handle is reported as onTrimTouched. */
    public interface OnTrimInChangeListener extends TrimInListener {
        void onTrimTouched();

        @Override
        default void onTrimStart() {
            onTrimTouched();
        }
    }

    /** Trim-out listener of the editor: a touch on the handle is reported as onTrimTouched. */
    public interface OnTrimOutChangeListener extends TrimOutListener {
        void onTrimTouched();

        @Override
        default void onTrimStart() {
            onTrimTouched();
        }
    }

    public interface TrimInListener {
        default void onTrimStart() {
        }

        void onTrimChanged(long position, boolean fromUser);

        default void onTrimFinished() {
        }
    }

    public interface TrimOutListener {
        default void onTrimStart() {
        }

        void onTrimChanged(long position, boolean fromUser);

        default void onTrimFinished() {
        }
    }
}
