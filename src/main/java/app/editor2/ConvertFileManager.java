/*
 * Runs video conversions for the editor through three engines: NvsMediaFileConvertor
 * (convertVideoFile, compressVideo), FFmpeg command lines (convertToMp4, GIF export, optional
 * compression via FFmpegHelper) and MediaFileUtils for audio. The singleton shares the current
 * convertor, its taskId and the ConvertListener. convertVideoFile starts a task, and this object's
 * convertor callbacks forward progress and completion only when their taskId matches; the
 * convertor is released after a finish. GIF export runs convertToGif on the executor, and its
 * FFmpeg callback saves the result through saveMedia, which copies the file in the background and
 * reports on the main thread. The FFmpeg paths share progressDialog, and each entry point creates
 * it before its work starts.
 */
package app.editor2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.douchuangzuo.ttcreate.R;
import com.frank.ffmpeg.FFmpegCmd;
import com.frank.ffmpeg.OnHandleListener;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.tools.MediaUtils;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.CompressPopBean;
import com.aldatro.video.model.FFmpegHelper;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsMediaFileConvertor;

import com.alibaba.android.arouter.launcher.ARouter;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.FileUtils;
import dialog.ProgressDialog;
import util.FloatFormatter;
import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.MediaScanner;

import java.io.File;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Implements the convertor callback so that convertVideoFile can register this object.
 * compressVideo uses its own anonymous callback and never touches taskId or listener.
 */
public class ConvertFileManager implements NvsMediaFileConvertor.MeidaFileConvertorCallback {
    private final static String TAG = "ConvertFileManager";
    /**
     * Id returned by the last convertMeidaFile call in convertVideoFile. Callbacks that carry any
     * other id are dropped, so an earlier task cannot report into the current listener.
     */
    private long taskId;
    private NvsMediaFileConvertor convertor;
    private ConvertListener listener;
    /**
     * Created lazily in getInstance. The private constructor makes getInstance the only way to
     * obtain an instance.
     */
    private static ConvertFileManager instance;
    /**
     * Shared by compressVideo, convertVideo, convertToMp4 and GifConvertCallback. Each new
     * operation replaces it, so callbacks from an operation that is still running then drive the
     * newer dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Destination of the current convertVideoFile task. Listeners receive the path passed to
     * onFinish, not this field.
     */
    private String outputPath;

    /**
     * The convertor is released before the listener is notified. A listener that calls
     * convertVideoFile again at once therefore gets a fresh NvsMediaFileConvertor.
     */
    private void notifyResult(String outputPath, boolean success) {
        releaseConvertor();
        if (listener != null) listener.onFinish(outputPath, success);
    }

    public interface SaveCallback {
        void onSaved(String outputPath);
    }

    public interface PickCallback {
        void onSuccess(LocalMedia media, String convertPath);

        void onError(LocalMedia media, String error);
    }

    public interface ConvertListener {
        void onFinish(String outputPath, boolean success);

        void onProgress(float progress);
    }

    public enum OutputFormat {
        GIF(1, ".gif"),
        MP4(2, ".mp4");

        private String extension;
        private int code;

        OutputFormat(int code, String extension) {
            this.extension = extension;
            this.code = code;
        }

        public String getExtension() {
            return extension;
        }

    }

    @Override
    public void onFinish(long taskId, String inputPath, String outputPath, int result) {
        if (this.taskId != taskId) return;
        // The engine reports 0 for success. Any other value is passed on as a failure, with the
        // same output path.
        notifyResult(outputPath, result == 0);
    }

    @Override
    public void onProgress(long taskId, float progress) {
        if (this.taskId != taskId) return;
        if (listener != null) {
            // The engine reports progress as a fraction, so 0.42 reaches the listener as 42.
            listener.onProgress(progress * 100);
        }
    }

    @Override
    public void notifyAudioMuteRage(long taskId, long nmin, long nmax) {

    }

    private ConvertFileManager() {

    }

    /**
     * Opens a single-item video picker without compression. The extraction itself happens in
     * AudioExtractPickListener after the user picks.
     */
    public static void extractAudio(final JFTBaseActivity context, final String audioTypePostFix, final PickCallback callback) {
        ScreenUtils.openVideoPickerNoCompressPermission(context, 1, new AudioExtractPickListener(context, audioTypePostFix, callback));
    }

