/*
 * Defines the local text animations, each with a numeric id, a display label and a kind.
 * AnimHelper.Companion finds them by scanning values(): by id for a stored choice, and by kind for
 * the pick lists. Declaration order is therefore the order the lists show, and an id must never
 * appear twice.
 */
package com.aldatro.video.ui.edit.data;

import app.network2.ApiConfig;

/**
 * The local text animations. The id is what a text stores in animationType / outAnimationType
 * (0 is none); the music lyric layouts start at 10001. The preview gif is served by the backend
 * under anim/&lt;name&gt;.gif.
 */
public enum AnimType {
    /**
     * Id 0 with kind NONE is what getAnimTypeByIndex falls back to for any unknown id, so it never
     * appears in the lists for kinds 1 to 3.
     */
    none(0, "无", AnimCategoryType.NONE),
    wordByWordSpring(1, "逐字弹入", AnimCategoryType.IN),
    slingshot(2, "弹弓", AnimCategoryType.IN),
    fadeIn(3, "渐显", AnimCategoryType.IN),
    wordByWord(4, "逐字显示", AnimCategoryType.IN),
    disolveIn(5, "溶解", AnimCategoryType.IN),
    scaleIn(6, "放大", AnimCategoryType.IN),
    flyIn(7, "飞入", AnimCategoryType.IN),
    folderIn(8, "折叠", AnimCategoryType.IN),
    wordRotationIn(9, "旋转飞入", AnimCategoryType.IN),
    slideEase(10, "展开", AnimCategoryType.IN),
    mask(11, "遮罩", AnimCategoryType.IN),
    wordByWord2(12, "逐字显示2", AnimCategoryType.IN),
    wordByWord3(13, "逐字显示3", AnimCategoryType.IN),
    filmOpen(14, "开幕", AnimCategoryType.IN),
    spring(15, "弹入", AnimCategoryType.IN),
    scaleFromLarge(16, "缩小", AnimCategoryType.IN),
    rotation(17, "旋转", AnimCategoryType.IN),
    rotationAround(18, "环绕", AnimCategoryType.IN),
    slideRight(19, "右滑", AnimCategoryType.IN),
    slideUp(20, "上滑", AnimCategoryType.IN),
    slideUp2(21, "上滑2", AnimCategoryType.IN),
    slideDown(22, "下滑", AnimCategoryType.IN),
    eraseDown(23, "擦除", AnimCategoryType.IN),
    karaoke(24, "卡拉OK", AnimCategoryType.IN),
    flyOut(25, "飞出", AnimCategoryType.OUT),
    wordByWordSpringOut(26, "逐字弹出", AnimCategoryType.OUT),
    slingshotOut(27, "弹弓出", AnimCategoryType.OUT),
    disolveOut(28, "溶解出", AnimCategoryType.OUT),
    wordRotationOut(29, "旋转飞出", AnimCategoryType.OUT),
    fadeOut(30, "渐隐", AnimCategoryType.OUT),
    maskOut(31, "遮罩出", AnimCategoryType.OUT),
    filmOut(32, "闭幕", AnimCategoryType.OUT),
    slideEaseOut(33, "收拢", AnimCategoryType.OUT),
    rotationOut(34, "旋转出", AnimCategoryType.OUT),
    slideRightOut(35, "右滑出", AnimCategoryType.OUT),
    slideUpOut(36, "上滑出", AnimCategoryType.OUT),
    slideUp2Out(37, "上滑出2", AnimCategoryType.OUT),
    heatBeat(38, "心跳", AnimCategoryType.LOOP),
    wave(39, "波浪", AnimCategoryType.LOOP),
    cyclicWordScale(40, "逐字缩放", AnimCategoryType.LOOP),
    jump(41, "跳动", AnimCategoryType.LOOP),
    waggle(42, "摇摆", AnimCategoryType.LOOP),
    swing(43, "晃动", AnimCategoryType.LOOP),
    clock(44, "钟摆", AnimCategoryType.LOOP),
    wiper(45, "雨刷", AnimCategoryType.LOOP),
    bullet(46, "弹幕", AnimCategoryType.LOOP),
    rock(47, "摇滚", AnimCategoryType.LOOP),
    /**
     * The lists follow declaration order, not id order or grouping: getAnimTypes(1) gives karaoke
     * (24), then randomSpring (48), blurIn (50) and the later IN entries.
     */
    randomSpring(48, "随机弹入", AnimCategoryType.IN),
    randomSpringOut(49, "随机弹出", AnimCategoryType.OUT),
    blurIn(50, "模糊", AnimCategoryType.IN),
    faultyPrinter(51, "打字机", AnimCategoryType.IN),
    flyDown(52, "落下", AnimCategoryType.IN),
    randomFlyIn(53, "随机飞入", AnimCategoryType.IN),
    wordByWord4(54, "逐字显示4", AnimCategoryType.IN),
    lyric(55, "歌词", AnimCategoryType.LOOP),
    lyric2(56, "歌词2", AnimCategoryType.LOOP),
    handPainting(57, "手写", AnimCategoryType.IN),
    byteDance(58, "律动", AnimCategoryType.LOOP),
    typoIn(59, "打字", AnimCategoryType.IN),
    typoIn2(60, "打字2", AnimCategoryType.IN),
    /**
     * These are the only MUSIC entries, so getMusicAnim returns exactly these three, in this
     * order.
     */
    musicText1(10001, "左右", AnimCategoryType.MUSIC),
    musicText2(10002, "堆叠", AnimCategoryType.MUSIC),
    musicText3(10003, "滚动", AnimCategoryType.MUSIC);

    /**
     * Texts store this id, so changing an existing id changes which constant getAnimTypeByIndex
     * resolves their stored value to.
     */
    private final int id;
    /**
     * Only a display label; the gif path uses name(), so renaming a constant changes its gif path
     * but not this label.
     */
    private final String realName;
    private final AnimCategoryType categoryType;

    AnimType(int id, String realName, AnimCategoryType categoryType) {
        this.id = id;
        this.realName = realName;
        this.categoryType = categoryType;
    }

    public int getId() {
        return id;
    }

    public String getRealName() {
        return realName;
    }

    /**
     * The path is built from the constant's identifier: fadeIn gives
     * ApiConfig.url("anim/fadeIn.gif").
     */
    public String getRealGifUrl() {
        return ApiConfig.url("anim/" + name() + ".gif");
    }

    /**
     * getAnimTypes compares this kind's getValue() with the requested number.
     */
    public AnimCategoryType categoryType() {
        return categoryType;
    }
}
