package com.aldatro.video.model;

/**
 * An item of an editor menu: the function type it sends to the menu's callback, its name and
 * icon, and for the user-arranged tools whether it is shown and where (1 based).
 */
public class VevEditorBean {
    private int type;
    private String name;
    private int resId;
    /** Name of the video adjust parameter of an adjust item ({@link ParamsType}). */
    private String paramsType;
    private boolean enable = true;
    private boolean show = true;
    private int position;

    public VevEditorBean(int type, String name, int resId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
    }

    public VevEditorBean(int type, String name, int resId, @ParamsType String paramsType) {
        this(type, name, resId);
        this.paramsType = paramsType;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public String getParamsType() {
        return paramsType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * A tool counts as chosen while it is shown in the editor's tool bar.
     */
    public boolean isSelected() {
        return show;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
