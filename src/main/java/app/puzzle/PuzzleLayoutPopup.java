/*
 * Shows a popup with a four-column grid of preset puzzle layouts from PuzzleLayouts and an
 * optional row/column entry panel, and reports the chosen layout as a Rect[][] to an
 * OnPuzzleSelectedListener. findViews must run before bindListeners, because bindListeners wires
 * up the RecyclerView, the confirm button and the panel toggle that findViews looks up. Tapping a
 * grid item only records selectedIndex and recolors the items. Nothing reaches the listener until
 * the confirm button is pressed, and the popup is dismissed at that point whatever happens next.
 */
package app.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.ViewUtils;
import app.popup.BasePopup;
import puzzle.PuzzleLayouts;
import toast.ToastUtils;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.edit.puzzle.PuzzleTempView;
import com.aldatro.video.ui.template.model.Rect;

import java.util.List;

import log.Logger;

public class PuzzleLayoutPopup extends BasePopup {

    private OnPuzzleSelectedListener listener;
    private RecyclerView recyclerView;
    private TextView sureView;
    private RecyclerAdapter<Rect[][]> adapter;
    private List<Rect[][]> rectList;
    /**
     * -1 means no preset is selected; any other value is an index into rectList.
     */
    private int selectedIndex = -1;
    private View defineView, defineInputView;
    private EditText rowInput, colInput;
    /**
     * Tracks whether the custom row/column panel is shown; toggleDefineInput flips it on each tap.
     */
    private boolean inputVisible = false;

    public PuzzleLayoutPopup(Context context, OnPuzzleSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Filled row and column fields take priority over a selected preset. If both fields are
     * non-empty, the typed grid is requested from PuzzleLayouts, and the preset is used only when
     * either field is blank. For example, row 2 and col 3 yield getLayout(2, 3) even while a
     * preset is highlighted.
     */
    private void onSureClicked(View view) {
        dismiss();
        try {
            if (listener != null) {
                Rect[][] rects = null;
                if (selectedIndex != -1) {
                    rects = rectList.get(selectedIndex);
                }
                String rowStr = rowInput.getText().toString();
                String colStr = colInput.getText().toString();
                // If a field is blank and no preset is selected, the popup just closes without
                // notifying the listener.
                if (TextUtils.isEmpty(rowStr) || TextUtils.isEmpty(colStr)) {
                    if (rects != null) {
                        listener.onPuzzleSelected(rects);
                    }
                    return;
                }
                // Non-numeric text makes parseInt throw, and the catch below only logs it, so the
                // listener receives nothing.
                int row = Integer.parseInt(rowStr);
                int col = Integer.parseInt(colStr);
                // Each dimension must be from 1 to 5 inclusive; any other value shows a toast
                // instead of notifying the listener.
                if (row > 0 && col > 0 && row <= 5 && col <= 5) {
                    listener.onPuzzleSelected(PuzzleLayouts.getInstance().getLayout(row, col));
                } else {
                    ToastUtils.show("请输入大于0小于等于9的数字");
                }
            }
        } catch (Exception ex) {
            Logger.logException(tag, ex);
        }
    }

    private void toggleDefineInput(View v) {
        inputVisible = !inputVisible;
        defineInputView.setVisibility(inputVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_video_puzzle;
    }

    @Override
    protected void onViewReady() {
    }

    @Override
    protected void bindListeners() {
        // Four items per row, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // rectList is shared with onSureClicked, which indexes it by selectedIndex, so the adapter
        // positions and the selection refer to the same list.
        rectList = PuzzleLayouts.getInstance().getTemplates();
        adapter = new RecyclerAdapter<Rect[][]>(context, rectList, new int[]{R.layout.layout_video_puzzle_window}) {

            // Tapping the selected item clears the selection
            private void onItemClicked(ViewHolder holder, View v) {
                if (selectedIndex == holder.getHolderPosition()) {
                    selectedIndex = -1;
                } else {
                    selectedIndex = holder.getHolderPosition();
                }
                // A full refresh rebinds every item, so convert repaints both the previously
                // selected item and the newly selected one.
                notifyDataSetChanged();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, Rect[][] list) {
                PuzzleTempView puzzleTempView = (PuzzleTempView) holder.getView(R.id.puzzleTempView);
                puzzleTempView.setRects(list);
                // Only the selected position is drawn in the primary color; every other item is
                // black.
                puzzleTempView.setColor(selectedIndex == holder.getHolderPosition() ? context.getResources().getColor(R.color.primaryColor) : Color.BLACK);
                puzzleTempView.setOnClickListener(v -> onItemClicked(holder, v));
            }
        };
        recyclerView.setAdapter(adapter);
        sureView.setOnClickListener(this::onSureClicked);
        defineView.setOnClickListener(this::toggleDefineInput);
    }

    @Override
    protected void findViews(View view) {
        recyclerView = view.findViewById(R.id.rv_temps);
        sureView = view.findViewById(R.id.tv_sure);
        defineView = view.findViewById(R.id.ll_define);
        defineInputView = view.findViewById(R.id.ll_define_input);
        rowInput = view.findViewById(R.id.et_row);
        colInput = view.findViewById(R.id.et_col);
        ViewUtils.addClickEffect(sureView);
        ViewUtils.addClickEffect(defineView);
    }

    public interface OnPuzzleSelectedListener {
        void onPuzzleSelected(Rect[][] rects);
    }
}
