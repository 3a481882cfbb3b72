/*
 * Edits one teleprompter word item. initLoading reads an optional item and a refresh flag from the
 * intent. Tapping save checks that both fields are non-empty and writes the item to the front of
 * the cached WordsBean list under "word_cache_key". It then posts RefreshWordItems on EventBus,
 * passes the item to the float window helper if the flag is set, and finishes.
 */
package com.aldatro.video.ui.teleprompter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import floatwindow.FloatWindowHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.RefreshWordItems;
import com.aldatro.video.model.WordsBean;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.UUID;

import util.StatusBarUtils;

@Route(path = "/ui/teleprompter/AddWordsActivity")
public class AddWordActivity extends JFTBaseActivity {

    @BindView(R.id.et_title)
    EditText etTitle;
    @BindView(R.id.et_content)
    EditText etContent;

    /**
     * When this is null, the screen creates a new item on save; otherwise it overwrites the passed
     * item.
     */
    private WordsBean.WordItem editingItem;

    /**
     * Set from the "tag_word_refresh" extra; only then does saving hand the item to the float
     * window.
     */
    private boolean refreshOnSave = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_word);
        ButterKnife.bind(this);

        onInitComplete();
    }

    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        if(view.getId() == R.id.save_words) {
            saveWord();
        }
    }

    private void saveWord() {

        String title = etTitle.getText().toString();
        // Empty text shows a toast and saves nothing. TextUtils.isEmpty checks only length, so
        // text made of spaces passes.
        if(TextUtils.isEmpty(title)){
            showToast("请输入标题");
            return;
        }

        String content = etContent.getText().toString();
        if(TextUtils.isEmpty(content)){
            showToast("请输入内容");
            return;
        }

        // New items, and passed items without an id, get a random UUID and white colour. An
        // existing item keeps its colour.
        if(editingItem == null) {
            editingItem = new WordsBean.WordItem();
            editingItem.id = UUID.randomUUID().toString();
            editingItem.color = "#ffffff";
        }

        if(editingItem.id == null){
            editingItem.id = UUID.randomUUID().toString();
            editingItem.color = "#ffffff";
        }

        editingItem.title = title;
        editingItem.content = content;
        // The timestamp is refreshed on every save, including edits.
        editingItem.time = System.currentTimeMillis();

        WordsBean words = getCacheManager().getObject("word_cache_key", WordsBean.class);
        if (words == null) {
            words = new WordsBean();
        }

        if (words.items == null) {
            words.items = new ArrayList<>();
        }

        // Replace an earlier copy of the same item so it moves to the top
        WordsBean.WordItem oldItem = null;
        // Null entries are skipped, and only the first entry with the same id is removed. For
        // example, [A, B, C] with B edited becomes [B', A, C].
        for (WordsBean.WordItem wordItem : words.items) {
            if(wordItem == null) {
                continue;
            }
            if(editingItem.id.equals(wordItem.id)) {
                oldItem = wordItem;
                break;
            }
        }

        if(oldItem != null) {
            words.items.remove(oldItem);
        }

        words.items.add(0, editingItem);

        // The whole list is written back under the same key it was read from.
        getCacheManager().putObject("word_cache_key", words);

        EventBus.getDefault().post(new RefreshWordItems());

        showToast("保存成功");

        if(refreshOnSave) {
            FloatWindowHelper.getInstance(getApplication()).showAfterResult(AddWordActivity.this, editingItem);
        }

        finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initLoading() {
        super.initLoading();

        editingItem = (WordsBean.WordItem) getIntent().getSerializableExtra( "tag_word_item");
        refreshOnSave = getIntent().getBooleanExtra("tag_word_refresh", false);

        if(editingItem != null) {
            etTitle.setText("" + editingItem.title);
            etContent.setText("" + editingItem.content);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);

        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_add_words));
    }
}
