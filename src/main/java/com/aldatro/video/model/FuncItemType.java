package com.aldatro.video.model;

/**
 * The levels of the editor's bottom menu: NONE is the root, *Main the menu of a track kind,
 * *Item the menu of a selected item, *AssetEdit the editing of a selected item's media.
 */
public enum FuncItemType {
    NONE,
    VideoMain,
    VideoMainAssetEdit,
    TextMain,
    TextItem,
    TextEmoji,
    TextVideoEdit,
    MusicMain,
    MusicItem,
    MusicItemWord,
    MusicTextItem,
    StickerMain,
    StickerItem,
    StickAssetEdit,
    PINPMain,
    PINPItem,
    PINPAssetEdit,
    EffectMain,
    EffectItem,
    MosaicMain,
    MosaicItem,
    ShaperMain,
    ShaperItem,
    WatermarkingMain,
    WatermarkingItem;

    /**
     * The menus of a selected text (text, emoji, lyric line): one of them replaces another on the
     * menu stack instead of stacking on it.
     */
    public boolean isTextCategory() {
        return this == TextItem || this == TextEmoji || this == MusicTextItem;
    }
}
