/*
 * Compiles a timeline to an .mp4 in the app cache, shows progress in a dialog, checks the output
 * file, then saves it, reports success and offers sharing. exportTimeline stores the timeline and
 * streaming context that later steps reuse, clears the retry guard and starts a hardware-flagged
 * compile. A compile failure, a hardware error report or a too-short file triggers at most one
 * retry with the other encoder flag through restartExport. onCompileFinished checks the file in
 * the background and posts finishExport to the main thread. Cancelling the progress dialog stops
 * the compile and detaches its callbacks.
 */
package app.editor;

import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import app.editor2.ViewUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.widget.ShareVideoDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoResolution;


import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.ShareHelper;
import util.UserSession;

import util2.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * 视频文件导出管理
 */
public class ExportManager implements NvsStreamingContext.CompileCallback {
    private static final String tag = "t";
    /**
     * When set, replaces the user session's parameters in startExport.
     */
    public ParamsSettingBean paramsSetting;
    private ExportCallback exportCallback;
    /**
     * Full path of the current export; set by startExport and read by verification, the success
     * callback and the share actions.
     */
    private String outputPath = "";
    /**
     * Hardware-error info strings whose file name is a video file; listed in the toast when a
     * non-hardware compile fails.
     */
    private final List<String> hardwareWarnings = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Whether the running compile used the hardware flag; decides between retrying and failing in
     * fallbackOrFail and onCompileFailed.
     */
    private boolean hardwareEncode;
    private final JFTBaseActivity activity;
    /**
     * Set only by cancelExport; once true, hardware error and completion reports no longer request
     * a retry.
     */
    private boolean cancelled = false;
    private final TemplateTimelineRenderer projectInfo;
    /**
     * Output name reused by restartExport, so the retry writes to the same path.
     */
    private String exportName = "";
    private final ShareVideoDialog shareDialog;
    /**
     * Whether finishExport opens the share dialog after reporting success.
     */
    private boolean shareAfterExport = true;
    /**
     * Whether a verified file is saved to the album before success is posted.
     */
    private boolean saveToAlbum = true;


    /**
     * 视频编译回调接口
     */
    public interface ExportCallback {
        /**
         * 导出成功
         *
         * @param path 导出文件路径
         */
        void onSuccess(String path);

        /**
         * 导出失败
         */
        void onFailure();

        /**
         * 导出取消
         */
        void onCancel();
    }


    public ExportManager(JFTBaseActivity activity, TemplateTimelineRenderer project) {
        this.activity = activity;
        this.projectInfo = project;
        this.shareDialog = new ShareVideoDialog(activity);
        // The first action shares the file by path and name only once an export has set
        // outputPath; ok dismisses the dialog and hands outputPath to the share helper.
        this.shareDialog.setCallback(new ShareVideoDialog.ShareCallback() {
            @Override
            public void onWechat() {
                if (!TextUtils.isEmpty(outputPath)) {
                    KeyboardUtils.shareFile(outputPath, FileNameUtils.getFileName(outputPath));
                }

            }

            @Override
            public void cancel() {
                shareDialog.dismiss();

            }

            @Override
            public void ok() {
                shareDialog.dismiss();
                ShareHelper.INSTANCE.shareVideo(activity, outputPath);
            }
        });
        // The share ad loads 500 ms after the dialog appears.
        this.shareDialog.setOnShowListener(this::onDialogShown);
        // Creates the first progress dialog; restartExport replaces it with a fresh one for the
        // retry.
        initProgressDialog();
    }

