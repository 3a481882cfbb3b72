package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Auth info handed to the one-click login SDK.
 */
public class GetUserTokenInfoResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public String info;
    }
}
