package com.aldatro.video.ui.musicalbum;

import android.text.TextUtils;

import com.aldatro.video.ui.template.model.MediaAsset;

import java.io.File;

import app.file.FileUtil;
import app.template.TemplateJsonComposition;

/**
 * A downloaded music album template: its id, zip url, title and the folder it was unzipped into
 * (the root, holding composition.json and the files it names). It loads the template as a theme
 * for the user's pictures and copies its files into the editor folder.
 */
public class TemplateProject {
    private final String id;
    private final String zip;
    private final String title;
    private final String rootDir;
    private String editorDirectory;

    public TemplateProject(String id, String zip, String title, String rootDir) {
        this.id = id;
        this.zip = zip;
        this.title = title;
        this.rootDir = rootDir;
    }

    public String getRootDir() {
        return rootDir;
    }

    /** Points the project at the editor folder, creating it when missing. */
    public void resetFolders(String editorDirectory) {
        this.editorDirectory = editorDirectory;
        if (!TextUtils.isEmpty(editorDirectory)) {
            new File(editorDirectory).mkdirs();
        }
    }

    /** Copies the template's files into the given folder. */
    public void copyProjectTo(String directory) {
        if (TextUtils.isEmpty(directory) || TextUtils.isEmpty(rootDir) || rootDir.equals(directory)) {
            return;
        }
        FileUtil.copyDirectory(rootDir, directory);
    }

    /**
     * Reads the template's composition.json. Its replaceable clips become the slots the user's
     * pictures take (stickerAssets); fixed clips before the first slot play in front of them
     * (overlayAssets), the others after them (mediaAssets). Effects, texts, layers, music,
     * background and canvas come along. File references are resolved against the template root.
     * Returns null when the template has no composition.
     */
    public MusicAlbumComposition loadComposition(String editorDirectory) {
        if (TextUtils.isEmpty(rootDir) || !new File(rootDir, "composition.json").exists()) {
            return null;
        }
        if (editorDirectory != null) {
            this.editorDirectory = editorDirectory;
        }
        TemplateJsonComposition template = new TemplateJsonComposition(rootDir);
        MusicAlbumComposition theme = new MusicAlbumComposition(id);
        boolean slotSeen = false;
        for (MediaAsset asset : template.getAssets()) {
            if (asset.isReplaceable()) {
                slotSeen = true;
                theme.stickerAssets.add(asset);
            } else if (!slotSeen) {
                theme.overlayAssets.add(asset);
            } else {
                theme.mediaAssets.add(asset);
            }
        }
        theme.effects.addAll(template.getEffects());
        theme.textEntities.addAll(template.videoTextEntities);
        theme.layerAssets.addAll(template.layers);
        theme.attachedMusic.addAll(template.getAttachedMusic());
        theme.background = template.getBackgroundEnv();
        theme.ratioX = template.customRatio;
        theme.ratioY = template.getOriginCustomRatio() > 0 ? template.getOriginCustomRatio() : template.customRatio;
        if (template.getVideoPreviewSize() != null) {
            theme.canvasSize = template.getVideoPreviewSize();
        }
        theme.replaceOriginalIds(rootDir);
        return theme;
    }
}
