/*
 * Pairs a CanvasType with a selection flag for each tab of the canvas panel. The two factories
 * build the tab list in enum declaration order, so reordering the constants reorders the tabs.
 */
package com.aldatro.video.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the canvas panel; the first tab starts selected.
 */
public class VEditorCanvasBottomModel {
    public CanvasType type;
    public boolean isSelect;

    public VEditorCanvasBottomModel(CanvasType type, boolean isSelect) {
        this.type = type;
        this.isSelect = isSelect;
    }

    public enum CanvasType {
        Ratio("比例"),
        Color("颜色"),
        Pattern("样式"),
        Vague("模糊"),
        Import("导入");

        private final String name;

        CanvasType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static List<VEditorCanvasBottomModel> initBottomModel() {
        List<VEditorCanvasBottomModel> list = new ArrayList<>();
        for (CanvasType type : CanvasType.values()) {
            // list.isEmpty() is true only while adding the first tab, so only Ratio starts
            // selected.
            list.add(new VEditorCanvasBottomModel(type, list.isEmpty()));
        }
        return list;
    }

    public static List<VEditorCanvasBottomModel> initBottomModelWithOutVague() {
        List<VEditorCanvasBottomModel> list = new ArrayList<>();
        for (CanvasType type : CanvasType.values()) {
            // Leaves out Vague, giving four tabs: Ratio (selected), Color, Pattern and Import.
            if (type != CanvasType.Vague) {
                list.add(new VEditorCanvasBottomModel(type, list.isEmpty()));
            }
        }
        return list;
    }
}
