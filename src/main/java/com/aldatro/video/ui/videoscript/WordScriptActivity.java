/*
 * Shows a vertical list of AI-written video scripts, each a question with its answer, read from
 * the cache key ai_script_key or seeded with one sample item when nothing is cached. Submitting
 * the question box calls activityHelper.requestAiScript with the chosen style and a user id, puts
 * the returned answer at the top, and bumps a counter that caps non-VIP use. Each item's action
 * button either returns its answer to the calling screen or copies it, depending on fromTextVideo.
 * Tapping the item itself opens a menu to copy it, remove it, or hand it to the teleprompter cache
 * and float window. The list is written back to the cache after a removal, on the teleprompter
 * style popup's cancel callback, and in onDestroy.
 */
package com.aldatro.video.ui.videoscript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.ui.tools.ActivityResponseListener;

import floatwindow.FloatWindowHelper;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.VolleyError;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.VideoScriptBean;
import com.aldatro.video.model.WordScriptBean;
import com.aldatro.video.model.WordsBean;
import com.aldatro.video.ui.TextVideo.TextVideoActivity;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.teleprompter.StylePopup;

import java.util.ArrayList;
import java.util.UUID;

import app.popup.ScriptPopup;
import app.popup.WordScriptPopup;

import request.RequestParams;

import log.Logger;

import util.StatusBarUtils;
import util.TimeFormatUtils;
import util.UserSession;
import util2.StringUtils;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/script/WordScriptActivity")
public class WordScriptActivity extends JFTBaseActivity {

    @BindView(R.id.rv_items)
    RecyclerView rvItems;
    @BindView(R.id.et_content)
    EditText questionEditText;
    @BindView(R.id.btn_style)
    TextView styleTextView;
    @BindView(R.id.btn_commit)
    Button commitBtn;
    private RecyclerAdapter<WordScriptBean.Item> adapter;
    /**
     * Backing model for the list; every change to items is followed by adapter.setData, and
     * persistScript writes this object back to the cache.
     */
    private WordScriptBean scriptBean;
    @Autowired
    public Boolean fromTextVideo = false;
    public String aiUserId;
    /**
     * Sent to the server as style.getValue() with each request and replaced through setStyle.
     */
    private WordScriptPopup.ScriptStyle style = WordScriptPopup.ScriptStyle.ORAL;
    /**
     * Loaded lazily on the first teleprompter request and reused afterwards, so later lookups skip
     * the cache read.
     */
    private WordsBean wordsCache;

    @Override
    public void initLoading() {
        super.initLoading();
        // Fills the list once the base class reaches its loading step.
        refreshList();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle("AI视频脚本");
    }

