package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Tells whether the user may join the current VIP activity, and the activity's title.
 */
public class CanParticipateActivityResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public boolean result;
        public String title;
    }
}
