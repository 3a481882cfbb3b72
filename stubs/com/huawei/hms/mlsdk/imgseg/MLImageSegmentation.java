// Stand-in for Huawei HMS ML Kit (not served): result of an image segmentation.
package com.huawei.hms.mlsdk.imgseg;

import android.graphics.Bitmap;

public class MLImageSegmentation {
    public Bitmap foreground;

    MLImageSegmentation(Bitmap foreground) {
        this.foreground = foreground;
    }
}
