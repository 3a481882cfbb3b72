/*
 * Checks a video's first video stream dimensions to decide whether it is 4K, and pairs that check
 * with a single device model.
 */
package app.editor2;

import android.os.Build;

import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsSize;

public class VideoResolutionChecker {

    public static boolean is4kVideo(String videoPath) {
        NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(videoPath);
        if (fileInfo == null) return false;
        // Only file type 0 is measured; any other type, or missing info or dimensions, returns
        // false.
        if (fileInfo.getAVFileType() == 0) {
            NvsSize videoStreamDimension = fileInfo.getVideoStreamDimension(0);
            if (videoStreamDimension == null) {
                return false;
            }
            int h = videoStreamDimension.height;
            int w = videoStreamDimension.width;
            // The shorter side must reach 2160: landscape 3840x2160 checks the height, portrait
            // 2160x3840 checks the width, and both pass.
            return h >= w ? w >= 2160 : h >= 2160;
        }
        return false;
    }

    public static boolean isHighResOnDevice(String videoPath) {
        return "5061K_EEA".equals(Build.MODEL) && VideoResolutionChecker.is4kVideo(videoPath);
    }

}
