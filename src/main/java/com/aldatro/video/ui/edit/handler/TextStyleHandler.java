/*
 * Drives text styling for the selected text asset. Callers can set the style types, selected type,
 * preview flag and OK visibility, then call bindWithType, which finds the views and runs
 * setupStyleList to build the headers, show the chosen tab's panel and scroll its header into
 * view. A header tap hides and defocuses the listener's edit text, marks the tapped header and
 * calls switchStyle. Sub-handlers report back through createEditCallback, and the Define and
 * ColorText callbacks reset each other's selection. unregisterBusListeners also unregisters every
 * sub-handler.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;

import editor.EditorContext;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import app.edit.ColorTextHandler;
import app.edit.FontSizeHandler;
import app.edit.FontStyleHandler;
import app.edit.PredefinedStyleHandler;
import app.edit.SortHandler;
import app.edit.TextAlphaEditHandler;
import app.edit.TextAnimHandler;
import app.edit.TypefaceColorHandler;
import app.edit.WordSpaceHandler;

import util.KeyboardUtils;
import util.MainHandler;

/**
 * Tabbed text-style editor. A horizontal header row selects a style type, and each type's
 * sub-handler is created on first use in panelContainer. Every created sub-handler is tracked in
 * subHandlers for release and unregistering.
 */
public class TextStyleHandler<T extends TextStyleHandler.TextStyleListener> extends TimelineEditHandler<T> {
    /**
     * Holds one model for each entry in styleTypes, rebuilt by refreshHeaderModels. A header tap
     * also flips isSelect on these models in place.
     */
    private final List<VEditorStyleSetHeaderModel> headers = new ArrayList<>();
    /**
     * switchStyle adds each sub-handler here once, when it creates it. The list is used to release
     * panels on a switch and to unregister them on teardown.
     */
    private final List<TimelineEditHandler<?>> subHandlers = new ArrayList<>();
    private RelativeLayout panelContainer;
    private RecyclerAdapter<VEditorStyleSetHeaderModel> headerAdapter;
    private RecyclerView styleList;
    /**
     * Each of these sub-handler fields stays null until its tab is first opened.
     */
    private ColorTextHandler<ColorTextHandler.ColorTextCallback> colorTextHandler;
    private FontStyleHandler fontHandler;
    private FontSizeHandler fontSizeHandler;
    private WordSpaceHandler fontSpaceHandler;
    private SortHandler sortHandler;
    private TextAnimHandler fontAnimHandler;
    private PredefinedStyleHandler<PredefinedStyleHandler.StyleCallback> predefinedStyleHandler;
    private TypefaceColorHandler fontColorHandler;
    private TextAlphaEditHandler alphaHandler;
    private ImageView okButton;
    private ViewGroup functionLayout;
    /**
     * Decides which panel setupStyleList opens. It defaults to the predefined styles tab.
     */
    private VEditorStyleSetHeaderModel.TextStyleType selectedType = VEditorStyleSetHeaderModel.TextStyleType.Define;
    /**
     * The order of this list sets the header order and the index used for scrolling.
     * replaceStyleTypes can swap in the caller's own list object.
     */
    private List<VEditorStyleSetHeaderModel.TextStyleType> styleTypes = new ArrayList<>();
    /**
     * Once markSortChanged sets this flag, every later switch to Sort also calls refresh. Nothing
     * in this class clears it.
     */
    private boolean sortPending = false;
    /**
     * Passed to the Define, FontSize, color and Sort sub-handlers when they are bound.
     */
    public boolean isPreview = false;

