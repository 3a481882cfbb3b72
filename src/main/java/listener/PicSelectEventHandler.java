package listener;

import android.widget.TextView;

import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.widget.RecyclerPreloadView;

import java.util.List;

/**
 * Events of a picture-select page (grid of local media or material library) passed up to the page
 * that hosts it: the grid's adapter, list and empty/count text once set up, selection changes,
 * item taps, the type tab, the camera cell and paging.
 */
public interface PicSelectEventHandler {
    void onAdapterChanged(MyCustomPictureImageGridAdapter adapter);

    void onRecyclerView(RecyclerPreloadView recyclerView);

    void onEmptyView(TextView textView);

    void onSelectionChanged(List<LocalMedia> selectedMedias);

    void onMediaClick(LocalMedia media, int position);

    void onTabSelected(int tab);

    void onTakePhoto();

    void onLoadMore();
}
