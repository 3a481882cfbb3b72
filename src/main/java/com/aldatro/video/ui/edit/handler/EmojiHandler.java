/*
 * Shows a five-column grid of emoji images taken from the bundled "jy_emoji.zip", and hands a
 * tapped image's file path to the edit target as an EmojiListener. showEditView starts
 * loadEmojiAssets on a background thread. That method either unzips the archive, with
 * EmojiDownloadCallback feeding progress into unzipProgressDialog, or, when the cache flag says
 * the unzip is already done, posts a refresh to the main thread. Both paths end in
 * refreshEmojiList, which builds the fixed list of paths and gives it to the adapter. The static
 * accessors at the bottom let the callback reach the private dialog and refresh.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.utils.ScreenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.Logger;
import media.MediaFileUtils;
import editor.EditorContext;
import dialog.ProgressDialog;
import util.KeyboardUtils;
import util.MainHandler;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class EmojiHandler<T extends EmojiHandler.EmojiListener> extends TimelineEditHandler<T> {

    private RecyclerView emojiList;

    private RecyclerAdapter<String> emojiAdapter;
    /**
     * Built when the handler is constructed and shared with EmojiDownloadCallback through
     * getProgressDialog; every use checks it for null first.
     */
    private ProgressDialog unzipProgressDialog = KeyboardUtils.createProgressDialog(this.getActivity());
    private MediaFileUtils assetManager = new MediaFileUtils();

    @Override
    protected int getLayoutResId() {
        return R.layout.view_select_emoji;
    }

    public EmojiHandler(final EditorContext ctx, final RelativeLayout parentLayout, final TimelinePresenter<T> listener) {
        super(ctx, parentLayout, listener);
    }

    /**
     * The paths are generated, not read from disk: emoji_1.png through emoji_145.png under the
     * external files folder's jy_emoji directory, which is the unzip target, so the list always
     * has 145 entries.
     */
    private List<String> buildEmojiPaths() {
        final List<String> list = new ArrayList<>();
        final String path = MediaFileUtils.getExternalFilesPath(this.getActivity()) + "/jy_emoji/";
        for (int i = 1; i <= 145; i++) {
            list.add(path + "emoji_" + i + ".png");
        }
        return list;
    }

    /* Layman:
     * - 初始化表情列表
     */
    private void setupEmojiGrid() {
        // GridLayoutManager is a LinearLayoutManager with 5 spans, matching the item width of
        // screen width / 5 set in convert.
        final LinearLayoutManager mLinearLayoutManager = new GridLayoutManager(this.getActivity(), 5);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        this.emojiList.setLayoutManager(mLinearLayoutManager);
        this.emojiAdapter = new RecyclerAdapter<String>(this.getActivity(), new int[]{R.layout.emoji_layout}) {

            private void onItemClick(final String emoji, final View view) {
                // Clicks do nothing while no edit target is set; otherwise the target is cast to
                // EmojiListener and given the image path.
                if (editTarget != null) {
                    ((EmojiListener) editTarget).onEmojiClick(emoji);
                }
            }

            @Override
            protected void convert(final ViewHolder holder, final String emoji) {
                final ImageView iv = (ImageView) holder.getView(R.id.iv_emoji);
                getActivity().loadImageWithDefault(iv, emoji, -1);
                final ViewGroup.LayoutParams layoutParams = holder.getItemView().getLayoutParams();
                // Fixes each cell to a fifth of the screen, e.g. 1080 px wide gives 216 px cells,
                // so five fill a row.
                layoutParams.width = ScreenUtils.getScreenWidth(getActivity()) / 5;
                holder.getItemView().setLayoutParams(layoutParams);
                // The listener is rebound on every bind, so a recycled view reports the path of
                // the row it now shows.
                holder.getItemView().setOnClickListener(view -> onItemClick(emoji, view));
            }
        };
        this.emojiList.setAdapter(this.emojiAdapter);
    }

    private void showCachedEmojis() {
        this.refreshEmojiList();
    }

    private void onEmojiLoadError() {
        if (this.unzipProgressDialog != null) {
            this.unzipProgressDialog.dismiss();
        }
        this.getActivity().showToast(this.getActivity().getResources().getString(R.string.me_unzip_error));
    }

    private void loadEmojiAssets() {
        if (this.assetManager == null) {
            return;
        }
        try {
            // Runs on the background thread from startLoadingEmojis. When the flag is unset, the
            // archive is unzipped into the folder buildEmojiPaths reads, and the callback sets the
            // flag and refreshes when it finishes.
            if (!this.getActivity().getCacheManager().getBoolean("hasLoadEmojis")) {//是否安装
                this.assetManager.unzipAssets(this.getActivity(), "jy_emoji.zip", MediaFileUtils.getExternalFilesPath(this.getActivity()) + "/jy_emoji", true, new EmojiDownloadCallback(EmojiHandler.this));
            } else {
                // Posted to the main thread because the refresh touches the adapter and
                // RecyclerView.
                MainHandler.getInstance().postOnMain(this::showCachedEmojis);
            }
        } catch (final IOException e) {
            Logger.error(this.logTag, e);
            this.getActivity().getCacheManager().putBoolean("hasLoadEmojis", false);//解压失败下次进来继续解压
            // Dismissing the dialog and showing the toast are UI work, so they are posted to the
            // main thread.
            MainHandler.getInstance().postOnMain(this::onEmojiLoadError);
        }
    }

    private void refreshEmojiList() {
        final List<String> list = this.buildEmojiPaths();
        // Builds the grid lazily if no adapter exists yet; this needs emojiList to have been found
        // already.
        if (this.emojiAdapter == null) {
            this.setupEmojiGrid();
        }
        this.emojiAdapter.setData(list);
    }

    @Override
    public void showEditView(final SelectedAsset asset) {
        super.showEditView(asset);
        this.startLoadingEmojis();
        // The grid is set up again on every showEditView, so each opening gets a fresh adapter on
        // rv_emoji.
        this.emojiList = this.contentView.findViewById(R.id.rv_emoji);
        this.setupEmojiGrid();
    }

    public void startLoadingEmojis() {
        MainHandler.getInstance().runInBackground(this::loadEmojiAssets);
    }

    /**
     * Package-level static accessors so EmojiDownloadCallback can reach the private dialog and
     * refresh without more API.
     */
    static ProgressDialog getProgressDialog(final EmojiHandler emojiHandler) {
        return emojiHandler.unzipProgressDialog;
    }

    static void onEmojisUnzipped(final EmojiHandler emojiHandler) {
        emojiHandler.refreshEmojiList();
    }

    public interface EmojiListener extends EditorListener {

        void onEmojiClick(final String filePath);
    }

}