    public void refreshList() {
        // Reads the same key that persistScript writes, so removals and other saved changes
        // survive reopening the screen.
        scriptBean = cacheManager.getObject("ai_script_key", WordScriptBean.class);
        if (scriptBean == null) {
            // Nothing cached yet: start with a sample question and answer
            scriptBean = new WordScriptBean();
            scriptBean.items = new ArrayList<>();
            scriptBean.items.add(new WordScriptBean.Item("我想拍一个短视频，时长40秒，讲述一对男女分手的桥段，请帮我写一个拍摄脚本。", "场景1：男女在一个公园里散步，两人不说话，气氛很尴尬。\n\n男：（停下脚步）我们真的需要分手了吗？\n\n女：（低着头）是的，我们已经没办法继续下去了。\n\n场景2：男女坐在咖啡厅里，女的拿着手绢擦眼泪。\n\n女：我真的很爱你，但我们的性格太不一样了。\n\n男：（轻轻握住女的手）我也很爱你，但或许你是对的，我们真的需要分开了。\n\n场景3：男女坐在一个荒凉的海滩上，看着海浪翻滚。\n\n女：（哭泣）我真的希望我们有未来，但我感觉我们的人生路线已经开始分道扬镳了。\n\n男：（抱着女）我明白，但我们之间的感情不会因为分开而消失。\n\n场景4：男女走在繁华的市区，忙碌的人群中，两人突然停下来。\n\n女：（紧抱男）我不敢面对今后的未来，我们还是分手吧。\n\n男：对不起，我没有给你幸福，但我们还是可以做朋友。\n\n场景5：男女坐在公园的长椅上，夕阳慢慢落下，两人静静地看着对方。\n\n男：我会一直想着你，尽管我们已经分手。\n\n女：我会想念我们在一起的时光，但这是必要的选择。\n\n场景6：男女站在一起，在风中互相拥抱。\n\n男女：再见。\n\n（画面转黑）"));
        }
        // The adapter and layout manager are built only on the first call; later calls just hand
        // over the current items.
        if (adapter == null) {
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(RecyclerView.VERTICAL);
            rvItems.setLayoutManager(manager);
            adapter = new RecyclerAdapter<WordScriptBean.Item>(this, new int[]{R.layout.layout_video_script_item}) {

                @Override
                protected void convert(ViewHolder holder, WordScriptBean.Item item) {
                    holder.setText(R.id.tv_title, item.question + "");
                    holder.setText(R.id.tv_content, item.answer + "");
                    holder.setText(R.id.tv_time, TimeFormatUtils.formatTimestamp(item.time));
                    // The button label follows the same fromTextVideo flag that handleItemAnswer
                    // branches on.
                    holder.setText(R.id.show_words, fromTextVideo ? "使用" : "复制");
                    holder.getItemView().setOnClickListener(v -> onMenuClick(item, v));
                    holder.setOnClickListener(R.id.show_words, v -> onAnswerClick(item, v));
                }

                private void onAnswerClick(WordScriptBean.Item item, View v) {
                    handleItemAnswer(item);
                }

                private void onMenuClick(WordScriptBean.Item item, View v) {
                    showItemMenu(item);
                }
            };
            rvItems.setAdapter(adapter);
        }
        adapter.setData(scriptBean.items);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_script);
        ButterKnife.bind(this);
        // A signed-in user's id is sent with requests; otherwise a fresh random UUID is made on
        // every onCreate, so anonymous ids do not carry over between visits.
        if (StringUtils.isNotEmpty(UserSession.getInstance().getUserId())) {
            aiUserId = UserSession.getInstance().getUserId();
        } else {
            aiUserId = UUID.randomUUID().toString();
        }
    }

    private void requestScript() {
        // Users without VIP only get a limited number of trial requests
        if (!UserSession.getInstance().isVip() && cacheManager.getInt("ai_script_times_key") > 2) {
            showToast("试用次数已用完，请升级VIP后无限使用");
            return;
        }
        String question = questionEditText.getText().toString();
        if (StringUtils.isEmpty(question)) {
            showToast("请输入问题");
            return;
        }
        try {
            postLoadingState(TimelineEditHandler.LoadingType.AI_TEXT);
            // Disabled to stop repeat submissions while a request is pending; both the success and
            // the error callbacks enable it again.
            commitBtn.setEnabled(false);
            activityHelper.requestAiScript(question, cacheManager.getInt("ai_script_times_key"), aiUserId, style.getValue(),
                    new RequestParams(false, false, new ActivityResponseListener<VideoScriptBean>(this) {
                        @Override
                        protected void onSuccess(VideoScriptBean data) {
                            try {
                                dismissLoadingDelayed();
                                commitBtn.setEnabled(true);
                                Logger.flush();
                                // Empty or missing answers are dropped silently and do not use up
                                // a trial.
                                if (data.data != null && StringUtils.isNotEmpty(data.data.text)) {
                                    // Inserting at index 0 keeps the newest answer at the top. The
                                    // list itself is saved only later, by persistScript.
                                    scriptBean.items.add(0, new WordScriptBean.Item(question, data.data.text));
                                    adapter.setData(scriptBean.items);
                                    // The trial count rises only here, after a usable answer has
                                    // been added.
                                    cacheManager.putInt("ai_script_times_key", cacheManager.getInt("ai_script_times_key") + 1);
                                }
                            } catch (Exception e) {
                                log.Logger.error(tag, e);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            super.onErrorResponse(volleyError);
                            dismissLoadingDelayed();
                            commitBtn.setEnabled(true);
                            showToast(volleyError.getMessage());
                        }
                    }));
        } catch (Exception e) {
            log.Logger.error(tag, e);
        }

    }

    private void showStylePicker() {
        new WordScriptPopup(this, new WordScriptPopup.ScriptStyleListener() {
            @Override
            public void onStyleSelected(WordScriptPopup.ScriptStyle style) {
                setStyle(style);
            }
        }).showAtBottom(R.layout.activity_video_script);
    }

    /**
     * From the text-video flow, the answer goes back with TEXT_RESULT_REQUEST_CODE passed as the
     * result code and the screen closes; otherwise it is placed on the clipboard as plain text.
     */
    private void handleItemAnswer(WordScriptBean.Item item) {
        if (fromTextVideo) {
            Intent intent = new Intent();
            intent.putExtra(TextVideoActivity.RESULT_EXTRA_KEY, item.answer);
            setResult(TextVideoActivity.TEXT_RESULT_REQUEST_CODE, intent);
            finish();
        } else {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText(null, item.answer));
            Toast.makeText(this, "已复制到粘贴板", Toast.LENGTH_SHORT).show();
        }
    }

    private void showItemMenu(WordScriptBean.Item item) {
        new ScriptPopup(this, new ScriptPopup.ScriptListener() {

            @Override
            public void onCopy() {
                handleItemAnswer(item);
            }

            @Override
            public void onPrompt() {
                // A cache miss and a cached object with no items both end up as an empty list, so
                // the loop below never sees null.
                if (wordsCache == null) {
                    wordsCache = cacheManager.getObject("word_cache_key", WordsBean.class);
                }
                if (wordsCache == null) {
                    wordsCache = new WordsBean();
                }
                if (wordsCache.items == null) {
                    wordsCache.items = new ArrayList<>();
                }
                // Reuse the teleprompter entry for this script if it already exists
                WordsBean.WordItem wordItem = null;
                // Items are matched by id, so opening the teleprompter twice for one script reuses
                // a single entry.
                for (WordsBean.WordItem wi : wordsCache.items) {
                    if (StringUtils.isEqual(item.id, wi.id)) {
                        wordItem = wi;
                        break;
                    }
                }
                if (wordItem == null) {
                    // A new entry goes to the front, stamped with the current time.
                    wordsCache.items.add(0, new WordsBean.WordItem(item.id, item.question, System.currentTimeMillis(), item.answer));
                    wordItem = wordsCache.items.get(0);
                }
                // The whole words cache is saved even when an existing entry was found.
                cacheManager.putObject("word_cache_key", wordsCache);
                showTeleprompter(wordItem);
            }

            @Override
            public void onRemove() {
                // Only the first item with a matching id is removed. Breaking right after the
                // removal also avoids continuing a for-each over an ArrayList that has just
                // changed, which would throw ConcurrentModificationException.
                for (WordScriptBean.Item i : scriptBean.items) {
                    if (StringUtils.isEqual(i.id, item.id)) {
                        scriptBean.items.remove(i);
                        break;
                    }
                }
                adapter.setData(scriptBean.items);
                persistScript();
            }
        }).showAtBottom(R.layout.activity_video_script);
    }

    private void showTeleprompter(WordsBean.WordItem wordItem) {
        FloatWindowHelper helper = FloatWindowHelper
                .getInstance(getApplication());
        new StylePopup(this, new StylePopup.Listener() {

            private void openCamera(FloatWindowHelper helper, WordsBean.WordItem wordItem) {
                helper.showWords(WordScriptActivity.this, wordItem, true);
            }

            @Override
            public void onAdd() {
            }

            @Override
            public void onCancel() {
                persistScript();
                if (ContextCompat
                        .checkSelfPermission(WordScriptActivity.this, Manifest.permission.CAMERA) == -1) {
                    requestPermissions("题词显示需要打开摄像权限，永久拒绝需要手动开启！", () -> openCamera(helper, wordItem), Manifest.permission.CAMERA);
                } else {
                    helper.showWords(WordScriptActivity.this, wordItem, true);
                }
            }
        }).show(R.layout.activity_teleprompter, wordItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the list as the screen goes away, covering answers added since the last save.
        persistScript();
    }

    private void persistScript() {
        cacheManager.putObject("ai_script_key", scriptBean);
    }

    private void setStyle(WordScriptPopup.ScriptStyle style) {
        this.style = style;
        // The label shows the style's toString, while the request uses its getValue.
        styleTextView.setText(style.toString());
    }

    @OnClick({R.id.btn_style, R.id.btn_commit})
    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        // The commit and style buttons share this handler through the @OnClick binding.
        if (v.getId() == R.id.btn_commit) {
            requestScript();
        } else if (v.getId() == R.id.btn_style) {
            showStylePicker();
        }
    }
}
