/*
 * Response model whose data holds one header FeatureItem and a list of further items. isHeader
 * starts false on every item and stays false unless the payload or a caller sets it.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class FeatureAIListResponse extends ApiResponse {

    public Data data;

    public static class Data {
        public FeatureItem header;
        public List<FeatureItem> items;
    }

    public static class FeatureItem {
        public boolean isHeader = false;
        public String preview;
        public String title;
        public String id;
        public String engTitle;
        public boolean sourceNeedFace;
        public String directUrl;
        public String requestSourceType;
        public float ratio;
        public int tryTimes;
    }
}