    public static void convertPickedVideo(final JFTBaseActivity context, final String convertPostFix, final PickCallback callback) {
        ScreenUtils.openVideoPickerNoCompressPermission(context, 1, new ConvertPickListener(context, convertPostFix, callback));
    }

    private void releaseConvertor() {
        if (convertor != null) {
            convertor.release();
        }
        // The field is set to null in both branches, so the next convertVideoFile always creates a
        // new convertor.
        convertor = null;
    }

    public static ConvertFileManager getInstance() {
        if (instance == null) {
            instance = new ConvertFileManager();
        }
        return instance;
    }

    private static void setVideoAsyncStatus(JFTBaseActivity context) {
        context.postLoadingState(TimelineEditHandler.LoadingType.Video_Async);
    }

    /**
     * Runs on the executor, started from convertVideo. gifSize 1 to 4 picks the output frame rate
     * (8, 10, 12, 24) and the target width (120, 240, 480, 960); any other value keeps the
     * defaults of 8 fps and 120 px.
     */
    private void convertToGif(final JFTBaseActivity context, final String srcFile, final int gifSize) {

        int rate = 24;
        try {
            // This method runs on a worker thread, so the loading state is posted to the main
            // thread.
            MainHandler.getInstance().postOnMain(()->setVideoAsyncStatus(context));
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(srcFile);
                String rateStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                rate = Integer.parseInt(rateStr.trim());
            } finally {
                try {
                    metadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(srcFile);
        // Only a file whose AV type is 0 is accepted. For any other file, loading is dismissed on
        // the main thread and the method returns before FFmpeg runs.
        if (fileInfo == null || fileInfo.getAVFileType() != 0) {
            context.showToast("文件不合法");
            MainHandler.getInstance().postOnMain(new DismissLoadingTask(this, context));
            return;
        }
        // The name is a hash of the source path, so converting the same file again overwrites the
        // earlier GIF (FFmpeg is also given -y).
        String gifPath = FileUtil.getTmpDownloadDir() + "/" + HashUtils.hash(srcFile) + ".gif";

        MediaExtraInfo videoSize = MediaUtils.getVideoSize(context, srcFile);

        //显示帧频越高，生成的gif文件越大
            /*
            小-8
            中-10
                -12
            大-24
             */
        int dstRate = 8;
        switch (gifSize) {
            case 1: {
                dstRate = 8;
            }
            break;
            case 2: {
                dstRate = 10;
            }
            break;
            case 3: {
                dstRate = 12;
            }
            break;
            case 4: {
                dstRate = 24;
            }
            break;
        }
        int gifWidth = 120;
        switch (gifSize) {
            case 1: {
                gifWidth = 120;
            }
            break;
            case 2: {
                gifWidth = 240;
            }
            break;
            case 3: {
                gifWidth = 480;
            }
            break;
            case 4: {
                gifWidth = 960;
            }
            break;
        }

        // The scale factor is target width divided by source width, formatted to two decimals and
        // applied to both axes, which keeps the aspect ratio. Example: gifSize 3 on a 960-wide
        // video gives 480/960 = 0.5, so the output is half the source size.
        String sf = FloatFormatter.format(gifWidth / (float) videoSize.getWidth(), 2);
        String scale = "scale=iw*" + sf + ":ih*" + sf;
        context.dismissLoadingDelayed();
        // -r sets the output frame rate, and -vf applies the scale filter. GifConvertCallback
        // dismisses the progress dialog and saves the result.
        FFmpegCmd.execute(new String[]{"ffmpeg", "-i", srcFile, "-r", dstRate + "", "-vf", scale, "-y", gifPath}, new GifConvertCallback(this, context, gifPath));
    }

    private static void notifyConvertError(MediaFileUtils.ConvertCallback callback) {
        if (callback != null) {
            callback.onFailure("视频格式转换异常");
        }
    }

    /**
     * Copies the file into a JYMusic folder under the storage volume root. Nothing is copied when
     * no volume path is available.
     */
    private static void copyToMusicDir(final JFTBaseActivity context, final String audio, String name, final OutputFormat format) {
        String fullPath = FileUtil.getStorageVolumePath(context, false);
        if (!TextUtils.isEmpty(fullPath)) {
            String copyPath = fullPath + "/JYMusic/" + name + format.getExtension();
            FileUtil.copyFile(audio, copyPath);
        }
    }

    /**
     * userCamera tells whether the copy into the camera dir succeeded. It decides both the toast
     * and which path goes to the media scanner, which always receives the video/mp4 type.
     */
    private static void notifySaveResult(OutputFormat format, JFTBaseActivity context, boolean userCamera, String name, File cacheFile) {
        if (format == OutputFormat.GIF) {
            context.showToast("请至文件管理器JYMusic文件夹下查看");
        } else {
            if (userCamera) {
                context.showToast(context.getResources().getString(R.string.me_save_success_to_camera));
            } else {
                context.showToast(context.getResources().getString(R.string.me_save_success_to_local, MediaFileUtils.videoDir + "/" + name + format.getExtension()));
            }
        }
        if (!userCamera) {
            MediaScanner.scanFile(MediaFileUtils.videoDir + "/" + name + format.getExtension(), "video/mp4");
        } else {
            MediaScanner.scanFile(cacheFile.getAbsolutePath(), "video/mp4");
        }
    }

    /**
     * Tries the camera dir first and falls back to MediaFileUtils.videoDir when that copy returns
     * false. A GIF also gets a background copy into the music folder, and the result is announced
     * on the main thread.
     */
    private static void saveFileToAlbum(final String name, final OutputFormat format, String audio, final JFTBaseActivity context) {
        File cacheFile = new File(MediaFileUtils.getCameraDir() + "/" + name + format.getExtension());
        boolean userCamera = ScreenUtils.copyFile(MediaFileUtils.getCameraDir(), name + format.getExtension(), audio);
        if (!userCamera) {
            ScreenUtils.copyFile(MediaFileUtils.videoDir, name + format.getExtension(), audio);
        }
        if (format == OutputFormat.GIF) {
            MainHandler.getInstance().runInBackground(() -> copyToMusicDir(context, audio, name, format));
        }
        final boolean finalUserCamera = userCamera;
        MainHandler.getInstance().postOnMain(() -> notifySaveResult(format, context, finalUserCamera, name, cacheFile));
    }

    /**
     * Compresses a picked video into the cache dir, under a hash of its real path. It uses either
     * FFmpegHelper.doScale (when withFFmpeg is set) or an NvsMediaFileConvertor configured from
     * bean's bitrate, height and frame rate. Both paths dismiss the dialog and show a toast; on
     * success they pass the output to MediaSaver.saveVideoAndPrompt.
     */
    public void compressVideo(final JFTBaseActivity context, final LocalMedia localMedia, CompressPopBean bean, boolean mute, boolean withFFmpeg) {
        try {
            progressDialog = KeyboardUtils.createProgressDialog(context);
            String audio = localMedia.getRealPath();
            // A local convertor, separate from the shared field, so this path leaves
            // convertVideoFile's task and taskId alone.
            NvsMediaFileConvertor convertor = new NvsMediaFileConvertor();
            NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(audio);
            if (fileInfo == null || fileInfo.getAVFileType() != 0) {
                // The convertor is created before validation, so it must be released on this early
                // exit.
                convertor.release();
                context.showToast("文件不合法");
                return;
            }
            String dstPath = MediaFileUtils.getCachePath(context) + "/" + HashUtils.hash(audio) + ".mp4";

            if (withFFmpeg) {
                // The FFmpeg path does not use the Nvs convertor, so it is released right away.
                convertor.release();
                FFmpegHelper.getInstance().doScale(audio, bean.videoWidth, dstPath, bean.bitrate, mute, new FFmpegHelper.ICallback() {
                    @Override
                    public void doComplete(String param) {
                        // Results go through the activity's handler before the dialog is dismissed
                        // or a toast is shown.
                        context.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null result path is how doScale signals failure.
                                if (param == null) {
                                    context.showToast("压缩失败");
                                    progressDialog.dismiss();
                                    return;
                                }
                                context.showToast("压缩完成");
                                progressDialog.dismiss();
                                MediaSaver.saveVideoAndPrompt(param, context);
                            }
                        });
                    }

                    @Override
                    public void onProgress(final int progress, int duration) {
                        context.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(progress * 100, 100, "压缩中，请稍等");
                            }
                        });
                    }
                });
            } else {
                convertor.setMeidaFileConvertorCallback(new NvsMediaFileConvertor.MeidaFileConvertorCallback() {
                    @Override
                    public void onFinish(long taskId, String inputPath, String outputPath, int i) {
                        // The local convertor is released as soon as its task ends, whether it
                        // succeeded or not.
                        convertor.release();
                        progressDialog.dismiss();
                        if (i != 0) {
                            context.showToast("压缩失败");
                            return;
                        }
                        context.showToast("压缩完成");
                        MediaSaver.saveVideoAndPrompt(outputPath, context);
                    }

                    @Override
                    public void onProgress(long taskId, float progress) {
                        // Converts the fraction to a percentage: 0.5 becomes 50.
                        progressDialog.setProgress((int) (progress * 100), 100, "压缩中，请稍等");
                    }

                    @Override
                    public void notifyAudioMuteRage(long l, long l1, long l2) {

                    }
                }, null);
                // The size keys are set only when bean is given. mute adds convertor-no-audio so
                // that the output has no audio track.
                Hashtable<String, Object> configInfo = new Hashtable<>();
                if (bean != null) {
                    configInfo.put("bitrate", bean.bitrate);
                    configInfo.put("custom-video-height", bean.videoHeight);
                    configInfo.put("custom-video-frame-rate", bean.frameRate);
                }
                if (mute) {
                    configInfo.put("convertor-no-audio", true);
                }
                // Converts the whole file, from time 0 to the duration that the file info reports.
                convertor.convertMeidaFile(localMedia.getRealPath(), dstPath, false, 0, fileInfo.getDuration(), configInfo);

            }


        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * type 0 opens the custom GIF screen through ARouter with the video path and returns. Any
     * other value is passed on as gifSize to convertToGif, which runs on the executor.
     */
    public void convertVideo(final JFTBaseActivity context, final String audio, final int type) {
        if (type == 0) {
            ARouter.getInstance().build("/ui/img/GigCustomActivity").withString("videoUrl", audio).navigation();
            return;
        }
        // The dialog is created on the calling thread before the background work starts, because
        // GifConvertCallback later reads and dismisses it.
        progressDialog = KeyboardUtils.createProgressDialog(context);
        JFTBaseApplication.instance.getExecutor().execute(() -> convertToGif(context, audio, type));
    }

    /**
     * Looks in cache/audio for a file named by a hash of the video path plus .mp3. If that file
     * exists, it is returned at once through onSuccess; otherwise MediaFileUtils.extractAudio is
     * given that file name.
     */
    public void extractAudioTrack(final JFTBaseActivity context, String videoTrack, MediaFileUtils.ConvertCallback callback) {
        String audioTrack = HashUtils.hash(videoTrack) + ".mp3";
        String audioFilePath = FileUtil.joinPaths(MediaFileUtils.getCachePath(context), "audio", audioTrack);
        if (FileUtil.fileExists(audioFilePath)) {
            if (callback != null) {
                callback.onSuccess(audioFilePath);
            }
            return;
        }
        final MediaFileUtils convert = new MediaFileUtils();
        try {
            convert.extractAudio(context, videoTrack, audioTrack, new MediaFileUtils.ConvertCallback() {
                @Override
                public void onSuccess(String result) {
                    if (callback != null) callback.onSuccess(result);
                }

                @Override
                public void onFailure(String error) {
                    if (callback != null) callback.onFailure(error);
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
            // An exception while starting extraction is reported as a generic failure on the main
            // thread. callback may be null.
            MainHandler.getInstance().postOnMain(() -> notifyConvertError(callback));
        }
    }

    /**
     * Converts the input with FFmpeg into a .mp4 named by a random UUID in the temp download dir.
     * -q:v 1 and -q:a 1 ask for the highest quality scale, and -f mp4 forces the container.
     */
    public void convertToMp4(final JFTBaseActivity context, final String audio) {
        String tmpDownloadFile = FileUtil.getTmpDownloadDir() + UUID.randomUUID();
        tmpDownloadFile = tmpDownloadFile + ".mp4";
        final String finalTmpDownloadFile = tmpDownloadFile;
        progressDialog = KeyboardUtils.createProgressDialog(context);
        FFmpegCmd.execute(new String[]{"ffmpeg", "-i", audio, "-q:v", "1", "-q:a", "1", "-f", "mp4", "-y", tmpDownloadFile}, new OnHandleListener() {
            @Override
            public void onEnd(final boolean success, final String msg) {
                // The listener methods switch to the main thread before they touch progressDialog.
                MainHandler.getInstance().postOnMain(() -> onConvertEnd(success, finalTmpDownloadFile, context));
            }

            private void onConvertEnd(boolean success, String finalTmpDownloadFile, JFTBaseActivity context) {
                progressDialog.dismiss();
                if (success) {
                    MediaSaver.saveVideo(finalTmpDownloadFile, context);
                } else {
                    MainHandler.getInstance().postOnMain(() -> showConvertFailure(context));
                }
            }

            private static void showConvertFailure(JFTBaseActivity context) {
                context.showToast("转换失败，暂不支持当前视频转MP4");
            }

            @Override
            public void onProgress(final int progress, final int pts) {
                MainHandler.getInstance().postOnMain(() -> onConvertProgress(progress));
            }

            private void onConvertProgress(final int progress) {
                // FFmpeg progress is already a percentage, so 37 is shown as 37/100.
                progressDialog.setProgress(progress, 100, progress + "/" + 100);
            }
        });
    }

    /**
     * An invalid input returns without any callback, so the listener hears nothing. The shared
     * convertor is reused if one is still set; any existing destination file is deleted before
     * conversion starts.
     */
    public void convertVideoFile(String audio, String dstPath) {
        if (!FileUtils.isValidFile(audio)) return;
        if (convertor == null) {
            convertor = new NvsMediaFileConvertor();
        }
        File file = new File(dstPath);
        file.delete();

        outputPath = dstPath;

        convertor.setMeidaFileConvertorCallback(this, null);

        NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(audio);
        long duration = 0;
        if (fileInfo != null) {
            duration = fileInfo.getDuration();
        }

        // For high-resolution sources, an output height of 1080 is requested. Other sources
        // convert with default settings.
        if(VideoResolutionChecker.isHighResOnDevice(audio)) {
            Hashtable<String, Object> configInfo = new Hashtable<>();
            configInfo.put("custom-video-height", 1080);
            // Replacing taskId here means callbacks from the previous task no longer match and are
            // ignored.
            taskId = convertor.convertMeidaFile(audio, outputPath, true, 0, duration, configInfo);
            return;
        }
        taskId = convertor.convertMeidaFile(audio, outputPath, true, 0, duration, null);
    }

    /**
     * An empty name stops with a toast. Otherwise two background jobs copy the file:
     * saveFileToAlbum and SaveTask. Only SaveTask calls the SaveCallback.
     */
    public void saveMedia(final JFTBaseActivity context, final String _name, final String audio, final OutputFormat format, final SaveCallback callback) {
        try {
            if (TextUtils.isEmpty(_name)) {
                context.showToast(context.getResources().getString(R.string.me_pls_input_name));
                return;
            }
            MainHandler.getInstance().runInBackground(() -> saveFileToAlbum(_name, format, audio, context));
            MainHandler.getInstance().runInBackground(new SaveTask(this, _name, format, audio, context, callback));
        } catch (Exception e) {
            Logger.warn("ConvertFileManager", e.getMessage());
        }
    }

    public void setListener(ConvertListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the saved path. Confirming shares the file through KeyboardUtils.shareFile; cancelling
     * does nothing.
     */
    public void showSaveDialog(Context context, String realPath) {
        ExitInputDialog exitInputDialog = new ExitInputDialog(context, new ExitInputDialog.InputCallback() {

            @Override
            public void sure(String content) {
                KeyboardUtils.shareFile(realPath, new File(realPath).getName());
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        exitInputDialog.setTitleCaption("提示").setTipsText("存储路径：" + realPath).setSureText("分享到微信");
        exitInputDialog.show();
    }

    /**
     * Lets GifConvertCallback reach the dialog created in convertVideo.
     */
    static ProgressDialog getProgressDialog(ConvertFileManager manager) {
        return manager.progressDialog;
    }

    static String getTag() {
        return TAG;
    }
}
