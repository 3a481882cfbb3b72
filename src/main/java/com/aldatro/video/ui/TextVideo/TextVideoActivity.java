/*
 * Lets the user type or generate a script, pick a text-video template and open the edit screen
 * with both. Templates come from a network request into the grid adapter. Tapping a template opens
 * a preview dialog; its confirmation reports a folder, whose config.json is read into selectedItem
 * and config. Text can also come from audio: a picked or linked file is converted to m4a (mp3 as
 * fallback) on the application executor, sent for recognition, and the returned segments fill the
 * editor. doNext needs non-empty text plus both selectedItem and config, copies the template
 * folder and routes to the edit screen.
 */
package com.aldatro.video.ui.TextVideo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import audio.task.AutoRegFetcher;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import request.ResponseListener;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.NetworkUnavaliableError;
import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AutoRegBean;
import com.aldatro.video.model.TextVideo;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;

import app.editor2.ViewUtils;

import app.file.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import log.Logger;


import media.MediaFileUtils;

import app.network.CachingResponseListener;

import app.popup.AudioTextPopup;

import request.RequestParams;

import com.alibaba.android.arouter.launcher.ARouter;

import io.reactivex.rxjava3.disposables.Disposable;

import util2.StringUtils;

import toast.ToastUtils;

import util.HashUtils;
import util.StatusBarUtils;
import util.UserSession;

