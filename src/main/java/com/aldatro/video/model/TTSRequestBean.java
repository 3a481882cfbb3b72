package com.aldatro.video.model;

/**
 * One text of a speech synthesis request: the voice id, the text (SSML pauses allowed) and the
 * speech speed (1.0 is normal).
 */
public class TTSRequestBean {
    public String voice;
    public String text;
    public float speed;

    public TTSRequestBean(String voice, String text, float speed) {
        this.voice = voice;
        this.text = text;
        this.speed = speed;
    }
}
