// Stand-in for Huawei HMS ML Kit (not served): a face found by the plain face analyzer.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

public class MLFace {
    private final Rect border;

    MLFace(Rect border) {
        this.border = border;
    }

    public Rect getBorder() {
        return new Rect(border);
    }
}
