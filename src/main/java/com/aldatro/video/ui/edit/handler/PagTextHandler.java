/*
 * Lists the replaceable texts of the selected PAG text entity, one row per text with an edit
 * button and a style button. Edit hands the text to the shared TextEditHandler given in bindAsset,
 * together with a one-time confirm callback that clears itself and reloads the list. Style opens a
 * TextStyleHandler limited to the font type, and it focuses the chosen text unless the entity
 * replaces all texts at once. bindAsset must be called first, since it supplies the editor and the
 * list view that the rows use.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import editor.EditorContext;
import timeline.TimelinePresenter;
import log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PAG动画 文字修改的面板
 */
public class PagTextHandler<T> extends TimelineEditHandler<T> {

    /**
     * Shared text editor supplied by bindAsset; the rows skip editing while it is null.
     */
    private TextEditHandler editor;
    private TextStyleHandler<TextStyleHandler.TextStyleListener> wFontPanel;
    private RecyclerView textList;
    private RecyclerAdapter<VideoTextEntity.PagTextInfo> textAdapter;

    public PagTextHandler(EditorContext context, RelativeLayout editContainer, TimelinePresenter<T> controller) {
        super(context, editContainer, controller);

    }

    private void showFontPanel(VideoTextEntity.PagTextInfo pagTextInfo) {
        // A new style handler is built on each tap. Its finishing step clears the focused PAG text
        // and releases the panel.
        wFontPanel = new TextStyleHandler<TextStyleHandler.TextStyleListener>(editorContext,
                parentLayout, createEditCallback(new TextStyleHandler.TextStyleListener() {
            @Override
            public void finishEditing() {
                if (editorContext.getTextEntity() != null && editorContext.getTextEntity().hasPag())
                    editorContext.getTextEntity().textDecorator.focusedPagText = null;
                wFontPanel.release();
            }

            @Override
            public EditText getEditText() {
                return null;
            }
        }));
        // A single-entry list of style types limits the panel to the font type.
        List<VEditorStyleSetHeaderModel.TextStyleType> types = new ArrayList<>();
        types.add(VEditorStyleSetHeaderModel.TextStyleType.Font);
        wFontPanel.bindWithType(getSelected(), VEditorStyleSetHeaderModel.TextStyleType.Font);
        wFontPanel.setOkVisible(true);
        wFontPanel.replaceStyleTypes(types);
        // In replace-all mode no single text is focused, so focusedPagText is left as it is.
        if (editorContext.getTextEntity() != null && editorContext.getTextEntity().hasPag())
            if (!editorContext.getTextEntity().textDecorator.pagReplaceAll) {
                editorContext.getTextEntity().textDecorator.focusedPagText = pagTextInfo;
            }
    }

    private void initList() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        textList.setLayoutManager(mLayoutManager);
        textAdapter = new RecyclerAdapter<VideoTextEntity.PagTextInfo>(getActivity(), new int[]{R.layout.layout_item_pag_text}) {

            // Clears the callback so a later confirm from the shared editor does not reach this
            // list, then reloads the rows to show the edited text.
            private void clearConfirm() {
                editor.onConfirmed = null;
                refreshTexts();
            }

            // The editor is shown before the PAG text is set on it, and the confirm callback is
            // attached last. Exceptions are logged.
            private void openEdit(VideoTextEntity.PagTextInfo data, View v) {
                try {
                    if (null != editor) {
                        editor.showEditView(getSelected());
                        editor.setPagTextInfo(data);
                        editor.onConfirmed = () -> this.clearConfirm();
                    }
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }

            private void openStyle(VideoTextEntity.PagTextInfo data, View v) {
                showFontPanel(data);
            }

            @Override
            protected void convert(ViewHolder holder, VideoTextEntity.PagTextInfo data) {
                holder.setText(R.id.tv_text, data.text);
                holder.setOnClickListener(R.id.ll_edit, v -> this.openEdit(data, v));
                holder.setOnClickListener(R.id.iv_style, v -> this.openStyle(data, v));
            }
        };
        textList.setAdapter(textAdapter);
        refreshTexts();
    }

    /**
     * Nothing changes when the selected text, the adapter, the decorator or its custom texts are
     * null. In replace-all mode only the first entry is listed, so three texts with pagReplaceAll
     * set give one row holding get(0).
     */
    private void refreshTexts() {
        VideoTextEntity current = getSelectedText();
        if (null != current && null != textAdapter && null != current.textDecorator) {
            if (null != current.textDecorator.pagCustomTexts) {
                if (current.textDecorator.pagReplaceAll) {
                    textAdapter.setData(Collections.singletonList(current.textDecorator.pagCustomTexts.get(0)));
                } else {
                    textAdapter.setData(current.textDecorator.pagCustomTexts);
                }
            }

        }
    }


    @Override
    protected void closeWithPreviewOff(EditCallback callback) {
        super.closeWithPreviewOff(callback);
        // Detaches the PAG text from the shared editor when this panel closes.
        if (null != editor) editor.setPagTextInfo(null);

    }

    @Override
    public void release() {
        super.release();
        if (null != editor) editor.setPagTextInfo(null);
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        // A change of selection reloads the rows for the newly selected text.
        if ((event instanceof SelectedAsset)) {
            refreshTexts();
        }
    }

    /**
     * super.showEditView comes first because contentView is read next. The editor is set before
     * initList because the row callbacks use it.
     */
    public void bindAsset(SelectedAsset selected, TextEditHandler editor) {
        super.showEditView(selected);
        this.editor = editor;
        textList = contentView.findViewById(R.id.rv_texts);
        initList();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_list_pag_text;
    }
}
