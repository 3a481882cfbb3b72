/*
 * Exports the editing timeline as an audio file and offers it for sharing. showShareDialog asks
 * for a format, which is stored in audioFormat. The whole timeline is then compiled to an m4a file
 * in the audio temp directory while a progress dialog follows the compile callbacks, each posted
 * to the main thread. When the compile finishes, the m4a is shown in the share dialog as it is if
 * m4a was chosen. Otherwise it is converted on a background executor to the chosen extension, and
 * the m4a is deleted once the conversion succeeds. Cancelling stops the compile and detaches this
 * handler from the streaming context.
 */
package app.media;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.widget.ShareVideoDialog;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import app.file.FileUtil;

import java.io.File;
import java.util.UUID;

import app.popup.AudioFormatPopup;

import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import editor.EditorContext;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.ShareHelper;

import util2.StringUtils;

import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * 导出音频处理类
 */
public class VideoExportHandler extends TimelineEditHandler<EditorListener> implements NvsStreamingContext.CompileCallback {
    private final NvsStreamingContext streamingContext = NvsStreamingContext.getInstance();
    /**
     * This is the target extension chosen in the format popup; the compile always writes m4a, so
     * any other value leads to a conversion.
     */
    private String audioFormat = "m4a";
    private String exportPath;
    private final ShareVideoDialog shareDialog;
    /**
     * This is the path offered for sharing, set once a file in the chosen format exists. While it
     * is empty, the ok button falls back to exportPath and the WeChat button does nothing.
     */
    private String savedPath;
    private ProgressDialog exportProgressDialog;

    public VideoExportHandler(EditorContext param, RelativeLayout tab, TimelinePresenter<EditorListener> mTimeLinePresenter) {
        super(param, tab, mTimeLinePresenter);
        this.shareDialog = new ShareVideoDialog(getActivity());
        shareDialog.setCallback(new ShareVideoDialog.ShareCallback() {
            @Override
            public void onWechat() {
                if (!TextUtils.isEmpty(savedPath)) {
                    KeyboardUtils.shareFileToWx(savedPath, FileNameUtils.getFileName(savedPath));
                }
            }

            @Override
            public void cancel() {
                shareDialog.dismiss();
            }

            @Override
            public void ok() {
                shareDialog.dismiss();
                final String filePath = TextUtils.isEmpty(savedPath) ? exportPath : savedPath;
                MediaSaver.findMusicPath(filePath, FileNameUtils.getFileName(filePath), getActivity());
                ShareHelper.INSTANCE.share(getActivity(), filePath);
            }
        });
        // Each time the dialog is shown, the banner ad is loaded half a second later.
        shareDialog.setOnShowListener(this::onShareDialogShown);
    }

    private void showProgressDialog() {
        exportProgressDialog = KeyboardUtils.createProgressDialog(getActivity());
        exportProgressDialog.setOnCancelListener(this::cancelExport);
    }

    private void prepareExport() {
        // Compares the compiled file's extension with the chosen format; with the default m4a no
        // conversion is needed and the file is shared directly.
        boolean isFormatMatch = StringUtils.isEqual(FileNameUtils.getExtension(exportPath), audioFormat);
        if (isFormatMatch) {
            savedPath = exportPath;
            shareDialog.showWithImage(savedPath);
            return;
        }
        // This holds only the base name with the new extension; exportAudioFile prefixes it with
        // the parent directory of exportPath.
        final String toPath = FileNameUtils.getBaseName(exportPath) + "." + audioFormat;
        getActivity().postLoadingState(TimelineEditHandler.LoadingType.Common_Waiting);
        // 在后台线程中转换格式
        JFTBaseApplication.instance.getExecutor().execute(() -> exportAudioFile(toPath));
    }

    private void compileTimeline(String filePath) {
        getActivity().showToast("开始导出");
        // An empty name is replaced by a random UUID so the output file always has a name.
        if (TextUtils.isEmpty(filePath)) {
            filePath = UUID.randomUUID().toString();
        }
        showProgressDialog();

        // The compile writes m4a whatever audioFormat holds, and any old file at that path is
        // deleted first.
        exportPath = FileUtil.joinPaths(FileUtil.getAudioTmpDir(), filePath + ".m4a");
        new File(exportPath).delete();
        streamingContext.setCustomCompileVideoHeight(getTimeline().getVideoRes().imageHeight);
        // This handler receives progress, failure and completion until cancelExport removes it.
        streamingContext.setCompileCallback(this);
        streamingContext.compileTimeline(getTimeline(), 0, getTimeline().getDuration(), exportPath, 256, 2, 8);
    }

