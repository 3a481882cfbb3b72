package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * Phone number bound to the user by a one-click login token.
 */
public class GetUserPhoneByTokenResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public String phone;
    }
}
