/*
 * A single shared instance exports a video with an extra audio recording mixed in. exportVideo
 * builds a fresh timeline whose video track holds a blank cached clip and whose two audio tracks
 * hold the source video's audio and the added recording. It then compiles this timeline into the
 * output directory under the source file's name. The instance registers itself as the compile
 * callback, and outputPath, progressDialog and exportCallback are shared between the export call
 * and the callbacks, so each new export overwrites the previous one's state. When compiling
 * finishes, onCompileFinished runs the result through FFmpeg and reports the final path.
 */
package app.editor2;

import com.douchuangzuo.ttcreate.R;
import com.frank.ffmpeg.FFmpegCmd;
import com.frank.ffmpeg.OnHandleListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import java.io.File;

import media.MediaFileUtils;

import files.FileNameUtils;

import app.file.FileUtil;

import log.Logger;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;

import util2.StringUtils;

// 将视频的原声与额外音频混合后重新导出，再经 FFmpeg 重新封装。
public class VideoExporter implements NvsStreamingContext.CompileCallback {

    private static final String TAG = "VideoExporter";

    /**
     * The holder class delays creating the instance until getInstance is first called, and class
     * initialization ensures it is created once.
     */
    private static final class InstanceHolder {
        static final VideoExporter INSTANCE = new VideoExporter();
    }

    public static VideoExporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public interface ExportCallback {

        void onExported(String path);
    }

    /**
     * Set by compileTimelineToFile for each export and read when compiling finishes.
     */
    private String outputPath;

    private ProgressDialog progressDialog;
    /**
     * Cleared by release. When it is null at finish time, only the dialog is dismissed.
     */
    private ExportCallback exportCallback;

    private VideoExporter() {
    }

