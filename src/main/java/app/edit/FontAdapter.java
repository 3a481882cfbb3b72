/*
 * Binds font entries to grid cells and handles taps on them, choosing the cell kind by the item's
 * id. "-1" is the import button that opens a chooser. "local" is an imported font file shown in
 * its own typeface: a tap applies it and a long press offers to delete it. Any other id is a
 * remote font shown by a preview image, and a tap downloads it. Taps write the chosen position
 * into FontStyleHandler's per-tab selection. Applying a font copies the file into the
 * composition's fonts folder under its file key and sets that key as the font name of the edited
 * text.
 */
package app.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.FontInfoBean;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.wang.avi.AVLoadingIndicatorView;

import download.DownloadManager;

import app.file.FileUtil;

import java.io.File;
import java.util.List;

import log.Logger;

import files.FileNameUtils;

import util2.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared with FontStyleHandler, which swaps its data between the three tab lists with setData and
 * reads the selection it stores.
 */
class FontAdapter extends RecyclerAdapter<FontInfoBean.Item> {
    final FontStyleHandler handler;
    FontAdapter(FontStyleHandler fontStyleHandler, Context context, List<FontInfoBean.Item> dataList, int... layoutIds) {
        super(context, dataList, layoutIds);
        this.handler = fontStyleHandler;
    }

    /**
     * Returning true consumes the long press, so the view's click handling does not run
     * afterwards.
     */
    private boolean onLocalFontLongClick(FontInfoBean.Item item, View view) {
        showDeleteDialog(item);
        return true;
    }

    /**
     * The active tab stores the position and the other two are reset to -1, so at most one tab
     * keeps a checkmark. For example, tapping position 4 on the en tab gives enSelected 4,
     * cnSelected -1 and exportSelected -1; any tab other than cn or en counts as the local tab.
     * The font is applied, and the grid redrawn, only when DownloadCallback.onSuccess runs.
     */
    private void onRemoteFontClick(ViewHolder holder, FontInfoBean.Item item, View view) {
        if (handler.getCnTab().isSelected()) {
            handler.setSelectedIndex(holder.getPosition());
            handler.setCnSelected(handler.getSelectedIndex());
            handler.setEnSelected(-1);
            handler.setExportSelected(-1);
        }
        else if (handler.getEnTab().isSelected()) {
            handler.setSelectedIndex(holder.getPosition());
            handler.setEnSelected(handler.getSelectedIndex());
            handler.setCnSelected(-1);
            handler.setExportSelected(-1);
        }
        else {
            handler.setSelectedIndex(holder.getPosition());
            handler.setExportSelected(handler.getSelectedIndex());
            handler.setCnSelected(-1);
            handler.setEnSelected(-1);
        }
        loadRemoteFont(holder.getView(R.id.v_bg), (AVLoadingIndicatorView) holder.getView(R.id.avid_loading), item);
    }

    /**
     * Only confirming reaches DeleteConfirmListener.sure, which deletes the file and reloads the
     * list.
     */
    private void showDeleteDialog(FontInfoBean.Item item) {
        ExitInputDialog dialog = new ExitInputDialog(handler.getActivity(), new DeleteConfirmListener(this, item), ExitInputDialog.DialogMode.EXIT, false);
        dialog.setTitleText("⚠️");
        dialog.setTipsText("删除导入的字体: " + item.title);
        dialog.show();
    }

