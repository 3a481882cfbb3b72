package com.aldatro.video.ui.TextVideo;

import android.widget.RelativeLayout;

import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.template.model.MediaAsset;

import java.util.List;

import editor.EditorContext;
import timeline.TimelinePresenter;

/**
 * The text style panel of TextVideoStyleView: a TextEditHandler set up before its view is built
 * (selection, first style tab, offered style tabs) and shown by initViews().
 */
class RandomSpringAnimator<T extends TextEditHandler.TextEditListener> extends TextEditHandler<T> {

    private SelectedAsset selectedAsset;
    private List<VEditorStyleSetHeaderModel.TextStyleType> styleTypes;

    RandomSpringAnimator(EditorContext editorContext, RelativeLayout root, TimelinePresenter<T> presenter) {
        super(editorContext, root, presenter);
    }


    /** The media asset to edit; null keeps the editor's current selection (the text entity). */
    public void setSelectedAsset(MediaAsset asset) {
        selectedAsset = asset == null ? null : new SelectedAsset(asset);
    }

    /** The style tabs offered, applied when the panel is shown. */
    public void setStyleTypes(List<VEditorStyleSetHeaderModel.TextStyleType> types) {
        styleTypes = types;
    }

    public void initViews() {
        showEditView(selectedAsset);
        if (styleTypes != null && !styleTypes.isEmpty()) {
            setAvailableStyles(styleTypes);
        }
    }

    /** Runs the listener when the panel is confirmed or closed. */
    public void setOnCloseListener(Runnable listener) {
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                listener.run();
            }

            @Override
            public void close() {
                listener.run();
            }
        });
    }
}
