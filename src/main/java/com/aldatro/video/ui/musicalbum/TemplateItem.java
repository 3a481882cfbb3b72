/*
 * Wraps one dynamic template, exposes its fields and works out where its files go on the device.
 * While localPath is empty, getPath falls back to the movie download dir plus a hash of the zip's
 * file key, and getDir to that dir alone. getInfo builds a TemplateProject from these values once
 * and caches it.
 */
package com.aldatro.video.ui.musicalbum;

import com.aldatro.video.model.DynamicTemplateBean;

import app.file.FileUtil;
import util.HashUtils;

public class TemplateItem {
    public float progress;
    protected final String TAG = getClass().getSimpleName();
    private String localPath = "";
    private TemplateProject info;
    private DynamicTemplateBean.DynamicTemplate template;
    public boolean selected;

    TemplateItem(DynamicTemplateBean.DynamicTemplate t) {
        this.template = t;
    }

    public String getPath() {
        return !localPath.isEmpty() ? localPath : FileUtil.getMovieDownloadDir() + HashUtils.hash(FileUtil.getFileKey(getZip()));
    }

    public String getDir() {
        return !localPath.isEmpty() ? localPath : FileUtil.getMovieDownloadDir();
    }

    public Boolean getFree() {
        return template.free;
    }

    public String getId() {
        return template.id;
    }

    public TemplateProject getInfo() {
        if (info != null) return info;
        // The result is cached after the first call, so later changes to the path are not seen
        // here.
        return info = new TemplateProject(getId(), getZip(), getTitle(), getPath());
    }

    public String getThumbnail() {
        return template.thumbnail;
    }

    public String getTitle() {
        return template.title;
    }

    public String getZip() {
        return template.zip;
    }
}
