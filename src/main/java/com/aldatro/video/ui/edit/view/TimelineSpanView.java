package com.aldatro.video.ui.edit.view;

/**
 * Listener types of a clip's trim handles on the timeline (trim in: the left edge, trim out: the
 * right edge). Positions are in microseconds; fromUser / force is true while the finger drags.
 */
public final class TimelineSpanView {

    private TimelineSpanView() {
    }

    public interface OnTrimInChangeListener {
        void onTrimChanged(long trimIn, boolean force);

        void onTrimTouched();
    }

    public interface OnTrimOutChangeListener {
        void onTrimChanged(long trimOut, boolean force);

        void onTrimTouched();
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
