/*
 * Presents a drafts action menu with camera, album, local output and error buttons. Each of these
 * dismisses the popup and then calls the matching DraftsListener method, while cancel only
 * dismisses. Backup and export rows are extra actions that callers switch on through
 * setBackUpListener and setExportListener, which show the row and dismiss before the supplied
 * View.OnClickListener runs. An upload row is shown or hidden from the uploadHidden flag, which is
 * applied both when findViews runs and whenever setUploadHidden is called.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class DraftsPopup extends BasePopup {

    private Button cameraButton, albumButton;
    private View backUpLayout, exportLayout;
    private Button cancelButton, localOutputButton, errorButton;
    private DraftsListener listener;
    private View uploadLayout;
    /**
     * Defaults to true, so the upload row starts out gone unless setUploadHidden(false) is called.
     */
    private boolean uploadHidden = true;
    private Button exportButton;

    // 草稿点击回调接口
    public interface DraftsListener {
        void onCameraSelected();
        void onAlbumSelected();
        void onLocalOutputSelected();
        void onErrorSelected();
    }

    public DraftsPopup(Context context, DraftsListener listener) {
        super(context);
        this.listener = listener;
        // Reapplies the default flag, but the view changes only if uploadLayout has already been
        // found at this point; otherwise findViews applies the same flag later.
        setUploadHidden(uploadHidden);
    }

    private void onCameraClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onCameraSelected();
        }
    }

    private void onAlbumClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onAlbumSelected();
        }
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onLocalOutputClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onLocalOutputSelected();
        }
    }

    private void onErrorClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onErrorSelected();
        }
    }

    /**
     * The listener arrives per call instead of being stored, so each lambda built in
     * setBackUpListener captures its own listener; a null listener only dismisses.
     */
    private void onBackUpClick(View.OnClickListener onBackUpListener, View v) {
        dismiss();
        if (onBackUpListener != null) {
            onBackUpListener.onClick(v);
        }
    }

    private void onExportClick(View.OnClickListener onExportListener, View v) {
        dismiss();
        if (onExportListener != null) {
            onExportListener.onClick(v);
        }
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_drafts;
    }

    @Override
    protected void findViews(View root) {
        cameraButton = root.findViewById(R.id.btnCamera);
        albumButton = root.findViewById(R.id.btnAlbum);
        cancelButton = root.findViewById(R.id.btnCancel);
        localOutputButton = root.findViewById(R.id.btnLocalOutput);
        errorButton = root.findViewById(R.id.btnError);
        uploadLayout = root.findViewById(R.id.ll_upload);
        exportLayout = root.findViewById(R.id.ll_export);
        backUpLayout = root.findViewById(R.id.ll_backUp);
        exportButton = root.findViewById(R.id.btn_export);

        // An alpha of 0x7F over black gives a roughly half-opaque black mask.
        setMaskColor(Color.parseColor("#7F000000"));
        // Applies the flag that may have been stored before the views existed, so an earlier
        // setUploadHidden call still takes effect.
        uploadLayout.setVisibility(uploadHidden ? View.GONE : View.VISIBLE);

    }

    @Override
    protected void bindListeners() {
        // The backup and export buttons are not wired here; they get handlers only through
        // setBackUpListener and setExportListener.
        cameraButton.setOnClickListener(view -> onCameraClick(view));
        albumButton.setOnClickListener(view -> onAlbumClick(view));
        localOutputButton.setOnClickListener(view -> onLocalOutputClick(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        errorButton.setOnClickListener(view -> onErrorClick(view));
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    /**
     * Makes the backup row visible and wires its btnBackUp child. Call it after findViews, because
     * the button is looked up inside backUpLayout.
     */
    public void setBackUpListener(View.OnClickListener onBackUpListener) {
        if (backUpLayout != null) {
            backUpLayout.setVisibility(View.VISIBLE);
        }
        View backUpButton = backUpLayout.findViewById(R.id.btnBackUp);
        if (backUpButton != null) {
            backUpButton.setOnClickListener(v -> onBackUpClick(onBackUpListener, v));
        }
    }

    /**
     * Shows the export row and wires btn_export; both steps are skipped while the views are null,
     * so a call made before findViews has no effect.
     */
    public void setExportListener(View.OnClickListener onExportListener) {
        if (exportLayout != null) {
            exportLayout.setVisibility(View.VISIBLE);
        }
        if (exportButton != null) {
            exportButton.setOnClickListener(v -> onExportClick(onExportListener, v));
        }
    }

    /**
     * Stores the flag first so that it survives until findViews, then updates the row at once if
     * the row already exists.
     */
    public void setUploadHidden(boolean uploadHidden) {
        this.uploadHidden = uploadHidden;
        if (uploadLayout != null) {
            uploadLayout.setVisibility(uploadHidden ? View.GONE : View.VISIBLE);
        }
    }

}
