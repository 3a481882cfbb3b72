/*
 * Binds three alignment buttons to the selected text. A click stores the new alignment in the
 * entity and, in normal mode, reports the edit, updates the timeline, and sets and posts a new
 * selection. In emphasize mode it only posts an EmphasizeTextEvent. Either way refresh then marks
 * the button of the current alignment. bind must run first, as it shows the view and sets the
 * click listeners.
 */
package app.edit;

import android.view.View;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.EmphasizeTextEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * The arrangement tab ("排列") of the text style panel: left, centre or right alignment of the
 * selected text (VideoTextEntity alignment 0, 1, 2). In emphasize mode the change is only posted
 * as an EmphasizeTextEvent, as FontSizeHandler does.
 */
public class SortHandler extends TimelineEditHandler<EditorListener> {
    /**
     * The position in this array is also the alignment value the button sets and matches.
     */
    private static final int[] ALIGN_BUTTON_IDS = {R.id.tv_align_left, R.id.tv_align_center, R.id.tv_align_right};
    private boolean isEmphasize = false;

    public SortHandler(EditorContext editorContext, RelativeLayout previewFrame, TimelinePresenter<EditorListener> timelinePresenter) {
        super(editorContext, previewFrame, timelinePresenter);
        overlayEnabled = false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_sort_layout;
    }

    public void bind(SelectedAsset asset, boolean isEmphasizeMode) {
        super.showEditView(asset);
        // The mode is stored on each bind and read by applyAlignment on every click.
        this.isEmphasize = isEmphasizeMode;
        for (int i = 0; i < ALIGN_BUTTON_IDS.length; i++) {
            // A final copy of i is captured by the lambda, so each button applies its own index.
            final int alignment = i;
            contentView.findViewById(ALIGN_BUTTON_IDS[i]).setOnClickListener(v -> applyAlignment(alignment));
        }
        refresh();
    }

    /** Marks the button of the selected text's alignment. */
    public void refresh() {
        if (contentView == null) {
            return;
        }
        VideoTextEntity textEntity = getSelectedText();
        // With no selected text, alignment is -1, so no button is marked.
        int alignment = textEntity == null ? -1 : textEntity.getAlignment();
        for (int i = 0; i < ALIGN_BUTTON_IDS.length; i++) {
            View button = contentView.findViewById(ALIGN_BUTTON_IDS[i]);
            button.setSelected(i == alignment);
        }
    }

    private void applyAlignment(int alignment) {
        VideoTextEntity textEntity = getSelectedText();
        if (textEntity == null) {
            return;
        }
        // The entity is changed in both modes; only normal mode pushes the change to the timeline
        // and the selection.
        textEntity.setAlignment(alignment);
        if (!isEmphasize) {
            reportEdit("排列");
            getTimelineController().updateTextEntity(textEntity, true);
            // A new SelectedAsset for the changed entity becomes the editor's selection and is
            // posted on the event bus.
            SelectedAsset selectedAsset = new SelectedAsset(textEntity);
            editorContext.setSelectedAsset(selectedAsset);
            getEventBus().post(selectedAsset);
        } else {
            getEventBus().post(new EmphasizeTextEvent(textEntity));
        }
        // refresh runs even in emphasize mode, so the buttons show the entity's new alignment.
        refresh();
    }
}
