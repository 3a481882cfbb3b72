/*
 * Response listing templates with id, title, zip and thumbnail addresses and a free flag.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class DynamicTemplateBean extends ApiResponse {

    public List<DynamicTemplate> data;

    public static class DynamicTemplate {

        public String id;
        public String title;
        public String zip;
        public String thumbnail;
        public boolean free;
    }
}
