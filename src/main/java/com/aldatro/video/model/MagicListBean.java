/*
 * Response model whose data.Items holds FaceMagic entries. FaceMagic extends
 * PhotoMovieListBean.PhotoMovieItem and uses Gson annotations to map three JSON keys onto its own
 * fields. Each toString nests the next level, so printing the bean prints every item.
 */
package com.aldatro.video.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.model.ApiResponse;

public class MagicListBean extends ApiResponse {
    public Data data;

    @Override
    public String toString() {
        return "MagicListBean{" +
                "data=" + data +
                '}';
    }

    public class Data {
        /**
         * The field is named Items with a capital I, so by default Gson reads the JSON key Items.
         * toString labels it items.
         */
        public List<MagicListBean.FaceMagic> Items;

        @Override
        public String toString() {
            return "Data{" +
                    "items=" + Items +
                    '}';
        }
    }

    public static class FaceMagic extends PhotoMovieListBean.PhotoMovieItem {
        /**
         * Gson fills this field from the key videoUrl. It hides the inherited preview field, so
         * code that reads through a PhotoMovieItem reference sees the parent's field instead.
         */
        @SerializedName("videoUrl")
        public String preview;
        /**
         * Read from previewUrl. Like preview, it hides the inherited thumbnail field.
         */
        @SerializedName("previewUrl")
        public String thumbnail;
        /**
         * Read from content. It hides the inherited desc field.
         */
        @SerializedName("content")
        public String desc;
        public String modelId;
        public String projectId;
        public String categoryName;

        /**
         * Leaves every field null.
         */
        public FaceMagic() {
        }

        @Override
        public String toString() {
            return "FaceMagic{" +
                    "preview='" + preview + '\'' +
                    ", thumbnail='" + thumbnail + '\'' +
                    ", desc='" + desc + '\'' +
                    ", modelId='" + modelId + '\'' +
                    ", projectId='" + projectId + '\'' +
                    ", categoryName='" + categoryName + '\'' +
                    '}';
        }

        /**
         * Sets only this class's six fields. Inherited PhotoMovieItem fields, including the hidden
         * preview, thumbnail and desc, keep their defaults.
         */
        public FaceMagic(String preview, String thumbnail, String desc, String modelId, String projectId, String categoryName) {
            this.preview = preview;
            this.thumbnail = thumbnail;
            this.desc = desc;
            this.modelId = modelId;
            this.projectId = projectId;
            this.categoryName = categoryName;
        }
    }
}
