/*
 * Turns the speech in a picked audio or video file into editable text. onSubmit checks login and
 * the one-free-use rule, then offers three sources: an album picker whose result arrives in
 * onActivityResult, a local path from the popup, or the video picker. Each source ends in
 * extractAudio. extractAudio rejects long media, shows a loading state and converts the file on a
 * background executor, trying m4a first and then mp3; the converted file goes to AutoRegFetcher
 * for recognition. The result is kept in autoRegBean, so the text can be redrawn with or without
 * time ranges, and the field can be copied to the clipboard.
 */
package com.aldatro.video.ui.edit.func;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AutoRegBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;

import app.editor2.ViewUtils;

import audio.task.AutoRegFetcher;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import util.HashUtils;
import util.KeyboardUtils;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;

import app.popup.AudioTextPopup;

import media.MediaFileUtils;

import app.file.FileUtil;

import log.Logger;

import com.alibaba.android.arouter.launcher.ARouter;

@Route(path = "/ui/same/AudioTextActivity")
@SuppressLint("NonConstantResourceId")
public class AudioTextActivity extends JFTBaseActivity {

    @BindView(R.id.et_feed_content)
    EditText etFeedContent;
    @BindView(R.id.btn_submit)
    Button btnSubmit;

    /**
     * Holds the last recognition result. It is null until the first success, and fillTextContent
     * does nothing while it is null.
     */
    private AutoRegBean autoRegBean;
    /**
     * Only the most recent recognition subscription is kept here, and onDestroy disposes it.
     */
    private Disposable disposable;

    private void extractAudio(String path) {
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(path);
        // The limit is 10 * 60 * 1000 * 1000 = 600,000,000 in the units getDuration returns. When
        // info is null, the length check is skipped and conversion is attempted anyway.
        if (info != null && info.getDuration() > 10 * 60 * 1000 * 1000L) {
            showToast("暂不支持10分钟以上的音频转换");
            return;
        }
        postLoadingState(TimelineEditHandler.LoadingType.Common_Waiting);
        // Conversion runs through the executor returned by getExecutor(), off the calling thread.
        JFTBaseApplication.instance.getExecutor().execute(() -> separateAudio(path));
    }

    // Tries to extract the audio track as m4a first and falls back to mp3
    private void separateAudio(String path) {
        MediaFileUtils util = new MediaFileUtils();
        // The temporary output names are built from the hash of the source path plus .m4a or .mp3.
        String name = HashUtils.hash(path);
        util.convertAudio(path, FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), name + ".m4a"), new MediaFileUtils.ConvertCallback() {
            @Override
            public void onSuccess(String outputPath) {
                recognizeAudio(outputPath);
            }

            @Override
            public void onFailure(String message) {
                // The m4a failure is only logged. The loading state stays up while the mp3 attempt
                // runs.
                Logger.logError(tag, message);
                util.convertAudio(path, FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), name + ".mp3"), new MediaFileUtils.ConvertCallback() {
                    @Override
                    public void onSuccess(String outputPath) {
                        recognizeAudio(outputPath);
                    }

                    @Override
                    public void onFailure(String message) {
                        // The loading state ends here only when both formats fail. An empty
                        // failure message ends it without a toast.
                        dismissLoadingDelayed();
                        if(!TextUtils.isEmpty(message)) {
                            showToast("音频分离失败 " + message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles a successful recognition call: it stores the result, shows it with time ranges and
     * ends the loading state. The throws clause matches the RxJava consumer signature used by
     * subscribe.
     */
    private void onRecognized(AutoRegBean fileDetailBean) throws Throwable {
        autoRegBean = fileDetailBean;
        fillTextContent(true);
        dismissLoadingDelayed();
    }

    private void onRecognizeError(Throwable error) throws Throwable {
        dismissLoadingDelayed();
        showToast(error.getMessage());
    }

    private void recognizeAudio(String path) {
        // The two method references receive either the single success result or the error.
        // Whichever one fires ends the loading state started in extractAudio.
        disposable = AutoRegFetcher.fetchAutoReg(this, path, "").subscribe(
                this::onRecognized,
                this::onRecognizeError
        );
    }

    private void fillTextContent(boolean withTime) {
        // Rebuilds the whole field from the stored result, so any manual edits are replaced.
        // Without a result, nothing changes.
        if(autoRegBean != null && autoRegBean.data.text != null) {
            StringBuilder sb = new StringBuilder();
            for (AutoRegBean.TextBean bean : autoRegBean.data.text) {
                if(withTime) {
                    // Times are multiplied by 1000 before the cast, so a startTime of 1.5 becomes
                    // 1500 and any fraction below that is truncated.
                    sb.append(TimeFormatUtils.formatMinutesSeconds((long)(bean.startTime * 1000.0)));
                    sb.append("-");
                    sb.append(TimeFormatUtils.formatMinutesSeconds((long)(bean.endTime * 1000.0)));
                    sb.append("\n");
                }
                sb.append(bean.text);
                sb.append("\n");
            }
            etFeedContent.setText(sb.toString());
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_audio_text));
    }

    public void onSubmit() {
        if(!isLoggedIn()) {
            login(false);
            return;
        }
        // The first use is free, later uses require VIP
        if(getCacheManager().getBoolean("has_use_audio_text")) {
            if(!UserSession.getInstance().isVip()) {
                showVipPurchase(null);
                return;
            }
        }
        else {
            getCacheManager().putBoolean("has_use_audio_text", true);
        }
        new AudioTextPopup(this, new AudioTextPopup.AudioTextListener() {
            @Override
            public void onAlbumSelected() {
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(AudioTextActivity.this, 10012);
            }

            @Override
            public void onLinkSelected(String localPath) {
                extractAudio(localPath);
            }

            @Override
            public void onCameraSelected() {
                ScreenUtils.openVideoPickerNoCompressPermission(AudioTextActivity.this, 1, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            // Only the first picked item is used. An empty list throws here, and
                            // the catch below logs it.
                            LocalMedia metaData = result.get(0);
                            String path = metaData.getRealPath();
                            extractAudio(path);
                        } catch (Exception e) {
                            Logger.logException(tag, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }).showAtBottom(R.layout.activity_audio_text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The album picker reports success with result code 1008 rather than RESULT_OK, and the
        // chosen file arrives as a serializable FileInfo under audioInfo.
        if (requestCode == 10012 && resultCode == 1008 && data != null) {
            try {
                MediaFileUtils.FileInfo info = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                if (info == null) {
                    showToast("选择音频出错");
                    return;
                }
                extractAudio(info.path);
            } catch (Exception e) {
                Logger.logException(tag, e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_text);
        ButterKnife.bind(this);
        onInitComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(disposable != null){
            disposable.dispose();
        }
    }

    @OnClick
    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        switch (v.getId()) {
            case R.id.btn_clean_time:
                // Redraws the text from the stored result with the time-range lines left out.
                fillTextContent(false);
                break;
            case R.id.btn_copy:
                // Copies whatever the field currently shows, including manual edits, not the
                // stored result.
                String text = etFeedContent.getText().toString();
                if(TextUtils.isEmpty(text)) {
                    showToast("没有复制内容");
                } else {
                    KeyboardUtils.copyToClipboard(AudioTextActivity.this, text);
                    showToast("已复制");
                }
                break;
            case R.id.btn_submit:
                onSubmit();
                break;
        }
    }
}
