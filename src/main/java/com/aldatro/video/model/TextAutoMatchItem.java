package com.aldatro.video.model;

/**
 * One text sent to the server to find a matching picture or video: the text entity's id and its
 * text.
 */
public class TextAutoMatchItem {
    public String id;
    public String text;

    public TextAutoMatchItem(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
