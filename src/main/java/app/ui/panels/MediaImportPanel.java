/*
 * Lets the user import one media item from the device gallery, cropped to the editor canvas's
 * aspect, and shows or clears it as a background preview. bind() wires the import and delete
 * controls and draws the starting path. openPicker reports the first chosen file through
 * PathCallback, and delete reports an empty string. showPath keeps the stored path in step with
 * the preview.
 */
package app.ui.panels;

import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.utils.ScreenUtils;

import java.util.List;

import picker.CropConfig;
import editor.EditorContext;
import util.ClickDebounceUtil;

public class MediaImportPanel {
    protected JFTBaseActivity activity;
    private ImageView backgroundView, deleteView;
    protected View root;
    private String path;
    private final PathCallback callback;
    private final EditorContext editorContext;

    public MediaImportPanel(JFTBaseActivity activity, EditorContext editorContext,View root, String path, PathCallback callback) {
        this.activity = activity;
        this.editorContext=editorContext;
        this.root = root;
        this.path = path;
        this.callback = callback;
    }

    private void showPath(String localMedia) {
        path = localMedia;
        // An empty or null path hides both the preview and the delete button.
        if (TextUtils.isEmpty(path)) {
            backgroundView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        } else {
            activity.loadImage(backgroundView, path);
            backgroundView.setVisibility(View.VISIBLE);
            deleteView.setVisibility(View.VISIBLE);
        }
    }

    private void onImportClick(View v) {
        // Opens the picker only when isFastClick returns false.
        if (!ClickDebounceUtil.isFastClick()){
            openPicker();
        }
    }

    private void onDeleteClick(View v) {
        if (callback != null) {
            // The callback is told first, and then the preview is cleared.
            callback.onPathSelected("");
        }
        showPath("");
    }

    public void bind() {
        TextView tvImport = (TextView) root.findViewById(R.id.tv_import);
        tvImport.setOnClickListener(this::onImportClick);
        backgroundView = root.findViewById(R.id.iv_import_bg);
        deleteView = root.findViewById(R.id.iv_import_del);
        deleteView.setOnClickListener(this::onDeleteClick);
        // Draws the path given to the constructor; this must follow the lookups above, since
        // showPath uses both views.
        showPath(path);
    }

    private static void configureCrop(Size size, CropConfig config) {
        config.setCropEnabled(true);
        // The crop frame follows the canvas size, so a 1080×1920 canvas gives a 9:16 crop.
        config.setCropRatio(size.getWidth(), size.getHeight());
    }
    private void openPicker(){
        // The canvas size is captured once, when the picker opens.
        final Size size = editorContext.getCanvas().getSize();
        ScreenUtils.openPickerWithConfigPermission(activity, 1, true, config -> configureCrop(size, config),new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> medias) {
                // Only the first result is used; an empty or null result leaves the current path
                // unchanged.
                if (medias != null && medias.size() > 0) {
                    String localPath = medias.get(0).getLocalPath();
                    showPath(localPath);
                    if(callback!=null){
                        callback.onPathSelected(localPath);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public interface PathCallback{
        void onPathSelected(String path);
    }
}
