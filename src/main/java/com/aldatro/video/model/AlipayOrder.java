/*
 * Response body whose nested data holds a payment URL string.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class AlipayOrder extends ApiResponse {


    public Data data;

    public class Data {
        public String payURL ;


    }
}
