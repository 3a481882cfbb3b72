// Stand-in for Huawei HMS ML Kit (not served): an object found by the plain object analyzer.
package com.huawei.hms.mlsdk.objects;

import android.graphics.Rect;

public class MLObject {
    public static final int TYPE_OTHER = 0;
    private final Rect border;
    private final int typeIdentity;

    MLObject(Rect border, int typeIdentity) {
        this.border = border;
        this.typeIdentity = typeIdentity;
    }

    public Rect getBorder() {
        return new Rect(border);
    }

    public int getTypeIdentity() {
        return typeIdentity;
    }
}
