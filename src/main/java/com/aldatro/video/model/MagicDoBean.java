/*
 * Response model whose data holds a job id string and a fetchTime double.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class MagicDoBean extends ApiResponse {


    public Data data;

    public class Data {
        public String jobId;
        public double fetchTime;
    }

}
