/*
 * Shows the media picked so far as a strip of rows and keeps their order and numbering in step
 * with the selection. In template mode, each time stamp from the config is one slot in a
 * LinkedHashMap whose insertion order gives the slot index, and empty slots still show as rows.
 * Otherwise the rows come straight from the selected list. setData fills slots from a new
 * selection, moveItem shifts media between slots, and a row's delete button empties it. Each of
 * these rebinds the rows and, when media changed, tells OnSelectionChangedListener.
 */
package com.aldatro.video.ui.picselect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.ui.picselect.MyCustomPic2SelectActivity;
import com.aldatro.video.widget.RoundAngleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import log.Logger;


public class MyPictureSelectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "MyPictureSelectedAdapter";
    private Context context;
    /**
     * One entry per time stamp, null while the slot is empty. Keys must be distinct: a repeated
     * stamp would share one entry, and the map would then have fewer slots than timeStamps.
     */
    private LinkedHashMap<String, LocalMedia> selectedMap;
    private String[] timeStamps;
    private List<LocalMedia> selectedList;
    /**
     * Per-row flags for the face icon, read by adapter position. The constructor replaces this
     * list with config.needFaces, which may be null.
     */
    private List<Boolean> faceVisibility = new ArrayList<>();

    private boolean templateMode = true;

    private OnSelectionChangedListener listener;
    private PictureSelectionConfig config;

    public MyPictureSelectedAdapter(Context context, PictureSelectionConfig config, OnSelectionChangedListener listener) {
        // Created before the try, so the map exists even if reading config throws.
        selectedMap = new LinkedHashMap<>();
        try {
            this.context = context;
            this.config = config;
            this.selectedList = new ArrayList<>();
            this.timeStamps = config.timeImgsUs;
            if (timeStamps == null) {
                timeStamps = new String[]{};
            }
            faceVisibility = config.needFaces;
            // templateMode drives the row count, binding and the time label, but removal checks
            // config.isTemplate alone.
            if (config.isTemplate && !config.isPag) {
                templateMode = true;
            } else {
                templateMode = false;
            }
            this.listener = listener;

            // one slot per time stamp, empty until media is assigned
            for (String stamp : timeStamps) {
                selectedMap.put(stamp, null);
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Formats the number with n decimals in the default locale; for example, (2.5f, 2) gives
     * "2.50". Zero always yields "0.00", whatever n is.
     */
    public static String formatFloat(float number, int n) {
        if (number != 0) {
            return String.format("%." + n + "f", number);
        } else {
            return "0.00";
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_custom_picture_image_grid_item_selected, parent, false);
        return new ViewHolder(view);
    }

    public List<LocalMedia> getData() {
        // Returns the live list rather than a copy, so a caller's changes show up in the adapter.
        return selectedList == null ? new ArrayList<>() : selectedList;
    }

    @Override
    public int getItemCount() {
        // In template mode every slot counts as a row, filled or not.
        return templateMode ? selectedMap.size() : selectedList.size();
    }

    public void setData(List<LocalMedia> selectedList) {
        try {
            if (selectedList == null) {
                selectedList = new ArrayList<>();
            }
            this.selectedList = selectedList;
            // A live view of the map's values, so media placed by the second loop count as
            // present. A duplicate in the list therefore gets only one slot.
            Collection<LocalMedia> values = selectedMap.values();
            // The first pass empties each slot whose media left the selection and marks that media
            // unselected with -1.
            for (Map.Entry<String, LocalMedia> stringLocalMediaEntry : selectedMap.entrySet()) {
                if (!selectedList.contains(stringLocalMediaEntry.getValue())) {
                    if (stringLocalMediaEntry.getValue() != null) {
                        stringLocalMediaEntry.getValue().setSelectPosition(-1);
                    }
                    stringLocalMediaEntry.setValue(null);
                }
            }
            // The second pass puts each new media into the first empty slot in stamp order; media
            // beyond the free slots get none. For example, with slots [A,B,empty] and list
            // [B,C,D], A is cleared, C takes slot 1 and D takes slot 3, giving [C,B,D].
            for (LocalMedia localMedia : selectedList) {
                if (!values.contains(localMedia)) {
                    for (Map.Entry<String, LocalMedia> stringLocalMediaEntry : selectedMap.entrySet()) {
                        if (stringLocalMediaEntry.getValue() == null) {
                            stringLocalMediaEntry.setValue(localMedia);
                            break;
                        }
                    }
                }
            }
            // Numbers media from 1 by slot index, so an empty slot still uses up its number. For
            // example, [C,empty,D] gives C 1 and D 3.
            int p = 1;
            for (Map.Entry<String, LocalMedia> mediaEntry : selectedMap.entrySet()) {
                if (mediaEntry.getValue() != null)
                    mediaEntry.getValue().setSelectPosition(p);
                p++;
            }

            notifyDataSetChanged();
            if (listener != null) {
                listener.refresh();
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Moves the media in slot fromPosition to slot toPosition and shifts the slots in between by
     * one. The positions index timeStamps, so they are slot indices.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        String fromKey = timeStamps[fromPosition];
        LocalMedia fromMedia = selectedMap.get(fromKey);
        String toKey = timeStamps[toPosition];
        LocalMedia toMedia = selectedMap.get(toKey);

        // Pulling an empty slot backward, or pushing onto an empty slot forward, is ignored.
        if (toPosition < fromPosition && fromMedia == null) {
            return;
        }

        if (toPosition > fromPosition && toMedia == null) {
            return;
        }
        // Snapshot of the slots taken before any put; it is needed because the shifts below
        // overwrite the map as they go.
        List<LocalMedia> newSelectedList = getOrderedMedia();
        // For example, a move from 3 to 1 gives slot 1 the old slot 3, slot 2 the old slot 1, and
        // slot 3 the old slot 2.
        if (toPosition < fromPosition) {
            selectedMap.put(toKey, fromMedia);
            for (int i = toPosition; i < fromPosition; i++) {
                String key = timeStamps[i + 1];
                selectedMap.put(key, newSelectedList.get(i));
            }
        } else {
            // For example, a move from 1 to 3 gives slot 1 the old slot 2 and slot 2 the old slot
            // 3, then slot 3 gets the moved media.
            for (int i = fromPosition; i < toPosition; i++) {
                String key = timeStamps[i];
                selectedMap.put(key, newSelectedList.get(i + 1));
            }
            selectedMap.put(toKey, fromMedia);
        }
        // Same 1-based numbering by slot index as in setData.
        int p = 1;
        for (Map.Entry<String, LocalMedia> mediaEntry : selectedMap.entrySet()) {
            if (mediaEntry.getValue() != null)
                mediaEntry.getValue().setSelectPosition(p);
            p++;
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onOrderChanged();
        }
    }

    /**
     * In template mode, returns every slot in order with nulls included; otherwise returns the
     * selected list itself.
     */
    public List<LocalMedia> getOrderedMedia() {
        if (config.isTemplate) {
            List<LocalMedia> result = new ArrayList<>();
            for (Map.Entry<String, LocalMedia> entry : selectedMap.entrySet()) {
                result.add(entry.getValue());
            }
            return result;
        } else {
            return getData();
        }
    }
    /**
     * Same as getOrderedMedia, but empty slots are skipped.
     */
    public List<LocalMedia> getNonNullMedia() {
        if (config.isTemplate) {
            List<LocalMedia> result = new ArrayList<>();
            for (Map.Entry<String, LocalMedia> entry : selectedMap.entrySet()) {
                if (entry.getValue() != null) {
                    result.add(entry.getValue());
                }
            }
            return result;
        } else {
            return getData();
        }
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        try {
            ViewHolder viewHolder = (ViewHolder) holder;
            LocalMedia media;
            if (templateMode) {
                String key = timeStamps[position];
                media = selectedMap.get(key);
            } else {
                media = selectedList.get(position);
            }
            // Once faceVisibility is non-empty, it needs an entry for every row position.
            if (faceVisibility != null && !faceVisibility.isEmpty()) {
                viewHolder.faceIcon.setVisibility(faceVisibility.get(position) ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.faceIcon.setVisibility(View.GONE);
            }
            if (media == null) {
                viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                // Clears any image left in a recycled view, since an empty slot loads nothing.
                viewHolder.image.setImageDrawable(null);
            } else {
                ImageEngine imageEngine = PictureSelectionConfig.imageEngine;
                if (imageEngine != null) {
                    imageEngine.loadGridImage(context, media.getRealPath(), viewHolder.image);
                }
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Reads the position at click time, because this listener was made
                            // during an earlier bind and rows may have moved since.
                            int pos = viewHolder.getAdapterPosition();
                            LocalMedia localMedia;
                            if (config.isTemplate) {
                                String key = timeStamps[pos];
                                localMedia = selectedMap.get(key);
                                // The slot is emptied in place, so later slots keep their media
                                // and their numbers.
                                selectedMap.put(key, null);
                            } else {
                                localMedia = selectedList.get(pos);
                            }

                            if (localMedia != null) {
                                // Also drops the media from the selected list, so getData and the
                                // listener see the removal; -1 marks it unselected.
                                selectedList.remove(localMedia);
                                localMedia.setSelectPosition(-1);
                                MyCustomPic2SelectActivity.changeMediaSelection(localMedia, false, !config.isTemplate);
                                if (listener != null) {
                                    listener.onItemRemoved(selectedList, localMedia);
                                }
                            }
                            notifyDataSetChanged();
                        } catch (Exception ex) {
                            Logger.logException(TAG, ex);
                        }
                    }
                });
            }
            if (templateMode) {
                viewHolder.indexText.setVisibility(View.VISIBLE);
                // Strips ASCII letters from the stamp and shows the rest with two decimals; for
                // example, "2.5x" gives "2.50". A remainder that is not a number throws and is
                // logged by the catch below.
                viewHolder.indexText.setText(formatFloat(Float.parseFloat(timeStamps[position].replaceAll("[a-zA-Z]", "")), 2));
            } else {
                viewHolder.indexText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }

    }

    /**
     * Holds the row's views, looked up once from the item layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RoundAngleImageView image;
        View deleteButton, faceIcon;
        TextView indexText;
        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            image = itemView.findViewById(R.id.iv_img);
            deleteButton = itemView.findViewById(R.id.iv_delete);
            indexText = itemView.findViewById(R.id.tv_timeUs);
            faceIcon = itemView.findViewById(R.id.iv_face);
        }
    }

    /**
     * onOrderChanged fires after moveItem, onItemRemoved after a delete with the updated selected
     * list, and refresh after setData.
     */
    public interface OnSelectionChangedListener {
        void onOrderChanged();

        void onItemRemoved(List<LocalMedia> selectedList, LocalMedia medial);

        void refresh();
    }
}