    /**
     * Runs on the main thread after verification: releases export state, then reports success,
     * then shows the share dialog; an exception in any step is logged and skips the steps after
     * it.
     */
    private void finishExport() {
        try {
            resetExportState();
            if (exportCallback != null) {
                exportCallback.onSuccess(outputPath);
            }
            if (shareAfterExport) {
                shareDialog.showWithImage(outputPath);
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    /**
     * Accepts the file when it is at most 3,000,000 duration units shorter than the timeline: for
     * a 10,000,000 timeline, 7,000,000 passes and 6,999,999 falls back. An unreadable file also
     * falls back.
     */
    private void verifyExportedFile(NvsTimeline timeline) {
        long duration = timeline.getDuration();
        NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(outputPath);
        if (fileInfo == null) {
            fallbackOrFail();
        } else {
            if (fileInfo.getDuration() < duration - 3000000) {
                fallbackOrFail();
            } else {
                // The album save runs here, on the background thread, before success is posted.
                if (saveToAlbum) {
                    MediaSaver.saveVideo(outputPath, activity);
                }
                MainHandler.getInstance().postOnMain(this::finishExport);
            }
        }
    }

    private void updateProgress(int arg) {
        showProgress(arg);
    }

    private static void logHardwareError(int errCode, String info) {
        Logger.logMessage(tag, "setHardwareErrorCallback => code:" + errCode + ",msg: " + info);
    }

    private void showExportFailure() {
        activity.showToast("导出失败，您手机存储空间可能不足。");
        resetExportState();
        if (exportCallback != null) {
            exportCallback.onFailure();
        }
    }

    private void showProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress, 100, "导出中请保持屏幕点亮\n不要锁屏或切换程序");
        }
    }

