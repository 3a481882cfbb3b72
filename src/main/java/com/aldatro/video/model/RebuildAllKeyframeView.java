package com.aldatro.video.model;

/**
 * Asks the timeline to rebuild every keyframe marker.
 */
public class RebuildAllKeyframeView extends BaseEvent {
}
