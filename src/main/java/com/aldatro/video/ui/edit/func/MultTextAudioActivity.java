/*
 * Lets the user build speech audio from one or more text rows, each with its own voice
 * (boeingCrew), speed and content in which markers such as <1s> or <0.5s> mark pauses. Rows live
 * in textItems, which initLoading restores from cacheManager before the RecyclerView adapter is
 * built; per-row listeners and the pause bar edit them, and onStop writes them back. Generating
 * turns markers into SSML break tags and sends one or all rows through
 * activityHelper.textToSpeech. It then downloads the returned URL into the temp audio directory
 * under a name hashed from the request, optionally mixes it with a chosen background track via
 * VideoExporter, and shows the file and prepends it to the history cache. The focused row, the
 * shared cursorPosition and currentItem tie the pause bar, dialogs and activity results back to
 * the row they act on.
 */
package com.aldatro.video.ui.edit.func;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import request.ResponseListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.reflect.TypeToken;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.model.TTSRequestBean;
import com.aldatro.video.model.TextAudioItem;
import com.aldatro.video.model.TextAudioListBean;
import com.aldatro.video.model.TtsDoBeanV2;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.PasteEditText;
import com.aldatro.video.widget.TipsDialog;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsLiveWindow;

import app.editor2.KeyboardHeightObserver;
import app.editor2.MediaPlayerHolder;
import app.editor2.ViewUtils;
import app.editor2.VideoExporter;

import app.file.FileUtil;

import app.network.CachingResponseListener;

import app.popup.MusicSetPopup;
import app.popup.PercentPopup;

import request.RequestParams;

import download.DownloadManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import util2.StringUtils;

import util.FloatFormatter;
import util.HashUtils;
import util.ShareHelper;
import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;

@Route(path = "/ui/same/MultTextAudioActivity")
@SuppressLint("NonConstantResourceId")
public class MultTextAudioActivity extends JFTBaseActivity {
    /**
     * Background track chosen in the audio picker; null means the downloaded speech is shown as
     * is, otherwise requestAudioFile mixes it in.
     */
    public MediaFileUtils.FileInfo bgAudioInfo;//背景音
    /**
     * Reset to 0 on each new background pick and updated by MusicSetPopup through setBgOffset;
     * passed to VideoExporter with bgVolume.
     */
    public long bgStartMs; //   背景音开始播放位置
    /**
     * Reset to 100 on each new background pick and updated by MusicSetPopup through setBgOffset.
     */
    public int bgVolume; //背景音频音量大小


    /**
     * With value 1, the header button stays hidden until an audio exists, and clicking it then
     * returns that audio to the caller instead of opening history.
     */
    @Autowired
    public int fromIntent = 0;//进入来源，1 时为导入编辑

    @BindView(R.id.iv_delete)
    ImageView ivDelete;
    @BindView(R.id.tv_selected_bg_name)
    TextView tvSelectedBgName;

    @BindView(R.id.rv_texts_info)
    RecyclerView rvTextsInfo;
    @BindView(R.id.ll_pause)
    ViewGroup llPause;
    @BindView(R.id.mLiveWindow)
    NvsLiveWindow mLiveWindow;
    @BindView(R.id.tv_pause_define_time)
    TextView tvPauseDefineTime;
    @BindView(R.id.tv_pause_define)
    View tvPauseDefine;
    @BindView(R.id.tv_pause_10)
    View tvPause10;
    @BindView(R.id.tv_pause_05)
    View tvPause05;
    @BindView(R.id.tv_pause_01)
    View tvPause01;

    @BindView(R.id.btn_submit)
    Button btnSubmit;

    //项目集合
    private List<TextAudioItem> textItems = new ArrayList<>();


    /**
     * Null until setupTextList runs; insertPauseTag checks for that, the other callers assume the
     * adapter exists.
     */
    private RecyclerAdapter<TextAudioItem> textAdapter;

    private MusicSetPopup musicSetPopup;
    private TipsDialog tipDialog;

    //文本输入框框最大长度
    private final int maxTextLength = 1000;

    //保留的已经设置了时间的停顿时长
    private String defineTimeText;
    //当前选择的项
    private TextAudioItem currentItem;
    private TextView headerRightView;
    /**
     * Last produced file, which is the mixed output when a background track is set;
     * onHeaderRightClick hands it back in import mode.
     */
    private String exportedAudioPath;
    /**
     * Held in a field so its own callbacks can dismiss it after applying the voice.
     */
    private ExitInputDialog applyAllDialog;

    /**
     * Its layout listener is attached to the decor view in onCreate and reports keyboard show and
     * hide.
     */
    private KeyboardHeightObserver keyboardHelper;

    //当前聚焦项
    private TextAudioItem focusedItem;
    //当前聚焦项文字修改框
    private EditText focusedRowEditText;
    //粘贴板
    private boolean isPasting = false;
    //光标记录位置
    private int cursorPosition = 0;