    /**
     * filePath is the downloaded folder. The method returns without change if the folder can't be
     * listed or holds no .otf/.ttf file. Attached music takes priority over the selected text:
     * when present, every text entity of the music gets the font and the method ends, even if a
     * text is also selected.
     */
    private void applyFontToProject(FontInfoBean.Item item, String filePath) {
        File dir = new File(filePath);
        File[] files = dir.listFiles();
        String fontFilePath = "";
        // listFiles gives null when the path is not a directory or cannot be read.
        if (files == null) return;
        // Use the first .otf/.ttf file of the downloaded folder
        for (File file : files) {
            // The extension is lowercased so upper-case names such as FONT.TTF match too.
            String ext = FileNameUtils.getExtension(file.getName()).toLowerCase();
            if (StringUtils.endsWith(ext, "otf") || StringUtils.endsWith(ext, "ttf")) {
                fontFilePath = file.getAbsolutePath();
                break;
            }
        }
        if (fontFilePath.isEmpty()) return;
        MediaAssetsComposition.AttachedMusic attachedMusic = handler.getAttachedMusic();
        if (attachedMusic != null) {
            List<VideoTextEntity> textEntities = attachedMusic.musicText.videoTextEntities;
            // Attached music with no text entities ends the method without falling back to the
            // selected text.
            if (textEntities.isEmpty()) return;
            handler.reportEdit("设置字体");
            // The entities store only the file key as their font name, and the font itself is
            // copied into the editor's fonts folder under that key.
            String fontKey = FileUtil.getFileKey(fontFilePath);
            FileUtil.copyFile(fontFilePath, FileUtil.joinPaths(handler.editorContext.getComposition().editorDirectory, "fonts", fontKey));
            for (VideoTextEntity entity : textEntities) {
                // For PAG text with a focused PAG text layer, only that layer gets the font;
                // otherwise the entity's own font name is set.
                if (entity.hasPag() && entity.textDecorator.focusedPagText != null)
                    entity.textDecorator.focusedPagText.fontName = fontKey;
                else
                    entity.setFontName(fontKey);
            }
            // One timeline update covers all the changed entities.
            handler.getTimelineController().updateAttachedMusic(attachedMusic);
            return;
        }
        // Without attached music, the selected text is used, and nothing happens when no text is
        // selected.
        VideoTextEntity textEntity = handler.getSelectedText();
        if (textEntity == null) return;
        handler.reportEdit("设置字体");
        String fontKey = FileUtil.getFileKey(fontFilePath);
        FileUtil.copyFile(fontFilePath, FileUtil.joinPaths(handler.editorContext.getComposition().editorDirectory, "fonts", fontKey));
        // The PAG branch also requires the editor context to hold a text entity.
        if (handler.editorContext.getTextEntity() != null && textEntity.hasPag() && textEntity.textDecorator.focusedPagText != null) {
            textEntity.textDecorator.focusedPagText.fontName = fontKey;
        } else {
            textEntity.setFontName(fontKey);
        }
        handler.getTimelineController().updateTextEntity(textEntity, true);
        // Posting the updated entity lets listeners refresh the selection; applyLocalFont posts
        // the same event on the default bus instead of the handler's.
        handler.getEventBus().post(new SelectedAsset(textEntity));
    }

    /**
     * Applies an imported font file directly by its path. Unlike applyFontToProject, it looks only
     * at the selected text, never at attached music, and does nothing when no text is selected.
     */
    private void applyLocalFont(FontInfoBean.Item item) {
        String filePath = item.fontPath;
        VideoTextEntity textEntity = handler.getSelectedText();
        if (textEntity == null) return;
        handler.reportEdit("设置字体");
        String fontKey = FileUtil.getFileKey(filePath);
        FileUtil.copyFile(filePath, FileUtil.joinPaths(handler.editorContext.getComposition().editorDirectory, "fonts", fontKey));
        if (handler.editorContext.getTextEntity() != null && textEntity.hasPag() && textEntity.textDecorator.focusedPagText != null) {
            textEntity.textDecorator.focusedPagText.fontName = fontKey;
        } else {
            textEntity.setFontName(fontKey);
        }
        handler.getTimelineController().updateTextEntity(textEntity, true);
        EventBus.getDefault().post(new SelectedAsset(textEntity));
    }

    private void loadRemoteFont(View view, AVLoadingIndicatorView indicatorView, FontInfoBean.Item item) {
        downloadFont(view, indicatorView, item);
    }

