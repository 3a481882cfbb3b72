// Stand-in for Huawei HMS ML Kit (not served): object analyzer settings, not used by the plain
// analyzer.
package com.huawei.hms.mlsdk.objects;

public class MLObjectAnalyzerSetting {

    public static class Factory {
        public Factory setAnalyzerType(int type) {
            return this;
        }

        public Factory allowMultiResults() {
            return this;
        }

        public Factory allowClassification() {
            return this;
        }

        public MLObjectAnalyzerSetting create() {
            return new MLObjectAnalyzerSetting();
        }
    }
}
