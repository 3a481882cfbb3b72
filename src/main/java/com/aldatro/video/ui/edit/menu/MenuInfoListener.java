package com.aldatro.video.ui.edit.menu;

/**
 * Receives the top stack entry after each stack change or enable-state change.
 */
public interface MenuInfoListener {
    void onMenuInfoChanged(EditMenuManager.MenuInfo info);
}
