package com.aldatro.video.model;

/**
 * config.json of a PAG effect: its length in seconds, whether it loops over the clip, and
 * whether its last frame stays once it ended.
 */
public class EffectConfigBean {
    public double duration;
    public boolean loop;
    public boolean stayLatestFrame;
}
