package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * A video script written by the server for a question; data.text is the answer.
 */
public class VideoScriptBean extends ApiResponse {

    public Data data;

    public static class Data {
        public String text;
    }
}
