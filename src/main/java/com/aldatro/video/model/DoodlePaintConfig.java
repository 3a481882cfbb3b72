package com.aldatro.video.model;

import java.util.List;

/**
 * config.json of a doodle brush: its material images, spacing offset and drawing order.
 */
public class DoodlePaintConfig {
    public List<String> materials;
    public float offset;
    public int order;
}
