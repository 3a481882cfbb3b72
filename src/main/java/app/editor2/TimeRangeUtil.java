/*
 * Builds timeline helpers: one removes video tracks that hold no clips, and the others build a
 * time range that starts at zero for a media file. The range uses the file's own duration when its
 * info is readable and its file type is 0, and the given default otherwise.
 */
package app.editor2;

import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTrack;

public class TimeRangeUtil {

    /**
     * 删除时间轴上的空视频轨道
     * @param timeline 时间轴
     * */
    public static void removeEmptyVideoTracks(NvsTimeline timeline) {
        if (timeline == null) {
            return;
        }
        // Walking from the last index down means that removing a track never shifts the indices of
        // tracks not yet checked.
        for (int i = timeline.videoTrackCount() - 1; i >= 0; i--) {
            NvsTrack videoTrack = timeline.getVideoTrackByIndex(i);
            if (videoTrack.getClipCount() <= 0) {
                timeline.removeVideoTrack(videoTrack.getIndex());
            }
        }
    }

    /**
     * 默认 3s 的 TimeRange
     * */
    public static TimeRange defaultTimeRange(String filePath) {
        return buildTimeRange(filePath, 3.0);
    }

    /**
     * 文件生成 TimeRange
     * @param filePath 文件路径
     * @param defDuration 默认的时长
     * */
    public static TimeRange buildTimeRange(String filePath, double defDuration) {
        TimeRange timeRange = new TimeRange();
        timeRange.setStartTime(0.0);
        timeRange.setDuration(defDuration);
        NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(filePath);
        // Unreadable file info yields the default range; for example, defaultTimeRange gives start
        // 0 and duration 3.0.
        if (avFileInfo == null) {
            return timeRange;
        }
        if (avFileInfo.getAVFileType() == 0) {
            timeRange.setDuration(avFileInfo.getDuration());
        }
        return timeRange;
    }
}
