/*
 * Response model whose data is a flat list of animation items. Each item also carries progress and
 * showLoading values, and showLoading starts false.
 */
package com.aldatro.video.model;

import java.util.List;

import app.model.ApiResponse;

public class PagTextAnimBean extends ApiResponse {

    public static final String LOCAL_ANIM_ID = "local_anim_id";

    public List<AnimItem> data;

    public static class AnimItem {
        public String id;
        public String title;
        public String zipUrl;
        public String shaderUrl;
        public String previewUrl;
        public int animTypeIndex;
        public float progress;
        public boolean showLoading = false;
    }

}
