/*
 * Response model whose data is a plain list of categories. Category implements Serializable, so an
 * instance can be placed in a Bundle or Intent extra through Java serialization.
 */
package com.aldatro.video.model;

import java.io.Serializable;
import java.util.List;

import app.model.ApiResponse;

public class MaterialVideoGroupBean extends ApiResponse {
    public List<Category> data;

    public static class Category implements Serializable{
        public String id;
        public String title;
        public float position;
        public String searchKeyword;
        public String createTime;
    }

}
