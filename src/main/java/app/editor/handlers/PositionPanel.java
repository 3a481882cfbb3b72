/*
 * Offers nine snap buttons that move the selected media asset to a corner, the middle of a side,
 * or the centre of the video frame. showEditView wires each button to a PositionClickListener that
 * holds all nine buttons. A tap calls applyPosition with the tapped view's id and then retints
 * every button, so only the tapped one uses the primary colour. applyPosition works in frame
 * fractions from 0 to 1. It finds the asset's displayed width and height as fractions of the frame
 * and places the asset's centre so the chosen sides touch the frame edges. The new centre goes
 * into the Point from the asset metadata, then the asset is re-applied to the timeline and posted
 * on the event bus.
 */
package app.editor.handlers;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.editor2.Direction;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.meicam.sdk.NvsVideoResolution;

import editor.EditorContext;

import util.KeyboardUtils;

import timeline.TimelinePresenter;

public class PositionPanel<T> extends TimelineEditHandler<T> {

    public PositionPanel(EditorContext editorContext, RelativeLayout contentView, TimelinePresenter<T> iEditorListener) {
        super(editorContext, contentView, iEditorListener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.position_layout;
    }

    /**
     * Shared click handler for the position buttons. Its views array must hold every button,
     * because updateIcons retints only the views in that array.
     */
    public class PositionClickListener implements View.OnClickListener {
        private ImageView[] views;
        private Direction position;

        public PositionClickListener(Direction position, ImageView... views) {
            this.views = views;
            this.position = position;
        }

        @SuppressLint("NonConstantResourceId")
        private void updateIcons(ImageView[] views, int id) {
            applyPosition(id);
            for (ImageView view : views) {
                switch (view.getId()) {
                    case R.id.cb_bottom:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_bottom, id == view.getId() ? R.color.primaryColor : R.color.color_858585);
                        break;
                    case R.id.cb_left:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_left, id == view.getId() ? R.color.primaryColor : R.color.color_858585);

                        break;
                    case R.id.cb_right:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_right, id == view.getId() ? R.color.primaryColor : R.color.color_858585);

                        break;
                    case R.id.cb_top:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_top, id == view.getId() ? R.color.primaryColor : R.color.color_858585);

                        break;
                    case R.id.cb_left_center:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_left_center, id == view.getId() ? R.color.primaryColor : R.color.color_858585);


