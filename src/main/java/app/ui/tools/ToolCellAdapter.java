/*
 * Fills one page of a grid of tool cells from a shared list, mapping each local position to
 * position + page * pageSize in the full list. Cells are bound through a recycled view holder.
 * Each binding installs a touch listener that dims the cell while pressed, reports the click and
 * clears the new-tool badge, and a badge is added when the cell is flagged as new.
 */
package app.ui.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import badge.BadgeFactory;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.ToolCell;
import com.aldatro.video.widget.badge.BadgeView;

import java.util.List;

import log.Logger;

public class ToolCellAdapter extends BaseAdapter {
    private final String tag = ToolCellAdapter.class.getSimpleName();
    private List<ToolCell> cells;
    private LayoutInflater inflater;
    private OnToolClickListener clickListener;
    private int page;
    private int pageSize;
    public ToolCellAdapter(Context context, List<ToolCell> cells, int page, OnToolClickListener clickListener) {
        this.cells = cells;
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.page = page;
        // Three rows per page, as the fragments count their pages: with 4 columns from resources, each page holds 12 cells.
        pageSize = context.getResources().getInteger(R.integer.HomePageHeaderColumn) * 3;
    }

    /**
     * Acts as the click handler and returns true for every event, so the view never sees a normal
     * click. On release with a listener, a new tool is marked as seen in preferences under its key
     * before the click is reported, and the badge is removed from this holder. Cancel only
     * restores the alpha.
     */
    private boolean onToolTouch(ToolCell cell, ToolViewHolder holder, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1f);
                if (clickListener != null) {
                    if (cell.showNewTool) {
                        JFTBaseApplication.instance.getPrefs().putBoolean(cell.key(), true);
                    }
                    clickListener.onToolClick(v, cell);
                    if (holder.badge != null) {
                        holder.badge.unbind();
                        holder.badge = null;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }

        return true;
    }

    /**
     * Example: 30 cells with pageSize 12 give 12, 12 and 30 - 24 = 6 cells for pages 0, 1 and 2.
     */
    @Override
    public int getCount() {
        // the last page may hold fewer than pageSize cells
        return cells.size() <= (page + 1) * pageSize ? cells.size() - page * pageSize : pageSize;
    }

    @Override
    public Object getItem(int position) {
        // Positions are local to the page: with pageSize 12, position 3 on page 1 reads cell 15.
        return cells.get(position + page * pageSize);
    }

    @Override
    public long getItemId(int position) {
        // The id is the cell's index in the full list.
        return position + page * pageSize;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ToolViewHolder holder;
        // Views are inflated once and reused; the holder keeps their child views in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.main_cell_layout3, parent, false);
            holder = new ToolViewHolder();
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
            holder.contentView = (LinearLayout) view.findViewById(R.id.ll_contentView);
            view.setTag(holder);
        } else {
            holder = (ToolViewHolder) view.getTag();
        }
        try {
            int currentPostion = position + page * pageSize;
            final ToolCell cell = cells.get(currentPostion);
            holder.title.setText(cell.name);
            holder.icon.setImageResource(cell.resId);
            // Set on every bind because a recycled view may now show a different cell.
            view.setOnTouchListener((v, event) -> onToolTouch(cell, holder, v, event));
            // A recycled view may still carry the badge of the cell it showed before, so that
            // badge is removed first and recreated only for a flagged cell.
            if (holder.badge != null) {
                holder.badge.unbind();
                holder.badge = null;
            }
            if (cell.showNewTool) {
                holder.badge = BadgeFactory.create(inflater.getContext()).setStyle(1).setBadgeGravity(Gravity.END | Gravity.TOP)
                        .setSize(10, 10).bind(holder.contentView);
            }
        }catch (Exception e){
            Logger.exception(tag, e);
        }
        return view;
    }

    public interface OnToolClickListener {
        void onToolClick(View v, ToolCell cell);
    }

    /**
     * Holds a cell's views and its current badge, if any.
     */
    static class ToolViewHolder {
        public TextView title;
        public ImageView icon;
        public BadgeView badge;
        public LinearLayout contentView;
    }
}
