package com.aldatro.video.model;

/**
 * Which track view the editor's timeline shows in its centre for the current menu.
 */
public enum EnumCenterItemType {
    MainView,
    CropView,
    TextEmojiView,
    MusicView,
    BitmapView,
    PInPView,
    EffectView,
    MosaicView,
    ShaperView,
    WatermarkingView
}
