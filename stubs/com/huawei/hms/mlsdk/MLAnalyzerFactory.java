// Stand-in for Huawei HMS ML Kit (not served): hands out the plain analyzers of this stand-in.
package com.huawei.hms.mlsdk;

import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;
import com.huawei.hms.mlsdk.objects.MLObjectAnalyzer;
import com.huawei.hms.mlsdk.objects.MLObjectAnalyzerSetting;

/**
 * Each getter ignores its setting and builds a new plain analyzer, whereas ML Kit configures the
 * analyzer from the setting.
 */
public class MLAnalyzerFactory {
    private static final MLAnalyzerFactory INSTANCE = new MLAnalyzerFactory();

    public static MLAnalyzerFactory getInstance() {
        return INSTANCE;
    }

    public MLFaceAnalyzer getFaceAnalyzer(MLFaceAnalyzerSetting setting) {
        return new MLFaceAnalyzer();
    }

    public MLImageSegmentationAnalyzer getImageSegmentationAnalyzer(MLImageSegmentationSetting setting) {
        return new MLImageSegmentationAnalyzer();
    }

    public MLObjectAnalyzer getLocalObjectAnalyzer(MLObjectAnalyzerSetting setting) {
        return new MLObjectAnalyzer();
    }
}