    /**
     * Persists rows on every stop so edits survive; loadTextCache reads the same key back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveTextCache();
    }

    //缓存数据
    private void saveTextCache() {
        // An empty list is not written, so any earlier cached rows stay in place.
        if (textItems.isEmpty()) {
            return;
        }
        cacheManager.putObject("flag_text_cache", textItems);
    }

    /**
     * Releases the shared player and exporter singletons and the popup's player so playback stops
     * with the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerHolder.getInstance().release();
        VideoExporter.getInstance().release();
        if (musicSetPopup != null) musicSetPopup.releasePlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must come before onInitComplete and the keyboard observer, since both
        // reach bound views such as llPause.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_audio_mult);
        ButterKnife.bind(this);
        onInitComplete();
        //键盘弹出时将停顿栏显示在键盘上方
        keyboardHelper = new KeyboardHeightObserver(this, new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llPause.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                llPause.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onKeyboardShown(int keyboardHeight) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) llPause.getLayoutParams();
                // Using the keyboard height as bottom margin lifts the pause bar to sit just above
                // the keyboard.
                layoutParams.setMargins(0, 0, 0, keyboardHeight);
                llPause.setLayoutParams(layoutParams);
                llPause.setVisibility(View.VISIBLE);
            }
        });
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardHelper.getLayoutListener());
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_text_audio));
    }

    @Override
    public void initLoading() {
        // loadTextCache must run before setupTextList: the adapter keeps the list it is given, and
        // setupTextList adds a default row only when that list is empty.
        super.initLoading();
        loadTextCache();
        musicSetPopup = new MusicSetPopup(this);
        tipDialog = new TipsDialog(this);
        tipDialog.setContentText("导出的音频，可在文件管理器，内存卡上的JYMusic目录下查看");
        //初始化顶部
        headerRightView = getRightTextView();
        if (headerRightView != null) {
            showRightTextColor(R.color.primaryColor);
            headerRightView.setVisibility(View.VISIBLE);
            headerRightView.setText("历史");
            headerRightView.setOnClickListener(MultTextAudioActivity.this::onHeaderRightClick);
            // Import mode relabels the button and hides it; requestAudioFile or an already
            // existing file makes it visible again.
            if (fromIntent == 1) {
                headerRightView.setText("导入编辑");
                headerRightView.setVisibility(View.GONE);
            }
        }
        setupTextList();
        // Restores the last custom pause length so its quick button survives restarts.
        defineTimeText = cacheManager.getString("flag_cache_define_time");
        if (!TextUtils.isEmpty(defineTimeText)) {
            tvPauseDefineTime.setVisibility(View.VISIBLE);
            tvPauseDefineTime.setText("停顿" + defineTimeText);
        }
    }

    /**
     * 初始化背景音区域
     */
    private void applyBackgroundAudio(MediaFileUtils.FileInfo audioInfo) {
        // Opens the popup and plays the track; the popup later reports the chosen start offset and
        // volume through setBgOffset.
        if (musicSetPopup == null) return;
        musicSetPopup.showAtBottom(R.layout.activity_text_audio);
        musicSetPopup.setListener((startMs, volume) -> this.setBgOffset(startMs, volume));
        musicSetPopup.play(audioInfo.path, audioInfo.name);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showSavedAudioDialog(String filePath) {
        // Shows the produced file; the popup's action shares it via openHistoryAudio.
        ScreenUtils.showPopupWindow(this, R.layout.activity_text_audio, filePath, FileNameUtils.getFileName(filePath), true, null, () -> openHistoryAudio(filePath));
        showToast("可至历史记录查看/分享");
    }

    /**
     * 展示语速选择
     */
    private void showSpeedDialog(TextAudioItem item) {
        // The picked value is written back through setItemSpeed; the range is 0.5 to 1.5 and the
        // slider starts at the row's current speed.
        PercentPopup filterDialog = new PercentPopup(this, value -> this.setItemSpeed(item, value));
        filterDialog.setRange(0.5f, 1.5f);
        filterDialog.setTitle("调整语速");
        filterDialog.showAtBottom(R.layout.activity_text_audio);
        filterDialog.setProgress(item.speed);
    }

    /**
     * 暂停输入框
     */
    private void showPauseInputDialog() {
        // Valid input is cached under flag_cache_define_time, shown on the custom pause button and
        // inserted at the focused row's cursor.
        ExitInputDialog dialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void sure(String content) {
                try {
                    if (TextUtils.isEmpty(content)) return;
                    tvPauseDefineTime.setVisibility(View.VISIBLE);
                    // Non-numeric text throws NumberFormatException, which the catch below logs,
                    // so nothing is inserted.
                    float time = Float.parseFloat(content);
                    //限定在10s以内
                    if (time < 0 || time > 10) {
                        showToast("请输入合法时间不能大于10s");
                        return;
                    }
                    defineTimeText = FloatFormatter.format(time, 1) + "s";
                    cacheManager.putString("flag_cache_define_time", defineTimeText);
                    tvPauseDefineTime.setText("停顿" + defineTimeText);
                    insertPauseTag(defineTimeText);
                } catch (Exception e) {
                    Logger.logThrowable(tag, e);
                }
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        dialog.setContentHint("请输入0.1-10s时间").setTitleText("请输入暂停时长");
        dialog.setContentInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        dialog.show();

    }

    /**
     * 应用到全部的弹框
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showApplyToAllDialog(TTSListBean.Item item) {
        // Confirming gives every row item.copy(); cancelling gives it only to currentItem, so both
        // buttons apply the chosen voice.
        applyAllDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void sure(String content) {
                for (TextAudioItem textItem : textItems) {
                    textItem.boeingCrew = item.copy();
                }
                textAdapter.notifyDataSetChanged();
                applyAllDialog.dismiss();
            }

            @Override
            public void cancel() {
                currentItem.boeingCrew = item.copy();
                textAdapter.notifyDataSetChanged();
                applyAllDialog.dismiss();
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        applyAllDialog.setTipsText("应用到全部吗?")
                .setTitleText("提示");
        // Back and outside taps are disabled so the dialog can only close through one of the two
        // callbacks above.
        applyAllDialog.setCancelable(false);
        applyAllDialog.setCanceledOnTouchOutside(false);
        applyAllDialog.show();
    }

    //停顿栏的点击在此处理，点击停顿栏时不向下分发
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // isTouchInView ignores invisible views, so while the keyboard is hidden and the bar is
        // INVISIBLE all touches pass through.
        if (isTouchInView(llPause, x, y)) {
            // Only ACTION_UP inserts a tag; DOWN and MOVE inside the bar are just swallowed.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // tvPause01 inserts <0.5s>, tvPause05 inserts <1s>, tvPause10 inserts <2s>.
                if (isTouchInView(tvPause01, x, y)) {
                    insertPauseTag("0.5s");
                } else if (isTouchInView(tvPause05, x, y)) {
                    insertPauseTag("1s");
                } else if (isTouchInView(tvPause10, x, y)) {
                    insertPauseTag("2s");
                } else if (isTouchInView(tvPauseDefine, x, y)) {
                    showPauseInputDialog();
                } else if (isTouchInView(tvPauseDefineTime, x, y)) {
                    // The saved custom length is only inserted once one has been set through the
                    // input dialog.
                    if (!TextUtils.isEmpty(defineTimeText))
                        insertPauseTag(defineTimeText);
                }
            }
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    private void onHeaderRightClick(View v) {
        // Forwarded to onViewClick, where the header's id falls to the default branch.
        onViewClick(v);
        // In import mode with a produced file, the path goes back in a one-item list under
        // audio_path_list with result code 200.
        if (fromIntent == 1 && StringUtils.isNotEmpty(exportedAudioPath)) {
            ArrayList<String> audioList = new ArrayList<>();
            audioList.add(exportedAudioPath);
            Intent data = new Intent();
            data.putExtra("audio_path_list", audioList);
            setResult(200, data);
            finish();
        } else {
            //进入历史界面
            ARouter.getInstance().build("/ui/edit/func/TextAudioSelectHistoryActivity").navigation();
        }
    }

    /**
     * 插入停顿时长
     */
    @SuppressLint("NotifyDataSetChanged")
    private void insertPauseTag(String loadContent) {
        // Needs a focused row; the focus listener in convert sets and clears both fields.
        if (focusedItem == null || focusedRowEditText == null) return;
        try {
            // The local shadows the field; this.cursorPosition below is the shared field that
            // convert applies when rebinding.
            int cursorPosition = focusedRowEditText.getSelectionStart();
            // A cursor at 0 also appends at the end rather than prepending; e.g. "abcd" with
            // cursor 0 and tag 1s becomes "abcd<1s>" and cursorPosition becomes 8.
            if (cursorPosition == 0 || cursorPosition == focusedItem.content.length()) {
                focusedItem.content += ("<" + loadContent + ">");
                this.cursorPosition = focusedItem.content.length();
            } else {
                // Middle insert: "abcd" with cursor 2 and tag 1s gives prefix "ab<1s>", content
                // "ab<1s>cd" and cursorPosition 6, just after the tag.
                String prefix = focusedItem.content.substring(0, cursorPosition) + ("<" + loadContent + ">");
                focusedItem.content = prefix + focusedItem.content.substring(cursorPosition);
                this.cursorPosition = prefix.length();
            }
            // Rebinding sets the new text on every row, with each row's selection clamped to
            // cursorPosition.
            if (textAdapter != null) textAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.logThrowable(tag, e);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1092 is the voice picker opened from a row; currentItem names that row.
        if (requestCode == 1092 && resultCode == Activity.RESULT_OK) {
            try {
                if (intent == null) return;
                TTSListBean.Item item = (TTSListBean.Item) intent.getSerializableExtra("item");
                if (item == null) return;
                if (currentItem == null) return;
                // With more than one row the user chooses between all rows and this one; a single
                // row takes the voice directly.
                if (textItems.size() > 1) {
                    showApplyToAllDialog(item);
                } else {
                    currentItem.boeingCrew = item;
                    textAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.logError("Trans", e.getMessage());
            }
        }
        //音频背景音背景音选择
        else {
            try {
                // 10081 with result 1008 is the background picker; a new track resets offset to 0
                // and volume to 100 and opens the popup to adjust them.
                if (requestCode == 10081 && resultCode == 1008) {
                    if (intent != null) {
                        MediaFileUtils.FileInfo audioInfo = (MediaFileUtils.FileInfo) intent.getSerializableExtra("audioInfo");
                        if (audioInfo != null) {
                            ivDelete.setVisibility(View.VISIBLE);
                            tvSelectedBgName.setText(audioInfo.name + "");
                            bgStartMs = 0;
                            bgVolume = 100;
                            bgAudioInfo = audioInfo;
                            applyBackgroundAudio(audioInfo);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logError("Trans", e.getMessage());
            }
        }
    }

    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        // R.id.iv_delete here is the activity's background delete button; the row delete buttons
        // get their own listeners in convert.
        switch (view.getId()) {
            case R.id.btn_submit:
                generateMultiAudio();
                break;
            case R.id.ll_select_audio_bg:
                // With a track already chosen, the popup reopens to adjust offset and volume
                // instead of launching the picker.
                if (bgAudioInfo != null) {
                    applyBackgroundAudio(bgAudioInfo);
                } else {
                    ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                            .withInt("selectedType", 0)
                            .withInt("selectFrom", 1)
                            .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                            .navigation(this, 10081);
                }
                break;
            case R.id.tv_selected_bg_name:
                // Tapping the track name always opens the picker, so the user can replace the
                // track.
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(this, 10081);
                break;
            case R.id.iv_delete:
                // bgStartMs and bgVolume are left as they are; the next pick resets them.
                bgAudioInfo = null;
                tvSelectedBgName.setText("");
                ivDelete.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 点击位置是否在某View内
     */
    private boolean isTouchInView(View view, int x, int y) {
        // Only visible views count; the rect runs from the view's window location across its width
        // and height, and Rect.contains treats the right and bottom edges as outside.
        int locationArr[] = new int[2];
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.getLocationInWindow(locationArr);
            Rect r = new Rect(locationArr[0], locationArr[1], locationArr[0] + view.getWidth(), locationArr[1] + view.getHeight());
            return r.contains(x, y);
        }
        return false;
    }

    private void setupTextList() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        rvTextsInfo.setLayoutManager(manager);
        // Guarantees at least one row, with a preset voice, so the list never starts empty.
        if (textItems.isEmpty()) textItems.add(new TextAudioItem(new TTSListBean.Item("aliyun_aiqi", "艾琪")));
        textAdapter = new RecyclerAdapter<TextAudioItem>(this, textItems, new int[]{R.layout.item_mult_text_audio_layout}) {
            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            @Override
            protected void convert(ViewHolder holder, TextAudioItem item) {
                //设置播音员
                if (item.boeingCrew != null) {
                    holder.setText(R.id.tv_name, "" + item.boeingCrew.title);
                } else {
                    holder.setText(R.id.tv_name, "--");
                }
                ImageView icon = (ImageView) holder.getView(R.id.iv_play);
                if (item.playing) {
                    icon.setImageResource(R.drawable.icon_video_pause);
                } else {
                    icon.setImageResource(R.drawable.icon_video_play);
                }
                //语速
                holder.setText(R.id.tv_speed, "语速：" + item.speed);
                //时长
                if (item.duration > 0) {
                    holder.setText(R.id.tv_duration, TimeFormatUtils.formatMinutesSeconds(item.duration));
                } else {
                    holder.setText(R.id.tv_duration, "");
                }
                //先移除复用时留下的旧监听
                PasteEditText etContent = (PasteEditText) holder.getView(R.id.et_content);
                if (etContent.textWatcher != null) {
                    etContent.removeTextChangedListener(etContent.textWatcher);
                }
                //设置前处理一下<1s> 文字
                String toSetTextValue = item.content + "";
                // The shortest marker, such as "<1s>", is four characters, so shorter text is set
                // without span processing.
                if (toSetTextValue.length() > 1) {
                    SpannableStringBuilder spannableStr = new SpannableStringBuilder(toSetTextValue);// 创建一个SpannableStringBuilder
                    // Matches "<", digits, an optional fraction and "s>", e.g. "<2s>" and
                    // "<0.5s>", but not "<.5s>" or "<2 s>".
                    Matcher pauseMatches = Pattern.compile("<(\\d+(?:\\.\\d+)?)s>").matcher(toSetTextValue);
                    while (pauseMatches.find()) {
                        int start = pauseMatches.start();
                        int end = pauseMatches.end();
                        String strSub = pauseMatches.group();
                        // 停顿标记以较小字号显示
                        spannableStr.setSpan(new RelativeSizeSpan(0.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    etContent.setText(spannableStr);
                } else {
                    etContent.setText(toSetTextValue);
                }
                // The one shared cursorPosition is applied to every row, clamped to that row's
                // length.
                etContent.setSelection(Math.min(cursorPosition, etContent.getText().length()));
                etContent.setHint(String.format(Locale.getDefault(), "最多可输入%d字，超出可分段添加", maxTextLength));
                // Keeps focusedItem and focusedRowEditText pointing at the row being edited, for
                // insertPauseTag.
                etContent.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        focusedRowEditText = etContent;
                        focusedItem = item;
                    } else {
                        focusedRowEditText = null;
                        focusedItem = null;
                    }
                });
                etContent.setOnTouchListener((v, event) -> {
                    // Stops the RecyclerView from taking over the gesture while it is inside the
                    // text box.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            etContent.setFocusable(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            etContent.setFocusable(true);
                            etContent.setFocusableInTouchMode(true);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false lets the EditText still handle the event itself.
                    return false;
                });
                // Only the last row shows the add button.
                holder.setVisible(R.id.btn_add, holder.getItemPosition() == textItems.size() - 1);
                // Click listeners read this tag at click time, so they act on the item the
                // recycled row currently shows.
                holder.getConvertView().setTag(item);
                //设置文本修改监听器
                etContent.textWatcher = new TextWatcher() {
                    private String beforeContent = "";

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Snapshot used below to find which character a deletion removed.
                        beforeContent = s.toString();
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (s == null) {
                                item.content = "";
                                return;
                            }
                            String tempString = s.toString();
                            // A deletion that removes exactly "<" or ">" removes the whole marker.
                            // E.g. in "ab<1s>cd", deleting "<" at 2 finds ">" 3 chars on, giving
                            // "ab" plus "cd"; deleting ">" at 5 finds "<" at 2, giving the same
                            // "abcd". With no partner, only that one character goes.
                            if (before > count) {
                                CharSequence removedText = beforeContent.subSequence(start, start + before);
                                if (TextUtils.equals(removedText, "<") || TextUtils.equals(removedText, ">")) {
                                    String resStr;
                                    // "<"的情况下向后删除直到删除到">"
                                    if (TextUtils.equals(removedText, "<")) {
                                        String tmis = beforeContent.substring(start);
                                        int offset = tmis.indexOf(">");
                                        if (offset < 0) offset = 0;
                                        resStr = beforeContent.substring(0, start) +
                                                beforeContent.substring(start + offset + 1);
                                    } else {
                                        // ">"的情况下向前删除直到删除到"<"
                                        int offset = beforeContent.substring(0, start).lastIndexOf("<");
                                        if (offset < 0) offset = start;
                                        resStr = beforeContent.substring(0, offset) +
                                                beforeContent.substring(start + 1);
                                    }
                                    item.content = resStr;
                                    // Rebinding pushes the rebuilt text into the EditText; the old
                                    // watcher is removed first, so this does not loop back here.
                                    notifyDataSetChanged();
                                    return;
                                }
                            }
                            // A jump of more than 50 characters that pushes the total past 1000 is
                            // treated as bulk input and split into rows.
                            if (tempString.length() > maxTextLength && tempString.length() - item.content.length() > 50) {
                                splitLongText(tempString, item);
                                return;
                            }
                            // isPasting is set by the paste callback below and cleared inside
                            // splitLongText, so only the change caused by a paste takes this
                            // branch.
                            if (isPasting) {
                                splitLongText(tempString, item);
                            } else {
                                item.content = tempString;
                                //限制长度
                                if (tempString.length() > maxTextLength) {
                                    item.content = item.content.substring(0, maxTextLength);
                                    etContent.setTextKeepState(item.content);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logThrowable(tag, e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                etContent.setOnPasteCallback(() -> isPasting = true);
                etContent.addTextChangedListener(etContent.textWatcher);
                //点击响应
                holder.setOnClickListener(R.id.iv_delete, v -> {
                    try {
                        // At least one row always remains.
                        if (textItems.size() == 1) {
                            showToast("最后一个无法删除");
                            return;
                        }
                        TextAudioItem temItem = (TextAudioItem) holder.getConvertView().getTag();
                        // Removes by the tagged object, not by position.
                        textItems.remove(temItem);
                        textAdapter.setData(textItems);
                    } catch (Exception e) {
                        Logger.logThrowable(tag, e);
                    }
                });
                //添加同样的item
                holder.setOnClickListener(R.id.btn_add, v -> {
                    try {
                        TextAudioItem temItem = (TextAudioItem) holder.getConvertView().getTag();
                        // Appends temItem.copyWithOutContent() at the end of the list.
                        textItems.add(temItem.copyWithOutContent());
                        textAdapter.setData(textItems);
                    } catch (Exception e) {
                        Logger.logThrowable(tag, e);
                    }
                });
                //播放当前项
                holder.setOnClickListener(R.id.iv_play, v -> {
                    try {
                        // currentItem is set first because generateSingleAudio reads the voice and
                        // speed from it.
                        currentItem = (TextAudioItem) holder.getConvertView().getTag();
                        generateSingleAudio(currentItem);
                    } catch (Exception e) {
                        Logger.logThrowable(tag, e);
                    }
                });
                //选择语速
                holder.setOnClickListener(R.id.ll_select_rate, v -> {
                    try {
                        currentItem = (TextAudioItem) holder.getConvertView().getTag();
                        showSpeedDialog(currentItem);
                    } catch (Exception e) {
                        Logger.logThrowable(tag, e);
                    }
                });
                //选择声音
                holder.setOnClickListener(R.id.ll_select_boeing, v -> {
                    try {
                        // Remembered so the 1092 result in onActivityResult updates this row.
                        currentItem = (TextAudioItem) holder.getConvertView().getTag();
                        ARouter.getInstance().build("/ui/edit/func/TextAudioSelectActivity").navigation(MultTextAudioActivity.this, 1092);
                    } catch (Exception e) {
                        Logger.logThrowable(tag, e);
                    }
                });
            }
        };
        rvTextsInfo.setAdapter(textAdapter);
    }

    /**
     * 分割长文本
     */
    private void splitLongText(String tempString, TextAudioItem item) {
        // Cleared first so the next ordinary edit goes back to the normal path.
        isPasting = false;
        if (tempString.length() > maxTextLength) {
            String tmpText = tempString;
            List<String> separateStrings = new ArrayList<>();
            //文本分割的关键字符
            List<String> separateString = new ArrayList<>();
            separateString.add("\n");
            separateString.add(".");
            separateString.add("?");
            separateString.add("!");
            separateString.add("，");
            separateString.add("：");
            separateString.add("；");
            separateString.add("～");
            separateString.add("、");
            separateString.add("。");
            separateString.add("？");
            separateString.add("！");
            String tmpStr = "";
            // Walks the text one char at a time; each separator closes a piece. E.g. "Hi. Yo!"
            // gives "Hi.", " Yo!", and any trailing text without a separator becomes the last
            // piece.
            while (tmpText.length() > 0) {
                String firstText = tmpText.substring(0, 1);
                tmpStr += firstText;
                tmpText = tmpText.substring(1);
                if (separateString.contains(firstText)) {
                    separateStrings.add(tmpStr);
                    tmpStr = "";
                }
            }
            if (!StringUtils.isEmpty(tmpStr)) {
                separateStrings.add(tmpStr);
            }
            //先累计好进项队列
            List<String> textColumnList = new ArrayList<>();
            String sequence = "";
            for (String textItem : separateStrings) {
                // Greedy packing keeps chunks under 1000 unless a single piece is longer. E.g.
                // pieces of 600, 500 and 300 give chunks of 600 and 800, because 600 + 500 reaches
                // 1000.
                if ((sequence + textItem).length() >= maxTextLength || sequence.length() >= maxTextLength) {
                    if (!StringUtils.isEmpty(sequence)) {
                        textColumnList.add(sequence);
                        sequence = "";
                    }
                }
                sequence = sequence + (textItem);
            }
            if (!StringUtils.isEmpty(sequence)) {
                textColumnList.add(sequence);
            }
            // A single chunk keeps the full text in this row; otherwise the first chunk stays here
            // and the rest become new rows, copied from this one, at the end of the list.
            if (textColumnList.size() == 1) {
                item.content = tempString;
            } else {
                item.content = textColumnList.remove(0);
                for (String s : textColumnList) {
                    TextAudioItem textItem = item.copyWithOutContent();
                    textItem.content = s;
                    textItems.add(textItem);
                }
                textAdapter.setData(textItems);
            }
            // Shown for any text over the limit, whether or not it was actually split.
            showToast("文本过长，已自动分段");
        } else {
            item.content = tempString;
        }
    }

    //加载文本缓存
    private void loadTextCache() {
        Type jsonType = new TypeToken<List<TextAudioItem>>() {
        }.getType();
        // Replaces the list object itself, so it has to run before the adapter takes its
        // reference.
        textItems = cacheManager.getTypedObject("flag_text_cache", jsonType);
        if (textItems == null) textItems = new ArrayList<>();
    }

    //生成多段合成音频
    private void generateMultiAudio() {
        // Each row must have a voice before anything is requested.
        if (textItems == null) return;
        if (!isLoggedIn()) {
            login(false);
            return;
        }
        //检查vip会员权限
        if (cacheManager.getBoolean("has_use_text_audio")) {
            if (!UserSession.getInstance().isVip()) {
                showVipPurchase(null);
                return;
            }
        } else {
            cacheManager.putBoolean("has_use_text_audio", true);
        }
        List<TTSRequestBean> tmpList = new ArrayList<>();
        StringBuffer tmpAllContent = new StringBuffer();
        // Each row goes in with its pause markers converted; the converted text, speed and voice
        // id feed the hash, so changing any of them gives a new file name.
        for (TextAudioItem item : textItems) {
            if (item.boeingCrew == null) {
                showToast("请选择播音员");
                return;
            }
            String pauseContent = convertPauseToSsml(item.content);
            tmpList.add(new TTSRequestBean(item.boeingCrew.id, pauseContent, item.speed));
            tmpAllContent.append(pauseContent);
            tmpAllContent.append(item.speed);
            tmpAllContent.append(item.boeingCrew.id);
        }
        if (bgAudioInfo != null) tmpAllContent.append(bgAudioInfo.name);
        // The name uses the first 15 chars of the first row with markers stripped and "/"
        // replaced: e.g. "Hi<1s>a/b" gives "Hia_b-" plus the hash plus ".mp3".
        String plainText = stripPauseTags(textItems.get(0).content);
        String mFileName = plainText.substring(0, Math.min(15, plainText.length())).trim().replace("/", "_") + "-" + HashUtils.hash(tmpAllContent.toString()) + ".mp3";
        String filePath = FileUtil.joinPaths(FileUtil.getAudioTmpDir(), mFileName);
        // A file with that name already exists, so the request is skipped and the file is shown
        // again.
        if (new File(filePath).exists()) {
            ScreenUtils.showPopupWindow(this,R.layout.activity_text_audio, filePath, mFileName, true, null, () -> {
                openMultiAudio(filePath);
            });
            if (headerRightView != null) headerRightView.setVisibility(View.VISIBLE);
            return;
        }
        // The loading state is cleared in the download callbacks on success, or on request error
        // below.
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        activityHelper.textToSpeech(tmpList, new RequestParams(false, false, new CachingResponseListener<TtsDoBeanV2>() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(TtsDoBeanV2 response, String errmsg, ResponseListener<TtsDoBeanV2> listener) {
                super.onResponse(response, errmsg, listener);
                // Downloads under mFileName so a later identical request finds the file through
                // the check above.
                requestAudioFile(response.data.url, mFileName);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoadingDelayed();
            }
        }));
    }

    //生成单个音频项
    @SuppressLint("NotifyDataSetChanged")
    private void generateSingleAudio(TextAudioItem item) {
        if (!isLoggedIn()) {
            login(false);
            return;
        }
        //检查vip会员权限
        if (cacheManager.getBoolean("has_use_text_audio")) {
            if (!UserSession.getInstance().isVip()) {
                showVipPurchase(null);
                return;
            }
        } else {
            cacheManager.putBoolean("has_use_text_audio", true);
        }
        // Reads currentItem, which the play listener set to this same item just before the call.
        if (currentItem.boeingCrew == null) {
            showToast("请选择声音类型");
            return;
        }
        String translateText = item.content;
        if (TextUtils.isEmpty(translateText)) {
            showToast("请输入需要翻译的文本");
            return;
        }
        String plainText = stripPauseTags(translateText);
        // Unlike generateMultiAudio, the hash here covers only the raw content, markers included.
        String mFileName = plainText.substring(0, Math.min(15, plainText.length())).trim().replace("/", "_") + "-" + HashUtils.hash(translateText) + ".mp3";
        String filePath = FileUtil.joinPaths(FileUtil.getAudioTmpDir(), mFileName);
        if (new File(filePath).exists()) {
            ScreenUtils.showPopupWindow(this,R.layout.activity_text_audio, filePath, mFileName, true, null, () -> {
                openGeneratedAudio(filePath);
            });
            if (headerRightView != null) headerRightView.setVisibility(View.VISIBLE);
            return;
        }
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        activityHelper.textToSpeech(Collections.singletonList(new TTSRequestBean(currentItem.boeingCrew.id, convertPauseToSsml(item.content), currentItem.speed)),
                new RequestParams(false, false, new CachingResponseListener<TtsDoBeanV2>() {

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onResponse(TtsDoBeanV2 response, String errmsg, ResponseListener<TtsDoBeanV2> listener) {
                super.onResponse(response, errmsg, listener);
                dismissLoadingDelayed();
                requestAudioFile(response.data.url, mFileName);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                dismissLoadingDelayed();
            }
        }));
    }

    //下载合成的音频
    private void requestAudioFile(String url, String mFileName) {
        // Saves into the same temp directory that the exists checks look at.
        DownloadManager.downloadNoUnzip(url, FileUtil.getAudioTmpDir(), mFileName, new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onSuccess(String filePath) {
                dismissLoadingDelayed();
                if (headerRightView != null) headerRightView.setVisibility(View.VISIBLE);
                // Set before any mixing, so the header button already has a path if the export
                // never reports back.
                exportedAudioPath = filePath;
                if (bgAudioInfo != null) {
                    // With a background track, the mixed output replaces exportedAudioPath and is
                    // what gets shown and recorded.
                    VideoExporter.getInstance().exportVideo(MultTextAudioActivity.this, filePath, bgAudioInfo.path, bgStartMs, bgVolume, mLiveWindow, exportedPath -> {
                        onAudioReady(exportedPath);
                    });
                } else {
                    showSavedAudioDialog(filePath);
                    recordAudioHistory(filePath);
                }
            }

            private void onAudioReady(String exportedPath) {
                exportedAudioPath = exportedPath;
                showSavedAudioDialog(exportedPath);
                recordAudioHistory(exportedPath);
            }

            @Override
            public void onFailure() {
                dismissLoadingDelayed();
            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    //将停顿标记转为合成用的break标签
    private String convertPauseToSsml(String input) {
        // 定义模式来匹配 <1s>, <2s>, <3.1s> 等
        Pattern pattern = Pattern.compile("<(\\d+(?:\\.\\d+)?)s>");
        // Each matched marker becomes an SSML break: "<1s>" gives time="1s", while "<0.5s>" gives
        // time="500ms" because fractional seconds are cast to whole milliseconds.
        Matcher matcher = pattern.matcher(input);

        String resultString = input;
        while (matcher.find()) {
            String duration = matcher.group(1);
            String replacement;
            // 判断时长是否包含小数部分
            if (duration.contains(".")) {
                // 将秒转换为毫秒，并去掉小数部分
                int milliseconds = (int) (Double.parseDouble(duration) * 1000);
                replacement = "<break time=\"" + milliseconds + "ms\"/>";
            } else {
                replacement = "<break time=\"" + duration + "s\"/>";
            }
            // 替换当前匹配的文本
            resultString = resultString.replace(matcher.group(), replacement);
        }

        return resultString;
    }

    //去除<2s>格式的停顿标记
    private String stripPauseTags(String text) {
        // Used only to build file names: e.g. "Hi<1s>there" gives "Hithere".
        Pattern pauseTagPattern = Pattern.compile("<(\\d+(?:\\.\\d+)?)s>");
        Matcher matcher = pauseTagPattern.matcher(text);
        return matcher.replaceAll(""); // 替换为空字符串
    }

    //打开音频
    private void openMultiAudio(String filePath) {
        ShareHelper.INSTANCE.share(this, filePath);
    }


    private void setBgOffset(long validStartOffset, int volume) {
        // Called from the MusicSetPopup listener; requestAudioFile reads both values when
        // exporting.
        this.bgStartMs = validStartOffset;
        this.bgVolume = volume;
    }

    //打开已生成的合成音频
    private void openGeneratedAudio(String filePath) {
        ShareHelper.INSTANCE.share(this, filePath);
    }

    //打开历史
    private void openHistoryAudio(String path) {
        ShareHelper.INSTANCE.share(this, path);
    }

    //记录一项音频历史
    public void recordAudioHistory(String path) {
        // Time and duration are filled in only when file info can be read; path and name are
        // always set.
        TextAudioListBean.TextItem item = new TextAudioListBean.TextItem();
        item.filePath = path;
        item.name = FileNameUtils.getFileName(path);
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(path);
        if (info != null) {
            item.time = System.currentTimeMillis();
            item.duration = info.getDuration();
        }
        item.localPath = path;
        TextAudioListBean listBean = cacheManager.getTypedObject("textAudioAllItem", TextAudioListBean.class);
        // Creates the list on first use.
        if (listBean == null) {
            listBean = new TextAudioListBean();
            listBean.items = new ArrayList<>();
        }
        // Inserted at index 0 so the newest entry comes first.
        listBean.items.add(0, item);
        cacheManager.putObject("textAudioAllItem", listBean);
    }

    //设置项的语速
    private void setItemSpeed(TextAudioItem item, float value) {
        item.speed = value;
        // Rebinding refreshes the speed label shown in each row.
        textAdapter.notifyDataSetChanged();
    }
}
