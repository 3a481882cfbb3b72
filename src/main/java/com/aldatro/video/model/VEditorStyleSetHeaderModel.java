package com.aldatro.video.model;

/**
 * A tab of the text style panel. The order of TextStyleType is the order of the default tabs, so
 * a type's ordinal is its tab position.
 */
public class VEditorStyleSetHeaderModel {
    public TextStyleType type;
    public boolean isSelect;

    public VEditorStyleSetHeaderModel(TextStyleType type, boolean isSelect) {
        this.type = type;
        this.isSelect = isSelect;
    }

    public enum TextStyleType {
        Define("预设"),
        Font("字体"),
        FontSize("字号"),
        ColorText("花字"),
        FontSpace("间距"),
        FontColor("颜色"),
        BorderColor("描边"),
        Mask("蒙版"),
        BackgroundColor("背景"),
        FontAnim("动画"),
        Sort("排列"),
        Alpha("透明度"),
        ShadowColor("阴影");

        private final String name;

        TextStyleType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
