/*
 * Builds ffmpeg argument lists and runs them through FFmpegCmd.execute to overlay a keyed video,
 * scale a video, grab one frame, or crop and transform a video. Every command starts with the
 * program name and ends with -y and the output path, so an existing output file is overwritten.
 * The blend, scale and frame methods report completion and progress to an ICallback through
 * MainHandler. The crop method instead drives a progress dialog kept in a field, saves the result
 * through MediaSaver and then shows a share dialog. The class is a lazily created singleton.
 */
package com.aldatro.video.model;

import android.content.Context;

import com.frank.ffmpeg.FFmpegCmd;
import com.frank.ffmpeg.OnHandleListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.widget.ExitInputDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;

import files.FileNameUtils;

import dialog.ProgressDialog;

import media.MediaFileUtils;

import app.file.FileUtil;

import log.Logger;

public class FFmpegHelper {
    /**
     * Null until the first getInstance call creates it.
     */
    private static FFmpegHelper instance;
    /**
     * Progress dialog for a crop. doCropVideo sets it, and that method's listener callbacks update
     * and dismiss it.
     */
    private ProgressDialog mProgressBarDialog;

    /**
     * doComplete receives the output path the command was given, not one reported by ffmpeg, or
     * null when the command fails.
     * onProgress passes progressTime and totalTime on unchanged.
     */
    public interface ICallback {
        /**
         * doScale and doShot call this on the main thread, but doBlendSegmentVideo calls it
         * through runInBackground, so an implementation cannot assume the UI thread.
         */
        void doComplete(String outputPath);

        /**
         * doScale and doBlendSegmentVideo post this to the main thread. doShot never calls it.
         */
        void onProgress(int progress, int total);
    }

