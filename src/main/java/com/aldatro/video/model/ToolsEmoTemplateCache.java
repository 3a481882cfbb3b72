package com.aldatro.video.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoticons exported from templates, kept as JSON: each saved image with its template.
 */
public class ToolsEmoTemplateCache {
    public List<Item> items = new ArrayList<>();

    public static class Item {
        public String localPath;
        public ToolsEmoTemplateModule.ToolsEmoTemplateItem templateItem;
    }
}