    private String getEmptyClipPath(JFTBaseActivity activity) {
        String fileName = "alpha_empty.mp4";
        // The clip lives under the cache root. If it is absent, the whole "empty" asset folder is
        // copied there. On an exception the error is logged and the same path is still returned.
        String emptyClip = FileUtil.getCacheRootPath(activity) + File.separator + fileName;
        try {
            File retFile = new File(emptyClip);
            if (retFile.exists()) {
                return emptyClip;
            }
            KeyboardUtils.copyAssets(activity, "empty", FileUtil.getCacheRootPath(activity));
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return emptyClip;
    }

    private void compileTimelineToFile(String pathName, NvsTimeline timeline, NvsStreamingContext streamingContext, ExportCallback callback) {
        // The output file name matches the source video's file name, placed in the app's output
        // directory.
        outputPath = MediaFileUtils.getOutputDir(JFTBaseApplication.instance) + "/" + pathName;
        streamingContext.setCompileCallback(this);
        streamingContext.compileTimeline(
                timeline,
                0,
                timeline.getDuration(),
                outputPath,
                256,
                2,
                8);
    }

    /**
     * 更新合成进度
     * @param progress 进度
     * */
    private void updateCompileProgress(int progress) {
        // update collect progress
        if (progressDialog != null) {
            // Progress is shown against a maximum of 100.
            progressDialog.setProgress(progress, 100,
                    JFTBaseApplication.instance.getResources().getString(R.string.me_export_output));
        }
    }

    /**
     * 添加并且导出录音
     *
     * @param activity    JFTBaseActivity
     * @param videoPath   要录制的视频地址  ( 如/storage/emulated/0/Android/data/ 包名/cache/1582598630000_out.mp4, 即初始的文件名将会拼接）
     * @param audioPath   音频的地址
     * @param audioOffset 音频偏移时间
     * @param audioPercent  (为了适配录音选择音量大小调节选择界面 1~100)
     */
    public void exportVideo(JFTBaseActivity activity, String videoPath, String audioPath, long audioOffset, int audioPercent, NvsLiveWindow liveWindow, ExportCallback callback) {
        NvsAVFileInfo inputVideoInfo = ViewUtils.getAVFileInfo(videoPath);
        // If the source video's info can't be read or the audio file is missing, no export happens
        // and the caller gets the original videoPath straight back.
        if (inputVideoInfo == null || !new File(audioPath).exists()) {
            //由外部传递处理。
            if (callback != null) {
                callback.onExported(videoPath);
            }
            return;
        }
        this.exportCallback = callback;
        String emptyClip = getEmptyClipPath(activity);
        // The timeline format is fixed at 720x1080 with square pixels, 25 fps, and 44.1 kHz
        // stereo, whatever the source's own format.
        NvsVideoResolution videoEditRes = new NvsVideoResolution();
        videoEditRes.imageWidth = 720;
        videoEditRes.imageHeight = 1080;
        videoEditRes.imagePAR = new NvsRational(1, 1);
        NvsRational videoFps = new NvsRational(25, 1);
        NvsAudioResolution audioEditRes = new NvsAudioResolution();
        audioEditRes.sampleRate = 44100;
        audioEditRes.channelCount = 2;
        NvsTimeline timeline = NvsStreamingContext.getInstance().createTimeline(videoEditRes, videoFps, audioEditRes);
        NvsStreamingContext.getInstance().connectTimelineWithLiveWindow(timeline, liveWindow);

        NvsVideoTrack videoTrack = timeline.appendVideoTrack();
        NvsAudioTrack audioTrack = timeline.appendAudioTrack();

        // 视频轨道先放入生成好的空白视频
        NvsVideoClip videoClip = videoTrack.appendClip(emptyClip, 0, inputVideoInfo.getDuration());

        if (videoClip != null) {
            videoClip.setClipWrapMode(2);
        }

        // 音频轨道放入视频中的音频
        audioTrack.appendClip(videoPath);
        NvsAudioTrack trackFanyinAudioClip = timeline.appendAudioTrack();
        NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(audioPath);
        if (avFileInfo != null) {
            NvsClip clipRet = trackFanyinAudioClip.appendClip(audioPath, audioOffset, avFileInfo.getDuration());//audioOffset是录音开始时间
            if (clipRet != null) {
                // Looping and the volume apply only when the clip was added. The 1–100 percent
                // maps to a gain factor for both channels; for example, audioPercent 50 gives 0.5
                // left and right.
                clipRet.setLoopAudio(true);
                clipRet.setVolumeGain(audioPercent / (1.0f * 100), audioPercent / (1.0f * 100));
            }
        }

        // The dialog is shown before compiling starts, so progress callbacks have something to
        // update.
        progressDialog = KeyboardUtils.showProgressDialog(activity);
        compileTimelineToFile(FileNameUtils.getFileName(videoPath), timeline, NvsStreamingContext.getInstance(), callback);
    }

    /**
     * 释放合成对象
     * */
    public void release() {
        // After release, a finishing compile only removes its timeline and dismisses the dialog.
        if (exportCallback != null) {
            exportCallback = null;
        }
    }

    @Override
    public void onCompileFinished(NvsTimeline timeline) {
        // The timeline was built only for this export, so it is removed first on every path.
        NvsStreamingContext.getInstance().removeTimeline(timeline);
        if (exportCallback == null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return;
        }
        // Example: .../123_out.mp4 gives .../123_out.m4a. If the output already ends in .m4a, the
        // two paths match and the file is delivered as it is.
        final String m4aPath = FileNameUtils.removeExtension(outputPath) + ".m4a";
        if (StringUtils.isEqual(m4aPath, outputPath)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            exportCallback.onExported(outputPath);
            return;
        }
        // A nonzero copy result sends the compiled file out unchanged, without the FFmpeg pass.
        if (FileUtil.copyFile(outputPath, m4aPath) != 0) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            exportCallback.onExported(outputPath);
            return;
        }
        //删除合成后的视频。
        new File(outputPath).delete();
        // FFmpeg rewrites the m4a copy back to outputPath, with -y allowing the overwrite; onEnd
        // deletes the copy on success, moves it back to outputPath on failure, and delivers
        // outputPath on the main thread.
        FFmpegCmd.execute(new String[]{"-y", "-i", m4aPath, outputPath}, new OnHandleListener() {

            @Override
            public void onProgress(int type, int progress) {
            }

            @Override
            public void onEnd(boolean result, String msg) {
                if (result) {
                    new File(m4aPath).delete();
                } else {
                    new File(outputPath).delete();
                    new File(m4aPath).renameTo(new File(outputPath));
                }
                // The dialog and callback are handled on the main thread. The callback is checked
                // again because release may have cleared it while FFmpeg was running.
                MainHandler.getInstance().postOnMain(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (exportCallback != null) {
                        exportCallback.onExported(outputPath);
                    }
                });
            }
        });
    }

    @Override
    public void onCompileFailed(NvsTimeline timeline) {
        NvsStreamingContext.getInstance().removeTimeline(timeline);
    }

    @Override
    public void onCompileProgress(NvsTimeline timeline, int progress) {
        // Progress updates are posted to the main thread before they touch the dialog.
        MainHandler.getInstance().postOnMain(() -> updateCompileProgress(progress));
    }
}
