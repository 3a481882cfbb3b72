// Stand-in for Huawei HMS ML Kit (not served): face analyzer settings, kept but not used by the
// plain analyzer.
package com.huawei.hms.mlsdk.face;

public class MLFaceAnalyzerSetting {

    public static class Factory {
        public Factory setFeatureType(int type) {
            return this;
        }

        public Factory setPerformanceType(int type) {
            return this;
        }

        public Factory setKeyPointType(int type) {
            return this;
        }

        public Factory setShapeType(int type) {
            return this;
        }

        public Factory setPoseDisabled(boolean disabled) {
            return this;
        }

        public MLFaceAnalyzerSetting create() {
            return new MLFaceAnalyzerSetting();
        }
    }
}