    /**
     * A visible indicator means this cell already has a download running, so a repeated tap is
     * ignored. The file goes to the fonts download folder, named by the base name of the URL's
     * file key. DownloadCallback hides the overlay again and applies the font.
     */
    private void downloadFont(View backgroundView, AVLoadingIndicatorView viewView, FontInfoBean.Item item) {
        if (viewView.getVisibility() == View.VISIBLE) return;
        viewView.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
        DownloadManager.download(item.url, FileUtil.getFontsDownloadDir(),
                FileNameUtils.getBaseName(FileUtil.getFileKey(item.url)),
                false, true, new DownloadCallback(this, viewView, backgroundView, item));
    }

    /**
     * The handler's activity opens the chooser with request code 10003.
     */
    private void openFontStore(View view) {
        ScreenUtils.openVideoChooser(handler.getActivity(), 10003);
    }

    /**
     * Uses the same per-tab selection bookkeeping as onRemoteFontClick, but the font is applied at
     * once and the grid redrawn so the checkmark moves to this cell.
     */
    private void onLocalFontClick(ViewHolder holder, FontInfoBean.Item item, View view) {
        if (handler.getCnTab().isSelected()) {
            handler.setSelectedIndex(holder.getPosition());
            handler.setCnSelected(handler.getSelectedIndex());
            handler.setEnSelected(-1);
            handler.setExportSelected(-1);
        }
        else if (handler.getEnTab().isSelected()) {
            handler.setSelectedIndex(holder.getPosition());
            handler.setEnSelected(handler.getSelectedIndex());
            handler.setCnSelected(-1);
            handler.setExportSelected(-1);
        }
        else {
            handler.setSelectedIndex(holder.getPosition());
            handler.setExportSelected(handler.getSelectedIndex());
            handler.setCnSelected(-1);
            handler.setEnSelected(-1);
        }
        applyLocalFont(item);
        notifyDataSetChanged();
    }

    /**
     * Sizes each cell to the handler's itemSize and marks it selected when its position equals the
     * active tab's selectedIndex. It then resets the loading overlay and configures the cell by
     * id. Any exception while binding is logged, so one bad item does not stop the list from
     * showing.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void convert(ViewHolder holder, FontInfoBean.Item entity) {
        try {
            RelativeLayout view = (RelativeLayout) holder.getView(R.id.rl_con);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            layoutParams.width = handler.getItemSize();
            // The height is 40% of the width, truncated by the cast; a width of 320 gives 128, and
            // 333 gives 133.
            layoutParams.height = (int) (handler.getItemSize() * 0.4);
            view.setLayoutParams(layoutParams);
            ImageView imageView = (ImageView) holder.getView(R.id.iv_content);
            TextView textView = (TextView) holder.getView(R.id.tv_content);
            holder.getRootView().setSelected(holder.getPosition() == handler.getSelectedIndex());
            holder.setVisible(R.id.iv_selected, holder.getPosition() == handler.getSelectedIndex());
            // RecyclerView reuses cell views, so the overlay is reset on every bind.
            holder.setVisible(R.id.avid_loading, false);
            holder.setVisible(R.id.v_bg, false);
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // The import entry has no title or font, only the import icon.
            if ("-1".equals(entity.id)) {
                imageView.setImageResource(R.drawable.ic_font_export);
                imageView.setOnClickListener(this::openFontStore);
                return;
            }
            else if ("local".equals(entity.id)) {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(entity.title);
                // Each imported font previews its own title in its own typeface, loaded from the
                // file.
                textView.setTypeface(Typeface.createFromFile(entity.fontPath));
                textView.setOnClickListener(v -> onLocalFontClick(holder, entity, v));
                textView.setOnLongClickListener(v -> onLocalFontLongClick(entity, v));
                return;
            }
            // Remote fonts show a preview image from fontImageUrl instead of text.
            handler.getActivity().loadImage(imageView, entity.fontImageUrl);
            imageView.setOnClickListener(v -> onRemoteFontClick(holder, entity, v));
        } catch (Exception e) {
            Logger.logError(handler.getTag(), e);
        }
    }

    /**
     * Entry point for DownloadCallback.onSuccess, since applyFontToProject is private.
     */
    void applyDownloadedFont(FontInfoBean.Item item, String filePath) {
        applyFontToProject(item, filePath);
    }

}
