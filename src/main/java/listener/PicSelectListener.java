package listener;

import com.aldatro.video.ui.picselect.widget.CompletedView;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

/**
 * Taps on a material (library) item of the picture grid: the grid's items, the tapped position
 * and item, and the item's download progress view. Each page handles the form it needs.
 */
public interface PicSelectListener {
    default void onPictureItemClick(List<LocalMedia> list, int position, LocalMedia media, CompletedView completedView) {
    }

    default void onMaterialClick(List<LocalMedia> list, int position, LocalMedia media, CompletedView completedView) {
    }

    default void onItemClick(List<LocalMedia> list, int position, LocalMedia media, CompletedView completedView) {
    }
}
