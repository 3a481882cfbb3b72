/*
 * Shows the saved history of text-to-speech audio files and lets the user play, export, share,
 * rename or delete each one. initLoading reads the list model from the cache manager under
 * "textAudioAllItem", or creates and caches an empty one, drops entries whose file is gone, and
 * builds the list adapter over result.items. Every change to the list goes through the shared
 * result field and is written back to the cache under the same key, after which the adapter is
 * refreshed from result.items. setupResultList needs rvTtsResult already bound by onCreate and
 * result already non-null.
 */
package com.aldatro.video.ui.edit.func;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.TextAudioListBean;
import com.aldatro.video.widget.ExitInputDialog;

import app.file.FileUtil;
import app.popup.MusicPlayPopup;
import app.popup.TextAudioPopup;

import log.Logger;

import util.KeyboardUtils;
import util.StatusBarUtils;
import util.TimeFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Navigation to this screen by path must use exactly this string, which differs from the class
 * name.
 */
@Route(path = "/ui/edit/func/TextAudioSelectHistoryActivity")
public class TextAudioHistoryActivity extends JFTBaseActivity {
    @BindView(R.id.rv_tts_result)
    RecyclerView rvTtsResult;

    /**
     * Backing model for the whole screen; its items list is what the adapter shows and what gets
     * written back to the cache.
     */
    private TextAudioListBean result;
    /**
     * Null until setupResultList runs, so the callbacks that refresh it check for null first.
     */
    private RecyclerAdapter<TextAudioListBean.TextItem> itemRecyclerAdapter;


    /**
     * Each popup callback acts on the item captured here, not on a row position, so it still
     * targets the right entry after the list changes.
     */
    private void showItemMenu(TextAudioListBean.TextItem item) {
        new TextAudioPopup(this, new TextAudioPopup.TextAudioListener() {
            @Override
            public void onLocalOutputSelected() {  //本地导出
                KeyboardUtils.exportAudio(TextAudioHistoryActivity.this, item.name);
                showToast("请至文件管理根目录的JYMusic文件夹下查看");
            }

            @Override
            public void onAlbumSelected() { //删除
                // deleteItem has already removed the item and saved the list; setData pushes the
                // shortened list to the screen.
                deleteItem(item);
                if (itemRecyclerAdapter != null) {
                    itemRecyclerAdapter.setData(result.items);
                }
            }

            @Override
            public void onShareSelected() { //分享
                // The regex strips one trailing ".mp3" before appending it, so both "voice.mp3"
                // and "voice" give the share name "voice.mp3" rather than "voice.mp3.mp3".
                KeyboardUtils.shareFile(item.filePath, item.name.replaceAll("\\.mp3$", "") + ".mp3");
            }

            @Override
            public void onRenameSelected() { //重命名
                showRenameDialog(item);
            }

            @Override
            public void onPlay() {
                showPlayer(item);
            }

        }).showAtBottom(R.layout.activity_text_audio);
    }


