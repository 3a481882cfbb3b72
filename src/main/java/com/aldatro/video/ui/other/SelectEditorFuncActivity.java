/*
 * Screen for ordering, hiding and restoring editor tools. allFuncs holds every tool loaded from
 * VevEditBean, and funcs is the list the adapter shows: the visible tools normally, or the hidden
 * tools in edit mode. Rows can be dragged to reorder them, and positions are renumbered when a
 * drag ends. A row's toggle hides a tool, and the right title-bar text opens edit mode so that
 * hidden tools can be restored. Back leaves edit mode, or saves all tools, posts
 * RefreshEditorRVEvent and finishes.
 */
package com.aldatro.video.ui.other;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.RefreshEditorRVEvent;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import log.Logger;

import util.StatusBarUtils;

@Route(path = "/ui/other/SelectEditorFuncActivity")
public class SelectEditorFuncActivity extends JFTBaseActivity{
    @BindView(R.id.rv_funcs)
    RecyclerView rvFuncs;
    private RecyclerAdapter<VevEditorBean> adapter;
    /**
     * It is cleared and refilled in place on each mode switch rather than replaced.
     */
    private List<VevEditorBean> funcs = new ArrayList<>();
    private List<VevEditorBean> allFuncs = new ArrayList<>();// 包括所有的
    /**
     * True while the list shows hidden tools that can be restored.
     */
    private boolean editMode;//编辑模式

    @Override
    public void initLoading() {
        super.initLoading();
        // This must run first, because it creates the adapter that refreshVisibleList passes data
        // to.
        initRecycler();
        allFuncs = VevEditBean.getInstance().getEditorDefaultToolsCells(this);
        refreshVisibleList();
        ItemTouchHelper.Callback callback = new DragSortCallback();
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(rvFuncs);
    }

    /**
     * Leaves edit mode, sorts all tools by position ascending and shows only those marked shown.
     */
    private void refreshVisibleList() {
        editMode = false;
        funcs.clear();
        Collections.sort(allFuncs,(o1, o2)->(o1.getPosition()<o2.getPosition()?-1:1));
        // This flag turns false as soon as any tool is hidden, which makes updateMoreButton show
        // the right text.
        boolean hasMore = true;
        for(VevEditorBean item:allFuncs){
           if(item.isShow()){
               funcs.add(item);
           }else {
               hasMore = false;
           }
        }
        updateMoreButton(hasMore);
        adapter.setData(funcs);
    }

    /**
     * Counts the selected beans in allFuncs; the click listener uses it to number a restored tool.
     */
    private int countSelected(){
        int ret = 0;
        for(VevEditorBean bean:allFuncs){
            if(bean.isSelected()){
                ret++;
            }
        }
        return  ret;
    }

    /**
     * True hides the right title text. False shows it and wires it to open the list of hidden
     * tools.
     */
    private void updateMoreButton(boolean hasMore) {
        if(hasMore){
            hideRightText();
        }else{
            showRightText("更多").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHiddenFuncs();
                }
            });
        }
    }

    /**
     * A tool is now hidden, so the right text is shown. The tool leaves the visible list, and the
     * remaining tools are numbered 1..n.
     */
    private void hideFunc(VevEditorBean bean) {
        updateMoreButton(false);
        bean.setShow(false);
        funcs.remove(bean);
        renumberPositions();
    }

    /**
     * Enters edit mode and lists every tool not marked shown. The right text is hidden because
     * this list is already open.
     */
    private void showHiddenFuncs() {
        editMode = true;
        funcs.clear();
        for(VevEditorBean item:allFuncs){
            if(!item.isShow()){
                funcs.add(item);
            }
        }
        adapter.setData(funcs);
        updateMoreButton(true);
    }

    private void initRecycler(){
        rvFuncs.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed both as the owner that the listeners call back and as the
        // context.
        rvFuncs.setAdapter(adapter = new EditorFuncAdapter(this,this,R.layout.editor_func_cell_layout));
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_editor_func_name));
    }

    @Override
    public void backPressed(View view) {
        handleBack();
    }

    /**
     * The title-bar back and the system back both come here. In edit mode it only goes back to the
     * visible list without saving. Otherwise it saves and closes.
     */
    private void handleBack() {
        if(editMode){
            refreshVisibleList();
        }else{
            saveEditorCells();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Caches the whole allFuncs list, hidden tools and positions included, then posts an event so
     * other screens can refresh their editor lists.
     */
    private void saveEditorCells(){
        VevEditBean.getInstance().cacheAllEditorCell(allFuncs);
        EventBus.getDefault().post(new RefreshEditorRVEvent());
    }

    /**
     * Numbers the current list 1..n in display order, so three rows after a drag get 1, 2 and 3,
     * then rebinds them.
     */
    private void renumberPositions() {

        int i = 0;
        for(VevEditorBean item:funcs){
            item.setPosition(++i);
        }
        adapter.setData(funcs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_func);
        // Binding after setContentView lets rv_funcs be found in the inflated layout.
        ButterKnife.bind(this);
    }

    // 供列表项点击回调使用
    boolean isEditMode() {
        return editMode;
    }

    List<VevEditorBean> getVisibleFuncs() {
        return funcs;
    }

    int getSelectedCount() {
        return countSelected();
    }

    void onHideRequested(VevEditorBean bean) {
        hideFunc(bean);
    }

    /**
     * Drag-to-reorder support: vertical moves for a linear list, four directions for a grid, and
     * no swipe.
     */
    private class DragSortCallback extends ItemTouchHelper.Callback{

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // The item moves through adjacent swaps, so the rows between shift by one. Moving from
            // 1 to 4 swaps (1,2), (2,3) and (3,4).
            final int fromPosition = source.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            try {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(funcs, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(funcs, i, i - 1);
                    }
                }
                // An exception is only logged; the move is still reported as done.
                adapter.notifyItemMoved(fromPosition, toPosition);
            } catch (Exception e) {
               Logger.logException(tag,e);
            }
            return true;
        }

        /**
         * Swipe flags are 0, so this is never needed.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * 是否允许长按拖拽
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlights the row while it is being dragged.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                final View view = viewHolder.itemView.findViewById(R.id.ll_item);
                if (view != null) {
                    view.setBackgroundColor(ContextCompat.getColor(SelectEditorFuncActivity.this, R.color.color_white_75));
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        /**
         * Resets the highlight and renumbers positions to match the order left after the drag.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            final View view = viewHolder.itemView.findViewById(R.id.ll_item);
            if (view != null) {
                view.setBackgroundColor(ContextCompat.getColor(SelectEditorFuncActivity.this, R.color.transparentcolor));
            }
            renumberPositions();
        }
    }

}
