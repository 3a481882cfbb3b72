package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Lyrics formatted by the server; data.text holds the lyrics text.
 */
public class FormatLrcBean extends ApiResponse {

    public Data data;

    public static class Data {
        public String text;
    }
}
