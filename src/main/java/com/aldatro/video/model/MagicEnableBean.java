/*
 * Response model of switches and settings read from data. It holds several boolean enable flags,
 * lists of disabled feature names and splash ad ids, an integer order and a few strings. Data is a
 * non-static inner class.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class MagicEnableBean extends ApiResponse {

    public Data data;

    public class Data {
        public boolean enabled;
        public boolean magicFaceBindPhone;
        public boolean bindPhoneWhenPurchased;
        public List<String> disableFeatures;
        public List<String> splashAdIds;
        public String huaWeiKey;
        public boolean enableAIDraw;
        public boolean enableVipTips;
        public boolean enableBookVideo;
        public int magicOrder;
        public boolean showTemplateBanner;
        public String puzzleTemplate;
        public boolean enableVideoScript;
    }

}
