// Stand-in for Huawei HMS ML Kit (not served; plain, no ML): the foreground keeps the pixels that
// differ clearly from the image's border colour; the others turn transparent.
package com.huawei.hms.mlsdk.imgseg;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.ForegroundEstimator;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;

public class MLImageSegmentationAnalyzer {

    public Task<MLImageSegmentation> asyncAnalyseFrame(MLFrame frame) {
        if (frame.getPreviewBitmap() == null) {
            return new Task<>(null, new IllegalArgumentException("empty frame"));
        }
        return new Task<>(new MLImageSegmentation(ForegroundEstimator.foreground(frame.getPreviewBitmap())), null);
    }

    public void stop() throws IOException {
    }
}
