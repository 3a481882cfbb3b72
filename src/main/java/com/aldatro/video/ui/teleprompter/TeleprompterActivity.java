/*
 * Screen that lists saved prompt texts and sends one to a floating window. The whole list is read
 * from the cache key "word_cache_key" into wordsBean. Tapping a row opens the editor, and its more
 * button opens a menu whose album action deletes the entry. The show button opens StylePopup for
 * that entry. selectedItem carries the chosen entry from those taps to the popups and to the
 * overlay results in onActivityResult. wordsBean is written back to the cache on delete, when the
 * style popup reports cancel, and on destroy.
 */
package com.aldatro.video.ui.teleprompter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshWordItems;
import com.aldatro.video.model.WordsBean;
import com.aldatro.video.widget.TipsDialog;

import java.util.UUID;

import floatwindow.FloatWindowHelper;
import log.Logger;
import app.popup.ExitPopup;
import util.KeyboardUtils;
import util.StatusBarUtils;
import util.TimeFormatUtils;

/**
 * 提词器
 */
@Route(path = "/ui/teleprompter/TeleprompterActivity")
public class TeleprompterActivity extends JFTBaseActivity {

    /**
     * Set by the generated injector from the intent extra of the same name; false when the extra
     * is absent and nothing else sets it.
     */
    @Autowired(name = "Flag_open_camera")
    public boolean openCamera;
    @BindView(R.id.rv_items)
    RecyclerView rvItems;
    @BindView(R.id.btn_add_words)
    Button btnAddWords;

