// Stand-in for Huawei HMS ML Kit (not served; plain, no ML): the image's foreground bounds are the
// one object found (type other); none on a plain image.
package com.huawei.hms.mlsdk.objects;

import android.graphics.Rect;
import android.util.SparseArray;

import java.io.IOException;

import com.huawei.hms.mlsdk.common.ForegroundEstimator;
import com.huawei.hms.mlsdk.common.MLFrame;

public class MLObjectAnalyzer {

    public SparseArray<MLObject> analyseFrame(MLFrame frame) {
        SparseArray<MLObject> objects = new SparseArray<>();
        Rect bounds = ForegroundEstimator.bounds(frame.getPreviewBitmap());
        if (bounds != null) {
            objects.put(0, new MLObject(bounds, MLObject.TYPE_OTHER));
        }
        return objects;
    }

    public void stop() throws IOException {
    }
}