    @Override
    public void onCompileProgress(NvsTimeline nvsTimeline, int progress) {
        // Compile callbacks are posted to the main thread because they update dialogs.
        MainHandler.getInstance().postOnMain(() -> updateProgress(progress));
    }

    @Override
    public void onCompileFailed(NvsTimeline nvsTimeline) {
        MainHandler.getInstance().postOnMain(this::hideProgressOnFailure);
    }

    @Override
    public void onCompileFinished(NvsTimeline nvsTimeline) {
        MainHandler.getInstance().postOnMain(this::hideProgressOnFinish);
    }

    private void logCompileResult(NvsTimeline timeline, boolean isHardwareEncoder, int errorType, String info, int flag) {
        // Only a non-zero error type is logged.
        if (errorType != 0) {
            Logger.log(logTag, "onCompileCompleted isHardwareEncoder " +
                    isHardwareEncoder + " errorType " + errorType + " info " + info + " flag " + flag);
        }
    }

    private void cancelExport() {
        Logger.log(logTag, "user cancel export video");
        // Clearing the compile callback before stopping keeps the stop from reaching
        // hideProgressOnFailure or prepareExport; the result is only logged through the third
        // callback.
        exportProgressDialog.dismiss();
        NvsStreamingContext.getInstance().setCompileCallback(null);
        NvsStreamingContext.getInstance().setCompileCallback3(this::logCompileResult);

        NvsStreamingContext.getInstance().stop(1);
    }

    private void onExportFailed() {
        getActivity().dismissLoadingDelayed();
        getActivity().showToast(getActivity().getResources().getString(R.string.me_output_audio_fail));
    }

    private void exportAudioFile(String toPath) {
        MediaFileUtils mediaFileUtils = new MediaFileUtils();
        try {
            // The output goes beside the compiled file, with the parent directory string joined
            // directly to the new name.
            String destPath = FileNameUtils.getParentDir(exportPath).concat(toPath);
            mediaFileUtils.convertAudio(exportPath, destPath, new MediaFileUtils.ConvertCallback() {
                @Override
                public void onSuccess(String exportFilePath) {
                    // On success, the converted file becomes the share target and the compiled m4a
                    // is deleted.
                    savedPath = exportFilePath;
                    FileUtil.deleteFile(exportPath);
                    getActivity().dismissLoadingDelayed();
                    shareDialog.showWithImage(exportFilePath);
                }

                @Override
                public void onFailure(String error) {
                    // A failure reported by the callback clears the loading state and shows the
                    // failure toast, the same as when convertAudio throws.
                    Logger.log(logTag, "convert audio failed " + error);
                    MainHandler.getInstance().postOnMain(VideoExportHandler.this::onExportFailed);
                }
            });
        } catch (Exception e) {
            Logger.logException(logTag, e);
            MainHandler.getInstance().postOnMain(this::onExportFailed);
        }
    }

    public void showShareDialog(String timelineConfig) {
        // The selected format starts a new export, with timelineConfig used as the output file
        // name.
        AudioFormatPopup audioFormatPopup = new AudioFormatPopup(getActivity(), newAudioFormat -> exportWithFormat(timelineConfig, newAudioFormat));
        audioFormatPopup.showAtBottom(R.layout.fragment_home);
    }

    private void exportWithFormat(String timelineConfig, String selectedFormat) {
        audioFormat = selectedFormat;
        compileTimeline(timelineConfig);
    }

    private void showShareAd() {
        try {
            // The banner is loaded only when the dialog has a container and the activity exists,
            // and any exception is logged rather than thrown.
            if (shareDialog.getBannerContainer() != null && getActivity() != null) {
                getActivity().loadBannerAd(shareDialog.getBannerContainer(),
                        getActivity().getResources().getString(R.string.tt_ad_codeId_share), 300, 45);
            }
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    private void onShareDialogShown(DialogInterface dialog) {
        MainHandler.getInstance().postOnMainDelayed(this::showShareAd, 500L);
    }

    private void hideProgressOnFailure() {
        if (exportProgressDialog != null) {
            exportProgressDialog.dismiss();
        }
    }

    private void hideProgressOnFinish() {
        if (exportProgressDialog != null) {
            exportProgressDialog.dismiss();
        }
        // Exceptions from showing the share dialog or starting the conversion are logged, so they
        // do not escape the posted runnable.
        try {
            prepareExport();
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    private void updateProgress(int progress) {
        if (exportProgressDialog != null) {
            // Progress is shown out of 100, with a message asking the user to keep the screen on
            // and not switch apps.
            exportProgressDialog.setProgress(progress, 100, "导出中请保持屏幕点亮" + "\n" + "不要锁屏或切换程序");
        }
    }
}
