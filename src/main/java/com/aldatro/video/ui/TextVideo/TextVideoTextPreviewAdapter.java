/*
 * Feeds a grouped list of text entities into rows: one row per entity, with a footer after every
 * group. It also tracks which entity is being edited. Each row shows the entity's text, brightened
 * for the edited entity, and, when images are on, a preview of the first media asset whose id
 * contains the entity's base id. Selection is the edited entity plus the flat row positions of the
 * previous and current selection; time lookups, offset lookups and getEntity all move it, and
 * refreshSelection repaints those two rows. Tapping the selected row's image calls the selection
 * listener's onPause and opens a media picker, whose callback changes the assets through the
 * package-level accessors at the end.
 */
package com.aldatro.video.ui.TextVideo;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.network2.ImageLoader;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.TextVideo.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.aldatro.video.ui.TextVideo.groupedadapter.holder.BaseViewHolder;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundAngleImageView;

import com.aldatro.video.base.JFTBaseApplication;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class TextVideoTextPreviewAdapter extends GroupedRecyclerViewAdapter {

    /**
     * The outer list holds the groups in order and each inner list holds one group's entities. The
     * constructor and setters store the caller's lists themselves, not copies.
     */
    private List<List<VideoTextEntity>> groups = new ArrayList<>();
    private List<MediaAsset> mediaAssets = new ArrayList<>();
    private final String className = TextVideoTextPreviewAdapter.class.getName();
    /**
     * Flat row indices as produced by flatIndex, footers included, used to repaint the old and new
     * selected rows.
     */
    private int previousPosition = 0;
    private int currentPosition = 0;
    /**
     * Always compared by identity (==), so an equal but different object is never treated as
     * selected.
     */
    private VideoTextEntity editingEntity;
    private boolean isEditing;
    private final boolean showImages;
    private JFTBaseActivity activity;
    private final String baseUrl;
    private SelectionListener selectionListener;
    private MediaChangeListener mediaChangeListener;
    private RowClickListener rowClickListener;

    public interface RowClickListener {
        void onRowClicked(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition);
    }

    public interface SelectionListener {
        void onSelectionChanged(int position);
        void onPause();
    }

    public interface MediaChangeListener {
        void onMediaChanged(List<MediaAsset> assets, int groupPosition, int childPosition);
    }

    /**
     * Scans groups from last to first and, inside each group, children from last to first. When
     * several entities' time ranges contain time, the one latest in list order wins. Returns null
     * when there are no groups or nothing matches.
     */
    private VideoTextEntity findEntityAtTime(long time) {
        if (this.groups.isEmpty()) return null;
        VideoTextEntity result = null;
        int groupSize = this.groups.size();
        for (int i = 0; i < groupSize; i++) {
            List<VideoTextEntity> group = this.groups.get(groupSize - 1 - i);
            int innerSize = group.size();
            for (int i1 = 0; i1 < innerSize; i1++) {
                VideoTextEntity entity = group.get(innerSize - 1 - i1);
                if (entity.getTimeRange().contains(time)) {
                    result = entity;
                    break;
                }
            }
            if (result != null) break;
        }
        return result;
    }

    /**
     * Returns the first asset, in list order, whose id contains the entity's base id as a
     * substring. Returns null when there are no assets or no base id can be extracted.
     */
    private MediaAsset findAssetFor(VideoTextEntity entity) {
        if (mediaAssets.isEmpty()) return null;
        String baseId = TextVideoEditActivity.extractBaseId(entity.id);
        if (baseId == null) return null;

        MediaAsset result;

        result = null;
        for (MediaAsset asset : mediaAssets) {
            if (asset.getId().contains(baseId)) {
                result = asset;
                break;
            }
        }

        return result;
    }

    /**
     * Finds target by identity and turns its position into a flat row index. If target appears
     * more than once the last position wins; if it is absent the result is flatIndex(0, 0), which
     * is 0.
     */
    private int flatIndexOf(VideoTextEntity target) {
        int groupPos = 0;
        int childPos = 0;
        for (int g = 0; g < groups.size(); g++) {
            List<VideoTextEntity> group = groups.get(g);
            for (int c = 0; c < group.size(); c++) {
                if (target == group.get(c)) {
                    groupPos = g;
                    childPos = c;
                }
            }
        }
        return flatIndex(groupPos, childPos);
    }

    /**
     * isSelected is the value captured when the row was bound. A tap on any other row only goes to
     * the row click listener. A tap on the selected row calls onPause first, then opens the picker
     * with a callback that will replace this entity's assets.
     */
    private void onRowTapped(boolean isSelected, BaseViewHolder holder, int groupPosition, int childPosition, VideoTextEntity entity, View v) {
        if(!isSelected) {
            if(rowClickListener != null) {
                rowClickListener.onRowClicked(this, holder,groupPosition, childPosition);
            }
            return;
        }
        if(selectionListener != null) {
            selectionListener.onPause();
        }
        ScreenUtils.openAllPickerWithPreviewPermission(activity, 1, true, false,
                new TextVideoTextPreviewAdapter$MediaPickCallback(this, entity, groupPosition, childPosition));
    }

    /**
     * Makes the first entity of the first group the edited one and sets both positions to 0. With
     * no groups, or an empty first group, the old selection and positions stay as they were.
     */
    private void resetSelection() {
        if (this.groups.isEmpty()) return;
        List<VideoTextEntity> firstGroup = this.groups.get(0);
        if (firstGroup.isEmpty()) return;
        this.editingEntity = firstGroup.get(0);
        this.currentPosition = 0;
        this.previousPosition = 0;
    }

    /**
     * currentEntity becomes the edited entity, but both positions start at 0 wherever that entity
     * sits. The asset list stays empty until setGroupsWithAssets is called.
     */
    public TextVideoTextPreviewAdapter(Context context, JFTBaseActivity activity, String baseUrl, List<List<VideoTextEntity>> groups, VideoTextEntity currentEntity, boolean isEditing, boolean showImages) {
        super(context);
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.groups = groups;
        this.editingEntity = currentEntity;
        this.isEditing = isEditing;
        this.showImages = showImages;
    }

    public void setRowClickListener(RowClickListener listener) {
        this.rowClickListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Replaces only the entities; the existing assets remain, so previews still match by base id.
     * Selection goes back to the first entity.
     */
    public void setGroups(List<List<VideoTextEntity>> groups) {
        this.groups = groups;
        resetSelection();
        notifyDataChanged();
    }

    public void setGroupsWithAssets(List<List<VideoTextEntity>> groups, List<MediaAsset> mediaAssets) {
        this.groups = groups;
        this.mediaAssets = mediaAssets;
        resetSelection();
        notifyDataChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return false;
    }

    /**
     * Every group has a footer. flatIndex counts it as one extra row, and findEntityAtOffset
     * counts it as one lineMargin gap.
     */
    @Override
    public boolean hasFooter(int groupPosition) {
        return true;
    }

    @Override
    public int getChildCount(int groupPosition) {
        List<VideoTextEntity> group = this.groups.get(groupPosition);
        return group.size();
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return 0;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return R.layout.text_video_edit_footer_layout;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.text_video_preview_row_layout;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        List<VideoTextEntity> group = this.groups.get(groupPosition);
        VideoTextEntity entity = group.get(childPosition);

        FrameLayout frameLayout = (FrameLayout) holder.itemView.findViewById(R.id.fl_imageContainer);
        // Visibility is set on every bind because rows are recycled and may still carry the
        // previous entity's state.
        frameLayout.setVisibility(this.showImages ? View.VISIBLE : View.GONE);
        if (this.showImages) {
            RoundAngleImageView imageView = (RoundAngleImageView) holder.itemView.findViewById(R.id.iv_preview);
            // The default image goes in first, so a recycled row never keeps another entity's
            // picture when no asset or URL is found.
            imageView.setImageResource(R.drawable.img_default);
            MediaAsset asset = findAssetFor(entity);
            if (asset != null) {
                String baseUrl = this.baseUrl;
                // One trailing slash is removed before the asset is asked for its preview URL; for
                // example "a/b/" becomes "a/b".
                if (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                String url = asset.getPreviewUrl(baseUrl);
                if (url != null) {
                    ImageLoader.load(JFTBaseApplication.instance, imageView, url, R.drawable.img_default, R.drawable.img_default);
                }
            }

            boolean isSelected = this.editingEntity != null && this.editingEntity == entity;
            ImageView editView = (ImageView) holder.itemView.findViewById(R.id.iv_edit);
            ImageView borderView = (ImageView) holder.itemView.findViewById(R.id.iv_border);
            editView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            borderView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            // The lambda captures isSelected at bind time. After a selection change the row must
            // be rebound, as refreshSelection causes, before a tap acts on the new state.
            imageView.setOnClickListener(v -> onRowTapped(isSelected, holder, groupPosition, childPosition, entity, v));
        }

        TextView textView = (TextView) holder.itemView.findViewById(R.id.tv_text);
        // Every bind starts from the dimmed color, and only the edited entity's row is switched to
        // white, so recycled rows never keep the highlight.
        textView.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.color_white_70));
        textView.setText(entity.getText());

        if (this.editingEntity != null && this.editingEntity == entity) {
            textView.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.white));
        }
    }

    @Override
    public void setOnItemClickListener(GroupedRecyclerViewAdapter.OnChildClickListener value) {
        super.setOnItemClickListener(value);
    }

    /**
     * Selects the entity whose time range covers time, if any. If scrollToItem is false and that
     * entity is already selected, nothing happens; if it is true, the listener is told again
     * anyway. No rows are repainted here; callers use refreshSelection for that.
     */
    public void selectEntityAtTime(long time, boolean scrollToItem) {
        VideoTextEntity entity = findEntityAtTime(time);
        if (entity == null) return;
        if (scrollToItem || this.editingEntity != entity) {
            this.editingEntity = entity;
            int pos = flatIndexOf(entity);
            this.previousPosition = this.currentPosition;
            this.currentPosition = pos;
            if (this.selectionListener != null) {
                selectionListener.onSelectionChanged(pos);
            }
        }
    }

    /**
     * Repaints the old and new selected rows so their highlight and tap behavior follow the edited
     * entity.
     */
    public void refreshSelection() {
        notifyItemChanged(this.previousPosition);
        notifyItemChanged(this.currentPosition);
    }

    // Maps a vertical offset in pixels to the row shown at that offset.
    public VideoTextEntity findEntityAtOffset(int y) {
        // Rows count as 35 dp tall and each group's footer as an 8 dp gap, both converted to
        // pixels. The top half of a row maps to that row. The bottom half maps to the next row, or
        // the next group's first row, or the very last row. An offset inside a footer gap maps to
        // the next group's first row. The result comes from getEntity, so this also moves the
        // selection. Example at 1 px per dp with group sizes 2 and 1: y 10 gives (0,0), y 20 gives
        // (0,1), y 72 falls in the 70-78 gap and gives (1,0), and y 200 gives the last entity
        // (1,0).
        int itemHeight = DensityUtils.dpToPx(JFTBaseApplication.instance, 35.0F);
        int lineMargin = DensityUtils.dpToPx(JFTBaseApplication.instance, 8.0F);
        int groupSize = groups.size();

        int upperBound = 0;
        int targetGroupPosition = 0;
        int targetChildPosition = 0;

        for (int g = 0; g < groupSize; g++) {
            int childCount = groups.get(g).size();
            for (int c = 0; c < childCount; c++) {
                if (upperBound <= y) {
                    int lowerBound = upperBound + itemHeight;
                    if (upperBound + itemHeight/2 >= y) {
                        return getEntity(g, c);
                    } else if (lowerBound > y) {
                        int gi, ci;
                        // Moving past a group's last child goes to the next group's first child;
                        // past the very last row it stays on that last row.
                        if (c+1 >= childCount) {
                            gi = g+1;
                            if (gi >= groupSize) {
                                gi = groupSize-1;
                                ci = childCount-1;
                            } else {
                                ci = 0;
                            }
                        } else {
                            gi = g;
                            ci = c+1;
                        }
                        return getEntity(gi, ci);
                    }
                }

                upperBound += itemHeight;
            }
            if (upperBound <= y && upperBound + lineMargin >= y) {
                int gi, ci;
                if (g+1 >= groupSize) {
                    gi = groupSize-1;
                    ci = this.groups.get(gi).size()-1;
                } else {
                    gi = g+1;
                    ci = 0;
                }
                return getEntity(gi, ci);
            }

            if (hasFooter(g)) {
                upperBound += lineMargin;
            }
        }

        // Reached when y lies beyond every row and gap, which gives the last entity. It is also
        // reached for a negative y, which calls getEntity with the group count and yields null,
        // and when there are no groups, which also yields null.
        if (y >= upperBound && groupSize > 0) {
            targetGroupPosition = groupSize-1;
            targetChildPosition = groups.get(Math.min(targetGroupPosition, groups.size()-1)).size()-1;
        } else {
            targetGroupPosition = groupSize;
            targetChildPosition = 0;
        }

        return getEntity(targetGroupPosition, targetChildPosition);
    }

    /**
     * Besides the lookup, this shifts the current position to previous and sets current to (groupPosition,
     * childPosition), even when the indices are past the end and null is returned. Selecting a different
     * entity repaints both rows. Negative indices or an empty list return null without touching
     * positions.
     */
    public VideoTextEntity getEntity(int groupPosition, int childPosition) {
        // groupPosition must not exceed the group count, because flatIndex reads every group
        // before it; exactly one past the end is accepted and only yields null.
        if (this.groups.isEmpty() || groupPosition < 0 || childPosition < 0) return null;
        int pos = flatIndex(groupPosition, childPosition);

        this.previousPosition = this.currentPosition;
        this.currentPosition = pos;

        if (groupPosition < this.groups.size()) {
            List<VideoTextEntity> group = this.groups.get(groupPosition);
            if (childPosition < group.size()) {
                VideoTextEntity entity = group.get(childPosition);
                if (this.editingEntity != entity) {
                    this.editingEntity = entity;
                    refreshSelection();
                }
                return entity;
            }
        }
        return null;
    }

    /**
     * Adds up the rows before the given group: each group's children, one header row where
     * hasHeader is true (never here) and one footer row per group. The child index is added last,
     * with no range check. Example with group sizes 2 and 3: flatIndex(1, 1) is 2 + 1 footer + 1 =
     * 4.
     */
    public int flatIndex(int groupPosition, int childPosition) {
        int pos = 0;
        for (int i = 0; i < groupPosition; i++) {
            pos += this.groups.get(i).size();
            if (hasHeader(i)) {
                pos ++;
            }
            if (hasFooter(i)) {
                pos ++;
            }
        }
        return pos + childPosition;
    }

    public void setMediaChangeListener(MediaChangeListener mediaChangeListener) {
        this.mediaChangeListener = mediaChangeListener;
    }

    /**
     * Package-level accessors for TextVideoTextPreviewAdapter$MediaPickCallback. The asset list is
     * returned as the field itself, so the callback's set calls change what this adapter shows.
     */
    static String baseUrlOf(TextVideoTextPreviewAdapter adapter) {
        return adapter.baseUrl;
    }

    static List<MediaAsset> assetsOf(TextVideoTextPreviewAdapter adapter) {
        return adapter.mediaAssets;
    }

    static MediaChangeListener getMediaChangeListener(TextVideoTextPreviewAdapter adapter) {
        return adapter.mediaChangeListener;
    }
}
