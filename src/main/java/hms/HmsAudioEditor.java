/*
 * Wraps an audio editing SDK behind one shared instance. The launch methods build editor options:
 * a draft id or a single file, fixed menu ids, draft saving and a cache export path. launchEditor
 * then installs the export callback, opens the editor and starts a fresh AudioSaveTimer in place
 * of the previous one. Noise reduction and voice change name an output file beside the input and
 * return it at once if it already exists. Otherwise they run the SDK with a callback that drives a
 * shared progress dialog and reports back through ResultCallback on the main thread.
 */
package hms;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.audioeditor.common.agc.HAEApplication;
import com.huawei.hms.audioeditor.sdk.ChangeSoundCallback;
import com.huawei.hms.audioeditor.sdk.HAEChangeVoiceFileCommon;
import com.huawei.hms.audioeditor.sdk.HAENoiseReductionFile;
import com.huawei.hms.audioeditor.sdk.VoiceTypeCommon;
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption;
import com.huawei.hms.audioeditor.ui.api.AudioExportCallBack;
import com.huawei.hms.audioeditor.ui.api.AudioInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.luck.picture.lib.tools.ToastUtils;
import com.aldatro.video.base.JFTBaseActivity;

import dialog.ProgressDialog;
import files.FileNameUtils;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.ShareHelper;
import util.UserSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 音乐编辑实例
 */
