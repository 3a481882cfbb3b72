/*
 * Response describing a server job: task and job ids, status, a loop interval in seconds, an
 * estimated time and a list of timed text segments.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class AutoRegBean extends ApiResponse {

    public Data data;

    @Override
    public String toString() {
        return "AutoRegBean{" +
                "data=" + data +
                '}';
    }

    public static class Data {

        public int loopSeconds;
        public long estimatedTime;// 估计用时
        public long taskId;
        public String jobId;
        public int status;
        public List<TextBean> text;

        /**
         * Prints only text, loopSeconds and taskId; jobId, status and estimatedTime are left out.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "text=" + text +
                    ", loopSeconds=" + loopSeconds +
                    ", taskId=" + taskId +
                    '}';
        }
    }

    public static class TextBean {

        /**
         * Each segment pairs its text with a start time and an end time held as doubles.
         */
        public double startTime;
        public double endTime;
        public String text;

        @Override
        public String toString() {
            return "TextBean{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
