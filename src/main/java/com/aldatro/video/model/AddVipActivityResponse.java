package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Answer to joining the VIP activity; data.message is the thank-you text to show.
 */
public class AddVipActivityResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public String message;
    }
}
