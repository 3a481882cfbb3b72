/*
 * Response listing templates with preview, thumbnail and download URLs, a free flag, and order and
 * creation time kept as strings.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class BookTemplateBean extends ApiResponse {

    public List<BookTemplate> data;

    public static class BookTemplate {

        public String preview;
        public boolean free;
        public String order;
        public String createTime;
        public String id;
        public String url;
        public String thumbnail;
    }
}
