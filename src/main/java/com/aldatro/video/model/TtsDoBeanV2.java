package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Speech synthesized by the server, as the URL of the audio file.
 */
public class TtsDoBeanV2 extends ApiResponse {

    public Data data;

    public static class Data {
        public String url;
    }
}
