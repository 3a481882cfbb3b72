/*
 * Shows a text entity as a grid of per-character tokens and lets the user mark a contiguous run of
 * them for emphasis. showEditView clears the selection, splits the entity text into tokens and
 * builds the grid. Each tap goes through toggleToken, which tracks a start and an end token and
 * recolors the grid. The finish button turns the selection into one token and hands it to the edit
 * callback's model through SelectionListener.addToken, then calls release(). The adapter is built
 * in setupGrid, so showEditView must have run before any tap.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.Range;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.List;

import com.aldatro.video.utils.ScreenUtils;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

public class EmphasizeSelectionHandler<T extends EmphasizeSelectionHandler.SelectionListener> extends BaseTimelineItemHandler<T> {

    /**
     * Selection bounds: startToken alone marks a one-token selection, and endToken is set only
     * while startToken is.
     */
    private VideoTextEntity entity;
    private VideoTextEntity.StringToken startToken;
    private VideoTextEntity.StringToken endToken;

    private RecyclerAdapter<VideoTextEntity.StringToken> adapter;
    private TextView finishButton;
    private RecyclerView recyclerView;
    private final int selectedColor;
    private final int normalColor;
    private List<VideoTextEntity.StringToken> tokens = new ArrayList<>();

    public EmphasizeSelectionHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(editorContext, parentLayout, presenter);
        normalColor = ContextCompat.getColor(editorContext.getContext(), R.color.color_333333);
        selectedColor = ContextCompat.getColor(editorContext.getContext(), R.color.primaryColor);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.emphasize_text_selection_layout;
    }

    private void initViews() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_texts_info);
        finishButton = (TextView) contentView.findViewById(R.id.tv_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With both bounds set, the emitted token spans from the start token's start to
                // the end token's end. For example, tokens at [2,3) and [5,6) give range [2,6) and
                // substring(2,6). With only a start, that token is passed as is, and with neither,
                // null is passed.
                if (editCallback != null) {
                    VideoTextEntity.StringToken result = startToken;
                    if (startToken != null && endToken != null) {
                        Range<Integer> emphasizeRange = new Range<>(startToken.start, endToken.end);
                        String emphasizeText = entity.getText().substring(startToken.start, endToken.end);
                        result = new VideoTextEntity.StringToken(emphasizeText, emphasizeRange);
                    }
                    editCallback.getModel().addToken(result);
                }
                // The panel is released whether or not a callback exists.
                release();
            }
        });
    }

    /**
     * Tapping cycles the selection. The first tap sets the start, and tapping the start promotes
     * the end to start. Tapping the end clears it, a token earlier than the start becomes both
     * start and end, and any other token becomes the end.
     */
    private void toggleToken(VideoTextEntity.StringToken token) {
        if (startToken == null) {
            startToken = token;
        } else if (startToken == token) {
            startToken = endToken;
            endToken = null;
        } else if (endToken == token) {
            endToken = null;
        } else if (startToken.getRange().getLower() > token.getRange().getLower()) {
            startToken = token;
            endToken = token;
        } else {
            endToken = token;
        }
        // With two bounds, every token whose start offset lies between the two start offsets
        // inclusive is highlighted, so the whole run between them lights up; otherwise only the
        // start token is.
        if (startToken != null && endToken != null) {
            for (VideoTextEntity.StringToken item : tokens) {
                if (startToken.start <= item.start && endToken.start >= item.start) {
                    item.isSelected = true;
                } else {
                    item.isSelected = false;
                }
            }
        } else {
            for (VideoTextEntity.StringToken item : tokens) {
                item.isSelected = item == startToken;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Column count fits 30dp cells with 8dp gaps into the screen width less 15dp padding per side.
     * At 3px per dp, 1080px gives 990 available and floor((990+24)/(24+90)) = 8 columns. That
     * leaves 990 − 8·90 = 270px, passed as 270/7 = 38px vertical spacing.
     */
    private void setupGrid() {
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        int screenHeight = recyclerView.getMeasuredHeight();
        int padding = ScreenUtils.dpToPx(getActivity(), 15.0);
        int gridSpacing = ScreenUtils.dpToPx(getActivity(), 8.0);
        int availableWidth = screenWidth - padding * 2;
        int textSize = ScreenUtils.dpToPx(getActivity(), 30.0);
        int itemSpacing = availableWidth + gridSpacing;
        int spanCount = (int) Math.floor((float) itemSpacing / (gridSpacing + textSize));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        float leftover = availableWidth - spanCount * textSize;
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) (leftover / (spanCount - 1)), screenHeight, availableWidth, textSize, textSize, spanCount));
        // The adapter wraps the tokens list that showEditView has just assigned, so the text must
        // be split before setupGrid runs.
        adapter = new RecyclerAdapter<VideoTextEntity.StringToken>(
                getActivity(),
                tokens,
                new int[]{R.layout.item_emphasize_text_selection_layout}
        ) {
            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            @Override
            protected void convert(ViewHolder holder, VideoTextEntity.StringToken item) {
                TextView textView = (TextView) holder.getView(R.id.tv_text);
                textView.setText(item.text.replace("/n", ""));
                CardView cornerContainer = (CardView) holder.getView(R.id.cl_cornerView);
                cornerContainer.setCardBackgroundColor(item.isSelected ? selectedColor : normalColor);
                cornerContainer.setOnClickListener(v -> onItemClicked(item, v));
            }

            // The flip here is overwritten, since toggleToken recomputes isSelected for every
            // token in the list.
            private void onItemClicked(VideoTextEntity.StringToken item, View view) {
                item.isSelected = !item.isSelected;
                toggleToken(item);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Splits by code point so a surrogate pair stays one token; a character outside the Basic
     * Multilingual Plane at index 4 gets range [4,6). Trimmed whitespace yields no token, but its
     * index still advances.
     */
    private List<VideoTextEntity.StringToken> splitIntoTokens(String text) {
        List<VideoTextEntity.StringToken> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        char[] characters = text.toCharArray();
        for (int index = 0; index < characters.length; index += Character.charCount(Character.codePointAt(characters, index))) {
            String character = new String(characters, index, Character.charCount(Character.codePointAt(characters, index))).trim();
            if (character.isEmpty()) {
                continue;
            }
            result.add(new VideoTextEntity.StringToken(
                    character,
                    new Range<>(index, character.length() + index)
            ));
        }
        return result;
    }

    /**
     * Views are bound before the entity check, and the selection is cleared on each call. With no
     * entity, the grid and adapter stay unset and finish passes a null token.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        initViews();
        entity = selectedAsset.entity;
        startToken = null;
        endToken = null;
        if (entity == null) {
            return;
        }
        tokens = splitIntoTokens(entity.getText());
        setupGrid();
    }

    /**
     * Receiver of the finished selection; the token may be null when nothing was selected.
     */
    public interface SelectionListener extends EditorListener {
        void addToken(VideoTextEntity.StringToken token);
    }

    /**
     * Gives each cell half the vertical spacing above and below, with no top on the first row and
     * no bottom on the last. It also adds a left offset that grows with the column.
     */
    static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int verticalSpacing;
        private int spanCount;
        private int availableWidth;
        private int itemWidth;
        private int itemHeight;
        private int containerHeight;

        public GridSpacingDecoration(int verticalSpacing, int containerHeight, int availableWidth, int itemWidth, int itemHeight, int spanCount) {
            this.verticalSpacing = verticalSpacing;
            this.spanCount = spanCount;
            this.availableWidth = availableWidth;
            this.containerHeight = containerHeight;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
            outRect.top = verticalSpacing / 2;
            outRect.bottom = verticalSpacing / 2;
            // 左间距不均匀（每列不同）
            double leftover = availableWidth - itemHeight * spanCount;
            // Column c gets c/((n−1)·n) of the leftover width. With 990px available and 8 columns
            // of 90px, the leftover is 270, so column 3 gets 270/56·3 = 14px.
            outRect.left = (int) (leftover / ((spanCount - 1) * spanCount) * (position % spanCount));

            if (position < spanCount) {
                outRect.top = 0;
            }
            // The last row starts at ceil(count/n)·n − n; with 10 items and 8 columns that is 8,
            // so positions 8 and 9 get no bottom offset.
            if (position >= Math.ceil((double) itemCount / spanCount) * spanCount - spanCount) {
                outRect.bottom = 0;
            }
        }
    }

}