public class HmsAudioEditor {
    private final static String TAG = "HmsAudioEditor";
    private HmsAudioEditor() {

    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation guarantees this happens once even across threads.
     */
    private static final class Holder {
        private final static HmsAudioEditor instance = new HmsAudioEditor();
    }

    public static HmsAudioEditor getInstance() {
        return Holder.instance;
    }

    /**
     * At most one timer is kept: each launch releases the old one before making a new one, so an
     * earlier interval does not keep saving.
     */
    private AudioSaveTimer saveTimer;

    /**
     * Order matters: release the old timer, install the export callback, launch the editor
     * activity, then start the new timer. The export callback is set on the shared UI manager on
     * each launch and captures this launch's context.
     */
    private void launchEditor(Context context, AudioEditorLaunchOption.Builder builder) throws IOException {
        if(saveTimer != null) {
            saveTimer.release();
        }
        saveTimer = new AudioSaveTimer();

        HAEUIManager.getInstance().setCallback(new AudioExportCallBack() {
            @Override
            public void onAudioExportSuccess(AudioInfo audioInfo) {
                ShareHelper.INSTANCE.handleExport(context, audioInfo.getAudioPath());
            }

            @Override
            public void onAudioExportFailed(int errorCode) {
                ToastUtils.s(context, "音频剪辑导出音频失败 " + errorCode);
            }
        });
        // A launch error only shows a toast with the message; the return code is not shown.
        HAEUIManager.getInstance().launchEditorActivity(context, builder.build(), (retCode, errorMsg) -> showLaunchError(context, retCode, errorMsg));
        saveTimer.start();
    }

    private static void showLaunchError(Context context, int retCode, String errorMsg) {
        ToastUtils.s(context, "启动音频剪辑失败 " + errorMsg);
    }

    /**
     * Used by noise reduction and voice change. onSuccess receives the output path, and onFinished
     * is called only when processing fails.
     */
    public interface ResultCallback {
        void onSuccess(String outputPath);

        void onFinished();
    }

    /**
     * Twelve entries, rebuilt on each call. The first has a null voice type, which
     * applyVoiceChange treats as keep the input unchanged.
     */
    public List<VoiceOption> getVoiceOptions() {
        List<VoiceOption> list = new ArrayList<>();
        list.add(new VoiceOption("原声", null));
        list.add(new VoiceOption("萝莉型", VoiceTypeCommon.CUTE));
        list.add(new VoiceOption("赛博朋克", VoiceTypeCommon.CYBERPUNK));
        list.add(new VoiceOption("女声型", VoiceTypeCommon.FEMALE));
        list.add(new VoiceOption("男声型", VoiceTypeCommon.MALE));
        list.add(new VoiceOption("混响", VoiceTypeCommon.MIX));
        list.add(new VoiceOption("怪物型", VoiceTypeCommon.MONSTER));
        list.add(new VoiceOption("正常型", VoiceTypeCommon.NORMAL));
        list.add(new VoiceOption("大叔型", VoiceTypeCommon.SEASONED));
        list.add(new VoiceOption("合成器", VoiceTypeCommon.SYNTH));
        list.add(new VoiceOption("颤音", VoiceTypeCommon.TRILL));
        list.add(new VoiceOption("星际战争", VoiceTypeCommon.WAR));
        return list;
    }

    /**
     * When the session has no login hint, the key is left as it was.
     */
    public void initApiKey() {
        String loginHint = UserSession.getInstance().getLoginHint();
        if (loginHint != null) {
            HAEApplication.getInstance().setApiKey(loginHint);
        }
    }

    /**
     * The output goes beside the input with suffix _noise. For example, if getBaseName gives
     * "song" and getParentDir gives "/a", the expected file is /a/song_noise.wav. An existing file
     * at that path is returned straight away, with no dialog and no SDK call.
     */
    public void applyNoiseReduction(JFTBaseActivity activity, String inputFile, ResultCallback callback) {
        HAENoiseReductionFile noiseReductionFile = new HAENoiseReductionFile();
        String baseName = FileNameUtils.getBaseName(inputFile) + "_noise";
        String outputFile = FileUtil.joinPaths(FileNameUtils.getParentDir(inputFile), baseName) + ".wav";
        if (new File(outputFile).exists()) {
            if (callback != null) {
                callback.onSuccess(outputFile);
            }
            return;
        }
        noiseReductionFile.applyAudioFile(inputFile, FileNameUtils.getParentDir(inputFile), baseName, createChangeSoundCallback(activity, callback));
    }

    /**
     * Shared by every processing job. Each createChangeSoundCallback call replaces it, and the
     * callbacks read this field when they run, so they act on the dialog from the latest call.
     */
    private ProgressDialog progressDialog;

    /**
     * Every SDK event is posted to the main thread before it touches the dialog or the caller's
     * callback. Success and failure both dismiss the dialog before notifying; cancel only
     * dismisses it and calls neither callback method.
     */
    private ChangeSoundCallback createChangeSoundCallback(JFTBaseActivity activity, ResultCallback callback) {
        progressDialog = KeyboardUtils.createProgressDialog(activity);
        return new ChangeSoundCallback() {
            @Override
            public void onSuccess(String outputFile) {
                MainHandler.getInstance().postOnMain(() -> succeedWith(callback, outputFile));
            }

            @Override
            public void onFail(int errorCode) {
                MainHandler.getInstance().postOnMain(() -> failWith(callback));
            }

            @Override
            public void onProgress(int progress) {
                MainHandler.getInstance().postOnMain(() -> updateProgress(progress));
            }

            @Override
            public void onCancel() {
                MainHandler.getInstance().postOnMain(() -> dismissProgress());
            }

            private void updateProgress(int progress) {
                // Progress is shown out of 100; for example, 42 sets the bar to 42 of 100 with the
                // label "42/100".
                progressDialog.setProgress(progress, 100, progress + "/100");
            }

            private void dismissProgress() {
                progressDialog.dismiss();
            }

            private void failWith(ResultCallback callback) {
                progressDialog.dismiss();
                if(callback != null) {
                    callback.onFinished();
                }
            }

            private void succeedWith(ResultCallback callback, String outputFile) {
                progressDialog.dismiss();
                if(callback != null) {
                    callback.onSuccess(outputFile);
                }
            }
        };
    }

    /**
     * Opens an existing draft by id, with the same menus, draft mode and export path as
     * openEditorWithFile. Export goes to an "audio" folder under the app cache path. Launch
     * exceptions are logged and swallowed, so the caller gets no error.
     */
    public void openEditorWithDraft(Context context, String draftId) {
        String exportPath = FileUtil.joinPaths(MediaFileUtils.getCachePath(context), "audio");
        List<Integer> customMenuIds = new ArrayList<>();
        customMenuIds.add(100);
        customMenuIds.add(101);
        ArrayList<Integer> secondMenuList = buildSecondMenuIds();

        AudioEditorLaunchOption.Builder builder = new AudioEditorLaunchOption.Builder()
                .setCustomMenuList(customMenuIds)
                .setDraftId(draftId)
                .setSecondMenuList(secondMenuList)
                .setDraftMode(AudioEditorLaunchOption.DraftMode.SAVE_DRAFT)
                .setExportPath(exportPath);

        try {
            launchEditor(context, builder);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * A null file is ignored. Opens the editor on this one file, labelled with its display name,
     * and sets no draft id.
     */
    public void openEditorWithFile(Context context, MediaFileUtils.FileInfo audioFile) {
        if (audioFile == null) {
            return;
        }

        ArrayList<AudioInfo> audioInfos = new ArrayList<>();
        AudioInfo audioInfo = new AudioInfo(audioFile.path);
        audioInfo.setAudioName(audioFile.name);
        audioInfos.add(audioInfo);

        String exportPath = FileUtil.joinPaths(MediaFileUtils.getCachePath(context), "audio");
        List<Integer> customMenuIds = new ArrayList<>();
        customMenuIds.add(100);
        customMenuIds.add(101);
        ArrayList<Integer> secondMenuList = buildSecondMenuIds();

        AudioEditorLaunchOption.Builder builder = new AudioEditorLaunchOption.Builder()
                .setFilePaths(audioInfos)
                .setCustomMenuList(customMenuIds)
                .setSecondMenuList(secondMenuList)
                .setDraftMode(AudioEditorLaunchOption.DraftMode.SAVE_DRAFT)
                .setExportPath(exportPath);

        try {
            launchEditor(context, builder);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @NonNull
    private ArrayList<Integer> buildSecondMenuIds() {
        ArrayList<Integer> secondMenuList = new ArrayList<>();
        secondMenuList.add(200);
        secondMenuList.add(201);
        secondMenuList.add(202);
        secondMenuList.add(203);
        secondMenuList.add(204);
        secondMenuList.add(205);
        secondMenuList.add(206);
        secondMenuList.add(211);
        return secondMenuList;
    }

    /**
     * A display label paired with a voice type; a null voiceType means the original audio is kept.
     */
    public static class VoiceOption {
        public String name;

        public VoiceOption(String name, VoiceTypeCommon voiceType) {
            this.name = name;
            this.voiceType = voiceType;
        }

        public VoiceTypeCommon voiceType;
    }

    /**
     * option must be non-null. With no voice type the input path itself is reported as the result.
     * Otherwise the output is named after the enum constant: voice type CUTE on base name "song"
     * gives song_CUTE.wav beside the input. An existing file with that name is returned without
     * processing.
     */
    public void applyVoiceChange(JFTBaseActivity activity, String inputFile, VoiceOption option, ResultCallback callback) {
        if (option.voiceType == null) {
            if (callback != null) {
                callback.onSuccess(inputFile);
            }
            return;
        }
        HAEChangeVoiceFileCommon haeChangeVoiceFile = new HAEChangeVoiceFileCommon();
        haeChangeVoiceFile.changeVoiceType(option.voiceType);
        String baseName = FileNameUtils.getBaseName(inputFile) + "_" + option.voiceType.name();
        String outputFile = FileUtil.joinPaths(FileNameUtils.getParentDir(inputFile), baseName) + ".wav";
        if (new File(outputFile).exists()) {
            if (callback != null) {
                callback.onSuccess(outputFile);
            }
            return;
        }
        haeChangeVoiceFile.applyAudioFile(inputFile, FileNameUtils.getParentDir(inputFile), baseName, createChangeSoundCallback(activity, callback));
    }
}
