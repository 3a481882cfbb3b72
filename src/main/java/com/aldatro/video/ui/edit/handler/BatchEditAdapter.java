/*
 * Binds each row of the batch text list that BatchTextEditHandler owns: a start-time label, the
 * row text or a silent-duration label, and an icon. Outside batch mode the icon is a play/pause
 * indicator; in batch mode it is a checkbox. All state it reads lives on the handler: batch mode,
 * selectedIndex, selectedItem, paused and items. Row taps call back into the handler, either
 * selectItemAt or selectForPreview, or they flip the row's selection locally and ask the handler
 * to refresh the select-all control. Binding errors are caught and logged per row.
 */
package com.aldatro.video.ui.edit.handler;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;

import java.util.List;
import java.util.Locale;

import log.Logger;

class BatchEditAdapter extends RecyclerAdapter {

    /**
     * The owning handler, which supplies the shared row list, the selection and preview state, and
     * the callbacks each tap is routed to.
     */
    final BatchTextEditHandler handler;

    BatchEditAdapter(BatchTextEditHandler handler, Context context, List data, int... layoutResId) {
        super(context, data, layoutResId);
        this.handler = handler;
    }

    /**
     * Flips one row, redraws every row, then has the handler recount the selected rows so the
     * select-all icon and the finish button label stay in step.
     */
    private void toggleSelected(BatchTextEditHandler.EditItem item) {
        boolean newState = !item.selected;
        item.selected = newState;
        notifyDataSetChanged();
        handler.refreshSelectAllState();
    }

    /**
     * The base adapter hands rows over as Object; each one is an EditItem built by the handler.
     */
    @Override
    protected void bindItem(ViewHolder holder, Object object) {
        bindItem(holder, (BatchTextEditHandler.EditItem) object);
    }

    protected void bindItem(ViewHolder holder, BatchTextEditHandler.EditItem item) {
        try {
            holder.setText(R.id.tv_time, handler.formatTime(item.startTime));
            // Muted (silent placeholder) rows use the disabled colour in both modes.
            int textColor = item.muted ? R.color.ksw_md_solid_checked_disable : R.color.white;

            if (item.muted) {
                // Silent rows show their gap length with one decimal, so 2.34 s becomes 2.3 in the
                // default locale.
                holder.setText(R.id.tv_con, String.format(Locale.getDefault(), "*无声 %.1fs", item.duration));
            } else {
                holder.setText(R.id.tv_con, "" + item.text);
            }

            if (!handler.isBatchModeActive()) {
                // Outside batch mode, the row currently open in the text editor (selectedIndex) is
                // drawn grey and all other rows use their normal colour.
                holder.setTextColor(R.id.tv_con,
                        handler.selectedIndex != holder.getItemPosition()
                                ? ContextCompat.getColor(handler.getActivity(), textColor)
                                : ContextCompat.getColor(handler.getActivity(), R.color.color_a5a5a5));

                // The pause icon shows only on the row whose entity is being previewed, and only
                // when not paused and the engine state is not 3; every other case shows play.
                if (handler.paused) {
                    holder.setImageResource(R.id.iv_video_play, R.drawable.icon_video_play);
                } else if (handler.selectedItem == null) {
                    holder.setImageResource(R.id.iv_video_play, R.drawable.icon_video_play);
                } else if (handler.selectedItem.entity == item.entity) {
                    if (handler.getTimelineController().getEngineState() == 3) {
                        holder.setImageResource(R.id.iv_video_play, R.drawable.icon_video_play);
                    } else {
                        holder.setImageResource(R.id.iv_video_play, R.drawable.icon_video_pause);
                    }
                } else {
                    holder.setImageResource(R.id.iv_video_play, R.drawable.icon_video_play);
                }
            } else {
                holder.setTextColor(R.id.tv_con, ContextCompat.getColor(handler.getActivity(), textColor));
                if (item.selected) {
                    holder.setImageResource(R.id.iv_video_play, R.drawable.icon_checkbox_selected);
                } else {
                    holder.setImageResource(R.id.iv_video_play, R.drawable.icon_checkbox_default);
                }
            }

            holder.getView(R.id.tv_con).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handler.isBatchModeActive()) {
                        // Silent rows cannot be opened in the text editor; tapping their text does
                        // nothing outside batch mode.
                        if (!item.muted) {
                            handler.selectItemAt(holder.getItemPosition());
                        }
                    } else {
                        toggleSelected(item);
                    }
                }
            });

            holder.setOnClickListener(R.id.ll_1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handler.isBatchModeActive()) {
                        // The previewed row is looked up in the handler's list by the holder's
                        // data position, not taken from the bound item.
                        handler.selectForPreview((BatchTextEditHandler.EditItem) handler.items.get(holder.getDataPosition()));
                    } else {
                        toggleSelected(item);
                    }
                }
            });
        } catch (Exception e) {
            Logger.printError(BatchTextEditHandler.TAG, e);
        }
    }
}
