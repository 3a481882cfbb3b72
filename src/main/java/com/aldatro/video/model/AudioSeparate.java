package com.aldatro.video.model;

import app.model.ApiResponse;

/**
 * State of a vocal separation job: its id, whether it still runs or succeeded, and the URLs of
 * the accompaniment (backAudio) and the voice (voiceAudio).
 */
public class AudioSeparate extends ApiResponse {

    public Data data;

    public static class Data {
        public String jobId;
        public boolean running;
        public boolean successful;
        public String backAudio;
        public String voiceAudio;
    }
}
