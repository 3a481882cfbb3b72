package com.aldatro.video.ui.edit.menu;

/**
 * Receives the top stack entry after each stack change; an enable-state change alone reaches
 * only the menu views (EditMenuManager.updateVideoEnables).
 */
public interface MenuInfoListener {
    void onMenuInfoChanged(EditMenuManager.MenuInfo info);
}
