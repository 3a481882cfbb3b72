package com.aldatro.video.ui.template.model;

/**
 * Blend modes of an overlaid asset, in the order the blend panel lists them. value is the
 * category number handed to the blend shader (see AnimationManager.mapCategory).
 */
public enum BlendType {
    normal(0),
    screen(1),
    light(2),
    add(3),
    dim(4),
    softLight(5),
    hardLight(6),
    multiply(7),
    colorBurn(8),
    cascolorDodge(9);

    public final int value;

    BlendType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The mode with this value, normal when none has it.
     */
    public static BlendType from(int value) {
        for (BlendType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return normal;
    }
}