    public TextStyleHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> uiEditorPresenter) {
        super(editorContext, parentLayout, uiEditorPresenter);
    }

    private void scrollToSelectedHeader() {
        // The header position is the selected type's index in styleTypes.
        int position = this.styleTypes.indexOf(this.selectedType);
        if (position < 0)
            return;
        this.scrollToPosition(this.styleList, position);
    }

    /**
     * Set as panelContainer's click listener, so taps on the panel's empty area are handled there
     * and do nothing.
     */
    private static void ignoreClick(View v) {
    }

    /**
     * The OK button leaves editing through the listener. Nothing happens if there is no edit
     * target.
     */
    private void onOkClick(View v) {
        if (editTarget != null) {
            ((TextStyleListener) editTarget).finishEditing();
        }
    }

    /**
     * Runs when a predefined style is applied. It resets the color-text handler's selection if
     * that handler has been created.
     */
    private void onDefineDone() {
        if (this.colorTextHandler != null)
            this.colorTextHandler.resetSelection();
    }

    /**
     * Clears the predefined-style selections, then pushes the edited text entity to the timeline
     * and posts a SelectedAsset event carrying it.
     */
    private void onColorTextDone() {
        if (predefinedStyleHandler != null)
            predefinedStyleHandler.clearAllSelections();
        if (getSelectedText() == null)
            return;
        getTimelineController().updateTextEntity(getSelectedText(), true);
        getEventBus().post(new SelectedAsset(getSelectedText()));
    }

    private void initStyleTypes() {
        // Fills the 13 default tabs only when the list is empty, so types set earlier through
        // setStyleTypes take precedence.
        if (styleTypes.isEmpty()) {
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.Define);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.Font);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.FontSize);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.ColorText);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.FontSpace);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.FontColor);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.BorderColor);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.Mask);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.BackgroundColor);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.FontAnim);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.Sort);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.Alpha);
            styleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.ShadowColor);
        }
    }

    /**
     * Marks only the entry equal to selectedType. A selectedType that is not in the list leaves no
     * header marked.
     */
    private void refreshHeaderModels() {
        headers.clear();
        for (VEditorStyleSetHeaderModel.TextStyleType styleType : styleTypes)
            headers.add(new VEditorStyleSetHeaderModel(styleType, selectedType == styleType));
    }

    private void updateOkVisibility(boolean isOkVisible) {
        // okButton is looked up in bindWithType, so setOkVisible does nothing before binding.
        if (okButton == null)
            return;
        if (isOkVisible) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * All sub-handlers are released first, so only the new tab's panel stays in panelContainer. Each
     * handler is built once, added to subHandlers, and reused on later switches.
     */
    private void switchStyle(VEditorStyleSetHeaderModel.TextStyleType styleType) {
        // Stamps the text's lastUpdateTime on every tab switch.
        if (getSelectedText() != null)
            getSelectedText().lastUpdateTime = System.currentTimeMillis();
        this.selectedType = styleType;
        pauseSubHandlers();
        switch (styleType) {
            case Define:
                if (predefinedStyleHandler == null) {
                    subHandlers.add(predefinedStyleHandler = new PredefinedStyleHandler<>(editorContext,
                            this.panelContainer, createEditCallback((PredefinedStyleHandler.StyleCallback) this::onDefineDone)));
                }
                predefinedStyleHandler.bind(getSelected(), isPreview);
                break;
            case Font:
                if (fontHandler == null) {
                    subHandlers.add(fontHandler = new FontStyleHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                fontHandler.showEditView(getSelected());
                break;
            case FontSize:
                if (fontSizeHandler == null) {
                    subHandlers.add(fontSizeHandler = new FontSizeHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                fontSizeHandler.bindAsset(getSelected(), isPreview);
                break;
            case FontSpace:
                if (fontSpaceHandler == null) {
                    subHandlers.add(fontSpaceHandler = new WordSpaceHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                fontSpaceHandler.showEditView(getSelected());
                break;
            // These five types share one TypefaceColorHandler; setupStyle receives styleType to
            // choose which color property it edits.
            case BackgroundColor:
            case ShadowColor:
            case BorderColor:
            case FontColor:
            case Mask:
                if (fontColorHandler == null) {
                    subHandlers.add(fontColorHandler = new TypefaceColorHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                fontColorHandler.setupStyle(getSelected(), styleType, isPreview);
                break;
            case ColorText:
                if (colorTextHandler == null) {
                    subHandlers.add(colorTextHandler = new ColorTextHandler<>(editorContext, this.panelContainer,
                            createEditCallback((ColorTextHandler.ColorTextCallback) this::onColorTextDone)));
                }
                colorTextHandler.showEditView(getSelected());
                break;
            case Sort:
                if (sortHandler == null) {
                    subHandlers.add(sortHandler = new SortHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                sortHandler.bind(getSelected(), isPreview);
                // Refreshes the sort panel when markSortChanged has been called at any earlier
                // point.
                if (this.sortPending)
                    sortHandler.refresh();
                break;
            case Alpha:
                if (alphaHandler == null) {
                    subHandlers.add(alphaHandler = new TextAlphaEditHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                alphaHandler.showEditView(getSelected());
                break;
            case FontAnim:
                if (fontAnimHandler == null) {
                    subHandlers.add(fontAnimHandler = new TextAnimHandler(editorContext,
                            this.panelContainer, createEditCallback(new EditorListener() {
                    })));
                }
                fontAnimHandler.showEditView(getSelected());
                break;
        }
    }

    /**
     * Creates the adapter if it is missing, then loads the current header models into it.
     */
    private void refreshHeaderAdapter() {
        if (headerAdapter == null)
            setupHeaderAdapter();
        headerAdapter.setData(headers);
    }

    private void setupHeaderAdapter() {
        this.styleList.setAdapter(headerAdapter = new RecyclerAdapter<VEditorStyleSetHeaderModel>(getActivity(), new int[]{R.layout.v_editor_style_header_layout}) {
            // Hides the keyboard and makes the edit text unfocusable before switching. It then
            // clears every header flag, marks the tapped one, rebinds and switches panels. An
            // exception is logged by message only, and the header flags have already changed by
            // then.
            private void selectHeader(VEditorStyleSetHeaderModel isn, View vv) {
                try {
                    if (editTarget != null) {
                        View tv = ((TextStyleListener) editTarget).getEditText();
                        if (tv != null) {
                            KeyboardUtils.hideKeyboard(tv);
                            tv.setFocusable(false);
                            tv.setFocusableInTouchMode(false);
                        }
                    }
                    for (VEditorStyleSetHeaderModel h : headers) {
                        h.isSelect = false;
                    }
                    isn.isSelect = true;
                    notifyDataSetChanged();
                    switchStyle(isn.type);
                } catch (Exception e) {
                    Logger.logMessage("Handler", e.getMessage());
                }
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void bindItem(ViewHolder vh, VEditorStyleSetHeaderModel isn) {
                if (isn.isSelect) {
                    vh.setBackgroundRes(R.id.tv_con, R.drawable.v_editor_style_header_txt_choose_bg);
                } else {
                    vh.setBackgroundRes(R.id.tv_con, R.drawable.v_editor_style_header_txt_un_choose_bg);
                }
                vh.setText(R.id.tv_con, isn.type.getName());
                vh.getItemView().setOnClickListener(vv -> selectHeader(isn, vv));
            }
        });
    }

    /**
     * Order matters here: the layout manager, then the default types if none were set, the header
     * models, the adapter, and the panel for selectedType. The scroll runs 240 ms later, after the
     * list has had time to lay out the children that scrollToPosition reads.
     */
    private void setupStyleList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.styleList.setLayoutManager(linearLayoutManager);
        initStyleTypes();
        refreshHeaderModels();
        setupHeaderAdapter();
        refreshHeaderAdapter();
        switchStyle(selectedType);
        MainHandler.getInstance().postOnMainDelayed(this::scrollToSelectedHeader, 240);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_select_style_set;
    }

    /**
     * If the target is among the attached children, the list scrolls by that child's left offset,
     * which brings it to the start. Otherwise it uses smoothScrollToPosition. For example, with
     * first visible 2 and target 4, child index 2 is read; if its left edge is at 300 px, the list
     * scrolls by 300.
     */
    public void scrollToPosition(RecyclerView mRecyclerView, int position) {
        // 第一个可见位置
        int firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0));
        // 最后一个可见位置
        int lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1));
        if (position >= firstItem && position <= lastItem) {
            // 跳转位置在firstItem 之后，lastItem 之间（显示在当前屏幕），smoothScrollBy来滑动到指定位置
            int left = mRecyclerView.getChildAt(position - firstItem).getLeft();
            mRecyclerView.smoothScrollBy(left, 0);
        } else {
            // 不在当前屏幕时使用smoothScrollToPosition
            mRecyclerView.smoothScrollToPosition(position);
        }
    }

    public void setContainerHeight(int newHeight) {
        // Does nothing until the content view exists.
        if (this.contentView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.contentView.getLayoutParams();
            layoutParams.height = newHeight;
            this.contentView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only stores the type; nothing visible changes until switchStyle runs. bindWithType
     * overwrites this value with its own argument.
     */
    public void setSelectedType(VEditorStyleSetHeaderModel.TextStyleType type) {
        this.selectedType = type;
    }

    public void setPreview(boolean isNeedPreview) {
        this.isPreview = isNeedPreview;
    }

    /**
     * Stores the given layout as parentLayout; contentView is left as it is.
     */
    public void setContentView(RelativeLayout layout) {
        this.parentLayout = layout;
    }

    public void setOkVisible(boolean isOkVisible) {
        updateOkVisibility(isOkVisible);
    }

    /**
     * A null or empty argument is ignored and the current list is kept. Otherwise the types
     * replace the list's contents in the given order. The headers are only rebuilt the next time
     * setupStyleList runs.
     */
    public void setStyleTypes(VEditorStyleSetHeaderModel.TextStyleType... types) {
        if (types == null || types.length <= 0)
            return;
        styleTypes.clear();
        for (VEditorStyleSetHeaderModel.TextStyleType type : types) {
            styleTypes.add(type);
        }
    }

    /**
     * Keeps the caller's list object itself and rebuilds the headers right away. It requires
     * headerAdapter, so it must be called after bindWithType.
     */
    public void replaceStyleTypes(List<VEditorStyleSetHeaderModel.TextStyleType> newStyleTypes) {
        this.styleTypes = newStyleTypes;
        refreshHeaderModels();
        headerAdapter.setData(headers);
    }

    /**
     * Unregisters each sub-handler after this handler's own listeners, then empties the tracking
     * list.
     */
    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        for (TimelineEditHandler<?> handler : subHandlers)
            if (handler != null)
                handler.unregisterBusListeners();
        subHandlers.clear();
    }

    /**
     * Releases every sub-handler that has been created. The instances stay in their fields and are
     * bound again on the next switch to their tab.
     */
    public void pauseSubHandlers() {
        for (TimelineEditHandler<?> handler : subHandlers)
            if (handler != null)
                handler.release();
    }

    public VEditorStyleSetHeaderModel.TextStyleType getSelectedType() {
        return selectedType;
    }

    /**
     * Sets the flag so that later switches to Sort refresh too, and refreshes right away if the
     * sort panel already exists.
     */
    public void markSortChanged() {
        this.sortPending = true;
        if (this.sortHandler != null)
            this.sortHandler.refresh();
    }

    /**
     * Runs the base showEditView first, because the views below are looked up in contentView. It
     * then stores the type, wires the OK button and the panel, and builds the header list, which
     * opens the panel for that type.
     */
    public void bindWithType(SelectedAsset item, VEditorStyleSetHeaderModel.TextStyleType type) {
        super.showEditView(item);
        this.selectedType = type;
        this.panelContainer = contentView.findViewById(R.id.rl_all_view);
        this.styleList = (RecyclerView) contentView.findViewById(R.id.recycleView);
        okButton = contentView.findViewById(R.id.iv_ok);
        functionLayout = contentView.findViewById(R.id.ll_function);
        okButton.setOnClickListener(v -> onOkClick(v));
        panelContainer.setOnClickListener(v -> ignoreClick(v));
        setupStyleList();
    }

    /**
     * getEditText is used to hide the keyboard and drop focus when a header is tapped;
     * finishEditing is called when OK is pressed.
     */
    public interface TextStyleListener extends EditorListener {
        EditText getEditText();

        void finishEditing();
    }
}
