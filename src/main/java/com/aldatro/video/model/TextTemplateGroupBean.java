/*
 * The response's data is a list of groups, each an id and a display title.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

/**
 * The groups of text templates.
 */
public class TextTemplateGroupBean extends ApiResponse {

    public List<GroupItem> data;

    public static class GroupItem {
        public String id;
        public String title;
    }
}
