/*
 * Builds a text-style editing panel for one video text entity and removes itself from the given
 * parent when it closes. The constructor sets up an EditorContext that holds the template player
 * and the entity as the selected asset. initLayout then inflates the layout and gives that
 * context, the content area and a TimelinePresenter to a RandomSpringAnimator, configured with
 * four style types. The presenter's refresh goes to the player's refreshTimeline, and its close
 * callback takes this view out of parentView.
 */
package com.aldatro.video.ui.TextVideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import app.template.CoverTemplatePlayer;
import app.template.TemplateJsonComposition;

import java.util.ArrayList;
import java.util.List;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

public class TextVideoStyleView extends LinearLayout {

    private CoverTemplatePlayer timelineController;
    /**
     * The parent this view is removed from on close; the caller must add the view to this same
     * group for the removal to take effect.
     */
    private ViewGroup parentView;
    private RandomSpringAnimator<TextEditHandler.TextEditListener> presenter;
    private TemplateJsonComposition editorHandler;
    private EditorContext assetManager;
    private VideoTextEntity entity;
    private RelativeLayout contentLayout;

    /**
     * The player is stored for the presenter's refresh and also handed to the EditorContext, which
     * gets the entity wrapped as its selected asset before the layout is built.
     */
    public TextVideoStyleView(JFTBaseActivity context, ViewGroup parentView, TemplateJsonComposition editorHandler, CoverTemplatePlayer developerHandler, VideoTextEntity textEntity) {
        super(context);
        this.parentView = parentView;
        this.editorHandler = editorHandler;
        this.timelineController = developerHandler;
        entity = textEntity;
        assetManager = new EditorContext(context);
        assetManager.setPlayer(developerHandler);
        assetManager.setSelectedAsset(new SelectedAsset(textEntity));
        initLayout(context);
    }

    private void initLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.text_video_style_layout, this);

        contentLayout = findViewById(R.id.rl_content);
        presenter = new RandomSpringAnimator<>(assetManager, contentLayout,
                this.createController(new TextEditHandler.TextEditListener() {
                    @Override
                    public void removeEntity(VideoTextEntity entity) {
                    }

                    @Override
                    public void updateEntity(VideoTextEntity entity) {

                    }

                    @Override
                    public void addEntity(VideoTextEntity entity) {
                    }
                })
        );
        presenter.setMode(2);
        presenter.setTextStyleType(VEditorStyleSetHeaderModel.TextStyleType.Font);
        presenter.setSelectedAsset(assetManager.getSelectedAsset());
        // Only these four style types are passed, in this order, and Font is also set as the
        // current type.
        List<VEditorStyleSetHeaderModel.TextStyleType> list = new ArrayList<>();
        list.add(VEditorStyleSetHeaderModel.TextStyleType.Font);
        list.add(VEditorStyleSetHeaderModel.TextStyleType.Sort);
        list.add(VEditorStyleSetHeaderModel.TextStyleType.FontColor);
        list.add(VEditorStyleSetHeaderModel.TextStyleType.FontSize);
        presenter.setStyleTypes(list);
        // initViews runs after every setter above, once mode, types and selected asset are in
        // place.
        presenter.initViews();
        presenter.setOnCloseListener(() -> closeView());

    }

    private void closeView() {
        removeFromParent();
    }

    /**
     * Wraps an editor listener in a TimelinePresenter whose container is the first optional
     * layout, or null when none is given, as in initLayout. getLayout returns null, seekTo does
     * nothing, and refresh calls refreshTimeline on the player.
     */
    public <T extends EditorListener> TimelinePresenter<T> createController(T editor, ViewGroup... parentLayout) {
        return new TimelinePresenter<T>() {
            @Override
            public T getModel() {
                return editor;
            }

            @Override
            public ViewGroup getContainer() {
                if (parentLayout != null && parentLayout.length > 0) {
                    return parentLayout[0];
                }
                return null;
            }

            @Override
            public TimelineEditorLayout getLayout() {
                return null;
            }

            @Override
            public void refresh() {
                timelineController.refreshTimeline();
            }

            @Override
            public void seekTo(long time, boolean scroll) {

            }
        };
    }

    public void removeFromParent() {
        // Removing a view that is not a child of parentView has no effect.
        parentView.removeView(this);
    }
}