    /**
     * Shared cleanup for start, success, failure and cancel: marks every text entity invalid,
     * drops keep-screen-on and installs a hardware error callback that only logs. It reads the
     * streamingContext field, so exportTimeline must have run first.
     */
    private void resetExportState() {
        for (VideoTextEntity textEntity : projectInfo.composition.videoTextEntities) {
            textEntity.isValid = false;
        }
        if (activity.getWindow() != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        streamingContext.setHardwareErrorCallback(ExportManager::logHardwareError);
    }

    /**
     * A hardware run gets the single software retry; otherwise the failure toast and callback run
     * on the main thread.
     */
    private void fallbackOrFail() {
        if (hardwareEncode) {
            retryWithSoftwareEncoder();
        } else {
            MainHandler.getInstance().postOnMain(this::showExportFailure);
        }
    }

    private void initProgressDialog() {
        progressDialog = KeyboardUtils.createProgressDialog(activity);
        // Cancelling the progress dialog cancels the export.
        progressDialog.setOnCancelListener(this::cancelExport);
    }

    private void startExport(String outputName, NvsTimeline project, NvsStreamingContext streamContext, boolean forceHardwareEncode) {
        // A null timeline returns before any dialog or state change.
        if (project == null) return;
        try {
            showProgress(0);
            resetExportState();
            if (activity.getWindow() != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }


            hardwareEncode = forceHardwareEncode;

            if (TextUtils.isEmpty(outputName)) {
                outputName = UUID.randomUUID().toString();
            }
            exportName = outputName;
            outputPath = MediaFileUtils.getCacheSubDir(JFTBaseApplication.instance, "jy_export_videos") + "/" + outputName + ".mp4";
            Hashtable<String, Object> conf = new Hashtable<>();
            // Parameters come from paramsSetting if it is set, else from the session; with
            // neither, no bitrate or fps is configured and the height falls back to h.
            ParamsSettingBean paramConfig = UserSession.getInstance().getParams();
            if (paramsSetting != null) {
                paramConfig = paramsSetting;
            }
            if (paramConfig != null) {
                if (paramConfig.compileBitrate != 0) {
                    // Only nonzero values are applied: a bitrate of 8 becomes 8,000,000, and fps
                    // 30 becomes the rational 30/1.
                    conf.put("bitrate", paramConfig.compileBitrate * 1000000);
                }
                if (paramConfig.compileFps != 0) {
                    conf.put("fps", new NvsRational(paramConfig.compileFps, 1));
                }
            }

            NvsVideoResolution videoRes = project.getVideoRes();
            // Falls back to the renderer's stored resolution when the timeline reports none.
            if (videoRes == null) {
                videoRes = projectInfo.videoResolution;

            }
            // Height is width divided by the composition's customRatio, rounded up, then down to
            // even: width 720 at ratio 1.3333 gives 540.01, ceil 541, minus 1 gives 540. The
            // result is written back into videoRes.
            int h = (int) Math.ceil(videoRes.imageWidth / projectInfo.composition.customRatio);
            h = h - h % 2;
            videoRes.imageHeight = h;
            if (videoRes.imageHeight > videoRes.imageWidth) { // 竖屏视频
                if (paramConfig != null) {
                    // In portrait, a nonzero compileVideoRes is used as the height itself.
                    if (paramConfig.compileVideoRes != 0) {
                        streamContext.setCustomCompileVideoHeight(paramConfig.compileVideoRes);
                    } else {
                        streamContext.setCustomCompileVideoHeight(h);
                    }
                } else {
                    streamContext.setCustomCompileVideoHeight(h);
                }
            } else {
                if (paramConfig != null) {
                    if (paramConfig.compileVideoRes != 0) {
                        // In landscape, compileVideoRes is mapped to a height: 960 to 540, 1280 to
                        // 720, 4096 to 2160, any other nonzero value to 1080.
                        switch (paramConfig.compileVideoRes) {
                            case 960:
                                streamContext.setCustomCompileVideoHeight(540);
                                break;
                            case 1280:
                                streamContext.setCustomCompileVideoHeight(720);
                                break;
                            case 4096:
                                streamContext.setCustomCompileVideoHeight(2160);
                                break;
                            default:
                                streamContext.setCustomCompileVideoHeight(1080);
                                break;

                        }
                    } else {
                        streamContext.setCustomCompileVideoHeight(h);
                    }
                } else {
                    streamContext.setCustomCompileVideoHeight(h);
                }

            }


            conf.put("metadata description", "JianYing App");
            streamContext.setCompileConfigurations(conf);
            streamContext.setCompileCallback(this);
            // The first run and the retry differ in this call only by the final flag, chosen by
            // forceHardwareEncode.
            streamContext.compileTimeline(project, 0, project.getDuration(),
                    outputPath,
                    256,
                    2,
                    forceHardwareEncode ? 2048 : 2049);

            // Registered after compiling starts. It records video-file names from the error info
            // for the failure toast and, on a hardware run that isn't cancelled, requests the
            // software retry.
            streamContext.setHardwareErrorCallback((errCode, info) -> {
                if (!StringUtils.isEmpty(info) && MediaFileUtils.isVideoFile(FileNameUtils.getFileName(info))) {
                    hardwareWarnings.add(info);
                }
                Logger.logMessage(tag, "setHardwareErrorCallback " + info);
                if (!cancelled) {
                    if (forceHardwareEncode) {
                        retryWithSoftwareEncoder();
                    }
                }

            });

            // On a hardware run that isn't cancelled, any nonzero error type requests the same
            // single retry.
            streamContext.setCompileCallback3((project1, isHardwareEncoder, errorType, info, flag) -> {
                if (errorType != 0) {
                    Logger.logMessage(tag, "onCompileCompleted isHardwareEncoder " + isHardwareEncoder + " errorType " + errorType + " info " + info + " flag " + flag);
                }
                if (!cancelled) {
                    if (isHardwareEncoder) {
                        if (errorType != 0) {
                            retryWithSoftwareEncoder();
                        }

                    }
                }
            });
            Logger.flush();
        } catch (Exception e) {
            // Any setup exception is logged and the method returns.
            Logger.logException(tag, e);
        }


    }

    /**
     * The synchronized check on retrying allows one retry per export, because only exportTimeline
     * clears the flag. Later calls only log device info. The restart is posted 100 ms later on the
     * main thread.
     */
    private synchronized void retryWithSoftwareEncoder() {
        if (retrying) {
            Logger.logMessage(tag, "device info " + Build.MANUFACTURER +
                    " product: " + Build.PRODUCT +
                    " model: " + Build.MODEL +
                    " brand: " + Build.BRAND +
                    " sdk: " + Build.VERSION.SDK_INT +
                    " android: " + Build.VERSION.RELEASE);
            return;
        }
        retrying = true;
        MainHandler.getInstance().postOnMainDelayed(this::restartExport, 100);
    }

    /**
     * Logging-only completion callback installed by cancelExport, so a cancelled compile's
     * completion can't request a retry.
     */
    private static void logCompileCompleted(NvsTimeline timeline, boolean isHardwareEncoder, int err, String info, int flag) {
        if (err != 0) {
            Logger.logMessage(tag, "onCompileCompleted isHardwareEncoder " + isHardwareEncoder + " errorType " + err + " info " + info + " flag " + flag);
        }
    }

    /**
     * The compile callback is cleared and the completion callback swapped for a logging one before
     * stop, so the stopped compile reports to neither onCompileFailed nor the retry path.
     */
    private void cancelExport() {
        Logger.logMessage(tag, "user cancel export video");
        cancelled = true;
        if (exportCallback != null) {
            exportCallback.onCancel();
        }
        progressDialog.dismiss();
        NvsStreamingContext.getInstance().setCompileCallback(null);
        NvsStreamingContext.getInstance().setCompileCallback3(ExportManager::logCompileCompleted);
        NvsStreamingContext.getInstance().stop(1);
        resetExportState();
    }

    public void setExportCallback(ExportCallback exportCallback) {
        this.exportCallback = exportCallback;
    }

    public void setSaveToAlbum(boolean saveToAlbum) {
        this.saveToAlbum = saveToAlbum;
    }

    /**
     * Guards the single software retry; cleared only by exportTimeline, and read and set under
     * this object's lock.
     */
    private boolean retrying;


    @Override
    public void onCompileFailed(NvsTimeline nvsTimeline) {
        // With a dialog present, a hardware run retries and returns without reporting failure.
        // Otherwise the dialog closes, state resets and a toast lists the collected video files or
        // asks for other settings. Failure then goes to the callback, which is also called when
        // there is no dialog.
        if (progressDialog != null) {
            if (hardwareEncode) {
                retryWithSoftwareEncoder();
                return;
            } else {
                progressDialog.dismiss();
                resetExportState();
                if (!hardwareWarnings.isEmpty()) {
                    Logger.logMessage(tag, "onCompileFailed " + hardwareWarnings);
                    String tip = "";
                    for (String file : hardwareWarnings) {
                        tip += FileNameUtils.getFileName(file) + "\n";
                    }
                    activity.showToast(tip + "视频编码异常，您可以选择720P导出");
                } else {
                    activity.showToast("导出出错，请重新选择合适的导出配置参数");
                }
                Logger.logMessage(tag, "device info " + Build.MANUFACTURER +
                        " product: " + Build.PRODUCT +
                        " model: " + Build.MODEL +
                        " brand: " + Build.BRAND +
                        " sdk: " + Build.VERSION.SDK_INT +
                        " android: " + Build.VERSION.RELEASE +
                        " version: " + KeyboardUtils.getVersionName(activity) +
                        " (13)");

            }
        }
        if (exportCallback != null) {
            exportCallback.onFailure();
        }
    }

    @Override
    public void onCompileFinished(NvsTimeline nvsTimeline) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        NvsTimeline timeline = nvsTimeline;
        // Verification runs on a background thread after the dialog is dismissed.
        MainHandler.getInstance().runInBackground(() -> verifyExportedFile(timeline));
    }

