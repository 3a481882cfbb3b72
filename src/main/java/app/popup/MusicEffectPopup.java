/*
 * Shows a two-level picker of sound files read from the jy_music folder under the external files
 * path: the parent list holds group names and the child list holds the files of the selected
 * group. Selection state lives in selectedGroupIndex, selectedItemIndex and selectedItem, which
 * both adapters read when binding rows and write on clicks. Tapping a file highlights it,
 * remembers it and opens a dialog for it through ScreenUtils. The confirm button then hands the
 * remembered file to MusicListener and dismisses, and every dismissal also releases
 * SoundPoolHolder.
 */
package app.popup;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.utils.ScreenUtils;

import media.MediaFileUtils;
import util.SoundPoolHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MusicEffectPopup extends BasePopup {

    private RecyclerView parentList, childList;
    private ImageView confirmButton;
    private MusicListener listener;
    private FragmentActivity activity;
    private MediaFileUtils musicRepository;
    /**
     * Maps each group name to its files. It is null when listFilesGroupedByName returns null, and
     * both lists then start empty.
     */
    private TreeMap<String, List<MediaFileUtils.FileInfo>> musicGroups;
    private RecyclerAdapter<String> parentAdapter;
    private RecyclerAdapter<MediaFileUtils.FileInfo> childAdapter;
    /**
     * Position in the parent list of the highlighted group; it starts at 0, so the first group's
     * files are shown first.
     */
    private int selectedGroupIndex = 0;
    /**
     * Position in the child list of the highlighted file, or -1 when no file in the current group
     * is highlighted.
     */
    private int selectedItemIndex = -1;
    /**
     * The file given to the listener on confirm; while it is null, confirm only dismisses.
     */
    private MediaFileUtils.FileInfo selectedItem;

    // 音乐选择回调接口
    public interface MusicListener {
        void onMusicSelected(MediaFileUtils.FileInfo music);
    }

    public MusicEffectPopup(FragmentActivity activity, MusicListener listener) {
        super(activity);
        this.activity = activity;
        this.musicRepository = new MediaFileUtils();
        this.listener = listener;
        // Runs inside the constructor, so parentList and childList must already have been set by
        // findViews during super(activity); otherwise the setLayoutManager calls would fail.
        populateLists();
    }

    /**
     * 填充父列表和子列表
     */
    private void populateLists() {
        // 读取 jy_music 目录下的分组音效
        musicGroups = musicRepository.listFilesGroupedByName(
                MediaFileUtils.getExternalFilesPath(context) + "/jy_music");
        musicRepository = new MediaFileUtils();
        // Group names are copied in the map's iteration order, so a row's position in the parent
        // list matches the map entry at that position.
        List<String> groupNames = new ArrayList<>();
        if (musicGroups != null) {
            for (Map.Entry<String, List<MediaFileUtils.FileInfo>> entry : musicGroups.entrySet()) {
                groupNames.add(entry.getKey());
            }
        }

        // 初始化父列表RecyclerView
        LinearLayoutManager parentLayoutManager = new LinearLayoutManager(context);
        parentLayoutManager.setOrientation(RecyclerView.VERTICAL);
        parentList.setLayoutManager(parentLayoutManager);

        parentAdapter = new RecyclerAdapter<String>(context, groupNames, new int[]{R.layout.item_music_effect_child}) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                // The highlighted row gets the primary colour and a visible marker. Other rows use
                // INVISIBLE rather than GONE, which keeps every row the same size.
                if (selectedGroupIndex == holder.getItemPosition()) {
                    holder.setTextColor(R.id.tv_name, context.getResources().getColor(R.color.primaryColor));
                    holder.getView(R.id.riv_red).setVisibility(View.VISIBLE);
                } else {
                    holder.setTextColor(R.id.tv_name, context.getResources().getColor(R.color.white));
                    holder.getView(R.id.riv_red).setVisibility(View.INVISIBLE);
                }
                holder.setText(R.id.tv_name, item);

                // The click listener is set again on every bind, so it captures the holder and
                // item of the row as it is now.
                holder.getItemView().setOnClickListener(view -> onGroupClick(holder, item, view));
            }

            private void onGroupClick(ViewHolder holder, String item, View v) {
                // Tapping the already selected group does nothing, so the chosen file survives.
                if (selectedGroupIndex != holder.getItemPosition()) {
                    selectedItemIndex = -1; // 切换分组时重置子项选择
                    selectedItem = null;
                    selectedGroupIndex = holder.getItemPosition();
                    // Redrawing the whole list moves the highlight from the old row to the new
                    // one.
                    parentAdapter.notifyDataSetChanged();
                    // Swaps the child list to this group's files; childAdapter is assigned later
                    // in this method, but before any click can arrive.
                    childAdapter.setData(musicGroups.get(item));
                }
            }
        };
        parentList.setAdapter(parentAdapter);

        // 初始化子列表RecyclerView
        List<MediaFileUtils.FileInfo> childItems = new ArrayList<>();
        // With no groups, the child list keeps the empty list; with groups [a, b] and index 0, it
        // shows the files of a.
        if (groupNames.size() > 0) {
            childItems = musicGroups.get(groupNames.get(selectedGroupIndex));
        }
        LinearLayoutManager childLayoutManager = new LinearLayoutManager(context);
        childLayoutManager.setOrientation(RecyclerView.VERTICAL);
        childList.setLayoutManager(childLayoutManager);

        childAdapter = new RecyclerAdapter<MediaFileUtils.FileInfo>(context, childItems, new int[]{R.layout.item_music_effect_parent}) {
            @Override
            protected void convert(ViewHolder holder, MediaFileUtils.FileInfo item) {

                holder.setText(R.id.tv_name, item.name);

                if (selectedItemIndex == holder.getItemPosition()) {
                    holder.setTextColor(R.id.tv_name, context.getResources().getColor(R.color.primaryColor));
                    holder.setImageResource(R.id.riv_red, R.drawable.icon_music_effect_selected);
                } else {
                    holder.setTextColor(R.id.tv_name, context.getResources().getColor(R.color.white));
                    holder.setImageResource(R.id.riv_red, R.drawable.icon_music_effect_default);
                }

                holder.getItemView().setOnClickListener(view -> onItemClick(holder, item, view));
            }

            private void onItemClick(ViewHolder holder, MediaFileUtils.FileInfo item, View v) {
                // Example: tapping row 2 while row 0 is highlighted sets the index to 2 and
                // redraws. Tapping row 2 again skips the redraw but still sets selectedItem and
                // opens the dialog again.
                if (selectedItemIndex != holder.getItemPosition()) {
                    selectedItemIndex = holder.getItemPosition();
                    childAdapter.notifyDataSetChanged();
                }
                selectedItem = item;

                // Passes the file's path and name to ScreenUtils, together with
                // popup_select_music_effect, the same layout id this popup inflates.
                ScreenUtils.showPopupDialogSimple(activity, R.layout.popup_select_music_effect, item.path, item.name);

            }
        };

        childList.setAdapter(childAdapter);


    }

    @Override
    public void dismiss() {

        // The base dismissal runs first and SoundPoolHolder is released afterwards, so every path
        // that closes the popup, confirm included, releases it.
        super.dismiss();

        SoundPoolHolder.release();

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_select_music_effect;
    }

    @Override
    protected void findViews(View root) {
        confirmButton = root.findViewById(R.id.iv_ok);
        parentList = root.findViewById(R.id.rv_parent);
        childList = root.findViewById(R.id.rv_child);
    }

    @Override
    protected void bindListeners() {
        // The popup itself is the click listener, and its onClick below filters for iv_ok.
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public void onClick(View v) {

        // Base handling runs first for every click routed here.
        super.onClick(v);

        if (v.getId() == R.id.iv_ok) {

            // Without a tapped file nothing is reported, but the popup still closes.
            if (listener != null && selectedItem != null) {
                listener.onMusicSelected(selectedItem);
            }
            dismiss();

        }

    }
}
