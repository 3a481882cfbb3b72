package media;

import android.text.TextUtils;

import com.aldatro.video.base.JFTBaseApplication;
import com.base.basemodule.activity.BaseAbstractActivity;

import java.io.File;

import app.network2.ApiConfig;
import toast.ToastUtils;
import tracker.ActivityTracker;
import util.HashUtils;
import util.MediaSaver;

/**
 * Cuts the person out of a picked video through the backend (ApiConfig.segmentVideoBody) and saves
 * the result to the gallery.
 */
public class VideoSegmenter {
    private static final VideoSegmenter INSTANCE = new VideoSegmenter();

    public static VideoSegmenter getInstance() {
        return INSTANCE;
    }

    public void segmentVideo(String videoPath) {
        // The picker that hands the video on is still in front: the app's screen under it shows the work.
        BaseAbstractActivity activity = ActivityTracker.getInstance().getTopActivity(BaseAbstractActivity.class);
        if (TextUtils.isEmpty(videoPath) || activity == null) {
            return;
        }
        String outputPath = MediaFileUtils.getCacheSubDir(JFTBaseApplication.instance, "segment")
                + File.separator + HashUtils.hash(videoPath) + ".mp4";
        new ApiConfig().segmentVideoBody(activity, videoPath, outputPath, new ApiConfig.ApiCallback() {
            @Override
            public void onSuccess(String path) {
                MediaSaver.saveVideoAndPrompt(path, activity);
            }

            @Override
            public void onError(String message) {
                ToastUtils.show("处理失败");
            }
        });
    }
}
