/*
 * Describes one animation option for display: file path, preview GIF URL, name, shader list,
 * download progress and loading flag.
 */
package com.aldatro.video.model;

import java.util.List;

import animation.AnimationManager;

public class AnimationBean {

    public String path;
    public String gifUrl;
    public String name;
    public float progress;
    public List<String> shaders;
    public boolean showLoading;
    public int type = 0;

    public AnimationManager.AnimationType filterType = AnimationManager.AnimationType.none;

    public AnimationBean(String path, String gifUrl, String name) {
        this.path = path;
        this.gifUrl = gifUrl;
        this.name = name;
    }

    public AnimationBean(String path, String gifUrl, String name, int type) {
        this.path = path;
        this.gifUrl = gifUrl;
        this.name = name;
        this.type = type;
    }

    /**
     * Takes URL and name from the animation type and sets type to 1; the other constructors leave
     * type at 0 unless it is passed in.
     */
    public AnimationBean(String path, AnimationManager.AnimationType type) {
        this.path = path;
        this.gifUrl = type.url;
        this.name = type.displayName;
        this.type = 1;
        this.filterType = type;
    }

}
