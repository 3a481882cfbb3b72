/*
 * Response holding one page of templates as data.list. Each ToolsEmoTemplateItem keeps its fields
 * private, exposes getters and lets the app set only ratio and downloadPath. It travels between
 * screens as a Parcel: writeToParcel writes six values, the Parcel constructor reads them back in
 * the same order, and CREATOR lets Android rebuild items and arrays.
 */
package com.aldatro.video.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.model.ApiResponse;

/**
 * One page of emoticon templates (PAG files) of a category.
 */
public class ToolsEmoTemplateModule extends ApiResponse {

    public Data data;

    public static class Data {
        public List<ToolsEmoTemplateItem> list;
    }

    /**
     * One template; handed to the template screen as a Parcelable extra.
     */
    public static class ToolsEmoTemplateItem implements Parcelable {
        private String title;
        private String content;
        private String thumbnailUrl;
        private String sourceUrl;
        /** Width / height of the thumbnail; 0 or less when unknown. */
        private float ratio;
        /** Local file of the downloaded template, set by the app. */
        private String downloadPath;

        public ToolsEmoTemplateItem() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding a field means adding
         * it at the same place in both methods, or later values are read into the wrong fields.
         */
        protected ToolsEmoTemplateItem(Parcel in) {
            title = in.readString();
            content = in.readString();
            thumbnailUrl = in.readString();
            sourceUrl = in.readString();
            ratio = in.readFloat();
            downloadPath = in.readString();
        }

        /**
         * Parcelable needs this static field; Android calls createFromParcel for each item and
         * newArray when it rebuilds an array of items.
         */
        public static final Creator<ToolsEmoTemplateItem> CREATOR = new Creator<ToolsEmoTemplateItem>() {
            @Override
            public ToolsEmoTemplateItem createFromParcel(Parcel in) {
                return new ToolsEmoTemplateItem(in);
            }

            @Override
            public ToolsEmoTemplateItem[] newArray(int size) {
                return new ToolsEmoTemplateItem[size];
            }
        };

        /**
         * Writes title, content, thumbnailUrl, sourceUrl, ratio and then downloadPath. Because
         * downloadPath is written too, the receiving screen gets the local file as well as the
         * remote URL.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(thumbnailUrl);
            dest.writeString(sourceUrl);
            dest.writeFloat(ratio);
            dest.writeString(downloadPath);
        }

        @Override
        public int describeContents() {
            // 0 means the parcel holds no file descriptors.
            return 0;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public float getRatio() {
            return ratio;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        /**
         * Set by the app once the template file is stored locally, so the item can point at the
         * local copy.
         */
        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }
    }
}
