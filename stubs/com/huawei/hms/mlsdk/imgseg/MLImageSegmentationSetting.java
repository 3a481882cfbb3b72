// Stand-in for Huawei HMS ML Kit (not served): segmentation settings, not used by the plain
// analyzer.
package com.huawei.hms.mlsdk.imgseg;

public class MLImageSegmentationSetting {

    public static class Factory {
        public Factory setExact(boolean exact) {
            return this;
        }

        public Factory setAnalyzerType(int type) {
            return this;
        }

        public Factory setScene(int scene) {
            return this;
        }

        public MLImageSegmentationSetting create() {
            return new MLImageSegmentationSetting();
        }
    }
}
