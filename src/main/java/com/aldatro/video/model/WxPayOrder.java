package com.aldatro.video.model;

import com.google.gson.annotations.SerializedName;

import app.model.ApiResponse;

/**
 * A WeChat Pay order made by the server, with the fields of the pay request.
 */
public class WxPayOrder extends ApiResponse {

    public Data data;

    public static class Data {
        public String prePayId;
        public String nonceStr;
        /** "package" is a Java keyword, so the field has another name. */
        @SerializedName("package")
        public String mPackage;
        public String signType;
        public String paySign;
        public String timestamp;
    }
}
