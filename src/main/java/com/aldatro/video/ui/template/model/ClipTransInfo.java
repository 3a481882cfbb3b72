package com.aldatro.video.ui.template.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A transition offered in the transition lists: its kind, the shader files that draw it (and an
 * optional texture image), or for a downloaded PAG transition its zip url, local cache and PAG
 * file.
 */
public class ClipTransInfo {
    public MediaAsset.ClipTranslationType translationType;
    public MediaAsset.ClipTranslationType previewType;
    public List<String> transFilePath;
    public String transImgFilePath;
    public String pagFilePath;
    public String zipUrl = "";
    public String cacheFilePath = "";

    public ClipTransInfo(MediaAsset.ClipTranslationType translationType, MediaAsset.ClipTranslationType previewType,
                         List<String> transFilePath, String transImgFilePath, String pagFilePath) {
        this.translationType = translationType;
        this.previewType = previewType;
        this.transFilePath = transFilePath == null ? new ArrayList<>() : transFilePath;
        this.transImgFilePath = transImgFilePath;
        this.pagFilePath = pagFilePath;
    }

    /**
     * A shader transition is named by its folder (cacheFilePath), any other by its kind.
     */
    public String getName() {
        if (!transFilePath.isEmpty()) {
            return new File(cacheFilePath).getName();
        }
        return translationType == null ? "" : translationType.name();
    }

    /**
     * The id a transition pair keeps for it (tailId, headerId): a shader transition's folder, which
     * the renderer reads its shaders from, any other its kind's value.
     */
    public String getId() {
        return transFilePath.isEmpty() ? translationType.value : cacheFilePath;
    }

    /**
     * The image shown for the transition in the list: its texture image, if it has one.
     */
    public String getPreviewUrl() {
        return transImgFilePath == null ? "" : transImgFilePath;
    }
}
