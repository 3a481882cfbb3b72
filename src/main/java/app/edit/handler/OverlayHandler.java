/*
 * Shows the panel for a tapped picture-in-picture layer. showEditView finds the layer's
 * composition and wires three buttons to it. Rotate and flip change the layer's asset metadata and
 * refresh it; delete removes the asset and releases the panel. Every change resets the editor and
 * calls the listener's onOverlayChanged, if a listener is set.
 */
package app.edit.handler;

import android.view.View;
import android.widget.RelativeLayout;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.douchuangzuo.ttcreate.R;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * The panel of a picture-in-picture layer that was tapped on a page: turns it a quarter turn,
 * mirrors it or deletes it; the host hears of each change. iv_ok closes the panel.
 */
public class OverlayHandler<T extends OverlayHandler.OverlayListener> extends TimelineEditHandler<T> {
    /**
     * layer is null when nothing is selected or no matching composition was found; the click
     * handlers read it without a check.
     */
    private LayerAssetComposition layer;

    public OverlayHandler(EditorContext editorContext, RelativeLayout parent, TimelinePresenter<T> presenter) {
        super(editorContext, parent, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_book_overlay;
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // The layer is looked up again on every showEditView, replacing any earlier one.
        layer = getSelectedAsset() == null ? null : getTimelineController().findLayerComposition(getSelectedAsset());
        // Without a layer or a content view, the buttons get no listeners at all.
        if (layer == null || contentView == null) {
            return;
        }
        contentView.findViewById(R.id.tv_overlay_rotate).setOnClickListener(this::onRotateClick);
        contentView.findViewById(R.id.tv_overlay_flip).setOnClickListener(this::onFlipClick);
        contentView.findViewById(R.id.tv_overlay_delete).setOnClickListener(this::onDeleteClick);
    }

    private void onRotateClick(View view) {
        reportEdit("旋转");
        // Each click adds a quarter turn in radians and wraps at a full turn: 3π/2 + π/2 gives 2π,
        // which becomes 0.
        layer.asset.metadata.rotation = (float) ((layer.asset.metadata.rotation + Math.PI / 2) % (Math.PI * 2));
        getTimelineController().refreshAsset(layer.asset);
        notifyChanged();
    }

    private void onFlipClick(View view) {
        reportEdit("镜像");
        // Each click toggles the horizontal flip, so two clicks bring it back.
        layer.asset.metadata.flipX = !layer.asset.metadata.flipX;
        getTimelineController().refreshAsset(layer.asset);
        notifyChanged();
    }

    private void onDeleteClick(View view) {
        reportEdit("删除");
        getTimelineController().removeAsset(layer.asset);
        // The layer is cleared once its asset is removed from the timeline; the listener then
        // hears of the change before release runs.
        layer = null;
        notifyChanged();
        release();
    }

    private void notifyChanged() {
        resetEditor();
        // editTarget may be null, and then only the editor is reset.
        if (editTarget != null) {
            editTarget.onOverlayChanged();
        }
    }

    public interface OverlayListener extends EditorListener {
        void onOverlayChanged();
    }
}
