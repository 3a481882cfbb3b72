/*
 * Response model returning a URL and a data string. type defaults to image when the payload does
 * not set it.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class ImageEffectsEffectsBean extends ApiResponse {

    public Data data;

    public static class Data {
        public String url;
        public String data;
        public String type ="image";
    }


}
