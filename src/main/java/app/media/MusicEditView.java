/*
 * View contract; the presenter forwards record-state ints to onVolumeSeek.
 */
package app.media;

import timeline.TimelineView;

public interface MusicEditView extends TimelineView {
    void onVolumeSeek(int volume);
}
