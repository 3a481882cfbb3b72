/*
 * Lists a template's text entries vertically and opens a text editor for the one tapped. A tap
 * resets the align controller and builds an EditorContext around the entry; TextEditHandler then
 * shows its edit view in the activity's container. Edits reach the list only through the handler's
 * onConfirmed hook, which redraws the rows and tells the RefreshCallback. The add, update and
 * remove methods of the edit listener do nothing, so confirmation is the only path by which a
 * change is seen here.
 */
package com.aldatro.video.ui.musicalbum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateAlignController;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.List;

public class MusicAlbumTextView extends LinearLayout {

    protected final String logTag = getClass().getSimpleName();
    /**
     * Held by reference, not copied, so changes the editor makes to these entities show up when
     * refreshList rebinds.
     */
    private List<VideoTextEntity> items;
    private RecyclerView recyclerView;

    private RecyclerAdapter<VideoTextEntity> adapter;
    private TextEditHandler<TextEditHandler.TextEditListener> editHandler;
    private TextView emptyView;
    /**
     * Reset and passed to each new EditorContext as its editor.
     */
    private TemplateAlignController config;
    private RefreshCallback refreshCallback;
    private TemplateMediaAssetsComposition composition;

    public void setConfig(TemplateAlignController config) {
        this.config = config;
    }

    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    /**
     * items must be non-null: initView reads items.isEmpty() while the view is being built.
     */
    MusicAlbumTextView(JFTBaseActivity context, List<VideoTextEntity> items, TemplateMediaAssetsComposition composition, TemplateAlignController config) {
        super(context);
        this.items = items;
        this.composition = composition;
        this.config = config;
        initView(context);
        setupRecycler();
    }

    private JFTBaseActivity getActivity() {
        return (JFTBaseActivity) getContext();
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        this.adapter = new RecyclerAdapter<VideoTextEntity>(getActivity(), items, new int[]{R.layout.item_emphasize_text_layout}) {
            @Override
            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            protected void convert(ViewHolder viewHolder, VideoTextEntity item) {
                ((TextView) viewHolder.getView(R.id.tv_text)).setText(item.getText().replace("/n", ""));
                viewHolder.getView(R.id.ll_mainContainer).setOnClickListener((v) -> onItemClick(item, v));
            }

            private void onItemClick(VideoTextEntity item, View v) {
                // The shared controller is reset before each edit so state left from the previous
                // entry does not carry over.
                MusicAlbumTextView.this.config.reset();
                openTextEditor(item);
            }
        };
        recyclerView.setAdapter(adapter);
    }


    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.music_album_text_layout, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.rv_template);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        // INVISIBLE rather than GONE keeps the empty label's space in the layout when there are
        // entries.
        emptyView.setVisibility(items.isEmpty() ? VISIBLE : INVISIBLE);
    }


    /**
     * Each tap makes a new handler and drops the reference to the one before.
     */
    private void openTextEditor(VideoTextEntity textEntity) {
        EditorContext editorContext = new EditorContext(getActivity());
        SelectedAsset asset = new SelectedAsset(textEntity);
        editorContext.setSelectedAsset(asset);
        editorContext.setEditor(config);
        // The container comes from the activity's layout, not this view, so the activity must hold
        // a RelativeLayout with id rl_container.
        this.editHandler = new TextEditHandler<>(editorContext, (RelativeLayout) getActivity().findViewById(R.id.rl_container), this.createEditorAdapter(new TextEditHandler.TextEditListener() {
            @Override
            public void addEntity(VideoTextEntity entity) {

            }

            @Override
            public void updateEntity(VideoTextEntity entity) {

            }

            @Override
            public void removeEntity(VideoTextEntity entity) {

            }
        }));
        this.editHandler.onConfirmed = new Runnable() {
            @Override
            public void run() {
                refreshList();
                if (refreshCallback != null) {
                    refreshCallback.onRefresh();
                }
            }
        };
        this.editHandler.setMode(1);
        this.editHandler.setTextStyleType(VEditorStyleSetHeaderModel.TextStyleType.Define);
        this.editHandler.showEditView(asset);
    }

    /**
     * Minimal presenter for the text editor: the model is the given listener, container and layout
     * are null, and refresh and seek do nothing.
     */
    public <T extends EditorListener> TimelinePresenter<T> createEditorAdapter(T adapter, ViewGroup... containers) {
        return new TimelinePresenter<T>() {
            @Override
            public T getModel() {
                return adapter;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public TimelineEditorLayout getLayout() {
                return null;
            }

            @Override
            public void refresh() {

            }

            @Override
            public void seekTo(long position, boolean flag) {

            }
        };
    }

    /**
     * Only rebinds the rows; the empty label keeps the visibility set in initView.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public interface RefreshCallback {
        void onRefresh();
    }
}
