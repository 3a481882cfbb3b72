/*
 * A timeline host that is also told the current track type through setTrack.
 */
package timeline;

public interface TrackListener extends TimelineView {
    void setTrack(int trackType);
}
