/*
 * Parameter adjustment panel for puzzle images. It uses its own layout and sets resetAll each time
 * it is shown. Every adjustment is written to all assets in the composition and then pushed to the
 * timeline controller through the first asset, after which the editor is reset.
 */
package app.editor.overlay;

import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.ParamsAdjustView;
import com.aldatro.video.ui.template.model.MediaAsset;

import java.util.Iterator;
import java.util.List;

import app.editor3.VideoEffectsEditor;

import editor.EditorContext;

import timeline.TimelinePresenter;

public class PuzzleImgParamsHandler extends ParamsAdjustView {
    @Override
    protected int getLayoutResId() {
        return R.layout.select_puzzle_img_params_view;
    }

    public PuzzleImgParamsHandler(EditorContext editorContext, RelativeLayout relativeLayout, TimelinePresenter timelinePresenter) {
        super(editorContext, relativeLayout, timelinePresenter);
    }

    /**
     * resetAll is set after the base call, so whatever the base call leaves there is overridden
     * each time the panel opens.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        this.resetAll = true;
    }

    /**
     * firstTouch is not used. The same tag and progress are written into every asset's
     * videoAdjust, but only the first asset is passed on. This needs at least one asset and a
     * timeline controller that is a VideoEffectsEditor.
     */
    @Override
    protected void applyAdjust(boolean firstTouch, float progress, String tag) {
        List<MediaAsset> assets = getComposition().getAssets();
        Iterator<MediaAsset> iterator = assets.iterator();
        while (iterator.hasNext()) {
            setAdjustValue(iterator.next().videoAdjust, tag, progress);
        }
        MediaAsset mediaAsset = assets.get(0);
        ((VideoEffectsEditor) getTimelineController()).applyVideoAdjust(mediaAsset);
        resetEditor();
    }
}
