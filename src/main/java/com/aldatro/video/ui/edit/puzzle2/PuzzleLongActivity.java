/*
 * Hosts a long-image editor that stacks chosen pictures either vertically (orientation 1) or
 * horizontally (orientation 0) in one of two PuzzleLongView instances. onCreate turns the static
 * pendingPaths into PuzzleLongEntity items held in one entities list, which is shared by both
 * views and the drag-to-reorder list. Selecting a picture in either view swaps the function radio
 * group for a per-picture menu whose actions change currentEntity and then call updatePuzzle.
 * Cropping returns through onActivityResult, and export composes the active view's bitmap on a
 * background thread and saves it.
 */
package com.aldatro.video.ui.edit.puzzle2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.CropUtils;
import app.editor2.ViewUtils;
import app.file.FileUtil;
import app.ui.tools.SeekBarListenerAdapter;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.PuzzleLongEntity;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.puzzle2.view.PuzzleLongView;
import com.aldatro.video.utils.ScreenUtils;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import picker.CropConfig;
import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;
import util.StatusBarUtils;

/**
* 长图 activity
*/
@Route(path = "/ui/func/PuzzleLongActivity")
public class PuzzleLongActivity extends JFTBaseActivity implements PuzzleLongView.SelectionCallback {
    /**
     * Must be filled before the activity is created, because onCreate reads it without a null
     * check; onDestroy empties it.
     */
    public static ArrayList<String> pendingPaths;
    @BindView(R.id.rv_imgs) RecyclerView rvImgs;
    @BindView(R.id.puzzleLongView) PuzzleLongView puzzleLongView;
    @BindView(R.id.puzzleLongViewH) PuzzleLongView puzzleLongViewH;
    @BindView(R.id.fl_v) ViewGroup flV;
    @BindView(R.id.fl_h) ViewGroup flH;
    @BindView(R.id.bubbleSeekBar) IndicatorSeekBar bubbleSeekBar;
    @BindView(R.id.rg_function) RadioGroup rgFunction;
    @BindView(R.id.ll_swip) ViewGroup llSwip;
    @BindView(R.id.ll_offset) ViewGroup llOffset;
    @BindView(R.id.ll_switch) ViewGroup llSwitch;
    @BindView(R.id.st_switch) Switch stSwitch;
    @BindView(R.id.menuView) RecyclerView menuView;
    @BindView(R.id.btn_next) TextView nextButton;
    @BindView(R.id.iv_close) ImageView ivClose;
    private int orientation = 1; // 1 ： 垂直，0：水平
    /**
     * The order adapter is built on this list, so swaps made during a drag reorder the same list
     * the views are later given.
     */
    private List<PuzzleLongEntity> entities = new ArrayList<>();
    /**
     * Set and cleared by the views' selection callbacks; every menu action and the crop result act
     * on it and do nothing while it is null.
     */
    private PuzzleLongEntity currentEntity;
    private RecyclerAdapter<PuzzleLongEntity> orderAdapter;

    /**
     * Builds the horizontal thumbnail strip; items can be reordered by long-press drag through
     * SimpleItemTouchHelperCallback and cannot be swiped away.
     */
    private void setupOrderList(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        SimpleItemTouchHelperCallback simpleItemTouchHelperCallback =  new SimpleItemTouchHelperCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        orderAdapter = new RecyclerAdapter<PuzzleLongEntity>(this, entities, new int[]{R.layout.layout_puzzle_order_item}) {
            @Override
            protected void convert(ViewHolder holder, PuzzleLongEntity txt) {
                ImageView ivMosaic = (ImageView) holder.getView(R.id.iv_preview);
                loadImage(ivMosaic, txt.filePath);
            }

        };
        recyclerView.setAdapter(orderAdapter);
    }

