package com.aldatro.video.model;

import java.util.Objects;

/**
 * A tool on the home screens: its function type, name and icon; isSelected and position (1 based,
 * 0 when not chosen) keep the user's choice of home tools; showNewTool marks a tool not opened yet.
 */
public class ToolCell {
    public int type;
    public String name;
    public int resId;
    public boolean isSelected;
    public int position;
    public boolean showNewTool;

    public ToolCell(int type, String name, int resId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
    }

    /**
     * Preference key that is set once the tool was opened, so its "new" badge goes away.
     */
    public String key() {
        return "tool_cell_opened_" + type;
    }

    /**
     * Two cells are equal when they show the same tool the same way, so an unchanged tool list
     * is not laid out again.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ToolCell)) {
            return false;
        }
        ToolCell other = (ToolCell) o;
        return type == other.type && resId == other.resId && showNewTool == other.showNewTool
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, resId, showNewTool);
    }
}
