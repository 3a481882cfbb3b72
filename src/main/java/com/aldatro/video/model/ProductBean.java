/*
 * Response model whose data.productions lists products, each with a title, a float price, a
 * description and a type.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class ProductBean extends ApiResponse {

   public Data data;

    public static class Data {
        public List<ProductItem> productions;
    }

    public static class ProductItem {
        public String title;
        public float price;
        public String desc;
        public String type;
    }

}
