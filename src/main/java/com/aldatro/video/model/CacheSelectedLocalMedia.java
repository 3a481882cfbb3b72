package com.aldatro.video.model;

import java.util.List;

/**
 * The pictures last imported for the face-magic and portrait previews, newest first, with the
 * one currently selected; stored in the preferences.
 */
public class CacheSelectedLocalMedia {
    public List<ItemMedia> items;

    public static class ItemMedia {
        public String filePath;
        public boolean selected;
    }
}
