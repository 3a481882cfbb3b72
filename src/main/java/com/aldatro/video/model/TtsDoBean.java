package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Speech synthesized by the server, with the encoded audio in data.rawData.
 */
public class TtsDoBean extends ApiResponse {

    public Data data;

    public static class Data {
        public String rawData;
    }
}
