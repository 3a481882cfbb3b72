/*
 * Response model listing remote filter entries under data.items. Data and LutRemoteFilter are both
 * non-static inner classes. Each entry carries progress and showLoading values alongside its
 * descriptive strings.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class LutRemoteBean extends ApiResponse {

    public Data data;

    public class Data {
        public List<LutRemoteFilter> items;
    }

    public class LutRemoteFilter {
        public String groupName;
        public String title;
        public String androidUrl;
        public String  demoImageUrl;
        public String id ;
        public String groupId;
        public float progress;
        public boolean showLoading;
    }

}
