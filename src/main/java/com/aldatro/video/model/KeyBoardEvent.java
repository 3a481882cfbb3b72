package com.aldatro.video.model;

/**
 * Tells whether a touch outside the text input should hide the soft keyboard.
 */
public class KeyBoardEvent extends BaseEvent {
    public boolean keyBoardNeedHide;

    public KeyBoardEvent(boolean keyBoardNeedHide) {
        this.keyBoardNeedHide = keyBoardNeedHide;
    }
}