    /**
     * Overlays maskVideoPath, with its red pixels keyed out, on top of videoPath and keeps the
     * audio of the first input. The output is written next to the mask file.
     */
    public void doBlendSegmentVideo(String videoPath, String maskVideoPath, ICallback callback) {
        List<String> commands = new ArrayList<>();
        commands.add("ffmpeg");
        commands.add("-i");
        commands.add(videoPath);
        commands.add("-i");
        commands.add(maskVideoPath);
        commands.add("-filter_complex");
        // Key out the red background of the second input and overlay the rest onto the first input
        commands.add("[1:v]colorkey=#ff0000:0.01:0.6[ckout];[0:v][ckout]overlay[out]");
        commands.add("-map");
        commands.add("[out]");
        // The audio map 0:a is not marked optional, so a first input with no audio stream makes
        // ffmpeg fail and doComplete receive null.
        commands.add("-map");
        commands.add("0:a");
        commands.add("-y");
        String title = FileNameUtils.getBaseName(maskVideoPath);
        // The result of getParentFile is dereferenced directly, so maskVideoPath must include a
        // parent directory. The output name is the FileNameUtils base name of the mask plus
        // _result.mp4.
        String outputFile = FileUtil.joinPaths(new File(maskVideoPath).getParentFile().getAbsolutePath(),  title + "_result.mp4");
        commands.add(outputFile);
        FFmpegCmd.execute(commands.toArray(new String[commands.size()]), new OnHandleListener() {
            @Override
            public void onEnd(boolean result, String msg) {
                // Completion is handed to the background here rather than posted to the main
                // thread as in doScale and doShot.
                MainHandler.getInstance().runInBackground(() -> {
                    if (callback != null) {
                        callback.doComplete(result ? outputFile : null);
                    }
                });
            }

            @Override
            public void onProgress(int progressTime, int totalTime) {
                MainHandler.getInstance().postOnMain(() -> {
                    if (callback != null) {
                        callback.onProgress(progressTime, totalTime);
                    }
                });
            }
        });
    }
    /**
     * Private, so instances come only from getInstance.
     */
    private FFmpegHelper (){

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static FFmpegHelper getInstance(){

        if(instance ==null){
            synchronized (FFmpegHelper.class){
                instance =new FFmpegHelper();
            }
        }

        return instance;
    }

    /**
     * Re-encodes path at a fixed width and derives the height from the aspect ratio. The video
     * bitrate is mbBitrate/1000 kilobits. When withoutAudio is set, the command also drops audio
     * and encodes H.264 at CRF 23.
     */
    public void doScale(String path,int width, String outPath, int mbBitrate, boolean withoutAudio, ICallback callback){
        List<String> commands = new ArrayList<>();
        commands.add("ffmpeg");
        commands.add("-i");
        commands.add(path);
        commands.add("-vf");
        // The height is ow/a halved, truncated and doubled, so it is always even. Example: a
        // 1920x1080 source at width 720 gives 720/(16/9)=405, trunc(202.5)=202, and a height of
        // 404.
        commands.add("scale=" + width + ":trunc(ow/a/2)*2");
        commands.add("-b:v");
        // Uses integer division, so 8000000 becomes 8000K and any value below 1000 becomes 0K.
        int videoBitrate = mbBitrate / 1000;
        commands.add(videoBitrate + "K");
        if (withoutAudio) {
            commands.add("-an");
            commands.add("-c:v");
            commands.add("libx264");
            commands.add("-crf");
            commands.add("23");
        }
        commands.add("-y");
        commands.add(outPath);
        FFmpegCmd.execute(commands.toArray(new String[commands.size()]), new OnHandleListener() {
            @Override
            public void onEnd(boolean result, String msg) {
                // Both callbacks run on the main thread. Any exception a callback throws is logged
                // under Export instead of propagating.
                MainHandler.getInstance().postOnMain(()->{
                    if (callback != null) {
                        try {
                            callback.doComplete(result ? outPath : null);
                        } catch (Exception e) {
                            Logger.error("Export", e);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progressTime, int totalTime) {
                MainHandler.getInstance().postOnMain(()->{
                    if (callback != null) {
                        try {
                            callback.onProgress(progressTime, totalTime);
                        } catch (Exception e) {
                            Logger.error("Export", e);
                        }
                    }
                });
            }
        });
    }
    /**
     * Extracts a single frame at time seconds of path into outPath and reports outPath, or null on
     * failure, on the main thread. No progress is forwarded.
     */
    public void doShot(JFTBaseActivity mActivity, String path,float time, String outPath, ICallback callback){
        List<String> commands = new ArrayList<>();
        commands.add("ffmpeg");
        commands.add("-i");
        commands.add(path);
        // Because -ss comes after -i, ffmpeg reaches the time by decoding the input up to it. Java
        // float formatting writes time, so 2.5f becomes 2.5.
        commands.add("-ss");
        commands.add(time+"");
        commands.add("-vframes");
        commands.add("1");
        commands.add("-y");
        commands.add(outPath);
        FFmpegCmd.execute(commands.toArray(new String[commands.size()]), new OnHandleListener() {
            @Override
            public void onEnd(boolean result, String msg) {
                MainHandler.getInstance().postOnMain(()->{
                    if (callback != null) {
                        try {
                            callback.doComplete(result ? outPath : null);
                        } catch (Exception e) {
                            Logger.error("Export", e);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progressTime, int totalTime) {
            }
        });
    }
    /**
     * Crops videoPath to rect, applies an optional rotation and flips, and writes the result into
     * the cache directory. It then saves the file through MediaSaver and shows the share dialog.
     * Errors and progress go to a toast and the dialog, not to a callback.
     */
    public void doCropVideo(JFTBaseActivity mActivity, String videoPath, Rect rect, float rotate, boolean flipX, boolean flipY) {
        mProgressBarDialog = KeyboardUtils.showProgressDialog(mActivity);
        mActivity.postLoadingState(TimelineEditHandler.LoadingType.Video_Crop);
        // The output name is the first 8 characters of a hash of the current time in milliseconds
        // plus the input's extension. Two calls in the same millisecond therefore produce the same
        // name.
        String id = HashUtils.hash(System.currentTimeMillis() + "");
        String outputPath = MediaFileUtils.getCachePath(mActivity) + File.separator + id.substring(0, 8) + "." +
                FileNameUtils.getExtension(videoPath);
        List<String> commands = new ArrayList<>();
        commands.add("ffmpeg");
        commands.add("-i");
        commands.add(videoPath);
        commands.add("-vf");
        // Filters apply in order: crop in source coordinates, then rotation, then flips on the
        // rotated frame. Example: rotate 90 with flipX appends ,transpose=1,hflip after the crop.
        String filterString = "crop=" + rect.width + ":" + rect.height + ":" + rect.x + ":" + rect.y;
        // Map the rotation angle to the matching ffmpeg filter
        if (rotate == 90) {
            // Only exactly 90, 180 or 270 adds a filter; 0, -90 or any other angle leaves the
            // frame unrotated. transpose=1 turns the frame clockwise and transpose=2 turns it
            // counterclockwise.
            filterString += ",transpose=1";
        } else if (rotate == 180) {
            // rotate=PI turns the frame half a turn and keeps its width and height.
            filterString += ",rotate=PI";
        } else if (rotate == 270) {
            filterString += ",transpose=2";
        }
        if (flipX) {
            filterString += ",hflip";
        }
        if (flipY) {
            filterString += ",vflip";
        }
        commands.add(filterString);
        commands.add("-y");
        commands.add(outputPath);
        String[] cmdLine = commands.toArray(new String[commands.size()]);
        mActivity.dismissLoadingDelayed();
        FFmpegCmd.execute(cmdLine, new OnHandleListener() {
            @Override
            public void onEnd(final boolean result, final String msg) {
                // Handling starts in the background so MediaSaver.saveVideo runs off the main
                // thread. Dismissing the dialog and showing the share dialog are then posted back
                // to the main thread.
                MainHandler.getInstance().runInBackground(() -> {
                    if (!result) {
                        mActivity.showToast("裁剪异常");
                        MainHandler.getInstance().postOnMain(() -> {
                            try {
                                mProgressBarDialog.dismiss();
                                mActivity.dismissLoadingDelayed();
                            } catch (Exception e) {
                                Logger.error("Export", e);
                            }
                        });
                    } else {
                        MediaSaver.saveVideo(outputPath, mActivity);
                        MainHandler.getInstance().postOnMain(()->{
                            try {
                                mProgressBarDialog.dismiss();
                                mActivity.dismissLoadingDelayed();
                                // Shown only after the save, with the cache output path as the
                                // displayed location.
                                shareToWxDialog(mActivity, outputPath);
                            } catch (Exception e) {
                                Logger.error("Export", e);
                            }
                        });
                    }
                });
            }

            @Override
            public void onProgress(int progressTime, int totalTime) {
                MainHandler.getInstance().postOnMain(() -> {
                    // progressTime is shown against a fixed maximum of 100, and totalTime is not
                    // used.
                    mProgressBarDialog.setProgress(progressTime,100, progressTime + "/100");
                });
            }
        });
    }

    /**
     * Shows a dialog that displays savePath. Its confirm button shares the file through
     * KeyboardUtils.shareFileToWx under the file's name, and cancel does nothing.
     */
    public void shareToWxDialog(Context context, String savePath) {
        ExitInputDialog exitInputDialog = new ExitInputDialog(context, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String inputValue) {
                KeyboardUtils.shareFileToWx(savePath, new File(savePath).getName());
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        exitInputDialog.setTitleCaption("提示").setTipsText("存储路径：" + savePath).setSureText("分享到微信");
        exitInputDialog.show();
    }
}
