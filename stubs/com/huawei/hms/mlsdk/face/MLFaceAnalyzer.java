// Stand-in for Huawei HMS ML Kit (not served; plain, no ML): takes the upper part of the image's
// foreground (a square as wide as the foreground) as the one face; none on a plain image.
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;
import android.util.SparseArray;

import com.huawei.hms.mlsdk.common.ForegroundEstimator;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;

public class MLFaceAnalyzer {

    public SparseArray<MLFace> analyseFrame(MLFrame frame) {
        SparseArray<MLFace> faces = new SparseArray<>();
        Rect bounds = ForegroundEstimator.bounds(frame.getPreviewBitmap());
        if (bounds != null) {
            int size = Math.min(bounds.width(), bounds.height());
            int left = bounds.centerX() - size / 2;
            faces.put(0, new MLFace(new Rect(left, bounds.top, left + size, bounds.top + size)));
        }
        return faces;
    }

    public void stop() throws IOException {
    }
}
