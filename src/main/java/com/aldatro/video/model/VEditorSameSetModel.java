package com.aldatro.video.model;

/**
 * An entry of the "same as me" popup of the text editor: applies the selected text's setting to
 * the other texts.
 */
public class VEditorSameSetModel {
    public SetModel model;

    public VEditorSameSetModel(SetModel model) {
        this.model = model;
    }

    public enum SetModel {
        AllSameWithMe("全部样式同我"),
        AlignWithMe("垂直位置同我"),
        AlignHParent("水平居中"),
        AnimWithMe("动画同我"),
        FontSizeWithMe("字号同我"),
        AutoLineAll("全部自动换行"),
        AutoLine("自动换行");

        private final String name;

        SetModel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