    /**
     * List loaded from the cache; deletes and saves work on this object, and every refresh
     * replaces it with a fresh read.
     */
    private WordsBean wordsBean;
    private RecyclerAdapter<WordsBean.WordItem> wordAdapter;
    private TipsDialog tipPopup;
    private ExitPopup menuPopup;
    private StylePopup stylePopup;
    /**
     * Entry last picked through a row's more or show button; the delete action, the style popup
     * and the overlay results all act on it.
     */
    private WordsBean.WordItem selectedItem;
    private FloatWindowHelper floatWindowHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teleprompter);
        // Binding fills rvItems and btnAddWords, which refreshWordList and showAddButton read.
        ButterKnife.bind(this);
        onInitComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache write comes after super.onDestroy, so style changes made to loaded items are
        // kept when the screen closes.
        saveCache();
    }

    @Override
    public void initLoading() {
        super.initLoading();

        floatWindowHelper = FloatWindowHelper.getInstance(this.getApplication());
        menuPopup = new ExitPopup(this, new ExitPopup.ExitListener() {
            @Override
            public void onCameraClick() {

            }

            @Override
            public void onAlbumClick() {
                // Deletes the entry whose more button opened this menu, since onMoreClick sets
                // selectedItem first.
                removeWordItem(selectedItem);
            }
        });
        menuPopup.hideCameraButton();
        menuPopup.setAlbumText("删除");

        stylePopup = new StylePopup(this, new StylePopup.Listener() {
            @Override
            public void onAdd() {

            }

            @Override
            public void onCancel() {
                // The list is saved before the window opens, so style values the popup wrote onto
                // the item are stored.
                saveCache();
                // With the camera flag the activity stays open, and the window waits for CAMERA
                // permission when it is denied. Without the flag the words are shown at once and
                // the activity finishes.
                if (openCamera) {
                    if (ContextCompat.checkSelfPermission(TeleprompterActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        requestPermissions("题词显示需要打开摄像权限，永久拒绝需要手动开启！", () -> showFloatWindow(), Manifest.permission.CAMERA);
                    } else {
                        showFloatWindow();
                    }
                } else {
                    floatWindowHelper.showWords(TeleprompterActivity.this, selectedItem, openCamera);
                    finish();
                }
            }

            private void showFloatWindow() {
                floatWindowHelper.showWords(TeleprompterActivity.this, selectedItem, openCamera);
            }
        });
        // Brings back the add button that onShowWordsClick hid while the popup was up.
        stylePopup.setOnDismissListener(() -> {
            showAddButton();
        });

        refreshWordList();
    }

    private void showAddButton() {
        btnAddWords.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initViews(View... views) {
        super.initViews(views);

        tipPopup = new TipsDialog(this);
        tipPopup.setContentText("1.开启台词悬浮窗，需要用户手动授权悬浮窗权限；\n2.添加台词播放需要手动点击播放按钮，同时支持滚动；");

        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_my_words));
        ImageView rightImage = getRightImageView();
        rightImage.setImageResource(R.drawable.icon_setting_question);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipPopup.show();
            }
        });
    }

    public void refreshWordList() {
        // Each call rereads the cache; when the cache holds nothing or no item list, the list on
        // screen stays as it was.
        wordsBean = getCacheManager().getObject("word_cache_key", WordsBean.class);
        if (wordsBean != null && wordsBean.items != null) {
            // The adapter and layout manager are built on the first successful load only; later
            // loads just hand over new data.
            if (wordAdapter == null) {
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(RecyclerView.VERTICAL);
                rvItems.setLayoutManager(manager);
                wordAdapter = new RecyclerAdapter<WordsBean.WordItem>(this, new int[]{R.layout.layout_word_item}) {

                    @Override
                    protected void convert(ViewHolder viewHolder, WordsBean.WordItem item) {
                        viewHolder.setText(R.id.tv_title, item.title + "");
                        viewHolder.setText(R.id.tv_content, item.content + "");
                        viewHolder.setText(R.id.tv_time, TimeFormatUtils.formatTimestamp(item.time));
                        viewHolder.getItemView().setOnClickListener(view -> {
                            onEditClick(item, view);
                        });

                        KeyboardUtils.tintImage(getBaseContext(), (ImageView) viewHolder.getView(R.id.iv_more), R.drawable.ic_more, R.color.white);
                        viewHolder.setOnClickListener(R.id.iv_more, view -> {
                            onMoreClick(item, view);
                        });

                        viewHolder.setOnClickListener(R.id.show_words, view -> {
                            onShowWordsClick(item, view);
                        });
                    }

                    private void onEditClick(WordsBean.WordItem item, View view) {
                        onViewClick(view);
                        // The editor receives the item and whether the floating window is
                        // currently showing it.
                        ARouter.getInstance().build("/ui/teleprompter/AddWordsActivity").withSerializable("tag_word_item", item).withBoolean("tag_word_refresh", floatWindowHelper.isShowing(item)).navigation();
                    }

                    private void onMoreClick(WordsBean.WordItem item, View view) {
                        onViewClick(view);
                        // Recorded before the menu opens, so the menu's delete action knows its
                        // target.
                        selectedItem = item;
                        menuPopup.showAtBottom(R.layout.activity_teleprompter);
                    }

                    private void onShowWordsClick(WordsBean.WordItem item, View view) {
                        onViewClick(view);
                        selectedItem = item;
                        // The add button stays hidden until the style popup's dismiss listener
                        // restores it.
                        btnAddWords.setVisibility(View.GONE);
                        stylePopup.show(R.layout.activity_teleprompter, selectedItem);
                    }
                };
                rvItems.setAdapter(wordAdapter);
            }
            wordAdapter.setData(wordsBean.items);
        }

    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // A RefreshWordItems event reloads the list from the cache.
        if (event instanceof RefreshWordItems) {
            refreshWordList();
        }
    }

    @OnClick(R.id.btn_add_words)
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        // Row handlers also call this method for the base handling, but only the add button's id
        // opens an empty editor.
        if (view.getId() == R.id.btn_add_words) {
            ARouter.getInstance().build("/ui/teleprompter/AddWordsActivity").navigation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A REQUEST_OVERLAY result shows the overlay only once drawing over other apps is allowed.
            // A REQUEST_CAMERA result goes to showAfterResult. An exception from either is logged and not
            // rethrown.
            if (requestCode == FloatWindowHelper.REQUEST_OVERLAY) {
                if (Settings.canDrawOverlays(this)) {
                    floatWindowHelper.showOverlay(TeleprompterActivity.this, selectedItem, openCamera);
                }
            } else if (requestCode == FloatWindowHelper.REQUEST_CAMERA) {
                floatWindowHelper.showAfterResult(this, selectedItem);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void removeWordItem(WordsBean.WordItem item) {
        // Nothing happens without a target item or a loaded list.
        if (item == null || wordsBean == null || wordsBean.items == null) {
            return;
        }
        WordsBean.WordItem success = null;
        for (WordsBean.WordItem s : wordsBean.items) {
            if (s == null) continue;
            // Matching is by id, and an item with no id is given a random UUID before the
            // comparison.
            if (item.id == null) {
                item.id = UUID.randomUUID().toString();
            }
            // Only the first matching entry is removed.
            if (item.id.equals(s.id)) {
                success = s;
                break;
            }
        }
        if (success != null) {
            wordsBean.items.remove(success);
        }
        // The list is written back and reloaded even when no entry matched.
        getCacheManager().put("word_cache_key", wordsBean);
        refreshWordList();
    }

    private void saveCache() {
        // Writes whatever wordsBean holds, including null when no list was loaded.
        getCacheManager().put("word_cache_key", wordsBean);
    }

}
