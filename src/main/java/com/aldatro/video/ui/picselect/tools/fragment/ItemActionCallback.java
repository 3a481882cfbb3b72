/*
 * Handles the two choices of an EmoPopup for one saved template item. onAlbumSelected passes the
 * item's local file path to ShareHelper with the owning fragment's context. onCameraSelected
 * routes to /ui/func/ToolsEmoTemplateActivity with the item's templateItem under
 * "tag_tool_template_item".
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import app.popup.EmoPopup;

import com.alibaba.android.arouter.launcher.ARouter;

import com.aldatro.video.model.ToolsEmoTemplateCache;

import util.ShareHelper;

class ItemActionCallback implements EmoPopup.EmoListener {
    final ToolsMyFragment fragment;
    final ToolsEmoTemplateCache.Item item;

    ItemActionCallback(ToolsMyFragment fragment, ToolsEmoTemplateCache.Item item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onAlbumSelected() {
        ShareHelper.INSTANCE.share(fragment.getContext(), item.localPath);
    }

    @Override
    public void onCameraSelected() {
        ARouter.getInstance().build("/ui/func/ToolsEmoTemplateActivity").withParcelable("tag_tool_template_item", item.templateItem).navigation();
    }
}