@Route(path = "/ui/textVideo/TextVideoActivity")
@SuppressLint("NonConstantResourceId")
public class TextVideoActivity extends JFTBaseActivity {
    /**
     * Both codes hold 1000. AUDIO_REQUEST_CODE is passed as the request code to the audio picker
     * and the script screen, while onActivityResult compares resultCode, not requestCode, against
     * TEXT_RESULT_REQUEST_CODE.
     */
    public static int AUDIO_REQUEST_CODE = 1000;
    public static int TEXT_RESULT_REQUEST_CODE = 1000;
    /**
     * Extra key under which onActivityResult reads a returned text string.
     */
    public static String RESULT_EXTRA_KEY = "value";
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.btn_next)
    TextView nextButton;
    @BindView(R.id.et_content)
    EditText editContent;
    @BindView(R.id.btn_videoScript)
    TextView videoScriptBtn;
    @BindView(R.id.btn_audio)
    TextView audioBtn;
    @BindView(R.id.tv_wordCount)
    TextView tvWordCount;
    @BindView(R.id.rv_items)
    RecyclerView recyclerView;
    /**
     * Cap on the editor length in String.length units; limitWordCount enforces it and
     * updateWordCount shows it.
     */
    private final int maxLength = 2000;
    private List<TextVideo.Item> templateItems = new ArrayList<>();
    private TextVideoTemplateAdapter adapter;
    private TextVideoPreviewDialog previewDialog;
    /**
     * Set together by loadTemplateConfig. config stays null until the chosen template's
     * config.json parses, and doNext needs both.
     */
    private TextVideo.Item selectedItem;
    private TextVideoConfig config;
    /**
     * Latest recognition subscription, disposed in onDestroy. A new request overwrites the
     * reference.
     */
    private Disposable disposable;
    @Override
    public void initData() {
        super.initData();
        // onResult uses adapter, so it relies on setupRecyclerView having created the adapter
        // before the response arrives.
        activityHelper.requestTextVideoTemplates(new RequestParams(false, true, new CachingResponseListener<TextVideo>() {
            @Override
            public void onResult(TextVideo result, String cache, ResponseListener<TextVideo> listener) {
                super.onResult(result, cache, listener);
                // Replaces the whole list rather than appending.
                templateItems = result.data;
                adapter.setItems(templateItems);
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // 请求失败回调
                if (error instanceof NetworkUnavaliableError) {
                    showMessage("网路异常，请检查网络");
                }
            }
        }));
    }
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        ViewUtils.addClickEffect(nextButton);
        // 添加输入字数监听
        addTextWatcher();
        updateWordCount();
        setupRecyclerView();
        // The script button appears only for sessions whose bound flag is set.
        if (UserSession.getInstance().isBoundFlag()) {
            videoScriptBtn.setVisibility(View.VISIBLE);
        } else {
           videoScriptBtn.setVisibility(View.GONE);
        }
    }
    private void setupRecyclerView() {
        // Two vertical columns. GAP_HANDLING_NONE stops the layout manager from moving items
        // between columns to fill gaps.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        TextVideoActivity activity = this;
        adapter = new TextVideoTemplateAdapter(this, item -> {
            // 显示预览窗口
            activity.showPreviewDialog(item);
        });
        recyclerView.setAdapter(adapter);
    }
    private String getConfigPath(String file) {
        return FileUtil.joinPaths(file, "config.json");
    }
    private void showPreviewDialog(TextVideo.Item item) {
        // Only one preview dialog exists at a time. The old one is dismissed without a state
        // check, so this also works after onSaveInstanceState.
        if (previewDialog != null) {
            previewDialog.dismissAllowingStateLoss();
        }
        previewDialog = new TextVideoPreviewDialog(item);
        previewDialog.showSafely(getSupportFragmentManager(), "TextVideoPreviewDialog");
        TextVideoActivity activity = this;
        // The listener is attached after show. The confirmed config path is passed with the item
        // to loadTemplateConfig.
        previewDialog.setSelectListener(config -> activity.onPreviewConfirmed(item, config));
    }
    /**
     * Checks run in order: empty text, then template and config, then login. A user who is not
     * logged in is sent to login and must press next again.
     */
    private void doNext() {
        if (editContent.getText().toString().isEmpty()) {
            showToast("请输入内容");
        } else if (selectedItem != null && null != config) {
            if (!isLoggedIn()) {
                login(false);
                return;
            }
            editContent.clearFocus();
            String content = editContent.getText().toString();

            if (!content.isEmpty() && selectedItem != null && null != config) {
                String templateFolder = FileUtil.getTextVideoDir();
                // The folder name is the hashed item id followed by a random UUID. Each run
                // therefore edits its own copy, and the template folder under the plain hash stays
                // untouched.
                String templateDir = templateFolder + HashUtils.hash(selectedItem.id) + UUID.randomUUID().toString();
                FileUtil.copyDirectory(templateFolder + HashUtils.hash(selectedItem.id) + "/", templateDir + "/");
                // isAutoResource is true only when the item's style equals TextVideo.autoResource.
                // The config travels as the JSON built by toJsonObject.
                ARouter.getInstance().build("/ui/textVideo/TextVideoEditActivity").
                    withBoolean("isAutoResource", TextVideo.autoResource.equals(selectedItem.style)).
                    withString("text", content)
                    .withString("configString", config.toJsonObject().toString())
                    .withString("templateFolder", templateDir)
                    .navigation();
            } else {
                Logger.debug("TextVideoActivity", "doNext text " + content);
                Logger.debug("TextVideoActivity", "doNext downloadedModel " + selectedItem);
                Logger.debug("TextVideoActivity", "doNext config " + config);
                showToast("Err: downloadedModel " + selectedItem + " config" + config);
            }
        } else {
            showToast("请选择模版");
        }

    }
    private void showAudioSourceDialog() {
        // The first use is free and records the flag at once, even if the popup is then closed.
        // Later uses need VIP or open the purchase screen.
        if (getCacheManager().getBoolean("has_use_audio_text")) {
            if (!UserSession.getInstance().isVip()) {
                showVipPurchase(null);
                return;
            }
        } else {
            getCacheManager().putBoolean("has_use_audio_text", true);
        }

        AudioTextPopup popup = new AudioTextPopup(this, new AudioTextPopup.AudioTextListener() {
            @Override
            public void onAlbumSelected() {
                // The picker replies through onActivityResult, where result code 1008 carries the
                // chosen audio info.
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                    .withInt("selectedType", 0)
                    .withInt("selectFrom", 1)
                    .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                    .navigation(TextVideoActivity.this, AUDIO_REQUEST_CODE);
            }

            @Override
            public void onLinkSelected(String link) {
                handleAudioSource(link);
            }

            @Override
            public void onCameraSelected() {
                // One video is picked and its real path goes straight into handleAudioSource. Any
                // failure, such as an empty list, is only logged.
                ScreenUtils.openVideoPickerNoCompressPermission(TextVideoActivity.this, 1, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> medias) {
                        try {
                            LocalMedia media = medias.get(0);
                            handleAudioSource(media.getRealPath());
                        } catch (Exception e) {
                            Logger.error(tag, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        popup.showAtBottom(R.layout.activity_audio_text);
    }

    private void handleAudioSource(String path) {
        // 判断音频小于10分钟
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(path);
        if (info != null) {
            // The limit is 10*60*1000*1000 = 600,000,000, which is ten minutes when the duration
            // is counted in microseconds. If the file info is null, the check is skipped and
            // conversion still runs.
            if (info.getDuration() > 10*60*1000*1000) {
                showToast("暂不支持10分钟以上的音频转换");
                return;
            }
        }
        // This loading state is cleared by the recognition result or error handlers, or by the
        // final conversion failure.
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        TextVideoActivity activity = this;
        // Conversion runs on the application executor so the UI thread is not blocked.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            activity.separateAudio(path);
        });

    }

    private void openVideoScript() {
        ARouter.getInstance().build("/ui/script/WordScriptActivity")
                .withBoolean("fromTextVideo", true)
                .navigation(this, AUDIO_REQUEST_CODE);

    }
    private void updateSelectedItem(TextVideo.Item selectedItem) {
        if (adapter != null)
            adapter.setSelectedItem(selectedItem);
    }
    /**
     * Runs on every text change. Pasting 2005 chars first shows 2005/2000; the text is then cut to
     * 2000, and setText fires the watcher again. That second call updates the count to 2000/2000
     * and stops, since the length is no longer over the cap.
     */
    private void limitWordCount() {
        updateWordCount();
        String text = editContent.getText().toString();
        int length = text.length();
        if (length > maxLength) {
            // 限制输入
            String result = text.substring(0, maxLength);
            editContent.setText(result);
            // Moves the cursor to the end of the trimmed text.
            editContent.setSelection(result.length());
            ToastUtils.show(String.format("输入文本不能超过%d字", maxLength));
        }
    }

    private void onPreviewConfirmed(TextVideo.Item item, String configPath) {
        // 应用配置信息
        loadTemplateConfig(item, configPath);
    }
    // 处理音频分离
    private void separateAudio(String path) {
        MediaFileUtils mediaFileUtils = new MediaFileUtils();
        // Hashing the source path names the outputs, so the same file always maps to the same m4a
        // and mp3 names.
        String filePrefix = HashUtils.hash(path);
        mediaFileUtils.convertAudio(
            path,
            FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), filePrefix + ".m4a"),
            new AudioSplitCallback(this, filePrefix, mediaFileUtils, path)
        );
    }

    // 处理音频分割回调
    class AudioSplitCallback implements MediaFileUtils.ConvertCallback {
        final TextVideoActivity activity;
        final String baseName;
        final MediaFileUtils mediaFileUtils;
        final String audioPath;
        AudioSplitCallback(TextVideoActivity activity, String baseName, MediaFileUtils mediaFileUtils, String audioPath) {
            this.activity = activity;
            this.baseName = baseName;
            this.mediaFileUtils = mediaFileUtils;
            this.audioPath = audioPath;
        }
        @Override
        public void onSuccess(String audioPath) {
            activity.requestAutoReg(audioPath);
        }
        @Override
        public void onFailure(String path) {
            Logger.debug(activity.tag, path);
            // The second attempt writes the base name plus .mp3 into the same temp download
            // folder.
            String m4aPath = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), baseName + ".mp3");
            mediaFileUtils.convertAudio(audioPath, m4aPath, new Mp3SplitCallback(this));
        }
        class Mp3SplitCallback implements MediaFileUtils.ConvertCallback {
            final AudioSplitCallback audioSplitCallback;
            Mp3SplitCallback(AudioSplitCallback audioSplitCallback) {
                this.audioSplitCallback = audioSplitCallback;
            }
            @Override
            public void onSuccess(String path) {
                audioSplitCallback.activity.requestAutoReg(path);
            }
            @Override
            public void onFailure(String m4aPath) {
                // Both formats failed, so loading is cleared. The toast appears only when the
                // reported path is non-empty.
                audioSplitCallback.activity.dismissLoadingDelayed();
                if (!TextUtils.isEmpty(m4aPath)) {
                    audioSplitCallback.activity.showToast("音频分离失败 " + m4aPath);
                }
            }
        }
    }
    /**
     * Joins each recognized segment with a trailing newline: segments a and b give "a\nb\n" before
     * StringUtils.formatText. The result then replaces the editor text, which passes through the
     * length limit.
     */
    private void onAutoRegResult(AutoRegBean result) throws Throwable {
        StringBuilder sb = new StringBuilder();
        for (AutoRegBean.TextBean item : result.data.text) {
            sb.append(item.text);
            sb.append("\n");
        }
        String text = sb.toString();
        setEditorText(StringUtils.formatText(text));
        dismissLoadingDelayed();
    }

    /**
     * Loading is cleared and the error message shown; the editor keeps its text.
     */
    private void onAutoRegError(Throwable throwable) throws Throwable {
        dismissLoadingDelayed();
        showToast(throwable.getMessage());
    }
    private void requestAutoReg(String audioPath) {
        TextVideoActivity activity = this;
        // Only the latest subscription is kept for disposal.
        disposable = AutoRegFetcher.fetchAutoReg(this, audioPath, "").subscribe(result -> {
            activity.onAutoRegResult(result);
        }, throwable -> {
            activity.onAutoRegError(throwable);
        });
    }

    /**
     * file is the template folder reported by the preview dialog. selectedItem changes before the
     * config is read. If config.json is missing or cannot be parsed, the folder is deleted and
     * config is left null.
     */
    private void loadTemplateConfig(TextVideo.Item item, String file) {
        this.selectedItem = item;
        // Cleared first, so a failed read never leaves the previous template's config paired with
        // the new item.
        this.config = null;
        // The adapter highlights the item even when its config then fails to load.
        updateSelectedItem(item);
        String configName = getConfigPath(file);
        try {
            if (!new File(configName).exists()) {
                // 删除对应模版文件夹
                FileUtil.deleteFile(file);
                return;
            }
            JsonObject object;
            // try-with-resources closes the file reader even when parsing throws.
            try (com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new FileReader(configName))) {
                JsonParser parser = new JsonParser();
                object = parser.parse(reader).getAsJsonObject();
            }
            // Without a rect key, the area stays 0,0,0,0.
            Rect rect = new Rect(0, 0, 0, 0);
            if (object.has("rect")) {
                JsonObject rectObject = object.get("rect").getAsJsonObject();
                float x = rectObject.get("x").getAsFloat();
                float y = rectObject.get("y").getAsFloat();
                float w = rectObject.get("width").getAsFloat();
                float h = rectObject.get("height").getAsFloat();
                rect =  new Rect(x, y, w, h);
            }
            String ttsId = null;
            if (object.has("textAudio")) {
                // ttsId is the id inside the textAudio object. A textAudio without id throws and
                // sends control to the catch.
                ttsId = object.get("textAudio").getAsJsonObject().get("id").getAsString();
            }
            String style = null;
            if (object.has("style")) {
                style = object.get("style").getAsString();
            }
            String type = null;
            if (object.has("type")) {
                type = object.get("type").getAsString();
            }
            // config is assigned only after every read succeeds; any exception above leaves it
            // null.
            config = new TextVideoConfig(style, rect, ttsId, type);
        } catch (Exception e) {
            // 删除对应文件
            FileUtil.deleteFile(file);
            Logger.log(tag, e.getMessage());
        }
    }

    private void addTextWatcher() {
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                limitWordCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * msg must be non-null; the cursor is placed at its end.
     */
    private void setEditorText(String msg) {
        editContent.setText(msg);
        editContent.setSelection(msg.length());
    }
    private void updateWordCount() {
        String text = editContent.getText().toString();
        int length = text.length();
        tvWordCount.setText(String.format("%d/%d", length, maxLength));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches by resultCode: 1000 delivers text under RESULT_EXTRA_KEY, and 1008 delivers
        // audio info.
        if (resultCode == TEXT_RESULT_REQUEST_CODE) {
            //接收结果
            setEditorText(data.getStringExtra(RESULT_EXTRA_KEY));
        } else if (resultCode == 1008) {
            // A missing intent ends quietly and a missing audioInfo shows a toast. Cast and read
            // errors are logged.
            if (data == null) {
                return;
            }
            try {
                MediaFileUtils.FileInfo audioInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                if (audioInfo == null) {
                    showToast("选择音频出错");
                    return;
                }
                handleAudioSource(audioInfo.path);
            } catch (Exception e) {
                Logger.error(tag, e);
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife binds the fields.
        setContentView(R.layout.activity_text_video);
        ButterKnife.bind(this);
    }
    @Override
    @OnClick({R.id.iv_close, R.id.btn_next, R.id.btn_videoScript, R.id.btn_audio})
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.btn_next:
                TextVideoActivity activity = this;
                // doNext is passed as the callback of the storage and media permission request.
                requestPermissions("该功能需要打开用户存储权限用于存储结果数据，永久拒绝需要手动开启！", () -> {
                    activity.doNext();
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
                break;
            case R.id.btn_audio:
                showAudioSourceDialog();
                break;
            case R.id.btn_videoScript:
                openVideoScript();
                break;
            case R.id.iv_close:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Template settings carried to the edit screen as JSON. Its keys (style, ttsId, type, x, y, w,
     * h) differ from config.json, where the area sits under rect with width and height.
     */
    public static class TextVideoConfig implements Serializable {
        String style;
        Rect rect;
        String ttsId;
        String type;

        TextVideoConfig() {
        }

        TextVideoConfig(String style, Rect rect, String ttsId, String type) {
            this.style = style;
            this.rect = rect;
            this.ttsId = ttsId;
            this.type = type;
        }

        /**
         * style and the four numbers are required, while ttsId and type fall back to null. Fields
         * read before a missing key stay assigned.
         */
        public void readFromJson(JsonObject object) {
            style = object.get("style").getAsString();
            ttsId = ModelUtils.getString(object.get("ttsId"), null);
            type = ModelUtils.getString(object.get("type"), null);
            float x = object.get("x").getAsFloat();
            float y = object.get("y").getAsFloat();
            float w = object.get("w").getAsFloat();
            float h = object.get("h").getAsFloat();
            rect = new Rect(x, y, w, h);
        }

        /**
         * Parse failures are only logged, leaving fields as they were or partly filled.
         */
        public void parseJsonString(String json) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(json).getAsJsonObject();
                readFromJson(jsonObject);
            } catch (Exception e) {
                Logger.log(getClass().getSimpleName(), e.getMessage());
            }

        }

        /**
         * Inverse of readFromJson. ttsId and type are left out when null, and rect must be
         * non-null, which loadTemplateConfig guarantees.
         */
        public JsonElement toJsonObject() {
            JsonObject object = new JsonObject();
            object.addProperty("style", style);
            if (ttsId != null) {
                object.addProperty("ttsId", ttsId);
            }
            if (type != null) {
                object.addProperty("type", type);
            }
            object.addProperty("x", rect.x);
            object.addProperty("y", rect.y);
            object.addProperty("w", rect.width);
            object.addProperty("h", rect.height);
            return object;
        }

        @Override
        public String toString() {
            return "TextVideoConfig{" +
                "style='" + style + '\'' +
                ", rect=" + rect +
                ", ttsId='" + ttsId + '\'' +
                ", type='" + type + '\'' +
                '}';
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending recognition so its callbacks do not reach this destroyed activity.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