    /**
     * Tracks where a drag began and where it currently is, so that the puzzle views are rebuilt
     * only when a drop changes the order.
     */
    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        // 开始移动时候的位置
        private int dragStartPosition = -1;
        // 拖动停止时候的位置
        private int dragCurrentPosition = -1;

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The scale is reset only when the RecyclerView is not in a layout pass.
            if (!recyclerView.isComputingLayout()) {
                // 将scale状态还原
                viewHolder.itemView.setScaleX(1F);
                viewHolder.itemView.setScaleY(1F);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Records the position at drag start; drags are allowed in all four directions and
            // swipe flags are zero.
            dragCurrentPosition = viewHolder.getAdapterPosition();
            int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Each step swaps only the two positions involved, so a long drag is a chain of
            // neighbour swaps: dragging item A from 0 to 2 swaps 0 and 1, then 1 and 2, leaving A
            // at 2.
            dragCurrentPosition = target.getAdapterPosition();
            try {
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                if (fromPos < entities.size() && toPos < entities.size()) {
                    Collections.swap(entities, fromPos, toPos);
                    orderAdapter.notifyItemMoved(fromPos, toPos);
                    viewHolder.itemView.setScaleX(1F);
                    viewHolder.itemView.setScaleY(1F);
                }
            } catch (Exception e) {
                Logger.logException(tag, e);
            }
            // Returns true even when the bounds check skipped the swap.
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            try {
                // Dragging enlarges the item to 1.2x and records its starting position.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder.itemView.setScaleX(1.2F);
                    viewHolder.itemView.setScaleY(1.2F);
                    KeyboardUtils.hideKeyboard(PuzzleLongActivity.this);
                    // 记录当前拖动的位置
                    dragStartPosition = viewHolder.getAdapterPosition();
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // On drop, the views are rebuilt only if the last onMove target differs from
                    // the start; an item dropped where it began (start 1, current 1) triggers no
                    // rebuild.
                    if (dragCurrentPosition != dragStartPosition && orderAdapter != null) {
                        orderAdapter.setData(entities);
                        updatePuzzle(true);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Order", e.getMessage());
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    @Override
    public void initLoading() {
        super.initLoading();
        hideTitleBar(true);
        StatusBarUtils.setLightMode(false, this);
    }

    /**
     * The menu items come from VevEditBean for this screen; a click runs onViewClick and then
     * onMenuAction with the item's type, and any exception from the action is logged.
     */
    public void setupMenu(RecyclerView mRecyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        RecyclerAdapter adapter = new RecyclerAdapter<VevEditorBean>(this, VevEditBean.getInstance().getSelectedPuzzleLongImg(this), new int[]{R.layout.item_action}) {

            private void onMenuItemClick(VevEditorBean bean, View v) {
                onViewClick(v);
                try {
                    onMenuAction(bean.getType());
                } catch (Exception e) {
                    Logger.logError("PuzzleLongActivity", e.getMessage());
                }
            }

            @Override
            protected void convert(ViewHolder holder, VevEditorBean txt) {
                holder.setText(R.id.tv_action, txt.getName());
                KeyboardUtils.tintImage(PuzzleLongActivity.this, (ImageView) holder.getView(R.id.iv_action_icon), txt.getResId(), R.color.white);
                holder.setImageResource(R.id.iv_action_icon, txt.getResId());
                holder.getItemView().setOnClickListener(v -> {
                    onMenuItemClick(txt, v);
                });
                ViewUtils.addClickEffect(holder.getItemView());
            }

        };
        mRecyclerView.setAdapter(adapter);
    }

    private static void configureSelector(CropConfig config) {
        config.setCropEnabled(true);
    }

    @Override
    public void onEntityUnselected(PuzzleLongEntity entity) {
        currentEntity = null;
        menuView.setVisibility(View.GONE);
        rgFunction.setVisibility(View.VISIBLE);
        if (rgFunction.getCheckedRadioButtonId() == R.id.rb_word) {
            llOffset.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10091 is the request code passed to CropUtils.startCrop in onMenuAction; the loading
        // state is dismissed whatever the result.
        if (requestCode == 10091) {
            dismissLoadingDelayed();
            if (data != null && resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("crop_filePath");
                if (!TextUtils.isEmpty(filePath)) {
                    if (currentEntity != null && FileUtil.fileExists(filePath)) {
                        // The crop is applied only if an entity is still selected and the output
                        // file exists; the vertical view evicts that entity's cached bitmap before
                        // cropPath is set and the views are reset.
                        puzzleLongView.evictBitmap(currentEntity);
                        currentEntity.cropPath = filePath;
                        updatePuzzle(true);
                    }
                }
            }
        }
    }

    @Override
    public void onEntitySelected(PuzzleLongEntity entity) {
        currentEntity = entity;
        menuView.setVisibility(View.VISIBLE);
        rgFunction.setVisibility(View.GONE);
        llOffset.setVisibility(View.GONE);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_long);
        ButterKnife.bind(this);
        ivClose.setOnClickListener(this::onCloseClick);
        // Entities are rebuilt from pendingPaths in order, each with only filePath set.
        entities.clear();
        if (!pendingPaths.isEmpty()) {
            for (String path : pendingPaths) {
                PuzzleLongEntity entity = new PuzzleLongEntity();
                entity.filePath = path;
                entities.add(entity);
            }
        }
        // Only the vertical view gets the entities here; the horizontal view receives them when
        // that orientation is chosen.
        puzzleLongView.setEntities(entities, orientation);
        puzzleLongView.setCallback(this);
        puzzleLongViewH.setCallback(this);
        rgFunction.setOnCheckedChangeListener(this::onFunctionChanged);
        stSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        // The seek bar starts from the vertical view's offset and, while dragged, drives whichever
        // view matches the current orientation.
        bubbleSeekBar.setProgress(puzzleLongView.getOffsetPercent());
        bubbleSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (orientation == 1) {
                    puzzleLongView.setOffsetPercent(seekParams.progressFloat);
                } else {
                    puzzleLongViewH.setOffsetPercent(seekParams.progressFloat);
                }
            }
        });
        setupMenu(menuView);
        setupOrderList(rvImgs);
        ViewUtils.addClickEffect(nextButton);
        nextButton.setOnClickListener(this::onExportClick);
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onFunctionChanged(RadioGroup group, int checkedId) {
        // rb_order shows the swap strip; rb_word shows the offset and switch panels; rb_h and rb_v
        // switch orientation and reset the matching view.
        llSwip.setVisibility(checkedId == R.id.rb_order ? View.VISIBLE : View.GONE);
        llOffset.setVisibility(checkedId == R.id.rb_word ? View.VISIBLE : View.GONE);
        llSwitch.setVisibility(checkedId == R.id.rb_word ? View.VISIBLE : View.GONE);
        if (checkedId == R.id.rb_h) {
            flH.setVisibility(View.VISIBLE);
            flV.setVisibility(View.GONE);
            orientation = 0;
            puzzleLongViewH.setEntities(entities, orientation);
            puzzleLongView.postInvalidate();
        } else if (checkedId == R.id.rb_v) {
            flH.setVisibility(View.GONE);
            flV.setVisibility(View.VISIBLE);
            orientation = 1;
            puzzleLongView.setEntities(entities, orientation);
            puzzleLongView.postInvalidate();
        } else if (checkedId == R.id.rb_word) {
            if (orientation == 1) {
                bubbleSeekBar.setProgress(puzzleLongView.getOffsetPercent());
            } else {
                bubbleSeekBar.setProgress(puzzleLongViewH.getOffsetPercent());
            }
            stSwitch.setChecked(orientation == 0);
        }
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // The isPressed check lets only a user toggle switch orientation; checked means
        // horizontal, and the newly shown view is reset.
        if (!buttonView.isPressed()) return;
        if (isChecked) {
            flH.setVisibility(View.VISIBLE);
            flV.setVisibility(View.GONE);
            orientation = 0;
        } else {
            flH.setVisibility(View.GONE);
            flV.setVisibility(View.VISIBLE);
            orientation = 1;
        }
        updatePuzzle(true);
        puzzleLongView.requestLayout();
    }

    /**
     * Runs on a background thread, and the file name is a hash of the current millis. If
     * composeBitmap returns null, this posts dismissLoadingDelayed and returns without saving.
     */
    private void exportImage() {
        String path = "" + System.currentTimeMillis();
        path = HashUtils.hash(path);
        String fileName = path + "_result.jpg";
        // Output goes to the imgs folder under the temp download dir, the same folder the crop
        // action writes to.
        String dirPath = FileUtil.getTmpDownloadDir() + "imgs/";
        Bitmap bitmap;
        if (orientation == 1) {
            bitmap = puzzleLongView.composeBitmap();
        } else {
            bitmap = puzzleLongViewH.composeBitmap();
        }
        if (bitmap == null) {
            MainHandler.getInstance().postOnMain(this::dismissLoadingDelayed);
            return;
        }
        // The bitmap is written to disk first, then the saved file's joined path is passed to
        // MediaSaver, and the loading state is dismissed on the main thread.
        ScreenUtils.saveBitmap(this, bitmap, dirPath, fileName);
        MediaSaver.savePicture(FileUtil.joinPaths(dirPath, fileName), this);
        MainHandler.getInstance().postOnMain(this::dismissLoadingDelayed);
    }

    private void onExportClick(View view) {
        // The loading state is posted from the click before composing and saving are moved off the
        // main thread.
        postLoadingState(TimelineEditHandler.LoadingType.EXPORT_IMG);
        MainHandler.getInstance().runInBackground(this::exportImage);
    }

    private void onMenuAction(int type) {
        // Does nothing without a selected entity; unknown types fall to the default branch.
        if (currentEntity == null) return;
        switch (type) {
            case 6: {
                // Type 6 removes the selected entity, but a toast is shown instead while one or no
                // pictures remain; the order strip is refreshed after the views.
                if (entities.size() <= 1) {
                    showToast("至少保留一张");
                } else {
                    entities.remove(currentEntity);
                    updatePuzzle(true);
                    if (orderAdapter != null) {
                        orderAdapter.setData(entities);
                    }
                }
            }
            break;
            case 29: {
                // Types 29 and 30 toggle a flip flag and pass false, so the view is redrawn
                // without being given the list again.
                currentEntity.flipY = !currentEntity.flipY;
                updatePuzzle(false);
            }
            break;
            case 30: {
                currentEntity.flipX = !currentEntity.flipX;
                updatePuzzle(false);
            }
            break;
            case 74: {
                ScreenUtils.openPickerWithConfigPermission(this, 1, true, PuzzleLongActivity::configureSelector, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> list) {
                        // Type 74 replaces the picture with the first one picked and clears
                        // cropPath, so the new file is used uncropped.
                        if (list != null && list.size() > 0) {
                            String path = list.get(0).getLocalPath();
                            currentEntity.filePath = path;
                            currentEntity.cropPath = "";
                            updatePuzzle(true);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
            break;
            case 88: {
                // Type 88 names the crop output from a hash of the source path, so cropping the
                // same source again targets the same file; the result arrives in onActivityResult.
                String dirPath  = FileUtil.getTmpDownloadDir() + "imgs/";
                String path = HashUtils.hash(currentEntity.filePath);
                String fileName = path + "_crop.jpg";
                String croppedPath = dirPath + fileName;
                CropUtils.Companion.startCrop(this, currentEntity.filePath, croppedPath, 10091);
                postLoadingState(TimelineEditHandler.LoadingType.NONE);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Acts only on the view for the current orientation; reset re-sends the entity list, which the
     * list, path and crop changes need, and then a redraw is posted.
     */
    private void updatePuzzle(boolean reset) {
        if (orientation == 1) {
            if (reset) {
                puzzleLongView.setEntities(entities, orientation);
            }
            puzzleLongView.postInvalidate();
        } else {
            if (reset) {
                puzzleLongViewH.setEntities(entities, orientation);
            }
            puzzleLongViewH.postInvalidate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared static list so the next launch starts from whatever paths are set
        // then.
        if (pendingPaths != null) {
            pendingPaths.clear();
        }
    }
}
