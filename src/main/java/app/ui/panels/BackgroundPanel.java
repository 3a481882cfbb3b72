/*
 * Shows a horizontal list of background textures, unzipping a bundled archive into external
 * storage on first use. show() builds the list, then init() runs downloadIfNeeded on a background
 * thread. That step either starts the unzip with a BackgroundDownloadCallback, which reloads the
 * list on the main thread when done, or posts loadTextures directly when a cached flag says the
 * files are already in place. The list always begins with an empty entry meaning no texture, and
 * the selected index is shared between the adapter and the listener.
 */
package app.ui.panels;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dialog.ProgressDialog;
import display.DensityUtils;
import log.Logger;
import media.MediaFileUtils;
import util.KeyboardUtils;
import util.MainHandler;

public class BackgroundPanel {
    protected JFTBaseActivity activity;
    protected View root;
    private RecyclerAdapter adapter;
    private final TextureSelectListener listener;
    private MediaFileUtils downloader;
    private ProgressDialog progressDialog;
    private final String tag = BackgroundPanel.class.getSimpleName();
    /**
     * Adapter position of the chosen item: -1 for none, and 0 for the empty no-texture entry.
     */
    private int selected = -1;
    /**
     * Given to the adapter as its data, so loadTextures refills this list in place before calling
     * setData.
     */
    private List<String> paths = new ArrayList<>();

    public BackgroundPanel(JFTBaseActivity activity, View root, int selectIndex, TextureSelectListener listener) {
        this.activity = activity;
        this.root = root;
        this.selected = selectIndex;
        this.listener = listener;
        downloader = new MediaFileUtils();
        progressDialog = KeyboardUtils.createProgressDialog(activity);
    }

    private void loadTextures() {
        paths.clear();
        String path = MediaFileUtils.getExternalFilesPath(activity) + "/jy_bg_textures/";
        // Index 0 is always the empty entry, which bindItem draws as the none icon.
        paths.add("");
        if (!new File(path).exists()) {
            // A missing folder clears the flag so the next init unzips again, and the list then
            // holds only the empty entry.
            activity.getCacheManager().putBoolean("hasLoadBackground_2", false);
            if (adapter != null) {
                adapter.setData(paths);
            }
            return;
        }

        File[] files = new File(path).listFiles();
        // listFiles returns null when the path is not a readable directory; the adapter is then
        // left as it was.
        if (files == null) {
            return;
        }
        // Files are added in whatever order listFiles returns them, so item indices follow that
        // order.
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        if (adapter != null) {
            adapter.setData(paths);
        }
    }

    private void setupList(RecyclerView list) {
        LinearLayoutManager ll = new LinearLayoutManager(activity);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        list.setLayoutManager(ll);
        adapter = new RecyclerAdapter<String>(activity, paths, new int[]{R.layout.item_anim_view}) {

            private void onItemClick(ViewHolder holder, String path, View v) {
                try {
                    selected = holder.getItemIndex();
                    if(listener!=null){
                        // Selecting the first item reports an empty path.
                        if(selected==0){
                            listener.onTextureSelected("",selected);
                        }else{
                            listener.onTextureSelected(path, selected);
                        }
                    }
                    // A full refresh is needed because the previously selected row must also hide
                    // its highlight.
                    notifyDataSetChanged();
                } catch (Exception ex) {
                    Logger.logException(tag,ex);
                }
            }

            @Override
            protected void bindItem(ViewHolder holder, String path) {
                if (!TextUtils.isEmpty(path)) {
                    activity.loadImage((ImageView) holder.getView(R.id.iv_img), path);
                } else {
                    holder.setImageResource(R.id.iv_img, R.drawable.icon_none);
                }
                ImageView iv = (ImageView) holder.getView(R.id.iv_img);
                int padding = DensityUtils.dpToPx(activity, 14f);
                // With index 0 selected, no row shows the highlight frame; with selected=3, only
                // row 3 shows it.
                if (selected != 0){
                    holder.getView(R.id.iv_img_bg).setVisibility(holder.getItemIndex() == selected ? View.VISIBLE : View.INVISIBLE);
                }else{
                    holder.getView(R.id.iv_img_bg).setVisibility(View.INVISIBLE);
                }

                // The none icon gets 14dp padding and FIT_CENTER, while texture thumbnails fill
                // the cell with CENTER_CROP.
                if(holder.getItemIndex()==0){
                    iv.setPadding(padding, padding, padding, padding);
                }else{
                    iv.setPadding(0, 0,0, 0);
                }
                iv.setScaleType(holder.getItemIndex()==0?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);
                // The click listener is set again on each bind so it captures the path and holder
                // of the item now shown.
                holder.getConvertView().setOnClickListener(v -> onItemClick(holder, path, v));
            }
        };

        list.setAdapter(adapter);
    }

    private void onDownloadError() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        activity.showToast(activity.getResources().getString(R.string.me_unzip_error));
    }

    private void downloadIfNeeded() {
        if (downloader == null) {
            return;
        }
        try {
            if (!activity.getCacheManager().getBoolean("hasLoadBackground_2")) {
                // Started from this background thread; progress and completion come back through
                // the callback.
                downloader.unzipAssets(activity, "jy_bg.zip", MediaFileUtils.getExternalFilesPath(activity) + "/jy_bg_textures", true, new BackgroundDownloadCallback(this));
            } else {
                // loadTextures updates the adapter, so it is posted to the main thread.
                MainHandler.getInstance().postOnMain(()->loadTextures());
            }
        } catch (IOException ioEx) {
            Logger.logException(tag,ioEx);
            // The flag is cleared so that a later init retries the unzip.
            activity.getCacheManager().putBoolean("hasLoadBackground_2", false);

            MainHandler.getInstance().postOnMain(()->onDownloadError());
        }
    }

    public void show() {
        RecyclerView list = root.findViewById(R.id.rv_bgs);
        setupList(list);
        // setupList must run first so loadTextures has an adapter to push data to; without it,
        // only paths would be filled.
        init();
    }

    public void init() {
        MainHandler.getInstance().runInBackground(()->downloadIfNeeded());
    }

    /**
     * These package-level accessors let BackgroundDownloadCallback reach the panel's private
     * dialog and reload method.
     */
    static ProgressDialog getProgressDialog(BackgroundPanel panel) {
        return panel.progressDialog;
    }

    static void reloadTextures(BackgroundPanel panel) {
        panel.loadTextures();
    }

    public interface TextureSelectListener {
        void onTextureSelected(String path, int selectIndex);
    }
}
