package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * State of a face-magic job: the video URL once done, else the seconds to wait before the next
 * poll.
 */
public class MagicResultBean extends ApiResponse {

    public Data data;

    public static class Data {
        public float nextTime;
        public String videoUrl;
    }
}
