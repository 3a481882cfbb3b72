/*
 * Holds a pair of horizontal and vertical flip flags, set through the constructor.
 */
package com.aldatro.video.model;

public class FlipBean {
    public boolean flipX;
    public boolean flipY;

    public FlipBean(boolean flipX, boolean flipY) {
        this.flipX = flipX;
        this.flipY = flipY;
    }
}
