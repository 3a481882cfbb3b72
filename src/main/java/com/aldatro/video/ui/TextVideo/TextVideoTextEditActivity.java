/*
 * Lets the user edit rows of text grouped into pages, then returns the result as JSON. initPages
 * copies the static sourceGroups into pageGroups, and buildGroupViews creates one
 * TextVideoGroupView per page. Every edit (insert, remove, split, merge) keeps pageGroups,
 * groupViews and contentView's children aligned by index. A CursorPosition holds the selected page
 * and row; taps set it through findPosition, and updateEditButtons uses it to decide which buttons
 * are enabled. measureView and scrollForKeyboard share windowLocation and currentViewHeight to
 * scroll the edited row above the keyboard and bottom bar, and confirming returns the non-empty
 * rows as JSON under resultCode.
 */
package com.aldatro.video.ui.TextVideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonArray;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;

import app.editor2.KeyboardHeightObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import util.StatusBarUtils;
import log.Logger;
import display.DensityUtils;

/***
 * 文字视频文本编辑页面
 * 编辑文字内容，增减文字页数
 */
@Route(path = "/ui/textVideo/TextVideoTEXTEditActivity")
@SuppressLint("NonConstantResourceId")
public class TextVideoTextEditActivity extends JFTBaseActivity {

    /**
     * Filled from the "isAutoResource" extra by the generated injector; it picks the compact
     * bottom bar (rl_autoResource), which has only add and delete buttons, instead of the full
     * one.
     */
    @Autowired(name = "isAutoResource")
    public boolean autoResource;    // 自动资源模式
    private KeyboardHeightObserver keyboardWatcher;  // 当前键盘监听器
    /**
     * Filled from the "isFromDraft" extra; when true, initViews leaves the add-page buttons
     * disabled until a row is selected.
     */
    @Autowired(name = "isFromDraft")
    public boolean fromDraft = false;
    @BindView(R.id.iv_keyboard)
    ImageView keyboardView;
    @BindView(R.id.iv_keyboard_auto)
    ImageView keyboardView02;
    @BindView(R.id.sv_listView)
    ScrollView listView;
    @BindView(R.id.tv_add_page)
    TextView addPage;
    @BindView(R.id.tv_add_page_auto)
    TextView addPage02;
    @BindView(R.id.tv_delete_page)
    TextView deletePage;
    @BindView(R.id.tv_delete_page_auto)
    TextView deletePage02;
    @BindView(R.id.iv_close)
    ImageView closeImageView;
    @BindView(R.id.iv_ok)
    ImageView okImageView;
    @BindView(R.id.ll_scroll_content)
    LinearLayout contentView;
    @BindView(R.id.tv_split)
    TextView splitView;
    @BindView(R.id.tv_merge_up)
    TextView mergeUpView;
    @BindView(R.id.tv_merge_down)
    TextView mergeDownView;
    @BindView(R.id.rl_normal)
    RelativeLayout rlNormal;
    @BindView(R.id.ll_page)
    LinearLayout pageView;
    @BindView(R.id.rl_autoResource)
    RelativeLayout rl_auto;