    private void showRenameDialog(TextAudioListBean.TextItem item) {
        new ExitInputDialog(TextAudioHistoryActivity.this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String text) {
                // If renameFile fails (null) or throws, nothing below runs and the item keeps its
                // old name and paths.
                try {
                    // The entered text is passed to FileUtil.renameFile as the new name; a null
                    // return means the rename did not happen.
                    String renamedPath = FileUtil.renameFile(item.filePath, text);
                    if (renamedPath == null) {
                        return;
                    }
                    item.filePath = renamedPath;
                    // After a rename both paths point at the renamed file, so a later deleteItem
                    // deletes the same path twice.
                    item.localPath = item.filePath;
                    item.name = text;
                    if (itemRecyclerAdapter != null) {
                        itemRecyclerAdapter.setData(result.items);
                    }
                    // The item is normally already in the list, so addToHistory does not insert it
                    // again and only saves the updated list.
                    addToHistory(item);
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, false).setSureText("确认").setTitleCaption("修改名称").setContentHint("请输入修改名称").show();
    }

    private void setupResultList() {
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        rvTtsResult.setLayoutManager(manager);
        rvTtsResult.setAdapter(itemRecyclerAdapter = new RecyclerAdapter<TextAudioListBean.TextItem>(this, result.items, new int[]{R.layout.layout_text_audio_result_item}) {
            @Override
            protected void convert(ViewHolder holder, TextAudioListBean.TextItem item) {
                // Rows show the name without its ".mp3" suffix, matching the title the player is
                // given.
                holder.setText(R.id.tv_name, item.name.replaceAll("\\.mp3$", ""));
                holder.setText(R.id.tv_time, TimeFormatUtils.formatChatTime(item.time));

                // Duration is stored in milliseconds; integer division drops the fraction, so
                // 83500 ms is formatted as 83 seconds.
                holder.setText(R.id.tv_duration, TimeFormatUtils.formatMinutesSeconds(item.duration / 1000L));
                holder.setOnClickListener(R.id.iv_more, view -> {
                    onMoreClicked(item, view);
                });
                // Tapping the row plays the item, while the "more" icon opens the action menu.
                holder.getConvertView().setOnClickListener(view -> {
                    onItemClicked(item, view);
                });
            }

            private void onItemClicked(TextAudioListBean.TextItem item, View view) {
                showPlayer(item);
            }

            private void onMoreClicked(TextAudioListBean.TextItem item, View view) {
                showItemMenu(item);
            }
        });
    }

    private void showPlayer(TextAudioListBean.TextItem item) {
        // A new popup is created on every call, so each play opens its own player.
        MusicPlayPopup musicPlayPopup = new MusicPlayPopup(this);
        musicPlayPopup.showAtBottom(R.layout.activity_text_audio);
        musicPlayPopup.play(item.filePath, item.name.replaceAll("\\.mp3$", ""));
    }

    public void removeMissingFiles() {
        if (result != null) {
            if (result.items != null) {
                // Removing through the iterator is what allows dropping entries mid-loop without a
                // ConcurrentModificationException.
                for (Iterator<TextAudioListBean.TextItem> iterator = result.items.iterator(); iterator.hasNext(); ) {
                    TextAudioListBean.TextItem textItem = iterator.next();
                    File file = new File(textItem.filePath);
                    if (!file.exists()) {
                        // The pruned list is only changed in memory here; the cache is rewritten
                        // on the next delete, rename or add.
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void initLoading() {
        super.initLoading();
        this.result = getCacheManager().getTypedObject("textAudioAllItem", TextAudioListBean.class);
        // Nothing cached yet: start from an empty list and store it at once so the key exists.
        if (this.result == null) {
            this.result = new TextAudioListBean();
            this.result.items = new ArrayList<>();
            getCacheManager().putObject("textAudioAllItem", this.result);
        }
        // Pruning runs before the adapter is built, so rows for missing files are never shown.
        removeMissingFiles();
        setupResultList();
    }

    public void deleteItem(TextAudioListBean.TextItem item) {
        if (item == null) {
            return;
        }
        try {
            // Guards against result being null, so the remove below always has a list to work on.
            if (result == null) {
                this.result = new TextAudioListBean();
                this.result.items = new ArrayList<>();
            }
            result.items.remove(item);
            // Both paths are deleted because they can differ; if a delete throws, the list has
            // already lost the item but the cache write below is skipped.
            FileUtil.deleteFile(item.localPath);
            FileUtil.deleteFile(item.filePath);
            getCacheManager().putObject("textAudioAllItem", result);
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleTextColor(R.color.white);
        setTopBarColor(R.color.black);
        ((TextView) findViewById(R.id.tv_left)).setTextColor(getResources().getColor(R.color.white));
        // The status bar mode is set to match the black top bar.
        StatusBarUtils.setLightMode(false, this);
        setTitle("历史记录");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, or rvTtsResult cannot be found.
        setContentView(R.layout.activity_text_audio_history);
        ButterKnife.bind(this);
    }

    /**
     * New entries go to the front so the newest appears first; an entry already in the list is not
     * duplicated, but the list is saved in either case.
     */
    public void addToHistory(TextAudioListBean.TextItem item) {
        if (result == null) {
            this.result = new TextAudioListBean();
            this.result.items = new ArrayList<>();
        }
        if (!result.items.contains(item)) {
            result.items.add(0, item);
        }
        getCacheManager().putObject("textAudioAllItem", result);
    }
}
