/*
 * Screen that turns typed text into a speech audio file with a chosen voice, speed and optional
 * trimmed background track. Submitting builds a cache file name from the text, voice and
 * background, then sends a text-to-speech request. The response flows through TtsCallback,
 * SaveTtsFileTask and ApplyTtsFileTask back to saveTtsAudio, which copies the file to shared
 * storage and records it in a history list kept in the cache manager. Voice and background choices
 * return through onActivityResult from the picker screens opened in onViewClick.
 */
package com.aldatro.video.ui.edit.func;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.model.TextAudioListBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.TipsDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsLiveWindow;

import app.editor2.MediaPlayerHolder;
import app.editor2.VideoExporter;
import app.editor2.ViewUtils;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;

import log.Logger;

import media.MediaFileUtils;

import app.popup.MusicSetPopup;
import app.popup.PercentPopup;

import request.RequestParams;

import util.HashUtils;
import util.StatusBarUtils;
import util.UserSession;

@Route(path = "/ui/same/TextAudioActivity")
public class TextAudioActivity extends JFTBaseActivity {
    @BindView(R.id.mLiveWindow)
    NvsLiveWindow mLiveWindow;
    @BindView(R.id.et_feed_content)
    EditText etFeedContent;
    @BindView(R.id.btn_submit)
    Button btnSubmit;
    @BindView(R.id.iv_delete)
    ImageView ivDelete;
    @BindView(R.id.tv_selected_name)
    TextView tvSelectedName;
    @BindView(R.id.tv_selected_bg_name)
    TextView tvSelectedBgName;
    @BindView(R.id.tv_rate)
    TextView tvRate;
    /**
     * Package-visible so ApplyTtsFileTask can read the background track and its trim window when
     * mixing; null means speech only.
     */
    MediaFileUtils.FileInfo selectedBgAudio;
    /**
     * Trim start and length come from the trim panel's confirm callback and are reset on each new
     * background pick.
     */
    int trimDuration;
    long startTime;
    private MusicSetPopup audioTrimPanel;
    private TTSListBean.Item selectedTtsItem;
    /**
     * Sent with every request; the speed popup limits it to 0.5 through 1.5.
     */
    private float speechRate = 1;
    private TipsDialog exportTipDialog;
    private PercentPopup speedPopup;
    /**
     * History of produced files, newest first, mirrored to the cache under "textAudioAllItem".
     */
    private TextAudioListBean textAudioList;