    @Autowired(name = "templateFolder")
    public String templateFolder;
    /**
     * Static input read by insertPage: its properties and id seed a new row when no row is
     * selected. onDestroy nulls it when the screen finishes.
     */
    public static VideoTextEntity templateEntity;    // 模板分段的文字属性
    /**
     * Static input copied by initPages, so it must hold the pages before initViews runs; the
     * copies are edited, not these lists.
     */
    public static List<List<VideoTextEntity>> sourceGroups = new ArrayList<>();     // 二维数组：保存每页的文字数组
    /**
     * Working copy of the pages; index i matches groupViews index i and contentView child i, and
     * every page operation updates all three together.
     */
    private List<List<VideoTextEntity>> pageGroups = new ArrayList<>();     // 内部编辑分组
    /**
     * Null when there are no pages. Note the constructor takes the row first and the page second.
     */
    private CursorPosition cursor = null;   // 当前光标
    /**
     * Filled by measureView with the measured view's window position; scrollForKeyboard reads
     * index 1 as its top y.
     */
    private int[] windowLocation = new int[2];     // 保存windowLocation位置
    private int currentViewHeight = 0;      // 当前选中行高
    private boolean keyboardShown = false;  // 键盘是否弹出
    private List<TextVideoGroupView> groupViews = new ArrayList<>(); // 每页的文字分组
    /**
     * Set in initViews to 44dp in auto mode or 88dp otherwise, in pixels; added to the keyboard
     * height when computing padding and scroll overlap.
     */
    private int toolbarHeight = 0;      // 底部操作bar高度
    private int spacing = 0;    // 间距
    /**
     * Raw pixels, not dp: the top margin put on each page view.
     */
    private int groupMargin = 20;   // 文字组分组间距
    /**
     * Raw pixels used by measureView when a view has not been laid out yet and reports height 0.
     */
    private int defaultHeight = 90; // 默认高度
    /**
     * Static input; insertPage uses the first asset's id only when nothing is selected. onDestroy
     * nulls it when the screen finishes.
     */
    public static List<MediaAsset> mediaAssets = new ArrayList<>(); // 分段使用的视频资源
    /**
     * Result code passed to setResult when the user confirms; the caller matches on it.
     */
    public static int resultCode = 1008;
    /**
     * Extra name under which the confirmed JSON array is returned.
     */
    public static String textGroupKey = "textGroup";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_text_video_text_edit);
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        groupViews = new ArrayList<>();
        // The statics are cleared only when the screen closes, and initPages iterates
        // sourceGroups, so it must be set again before this screen is opened next time. A screen
        // re-created after a configuration change reads them again.
        if (isFinishing()) {
            sourceGroups = null;
            templateEntity = null;
            mediaAssets = null;
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        // Converted once here, because the keyboard callbacks and scroll math reuse it on every
        // event.
        toolbarHeight = DensityUtils.dpToPx(this, autoResource ? 44 : 88);
        spacing = DensityUtils.dpToPx(this, 12f);
        // Must run before buildGroupViews, which builds views from pageGroups, and before
        // updateEditButtons, which reads the cursor.
        initPages();
        // 根据不同的分段模式，显示不同的UI
        updateLayoutMode();
        initKeyboardWatcher();
        // updateEditButtons(false) below also disables these buttons; the add buttons are then
        // turned on again for non-draft sessions.
        disableEditButtons();       // 禁用分段/合并按钮
        bindClickListeners();
        buildGroupViews();
        updateEditButtons(false);
        if(!fromDraft) {
            // 非草稿默认可以增加页面
            setViewsEnabled(new TextView[] { addPage, addPage02 }, true);
        }
    }

    @Override
    @OnClick
    public void onViewClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.iv_ok: {
                    // 保存文字. 返回分组结果
                    JsonArray array = new JsonArray();
                    for (List<VideoTextEntity> entities : pageGroups) {
                        JsonArray pageArray = new JsonArray();
                        for (VideoTextEntity entity : entities) {
                            if (!entity.getText().isEmpty()) {
                                pageArray.add(entity.toJson());
                            }
                        }
                        if (!pageArray.isEmpty()) {
                            array.add(pageArray);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra(textGroupKey, array.toString());
                    setResult(resultCode, intent);
                    finish();
                    break;
                }
                case R.id.iv_close: {
                    finish();
                    break;
                }
                case R.id.tv_add_page:
                case R.id.tv_add_page_auto: {
                    insertPage();
                    break;
                }
                case R.id.tv_delete_page:
                case R.id.tv_delete_page_auto: {
                    removePage();
                    break;
                }
                case R.id.tv_split: {
                    splitPage();
                    break;
                }
                case R.id.tv_merge_up: {
                    mergeUp();
                    break;
                }
                case R.id.tv_merge_down: {
                    mergeDown();
                    break;
                }
                // Toggles the selection look of the current row: when the keyboard is up, the
                // row's colours are reset; otherwise the row is measured and selected. The index
                // check guards against a cursor left pointing past the last page.
                case R.id.iv_keyboard:
                case R.id.iv_keyboard_auto: {
                    if (keyboardShown) {
                        if (cursor != null && cursor.groupIndex < groupViews.size()) {
                            groupViews.get(cursor.groupIndex).resetRowColors(cursor.entryIndex);
                        }
                    } else {
                        if (cursor != null && cursor.groupIndex < groupViews.size()) {
                            TextVideoGroupView groupView = groupViews.get(cursor.groupIndex);
                            measureView(groupView.getEditText(cursor.entryIndex));
                            groupView.selectRow(cursor.entryIndex);
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.error(this.tag, ex);
        }
    }

    /**
     * Returns false so touches are never consumed here.
     */
    @Override
    public boolean handleViewTouch(View view, MotionEvent event) {
        return false;
    }

    /***
     * 初始化每页（组）文字
     */
    private void initPages() {
        // Each page list and each entity is new, so later adds, removals and text edits change
        // pageGroups but not the lists in sourceGroups.
        for (List<VideoTextEntity> list : sourceGroups) {
            List<VideoTextEntity> entityList = new ArrayList();
            for (VideoTextEntity videoTextEntity : list) {
                VideoTextEntity copiedEntity = new VideoTextEntity();
                videoTextEntity.copyProperty(copiedEntity);
                entityList.add(copiedEntity);
            }
            pageGroups.add(entityList);
        }
        // Selects row 0 of page 0 so the buttons have a target; with no pages the cursor stays
        // null.
        if (!pageGroups.isEmpty()) {
            cursor = new CursorPosition(0, 0);
        }
    }

    /***
     * 构建分组
     */
    private void buildGroupViews() {
        // Views are added in page order, so contentView child i shows pageGroups[i]. The null
        // argument means no entity is pre-selected.
        for (int i = 0; i < pageGroups.size(); i++) {
            List<VideoTextEntity> entities = pageGroups.get(i);
            TextVideoGroupView groupView = new TextVideoGroupView(this, entities, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.setMargins(0, groupMargin, 0, 0);
            groupViews.add(groupView);
            contentView.addView(groupView, layoutParams);
            // Each view is wired to this activity, so typing writes back to the entity and taps
            // move the cursor.
            setTextChangeListener(groupView);
        }
    }

    private void updateLayoutMode() {
        if (autoResource) {
            rlNormal.setVisibility(View.GONE);
            pageView.setVisibility(View.GONE);
            rl_auto.setVisibility(View.VISIBLE);
        } else {
            rlNormal.setVisibility(View.VISIBLE);
            pageView.setVisibility(View.VISIBLE);
            rl_auto.setVisibility(View.GONE);
        }
    }

    private void initKeyboardWatcher() {
        // Hidden: drop the bottom bar back to the screen edge and disable the edit buttons. Shown:
        // lift the bar by the keyboard height and pad the list so every row can scroll above both.
        keyboardWatcher = new KeyboardHeightObserver(this, new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                // 隐藏键盘
                TextVideoTextEditActivity.this.keyboardShown = false;
                if (!autoResource) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlNormal.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    rlNormal.setLayoutParams(params);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_auto.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    rl_auto.setLayoutParams(params);
                }
                updateEditButtons(false);
                // After the last page is deleted, no row can be selected to turn the add buttons
                // on, so they are enabled here.
                if (pageGroups.isEmpty()) {
                    // 全部删除后的操作
                    setViewsEnabled(new TextView[]{TextVideoTextEditActivity.this.addPage, TextVideoTextEditActivity.this.addPage02}, true);
                }
            }

            @Override
            public void onKeyboardShown(int keyboardHeight) {
                keyboardShown = true;
                // The bottom padding lets the ScrollView scroll its last rows above the keyboard
                // plus the bottom bar.
                listView.setPadding(0, 0, 0, toolbarHeight + keyboardHeight);
                scrollForKeyboard(keyboardHeight);
                if (!autoResource) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlNormal.getLayoutParams();
                    params.setMargins(0, 0, 0, keyboardHeight);
                    rlNormal.setLayoutParams(params);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_auto.getLayoutParams();
                    params.setMargins(0, 0, 0, keyboardHeight);
                    rl_auto.setLayoutParams(params);
                }
                updateEditButtons(true);
            }
        });
        // The observer only receives layout passes through this decor-view listener.
        this.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher.getLayoutListener());
    }

    /***
     * 绑定按钮点击事件
     */
    private void bindClickListeners() {
        View[] views = new View[] { closeImageView, okImageView, addPage, deletePage, splitView, mergeUpView,
                mergeDownView, keyboardView, addPage02, deletePage02, keyboardView02 };
        for (View view : views) {
            // The clicks go to the same dispatcher as the @OnClick annotation.
            view.setOnClickListener(this::onViewClick);
        }
    }

    /***
     * 分段
     */
    private void splitPage() {
        if (cursor == null) {
            return;
        }
        if (cursor.groupIndex > this.pageGroups.size() - 1) {
            return;
        }
        // Rows up to and including the cursor row stay; the rest become a new page right after.
        // Example: a 4-row page with the cursor on row 1 keeps rows 0–1, and rows 2–3 move to the
        // new page.
        List<VideoTextEntity> entities = this.pageGroups.get(cursor.groupIndex);
        List<VideoTextEntity> headEntities = new ArrayList();
        List<VideoTextEntity> tailEntities = new ArrayList();
        for (int i2 = 0; i2 < entities.size(); i2++) {
            VideoTextEntity entity = entities.get(i2);
            if (i2 <= cursor.entryIndex) {
                headEntities.add(entity);
            } else {
                tailEntities.add(entity);
            }
        }
        // The cursor is on the last row, so there is nothing to move; the split button is also
        // disabled in this case.
        if (tailEntities.isEmpty()) {
            // 没有可以分段的
            return;
        }
        if (cursor.groupIndex < this.pageGroups.size()) {
            TextVideoGroupView groupView = this.groupViews.get(cursor.groupIndex);
            // Records the current page's position and height so the scroll after the split keeps
            // it in view.
            measureView(groupView);
        }
        // The first moved row becomes the selection, so the cursor lands on row 0 of the new page.
        VideoTextEntity entity = tailEntities.get(0);
        if (cursor.groupIndex < this.groupViews.size()) {
            TextVideoGroupView currentGroupView = this.groupViews.get(cursor.groupIndex);
            currentGroupView.setEntities(headEntities, entity);
        }
        this.pageGroups.set(cursor.groupIndex, headEntities);
        CursorPosition newCursor;
        // Both branches put the new page at groupIndex + 1; the first appends because that index
        // equals the list size.
        if (cursor.groupIndex == this.pageGroups.size() - 1) {
            this.pageGroups.add(tailEntities);
            newCursor = new CursorPosition(0, this.cursor.groupIndex + 1);
        } else {
            newCursor = new CursorPosition(0, this.cursor.groupIndex + 1);
            this.pageGroups.add(newCursor.groupIndex, tailEntities);
        }
        TextVideoGroupView newGroupView = new TextVideoGroupView(this, tailEntities, entity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, newCursor.groupIndex == 0 ? 0 : this.groupMargin, 0, 0);
        // Inserted at the same index in groupViews and contentView, keeping them aligned with
        // pageGroups.
        this.groupViews.add(newCursor.groupIndex, newGroupView);
        this.contentView.addView(newGroupView, newCursor.groupIndex, layoutParams);
        refreshGroupViews(entity);
        setTextChangeListener(newGroupView);
        scrollForKeyboard(this.keyboardWatcher.getKeyboardHeight());
        // Looked up again because the page and row indices changed.
        this.cursor = findPosition(entity);
        updateEditButtons(!this.pageGroups.isEmpty());
    }

    /***
     * 点击文字时的回调
     */
    private void onEntitySelected(VideoTextEntity entity, View view, TextVideoGroupView groupView) {
        // Position is found by object identity, so it stays correct even if another row has the
        // same text.
        cursor = findPosition(entity);
        measureView(view);
        updateEditButtons(true);
        refreshGroupViews(entity);
        scrollForKeyboard(keyboardWatcher.getKeyboardHeight());
    }

    private void setTextChangeListener(TextVideoGroupView groupView) {
        groupView.setOnTextChangeCallBack(new TextVideoGroupView.OnTextChangeListener() {
            @Override
            public void onTextChanged(VideoTextEntity entity, EditText editText, int keyorIndex) {

                // The entity is updated on each keystroke, so confirming reads the current text
                // without touching the views.
                entity.setText(editText.getText().toString());
                // Re-measures because the row's height may change as its text wraps, then scrolls
                // it above the keyboard.
                measureView(editText);
                scrollForKeyboard(keyboardWatcher.getKeyboardHeight());
            }

            @Override
            public void afterTextChanged(VideoTextEntity entity, EditText editText, int keyorIndex) {
            }

            @Override
            public void beforeTextChanged(VideoTextEntity entity, EditText editText, int keyorIndex) {
            }

            @Override
            public void onTextClick(VideoTextEntity entity, EditText editText, int keyorIndex) {
                onEntitySelected(entity, editText, groupView);
            }
        });
    }

    private void disableEditButtons() {
        // Auto mode has only add and delete buttons; in normal mode split, merge, add and delete
        // are all disabled.
        if (autoResource) {
            setViewsEnabled(new TextView[] { addPage02, deletePage02 }, false);
            return;
        }
        setViewsEnabled(new TextView[] { splitView, mergeUpView, mergeDownView, addPage, deletePage }, false);
    }

    private void setViewsEnabled(View[] views, boolean enabled) {
        for (View view : views) {
            view.setEnabled(enabled);
            // Disabled buttons are dimmed to 75% opacity as well as made unclickable.
            view.setAlpha(enabled ? 1.0f : 0.75f);
        }
    }

    // 当前光标位置
    private static class CursorPosition {
        int entryIndex;     // 当前行
        int groupIndex;     // 当前第几组

        CursorPosition(int entryIndex, int groupIndex) {
            this.entryIndex = entryIndex;
            this.groupIndex = groupIndex;
        }
    }

    /***
     * 查询VideoTextEntity所在的分组和行数
     */
    private CursorPosition findPosition(VideoTextEntity entity) {
        for (int i = 0; i < pageGroups.size(); i++) {
            List<VideoTextEntity> entities = pageGroups.get(i);
            for (int j = 0; j < entities.size(); j++) {
                VideoTextEntity childEntity = entities.get(j);
                // Compares by reference, not equals, so an entity found elsewhere with equal
                // fields does not match. Returns null for a null or missing entity.
                if (entity != null && entity == childEntity) {
                    return new CursorPosition(j, i);
                }
            }
        }
        return null;
    }

    /***
     * 计算view高度
     */
    private void measureView(View view) {
        if (view == null) {
            return;
        }
        view.getLocationInWindow(windowLocation);
        // Only the top y (windowLocation[1]) and this height are used later, by scrollForKeyboard.
        currentViewHeight = view.getHeight();
        if (currentViewHeight <= 0) {
            currentViewHeight = defaultHeight;
        }
    }

    /***
     * 向上滚动
     */
    private void scrollForKeyboard(int keyboardHeight) {
        // With the keyboard hidden (height 0) nothing covers the rows, so there is no scroll.
        if (keyboardHeight <= 0) {
            return;
        }
        // Scrolls by how far the view's bottom edge reaches below the space left above the
        // keyboard and bar. Example: screen 2000, bar 264, keyboard 800, view top 900, height 90
        // gives 264+800+900+90−2000 = 54, so the list scrolls 54px.
        int offsetY = toolbarHeight + keyboardHeight;
        int screenHeight = ScreenUtils.getScreenHeight(this);
        if (windowLocation.length > 1) {
            int y = windowLocation[1];
            int deltaY = Math.max(y, 0);
            int overlap = (offsetY + deltaY + currentViewHeight) - screenHeight;
            if (overlap > 0) {
                listView.scrollBy(0, overlap);
            }
        }
    }

    /***
     * 插入新的文本页
     */
    private void insertPage() {
        VideoTextEntity newEntity = new VideoTextEntity();
        // Defaults come from templateEntity; a selected row overrides both the properties and the
        // id source, and with no selection the first media asset supplies the id base if there is
        // one.
        VideoTextEntity videoTextEntity = templateEntity;
        String extractBaseId = TextVideoEditActivity.extractBaseId(templateEntity.id);
        if (cursor != null) {
            VideoTextEntity selectedEntity = pageGroups.get(cursor.groupIndex).get(cursor.entryIndex);
            videoTextEntity = selectedEntity;
            extractBaseId = TextVideoEditActivity.extractBaseId(selectedEntity.id);
        } else if (!mediaAssets.isEmpty()) {
            extractBaseId = TextVideoEditActivity.extractBaseId(mediaAssets.get(0).getId());
        }
        videoTextEntity.copyProperty(newEntity);
        if (extractBaseId != null) {
            // The base id is kept and a random UUID is appended, so repeated inserts get distinct
            // ids; if no base id is found, the copied id stays.
            newEntity.id = extractBaseId + "_" + UUID.randomUUID().toString();   // 随机生成一个唯一id
        }
        newEntity.setText("");
        if (cursor != null && cursor.groupIndex < pageGroups.size() && cursor.groupIndex < groupViews.size()) {
            measureView(groupViews.get(cursor.groupIndex));
            // Adds 54dp beyond the current page's measured height, so the later scroll also
            // reveals the page inserted below it.
            currentViewHeight += DensityUtils.dpToPx(this, 54f);        // 增加54dp的高度
        }
        CursorPosition newCursor;
        // With no selection, or with the last page selected, the new page is appended; otherwise
        // it is inserted right after the selected page.
        if (cursor == null || cursor.groupIndex >= pageGroups.size() - 1) {
            if (cursor != null) {
                newCursor = new CursorPosition(0, cursor.groupIndex + 1);
            } else {
                newCursor = new CursorPosition(0, 0);
            }
            pageGroups.add(new ArrayList<>(Collections.singletonList(newEntity)));
        } else {
            newCursor = new CursorPosition(0, cursor.groupIndex + 1);
            pageGroups.add(cursor.groupIndex + 1, new ArrayList<>(Collections.singletonList(newEntity)));
        }
        int groupIndex = newCursor.groupIndex;
        int entryIndex = newCursor.entryIndex;
        if (groupIndex < pageGroups.size()) {
            List<VideoTextEntity> entities = pageGroups.get(groupIndex);
            VideoTextEntity entity = entities.get(entryIndex);
            TextVideoGroupView groupView = new TextVideoGroupView(this, entities, entity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            // Only a page at index 0 gets no top margin.
            layoutParams.setMargins(0, groupIndex == 0 ? 0 : groupMargin, 0, 0);
            groupViews.add(groupIndex, groupView);
            contentView.addView(groupView, groupIndex, layoutParams);
            setTextChangeListener(groupView);
            refreshGroupViews(entity);
            scrollForKeyboard(keyboardWatcher.getKeyboardHeight());
            // The cursor moves to the new page's only row, which is empty.
            cursor = findPosition(entity);
            updateEditButtons(!pageGroups.isEmpty());
        }
    }

    /***
     * 删除当前文本页
     */
    private void removePage() {
        if (cursor == null) {
            return;
        }
        if (cursor.groupIndex > pageGroups.size() - 1) {
            return;
        }
        // After the deletion, the previous page's last row is selected. Example: deleting page 2
        // selects the last row of page 1.
        int deleteIndex = cursor.groupIndex;
        int nextIndex = deleteIndex - 1;
        int entryIndex = 0;
        pageGroups.remove(cursor.groupIndex);
        groupViews.remove(cursor.groupIndex);
        contentView.removeViewAt(cursor.groupIndex);
        // When the first page was deleted and pages remain, the new first page's row 0 is chosen
        // instead; entryIndex works only as a first-row flag here.
        if (nextIndex < 0 && !groupViews.isEmpty()) {
            nextIndex = 0;
            entryIndex = 1;
        }
        if (nextIndex >= 0 && nextIndex < groupViews.size()) {
            TextVideoGroupView groupView = groupViews.get(nextIndex);
            List<VideoTextEntity> entities = pageGroups.get(nextIndex);
            VideoTextEntity entity = entities.get(entryIndex != 0 ? 0 : entities.size() - 1);
            refreshGroupViews(entity);
            cursor = findPosition(entity);
        }
        // With no pages left, the cursor is cleared so no button acts on a stale index.
        if (pageGroups.isEmpty()) {
            cursor = null;
        }
        updateEditButtons(!pageGroups.isEmpty());
        setViewsEnabled(new TextView[]{addPage, addPage02}, true);   // 打开插入按钮
    }

    /**
     * Called with false when the keyboard hides or nothing is selected; then only the disable path
     * runs.
     */
    private void updateEditButtons(boolean entitySelected) {
        if (!entitySelected) {
            disableEditButtons();
            return;
        }
        if (cursor == null) {
            disableEditButtons();
            return;
        }
        if (autoResource) {
            setViewsEnabled(new TextView[]{addPage02, deletePage02}, true);
        } else {
            setViewsEnabled(new TextView[]{addPage, deletePage}, true);
            // Split needs a row after the cursor row, merge up needs a page before, and merge down
            // needs a page after.
            setViewsEnabled(new TextView[]{splitView}, cursor.entryIndex < pageGroups.get(cursor.groupIndex).size() - 1);
            setViewsEnabled(new TextView[]{mergeUpView}, cursor.groupIndex > 0);
            setViewsEnabled(new TextView[]{mergeDownView}, cursor.groupIndex < pageGroups.size() - 1);
        }
    }

    /***
     * 向下合并
     */
    private void mergeDown() {
        if (cursor == null) {
            return;
        }
        if (cursor.groupIndex > pageGroups.size() - 1) {
            return;
        }
        List<VideoTextEntity> nextEntities = pageGroups.get(cursor.groupIndex + 1);
        List<VideoTextEntity> entities = pageGroups.get(cursor.groupIndex);
        int selectedIndex = cursor.entryIndex;
        // Rows of the next page are appended to the current page's list, and that list replaces
        // the next slot. Removing the current slot then leaves the merged page at
        // cursor.groupIndex.
        entities.addAll(nextEntities);
        pageGroups.set(cursor.groupIndex + 1, entities);
        pageGroups.remove(cursor.groupIndex);
        // The current view is dropped and the next page's view, now at cursor.groupIndex, is
        // reused to show the merged rows. Example: [a,b] + [c] with b selected gives [a,b,c] with
        // b still selected.
        groupViews.remove(cursor.groupIndex);
        contentView.removeViewAt(cursor.groupIndex);
        if (cursor.groupIndex < groupViews.size()) {
            TextVideoGroupView groupView = groupViews.get(cursor.groupIndex);
            VideoTextEntity entity = entities.get(selectedIndex);
            groupView.setEntities(entities, entity);
            refreshGroupViews(entity);
            measureView(groupView);
            // The listener is attached again because the reused view was given a new entity list.
            setTextChangeListener(groupView);
            scrollForKeyboard(keyboardWatcher.getKeyboardHeight());
            cursor = findPosition(entity);
        }
        updateEditButtons(!pageGroups.isEmpty());
        setViewsEnabled(new TextView[]{addPage, addPage02}, true);
    }

    /***
     * 向上合并
     */
    private void mergeUp() {
        if (cursor == null) {
            return;
        }
        if (cursor.groupIndex > pageGroups.size() - 1) {
            return;
        }
        List<VideoTextEntity> previousEntities = pageGroups.get(cursor.groupIndex - 1);
        List<VideoTextEntity> currentEntities = pageGroups.get(cursor.groupIndex);
        // Rows after this index come from the removed page; the first of them becomes the
        // selection. Example: [a,b] + [c,d] gives [a,b,c,d] with c (index 2) selected.
        int oldSize = previousEntities.size();
        previousEntities.addAll(currentEntities);
        pageGroups.set(cursor.groupIndex - 1, previousEntities);
        pageGroups.remove(cursor.groupIndex);
        groupViews.remove(cursor.groupIndex);
        contentView.removeViewAt(cursor.groupIndex);
        // The previous page's view is reused for the merged rows, so its index stays
        // cursor.groupIndex − 1.
        if (cursor.groupIndex - 1 < groupViews.size()) {
            TextVideoGroupView groupView = groupViews.get(cursor.groupIndex - 1);
            VideoTextEntity entity = previousEntities.get(oldSize);
            groupView.setEntities(previousEntities, entity);
            measureView(groupView);
            refreshGroupViews(entity);
            setTextChangeListener(groupView);
            scrollForKeyboard(keyboardWatcher.getKeyboardHeight());
            cursor = findPosition(entity);
        }
        updateEditButtons(!pageGroups.isEmpty());
        setViewsEnabled(new TextView[]{addPage, addPage02}, true);
    }


    /***
     * 刷新分组内的所有Entity
     */
    private void refreshGroupViews(VideoTextEntity entity) {
        // Every page view gets the same selected entity, so the highlight is updated across all
        // pages at once.
        for (TextVideoGroupView next : groupViews) {
            next.setSelectedEntity(entity);
        }
    }
}
