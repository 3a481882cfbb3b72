/*
 * Response saying whether a newer version exists, with title and description text and flags for
 * confirmation and ads.
 */
package com.aldatro.video.model;

import app.model.ApiResponse;

public class CheckVersionBean extends ApiResponse {

    public Data data;

    public class Data {

        public boolean hasNewVersion;
        public boolean doubleConfirm;
        public String desc;
        public String title;

        public boolean showVipRemoveAds;
        public boolean enableAds;

    }
}