    /**
     * Checks the access rule and the inputs, skips work already done, then starts the request; the
     * result arrives asynchronously through TtsCallback.
     */
    private void submitTextToAudio() {
        // The first use is free, later uses require VIP
        if (cacheManager.getBoolean("has_use_text_audio")) {
            if (!UserSession.getInstance().isVip()) {
                showVipPurchase(null);
                return;
            }
        } else {
            // A missing flag is set here and the call proceeds; once it is set, non-VIP users get
            // the purchase prompt instead.
            cacheManager.putBoolean("has_use_text_audio", true);
        }
        if (selectedTtsItem == null) {
            showToast("请选择声音类型");
            return;
        }
        String content = etFeedContent.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入需要翻译的文本");
            return;
        }
        // The file name ties the output to the voice, text and background name. Voice title "A"
        // with text "hi" and no background gives "A-hi-" plus the hash of "hi" plus ".mp3"; the
        // readable prefix is capped at five characters.
        String nameKey = content;
        if (selectedBgAudio != null) {
            nameKey += selectedBgAudio.name;
        }
        String fileName = (selectedTtsItem.title + "-" + nameKey.substring(0, Math.min(5, nameKey.length())) + "-" + HashUtils.hash(nameKey)) + ".mp3";
        String filePath = MediaFileUtils.getCachePath(this) + "/music/" + fileName;
        File file = new File(filePath);
        // An existing file means the same voice, text and background were already converted, so no
        // request is sent.
        if (file.exists()) {
            showToast("无需重复翻译");
            return;
        }
        // Loading stays up until ApplyTtsFileTask or TtsCallback's error path dismisses it.
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        activityHelper.textToSpeech(content, selectedTtsItem.id, speechRate, new RequestParams(false, false, new TtsCallback(this, filePath, fileName)));
    }

    /**
     * Callback for the speed popup; the label shows the float as text, so the default appears as
     * 1.0.
     */
    private void setSpeechRate(float rate) {
        speechRate = rate;
        tvRate.setText(rate + "");
    }

    private void openHistory(View v) {
        onViewClick(v);
        ARouter.getInstance().build("/ui/edit/func/TextAudioSelectHistoryActivity").navigation();
    }

    /**
     * Shows the trim panel for the current background track and plays it. Callers invoke this only
     * once selectedBgAudio is set, because its path and name are read without a check.
     */
    private void setupAudioPanel() {
        if (audioTrimPanel == null) {
            return;
        }
        audioTrimPanel.showAtBottom(R.layout.activity_text_audio);
        // The confirmed window is stored so ApplyTtsFileTask can pass it to the exporter.
        audioTrimPanel.setListener(new MusicSetPopup.PlaybackListener() {
            @Override
            public void onPlaybackConfirmed(long startTime, int duration) {
                TextAudioActivity.this.startTime = startTime;
                TextAudioActivity.this.trimDuration = duration;
            }
        });
        audioTrimPanel.play(selectedBgAudio.path, selectedBgAudio.name);
    }

    /**
     * Creates both popups and loads the stored history, persisting an empty list when none is
     * cached. Also turns the base layout's right-hand text view, when present, into a history
     * button.
     */
    @Override
    public void initLoading() {
        super.initLoading();
        audioTrimPanel = new MusicSetPopup(this);
        speedPopup = new PercentPopup(this, this::setSpeechRate);
        speedPopup.setRange(0.5f, 1.5f);
        speedPopup.setTitle("调整语速");
        textAudioList = cacheManager.getTypedObject("textAudioAllItem", TextAudioListBean.class);
        if (textAudioList == null) {
            textAudioList = new TextAudioListBean();
            textAudioList.items = new ArrayList<>();
            cacheManager.putObject("textAudioAllItem", textAudioList);
        }
        exportTipDialog = new TipsDialog(this);
        exportTipDialog.setContentText("导出的音频，可在文件管理器，内存卡上的JYMusic目录下查看");
        TextView tvRight = getRightTextView();
        if (tvRight != null) {
            showRightTextColor(R.color.primaryColor);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText("历史");
            tvRight.setOnClickListener(v -> openHistory(v));
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_text_audio));
    }

    /**
     * Inserts at the front so the newest item comes first and skips items already present by
     * equals. The whole list is rewritten to the cache on every call, even when nothing was added.
     */
    public void addHistoryItem(TextAudioListBean.TextItem item) {
        if (textAudioList == null) {
            textAudioList = new TextAudioListBean();
            textAudioList.items = new ArrayList<>();
        }
        if (!textAudioList.items.contains(item)) {
            textAudioList.items.add(0, item);
        }
        cacheManager.putObject("textAudioAllItem", textAudioList);
    }


    /**
     * Request 1092 returns the chosen voice and request 10081 the background track. Any exception
     * here, such as a failed cast of an extra, is logged rather than thrown.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 1092 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    selectedTtsItem = (TTSListBean.Item) data.getSerializableExtra("item");
                    if (selectedTtsItem != null) {
                        tvSelectedName.setText(selectedTtsItem.title + "");
                    }
                }
            } else if (requestCode == 10081) {
                if (resultCode == 1008) {
                    if (data != null) {
                        selectedBgAudio = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                        if (selectedBgAudio != null) {
                            ivDelete.setVisibility(View.VISIBLE);
                            tvSelectedBgName.setText(selectedBgAudio.name + "");
                            // A new track restarts the trim window at its default before the panel
                            // opens.
                            startTime = 0;
                            trimDuration = 100;
                            setupAudioPanel();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Trans", ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_audio);
        ButterKnife.bind(this);
        onInitComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerHolder.getInstance().release();
        VideoExporter.getInstance().release();
        if (audioTrimPanel != null) {
            audioTrimPanel.releasePlayer();
        }
    }


    /**
     * Every bound click lands here, and so does the history button through openHistory; the base
     * handler runs first.
     */
    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        int id = view.getId();
        switch (id) {
            case R.id.btn_submit:
                submitTextToAudio();
                break;
            // The request code matches the 10081 branch in onActivityResult.
            case R.id.tv_selected_bg_name:
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(this, 10081);
                break;
            // Tapping the background row reopens the trim panel for a chosen track, or opens the
            // picker when none is set.
            case R.id.ll_select_audio_bg:
                if (selectedBgAudio != null) {
                    setupAudioPanel();
                } else {
                    ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                            .withInt("selectedType", 0)
                            .withInt("selectFrom", 1)
                            .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                            .navigation(this, 10081);
                }
                break;
            case R.id.ll_select_audio:
                ARouter.getInstance().build("/ui/edit/func/TextAudioSelectActivity")
                        .navigation(this, 1092);
                break;
            case R.id.ll_rate:
                if (speedPopup != null) {
                    speedPopup.showAtBottom(R.layout.activity_text_audio);
                    speedPopup.setProgress(speechRate);
                }
                break;
            // Clearing the track drops its name from the next file name and makes ApplyTtsFileTask
            // skip mixing.
            case R.id.iv_delete:
                selectedBgAudio = null;
                tvSelectedBgName.setText("");
                ivDelete.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Called from ApplyTtsFileTask or TtsSynthesisListener with the final file. It builds a
     * history record and fills time and duration only when the media info can be read. It copies
     * the file into a JYMusic folder on the storage volume when one is found, then saves the
     * record and shows a share popup with the copied path, which stays null when no volume was
     * found.
     */
    void saveTtsAudio(String filePath, String fileName) {
        TextAudioListBean.TextItem textItem = new TextAudioListBean.TextItem();
        textItem.filePath = filePath;
        textItem.name = fileName;
        NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(filePath);
        if (avFileInfo != null) {
            textItem.time = System.currentTimeMillis();
            textItem.duration = avFileInfo.getDuration();
        }
        String volume = FileUtil.getStorageVolumePath(this, false);
        if (!TextUtils.isEmpty(volume)) {
            String saveFileName = volume + "/JYMusic/" + fileName;
            FileUtil.copyFile(filePath, saveFileName);
            textItem.localPath = saveFileName;
        }
        addHistoryItem(textItem);
        ScreenUtils.showPopupDialogSimple(this, R.layout.activity_text_audio, textItem.localPath, textItem.name);
        showToast("可至历史记录查看/分享");
    }
}