    @Override
    public void onCompileProgress(NvsTimeline nvsTimeline, int progress) {
        updateProgress(progress);
    }

    /**
     * Stored by exportTimeline so restartExport can recompile the same timeline and
     * resetExportState can reach the context.
     */
    private NvsTimeline timeline;
    private NvsStreamingContext streamingContext;

    /**
     * 导出视频文件
     *
     * @param outputPath 导出文件名，为空时随机生成
     * @param timeline 时间线对象
     * @param streamingContext 流上下文
     */
    public void exportTimeline(String outputPath, NvsTimeline timeline, NvsStreamingContext streamingContext) {
        // Stored before startExport because resetExportState and any later retry read these
        // fields.
        this.timeline = timeline;
        this.streamingContext = streamingContext;
        synchronized (this) {
            // Clears the retry guard so each new export gets its own single retry.
            retrying = false;
        }
        startExport(outputPath, timeline, streamingContext, true);
    }

    public void setShareAfterExport(boolean shareAfterExport) {
        this.shareAfterExport = shareAfterExport;
    }

    /**
     * Replaces the progress dialog, detaches the compile callback and stops the current compile.
     * It then recompiles under the same name with forceHardwareEncode false, so a later failure
     * ends in the failure toast instead of another retry.
     */
    private void restartExport() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        initProgressDialog();
        NvsStreamingContext.getInstance().setCompileCallback(null);
        NvsStreamingContext.getInstance().stop(1);
        startExport(exportName, timeline, streamingContext, false);
    }

    private void showShareAd() {
        try {

            // The ad loads only when the dialog exposes a banner container; errors are logged.
            if (shareDialog.getBannerContainer() != null && activity != null) {
                activity.loadBannerAd(shareDialog.getBannerContainer(), activity.getResources().getString(R.string.tt_ad_codeId_share), 300, 45);
            }


        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    private void onDialogShown(DialogInterface dialog) {
        MainHandler.getInstance().postOnMainDelayed(() -> {
            showShareAd();
        }, 500);
    }
}
