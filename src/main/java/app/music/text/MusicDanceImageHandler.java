/*
 * Offers a five-column grid of the files found in an anim_dance folder under the app's external
 * files path, and writes the tapped file's path into the attached music's text so the timeline
 * redraws with it. The file list is read once, in the constructor. showEditView must run before
 * the grid exists, because it looks up the list view and builds the adapter over the paths already
 * loaded. A tap applies the path first, then moves the highlight index and rebinds every cell.
 */
package app.music.text;

import android.annotation.SuppressLint;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MusicText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import editor.EditorContext;
import media.MediaFileUtils;
import timeline.TimelinePresenter;

public class MusicDanceImageHandler<T> extends TimelineEditHandler<T> {
    /**
     * Absolute paths in the order listFiles returned them, which File does not guarantee; the list
     * stays empty when the folder is missing or cannot be listed.
     */
    private List<String> filePaths = new ArrayList<>();
    /**
     * Starts at 0, so the first cell shows as selected before any tap.
     */
    private int selectedIndex = 0;
    private RecyclerView recyclerView;

    public MusicDanceImageHandler(EditorContext ctx, RelativeLayout parent,
                                  TimelinePresenter<T> coordinator) {
        super(ctx, parent, coordinator);
        loadFiles();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_dance_image_layout;
    }

    @Override
    public void showEditView(final SelectedAsset asset) {
        super.showEditView(asset);
        recyclerView = contentView.findViewById(R.id.rv_items);

        setupList();
    }

    private void setupList() {
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        recyclerView.setAdapter(new RecyclerAdapter<String>(getActivity(), filePaths, new int[]{R.layout.item_lut_effect_view}) {
            @Override
            @SuppressLint("NotifyDataSetChanged")
            protected void bindItem(ViewHolder viewHolder, final String filePath) {
                getActivity().loadImage((ImageView) viewHolder.getView(R.id.iv_img), filePath);
                viewHolder.setSelected(R.id.iv_img_bg, selectedIndex == viewHolder.getPosition());
                // getPosition is read when the click happens, not at bind time, so the stored
                // index follows the cell's current place in the list.
                viewHolder.getItemView().setOnClickListener(v -> {
                    applyFilePath(filePath);
                    selectedIndex = viewHolder.getPosition();
                    notifyDataSetChanged();
                });
            }
        });
    }

    private void loadFiles() {
        filePaths.clear();

        File dir = new File(MediaFileUtils.getExternalFilesPath(getActivity()) + File.separator + "anim_dance");
        if (!dir.isDirectory()) {
            return;
        }

        File[] fs = dir.listFiles();
        if (fs != null && fs.length > 0) {
            for (File file : fs) {
                filePaths.add(file.getAbsolutePath());
            }
        }
    }

    private void applyFilePath(String filePath){
        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
        // Without attached music, or without a music text on it, the tap changes only the
        // highlight and nothing is written.
        if (attachedMusic == null) {
            return;
        }
        MusicText musicText = attachedMusic.musicText;
        if (musicText == null) {
            return;
        }

        // The editor directory is passed along with the path, and the music is then handed back to
        // the timeline controller so the change takes effect.
        musicText.setByteDanceFilePath(getEditorDirectory(), filePath);
        getTimelineController().updateAttachedMusic(attachedMusic);
    }

}
