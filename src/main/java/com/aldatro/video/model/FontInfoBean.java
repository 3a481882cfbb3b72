/*
 * Response model listing font items under data.items. Data is a non-static inner class, so
 * creating it outside parsing needs an enclosing FontInfoBean instance.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * 字体信息数据结构对象
 */

public class FontInfoBean extends ApiResponse {


    public Data data;

    public class Data {
        public List<Item> items;
    }

    public static class Item {
        public String title,id,url,fontImgUrl,fontPath,fontImageUrl;
        public float order;
    }

}
