/*
 * A media picker screen with a slide-out folder list above a 4-column paged media grid. initData
 * sets up both adapters, builds a page loader from an image-only config, loads all folders, then
 * loads the first page of the selected folder. Choosing a folder, clicking a tab or returning from
 * another activity resets page to 0 and reloads. Scrolling near the end moves to the next page,
 * but only when the last result reported one. The page field is shared: 0 means the result
 * replaces the grid, and anything higher means it is appended. Selection changes pass from the
 * image adapter to an external ImageSelectionCallback.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.LocalMediaFolder;
import com.luck.picture.lib.listener.OnQueryDataResultListener;
import com.luck.picture.lib.model.IBridgeMediaLoader;
import com.luck.picture.lib.model.LocalMediaPageLoader;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;

import java.util.List;

import util.MainHandler;

import callback.ImageSelectionCallback;

import display.DensityUtils;

public class ToolsPhotoPhotoFragment extends JFTBaseFragment {
    @BindView(R.id.rv_folder)
    RecyclerView rvFolder;
    @BindView(R.id.rv_items)
    RecyclerPreloadView rvImgs;
    @BindView(R.id.ll_camera_roll)
    ViewGroup llCameraRoll;
    @BindView(R.id.ivArrow)
    View ivArrow;
    @BindView(R.id.tv_folders)
    TextView tvFolders;
    @BindView(R.id.tv_all)
    TextView tvAll;
    @BindView(R.id.tv_videos)
    TextView tvVideos;
    @BindView(R.id.fl_folder)
    ViewGroup flFolder;
    @BindView(R.id.tv_images)
    TextView tvImages;

    private Unbinder unbinder;
    private ToolsFolderSelectAdapter folderAdapter;
    private ToolsImageSelectAdapter imageAdapter;
    /**
     * 0 is all, 1 is videos and 2 is images. Besides the tab highlight it only drives the config's
     * chooseMode in onViewClick.
     */
    private int mediaType = 0;
    private IBridgeMediaLoader mediaLoader;
    private PictureSelectionConfig pictureConfig;
    private List<LocalMediaFolder> folders;
    /**
     * Counts from 0 here. loadMediaPage passes page + 1 to the loader.
     */
    private int page = 0;
    /**
     * Taken from each page result. It stays false until a result reports a next page, so early
     * preload events load nothing.
     */
    private boolean hasMore = false;

    @Override
    public void initData() {
        super.initData();
        updateTabSelection();
        initFolderList();
        initImageGrid();
        // The config is filled before the loader is built from it, and the tab clicks later change
        // chooseMode on this same object.
        pictureConfig = PictureSelectionConfig.getCleanInstance();
        pictureConfig.chooseMode = PictureMimeType.ofImage();
        pictureConfig.maxSelectNum = 9;
        pictureConfig.camera = false;
        mediaLoader = new LocalMediaPageLoader(getActivity(), pictureConfig);
        // Folders arrive asynchronously. The callback stores them, fills the folder list and loads
        // the first page of the selected folder, which is index 0 at this point.
        mediaLoader.loadAllMedia(new OnQueryDataResultListener<LocalMediaFolder>() {
            @Override
            public void onComplete(List<LocalMediaFolder> data) {
                folders = data;
                if (folders != null) folderAdapter.setData(folders);
                loadMediaPage();
            }
        });
    }

    private void initImageGrid() {
        RecyclerView.LayoutManager manager = new GridLayoutManager(getActivity(), 4);
        rvImgs.setLayoutManager(manager);
        // Adapters are created only once, so a repeated init reuses them and keeps the folder
        // choice and the selection counts.
        if (imageAdapter == null) {
            imageAdapter = new ToolsImageSelectAdapter<>((JFTBaseActivity) getActivity(), selectedPaths -> {
                notifyImageSelection(selectedPaths);
            });
        }
        rvImgs.setAdapter(imageAdapter);
        // With load-more enabled, the preload listener below calls loadMoreImages as scrolling
        // nears the end.
        rvImgs.setEnabledLoadMore(true);
        // 2.5 dp is converted to pixels for the spacing between grid cells.
        rvImgs.addItemDecoration(new GridSpacingItemDecoration(DensityUtils.dpToPx(2.5f)));
        rvImgs.setOnRecyclerViewPreloadListener(()->{
            loadMoreImages();
        });
    }

    private void initFolderList() {
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        rvFolder.setLayoutManager(manager);
        if (folderAdapter == null) {
            folderAdapter = new ToolsFolderSelectAdapter<>((JFTBaseActivity) getActivity(), new ToolsFolderSelectAdapter.FolderSelectListener() {
                @Override
                public void onFolderSelected(LocalMediaFolder item) {
                    // The folder adapter has already stored the new position when this runs, so
                    // loadMediaPage loads the newly chosen folder from page 0.
                    close();
                    page = 0;
                    tvFolders.setText(item.getName());
                    loadMediaPage();
                }

                @Override
                public void close() {
                    setFolderPanelVisible(false);
                }
            });
        }
        rvFolder.setAdapter(folderAdapter);
        // Fills the list again if the folders arrived before this runs.
        if (folders != null) folderAdapter.setData(folders);
    }

    private void notifyImageSelection(List selectedPaths) {
        // With no callback set, selection changes are dropped.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedPaths);
        }
    }


    private void loadMoreImages() {
        if(hasMore){
            // Example: after page 0 reports a next page, this requests page 1, which the loader
            // receives as 2 and which is appended.
            page ++;
            loadMediaPage();
        }
    }

    private void refreshImages() {
        // The next result replaces the grid instead of being appended.
        page = 0;
        loadMediaPage();
    }

    // Loads the current page of the selected folder; page 0 replaces the list, later pages append
    private void loadMediaPage() {
        // If there are no folders, nothing is requested and the grid keeps whatever it shows.
        if(folders == null || folders.isEmpty()) return;
        int selectedPosition = 0;
        if (folderAdapter != null) {
            selectedPosition = folderAdapter.getSelectedPosition();
        }
        // The folder adapter's selected position indexes folders, since both hold the same list.
        // Without an adapter the first folder is used. The loader counts pages from 1.
        mediaLoader.loadPageMediaData(folders.get(selectedPosition).getBucketId(), page + 1, new OnQueryDataResultListener<LocalMedia>() {
            @Override
            public void onComplete(List<LocalMedia> data, int page, boolean isHasNextPage) {
                super.onComplete(data, page, isHasNextPage);
                // Results that arrive when there is no adapter are ignored, and hasMore is left
                // unchanged.
                if(imageAdapter == null) return;
                hasMore = isHasNextPage;
                if(ToolsPhotoPhotoFragment.this.page > 0){
                    imageAdapter.addItems(data);
                }else{
                    imageAdapter.setData(data);
                }
            }
        });
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
    }

    private ImageSelectionCallback selectionListener;

    public void setSelectionListener(ImageSelectionCallback listener) {
        this.selectionListener = listener;
    }

    @Override
    public View createContentView() {
        return getLayoutInflater().inflate(R.layout.fragment_tools_photo_photo_layout, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the first page on the main thread half a second after another activity
        // returns.
        MainHandler.getInstance().postOnMainDelayed(()->{
            refreshImages();
        }, 500L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, contentView);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        int id = view.getId();
        // Each tab resets to page 0 and changes chooseMode on the config the loader was built
        // with, then reloads the current folder.
        if (id == R.id.tv_all) {
            mediaType = 0;
            page = 0;
            pictureConfig.chooseMode = PictureMimeType.ofAll();
            loadMediaPage();
        } else if (id == R.id.tv_videos) {
            mediaType = 1;
            page = 0;
            pictureConfig.chooseMode = PictureMimeType.ofVideo();
            loadMediaPage();
        } else if (id == R.id.tv_images) {
            mediaType = 2;
            page = 0;
            pictureConfig.chooseMode = PictureMimeType.ofImage();
            loadMediaPage();
        } else if (id == R.id.fl_folder) {
            // A tap on the panel area outside the list hides the panel.
            setFolderPanelVisible(false);
        } else if (id == R.id.ll_camera_roll) {
            // The row's selected state mirrors the panel's visibility, so each tap toggles the
            // panel.
            setFolderPanelVisible(!llCameraRoll.isSelected());
        }
        // Runs after every click, including folder-panel clicks, so the tab highlight always
        // matches mediaType.
        updateTabSelection();
    }

    /**
     * Visibility, the row's selected state and the arrow rotation are changed together, so they
     * stay consistent. The arrow turns 180 degrees while the list is open.
     */
    private void setFolderPanelVisible(boolean visible) {
        flFolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        llCameraRoll.setSelected(visible);
        ivArrow.setRotation(visible ? 180F : 0);
    }

    private void updateTabSelection() {
        tvAll.setSelected(mediaType == 0);
        tvVideos.setSelected(mediaType == 1);
        tvImages.setSelected(mediaType == 2);
    }
}