                        break;
                    case R.id.cb_right_center:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_right_center, id == view.getId() ? R.color.primaryColor : R.color.color_858585);


                        break;
                    case R.id.cb_center:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_center, id == view.getId() ? R.color.primaryColor : R.color.color_858585);


                        break;
                    case R.id.cb_left_bottom:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_left_bottom, id == view.getId() ? R.color.primaryColor : R.color.color_858585);


                        break;
                    case R.id.cb_right_bottom:
                        KeyboardUtils.tintImage(getActivity(), view, R.drawable.ic_cb_right_bottom, id == view.getId() ? R.color.primaryColor : R.color.color_858585);


                        break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The clicked view's id drives both the move and the tinting.
            updateIcons(views, v.getId());
        }
    }

    /**
     * Moves the selected asset's centre so the asset lines up with the frame side or corner that
     * matches the button id. With no selected asset nothing happens. An id matching no case leaves
     * the centre as it is but still re-applies and posts the asset.
     */
    @SuppressLint("NonConstantResourceId")
    private void applyPosition(int id) {
        if (getSelectedAsset() == null)
            return;
        reportEdit("位置");
        MediaAsset.Metadata metadata = getSelectedAsset().getMetadata();
        Point point = metadata.getCenter();
        // Frame size in pixels from the timeline's video resolution; all the fractions below are
        // relative to it.
        NvsVideoResolution videoEditRes = getTimeline().getVideoRes();
        int height = videoEditRes.imageHeight;
        int width = videoEditRes.imageWidth;

        Size size = getSelectedAsset().getDimension();
        LayerAssetComposition layerComposition = getTimelineController().findLayerComposition(getSelectedAsset());
        // Default size fractions: the asset's pixel size times its scale, divided by the frame
        // size. Example: a 540-pixel-wide asset at scale 1 on a 1080-wide frame gives w_ = 0.5.
        float w_ = size.getWidth() * metadata.scale / width;
        float h = size.getHeight() * metadata.scale / height;
        // min is reused: first as the fit-to-frame factor, then as the scale returned by getScale.
        float min = 1.0f;


        // When the controller finds a layer composition for the asset, the size fractions come
        // from the fitted and cropped size instead.
        if (layerComposition != null) {
            Rect cropRect = getTimelineController().getCropRect(getSelectedAsset());
            // Factor that fits the asset inside the frame while keeping its aspect ratio. Example:
            // a 2000×1000 asset in a 1000×1000 frame gives min(0.5, 1.0) = 0.5, so the fitted size
            // is 1000×500.
            min = Math.min((float) videoEditRes.imageWidth / size.getWidth(), (float) videoEditRes.imageHeight / size.getHeight());
            Size scaleSize = new Size((int) (size.getWidth() * min), (int) (size.getHeight() * min));
            // cropRect width and height multiply the fitted size: a 0.5×1.0 crop of 1000×500 gives
            // 500×500.
            Size cropSize = new Size((int) (scaleSize.getWidth() * cropRect.width), (int) (scaleSize.getHeight() * cropRect.height));
            min = (float) getSelectedAsset().getScale(new Size(videoEditRes.imageWidth, videoEditRes.imageHeight), cropSize, layerComposition.size, metadata.scale);

            // The cropped size times the scale from getScale, divided by the frame size, replaces
            // the default fractions.
            w_ = cropSize.getWidth() * min / width;
            h = cropSize.getHeight() * min / height;
        }
        // Each case puts the centre half the asset's fraction in from the chosen frame edges, so
        // those sides of the asset sit on the frame edges. Example: w_ = 0.5 with cb_right gives x
        // = 0.75. The cb_left and cb_right ids set y = h/2, while the ids ending in _center set y
        // = 0.5.
        switch (id) {

            case R.id.cb_left:
                point.x = 0 + w_ / 2;
                point.y = 0 + h / 2;
                break;
            case R.id.cb_right:
                point.x = 1.0f - w_ / 2;
                point.y = 0 + h / 2;
                break;
            case R.id.cb_top:
                point.x = 0.5f;
                point.y = h / 2 + 0;
                break;
            case R.id.cb_bottom:
                point.x = 0.5f;
                point.y = 1.0f - h / 2;
                break;
            case R.id.cb_left_center:
                point.x = 0 + w_ / 2;
                point.y = 0.5f;
                break;
            case R.id.cb_right_center:
                point.x = 1.0f - w_ / 2;
                point.y = 0.5f;
                break;
            case R.id.cb_center:
                point.x = 0.5f;
                point.y = 0.5f;
                break;
            case R.id.cb_left_bottom:
                point.x = 0 + w_ / 2;
                point.y = 1.0f - h / 2;
                break;
            case R.id.cb_right_bottom:
                point.x = 1 - w_ / 2;
                point.y = 1 - h / 2;
                break;
        }
        // Re-applies the asset so the new centre takes effect, then posts a SelectedAsset event
        // built from the same asset.
        getTimelineController().applyAssetTransformLayout(getSelectedAsset());
        getEventBus().post(new SelectedAsset(getSelectedAsset()));

    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        // Buttons are bound again on every showEditView. Each array starts with its own button,
        // but order does not matter, since updateIcons checks every view by id.
        super.showEditView(selectedAsset);
        ImageView cb_left_center = contentView.findViewById(R.id.cb_left_center);
        ImageView cb_left = contentView.findViewById(R.id.cb_left);
        ImageView cb_left_bottom = contentView.findViewById(R.id.cb_left_bottom);
        ImageView cb_right_center = contentView.findViewById(R.id.cb_right_center);
        ImageView cb_right = contentView.findViewById(R.id.cb_right);
        ImageView cb_right_bottom = contentView.findViewById(R.id.cb_right_bottom);
        ImageView cb_top = contentView.findViewById(R.id.cb_top);
        ImageView cb_bottom = contentView.findViewById(R.id.cb_bottom);
        ImageView cb_center = contentView.findViewById(R.id.cb_center);

        // Each listener gets all nine buttons, so one tap can reset the tint of the other eight.
        cb_left_center.setOnClickListener(new PositionClickListener(Direction.LEFT, cb_left_center, cb_left, cb_left_bottom, cb_right_center, cb_right, cb_right_bottom, cb_top, cb_bottom, cb_center));
        cb_left.setOnClickListener(new PositionClickListener(Direction.LEFT_TOP, cb_left, cb_left_center, cb_left_bottom, cb_right_center, cb_right, cb_right_bottom, cb_top, cb_bottom, cb_center));
        cb_left_bottom.setOnClickListener(new PositionClickListener(Direction.LEFT_BOTTOM, cb_left_bottom, cb_left_center, cb_left, cb_right_center, cb_right, cb_right_bottom, cb_top, cb_bottom, cb_center));
        cb_right_center.setOnClickListener(new PositionClickListener(Direction.RIGHT, cb_right_center, cb_left_center, cb_left, cb_left_bottom, cb_right, cb_right_bottom, cb_top, cb_bottom, cb_center));
        cb_right.setOnClickListener(new PositionClickListener(Direction.RIGHT_TOP, cb_right, cb_left_center, cb_left, cb_left_bottom, cb_right_center, cb_right_bottom, cb_top, cb_bottom, cb_center));
        cb_right_bottom.setOnClickListener(new PositionClickListener(Direction.RIGHT_BOTTOM, cb_right_bottom, cb_left_center, cb_left, cb_left_bottom, cb_right_center, cb_right, cb_top, cb_bottom, cb_center));
        cb_top.setOnClickListener(new PositionClickListener(Direction.TOP, cb_top, cb_left_center, cb_left, cb_left_bottom, cb_right_center, cb_right, cb_right_bottom, cb_bottom, cb_center));
        cb_bottom.setOnClickListener(new PositionClickListener(Direction.BOTTOM, cb_bottom, cb_left_center, cb_left, cb_left_bottom, cb_right_center, cb_right, cb_right_bottom, cb_top, cb_center));
        cb_center.setOnClickListener(new PositionClickListener(Direction.CENTER, cb_center, cb_left_center, cb_left, cb_left_bottom, cb_right_center, cb_right, cb_right_bottom, cb_top, cb_bottom));
    }
}
