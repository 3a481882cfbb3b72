/*
 * Loads a list of color-text styles and shows them in a four-column grid that does not scroll,
 * then applies the chosen style to text on the editing timeline. The constructor works out item
 * sizes and starts the request, and each cached or fresh result rebuilds colorTexts with a leading
 * "none" entry. showEditView builds the grid and its adapter over that list. A click clears the
 * style, applies an unzipped asset directory whose path was stored earlier, or downloads and
 * unzips one first. selectedIndex is shared by clicks, the check after a download finishes, and
 * the highlight drawn for each item.
 */
package app.edit;

import app.network.CachingResponseListener;
import request.RequestParams;
import request.ResponseListener;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.model.ColorTextListBean;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.wang.avi.AVLoadingIndicatorView;

import app.editor2.TextStyleUtil;
import app.file.FileUtil;
import download.DownloadManager;
import log.Logger;
import files.FileNameUtils;
import editor.EditorContext;
import config.ConfigStore;
import util.MainHandler;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import display.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ColorTextHandler<T extends ColorTextHandler.ColorTextCallback> extends TimelineEditHandler<T> {

    private RecyclerView recyclerView;
    private RecyclerAdapter<ColorTextListBean.Data> adapter;
    private List<ColorTextListBean.Data> colorTexts;
    private final String logTag3 = ColorTextHandler.class.getSimpleName();
    private final int itemSize;
    private final int iconSize;
    /**
     * Adapter position of the chosen item, where 0 is the "none" entry; it is set before any
     * download starts so that late results can be checked against it.
     */
    private int selectedIndex = 0;

    public interface ColorTextCallback extends EditorListener {
        void onApplied();
    }

    public ColorTextHandler(EditorContext editorContext, RelativeLayout contentView, TimelinePresenter<T> target) {
        super(editorContext, contentView, target);
        roundCorners = false;
        // Four equal columns with five 10dp gaps; for example, a 1080 px wide screen at density 3
        // gives (1080 - 5*30) / 4 = 232 px per item, and the icon below is 232 - 45 = 187 px.
        itemSize = (DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 10.0F) * 5) / 4;
        iconSize = itemSize - DensityUtils.dpToPx(getActivity(), 15.0F);
        loadColorTexts();
    }

    private void loadColorTexts() {
        colorTexts = new ArrayList<>();
        RequestParams requestParams = new RequestParams(false, true, new CachingResponseListener<ColorTextListBean>() {
            @SuppressLint("NotifyDataSetChanged")
            private void handleResponse(ColorTextListBean response) {
                try {
                    // Each result rebuilds the list from scratch, so a cached result followed by a
                    // fresh response does not add items twice.
                    colorTexts.clear();
                    ColorTextListBean bean = new ColorTextListBean();
                    // A placeholder with an empty preview and URL always sits at index 0; it is
                    // drawn with the "none" icon and, when clicked, removes the style instead of
                    // loading one.
                    ColorTextListBean.Data emptyItem = bean.new Data();
                    emptyItem.setPreview("");
                    emptyItem.setUrl("");
                    colorTexts.add(emptyItem);
                    colorTexts.addAll(response.getData());
                    // The adapter stays null until showEditView runs, which then sets this same
                    // list on the adapter, so data that arrives before the view is built still
                    // appears.
                    if (null != adapter) {
                        adapter.setData(colorTexts);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    Logger.logException(logTag3, e);
                }
            }

            @Override
            public void onCacheLoaded(ColorTextListBean cachedResult, String cacheKey, ResponseListener<ColorTextListBean> cacheListener) {
                super.onCacheLoaded(cachedResult, cacheKey, cacheListener);
                handleResponse(cachedResult);
            }

            @Override
            public void onResponse(ColorTextListBean response) {
                super.onResponse(response);
                handleResponse(response);
            }
        });
        // The request goes through the activity's helper, and its results come back through the
        // listener above.
        getActivity().activityHelper.requestColorTextList(requestParams);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_color_text_layout;
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        recyclerView = contentView.findViewById(R.id.recycleViewThree);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(getActivity(), 10), false));
        // Vertical scrolling is turned off so the grid lays out all its rows inside its parent.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4) {
            @Override
            public boolean canScrollVertically() {
                //禁止GridView中的RecycleView滑动
                return false;
            }
        });
        adapter = new RecyclerAdapter<ColorTextListBean.Data>(getActivity(), new int[]{R.layout.predefined_word_text_layout}) {
            @Override
            protected void convert(final ViewHolder holder, final ColorTextListBean.Data item) {
                try {
                    ImageView imageView = (ImageView) holder.getView(R.id.iv_img);
                    RelativeLayout relativeLayout = (RelativeLayout) holder.getView(R.id.rl_con);
                    // The cast relies on the item root being laid out by the GridLayoutManager set
                    // above.
                    ViewGroup.MarginLayoutParams marg = (GridLayoutManager.LayoutParams) relativeLayout.getLayoutParams();
                    marg.width = itemSize;
                    marg.height = itemSize;
                    relativeLayout.setLayoutParams(marg);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                            imageView.getLayoutParams();
                    lp.width = iconSize;
                    lp.height = iconSize;
                    // The "none" entry shows a half-size icon with no preview to load.
                    if (holder.getDataPosition() == 0) {
                        lp.width = iconSize / 2;
                        lp.height = iconSize / 2;
                        getActivity().loadImageWithDefault(imageView, "", R.drawable.icon_none);
                    } else {
                        getActivity().loadImage(imageView, item.getPreview());
                    }
                    imageView.setLayoutParams(lp);
                    // The "none" entry never looks selected, even while selectedIndex is 0.
                    holder.getItemView().setSelected(holder.getHolderPosition() == selectedIndex && holder.getHolderPosition() != 0);
                    // The position is stored in the view's tag so the click handler can read which
                    // item was tapped.
                    holder.getItemView().setTag(holder.getHolderPosition());
                    holder.getItemView().setOnClickListener(view -> handleItemClick(item, holder, view));
                } catch (Exception e) {
                    Logger.logException(logTag3, e);
                }
            }

            private void handleItemClick(final ColorTextListBean.Data item, final ViewHolder holder, View view) {
                try {
                    // The selection changes before the cache lookup or download, so a download
                    // that finishes later can tell whether the user has since picked something
                    // else.
                    selectedIndex = (int) view.getTag();
                    if (selectedIndex == 0) {
                        applyColorText(null, item);
                    } else {
                        File file = null;
                        // The item's URL is used as the key for a stored local path; if there is
                        // no path or the file is gone, the asset is downloaded again.
                        String cachePath = ConfigStore.getInstance().getString(item.getUrl());
                        if (!TextUtils.isEmpty(cachePath)) {
                            file = new File(cachePath);
                        }
                        if (null != file && file.exists()) {
                            applyColorText(file, item);
                        } else {
                            startDownload(holder.getView(R.id.v_bg), (AVLoadingIndicatorView) holder.getView(R.id.avid_loading), item);
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("ColorText", e.getMessage());
                }
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setData(colorTexts);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
    }

    private void startDownload(final View bg, final AVLoadingIndicatorView loadingIndicatorView, ColorTextListBean.Data item) {
        downloadAndUnzip(bg, loadingIndicatorView, item);
    }

    private void downloadAndUnzip(final View bg, final AVLoadingIndicatorView loadingIndicatorView, ColorTextListBean.Data item) {
        setLoadingState(bg, loadingIndicatorView, true);
        // The index at click time is captured here; for example, click item 3 (requestedIndex 3),
        // then item 5 (selectedIndex 5), and the result for item 3 is dropped when it arrives.
        final int requestedIndex = selectedIndex;
        // The archive is unzipped under the movie download directory's "unzip/" folder, in a
        // folder named from the base name of the URL's file key.
        DownloadManager.downloadAndUnzip(item.getUrl(), FileUtil.getMovieDownloadDir() + "unzip/", FileNameUtils.getBaseName(FileUtil.getFileKey(item.getUrl())),
                new DownloadManager.DownloadCallbackAdapter() {
                    private void hideView(AVLoadingIndicatorView view) {
                        if (null != view) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSuccess(String path) {
                        // The overlay is cleared and the grid redrawn before the style is applied,
                        // whether or not it ends up being applied.
                        setLoadingState(bg, loadingIndicatorView, false);
                        try {
                            File[] files = new File(path).listFiles();
                            if (null != files && files.length > 0 && requestedIndex == selectedIndex) {
                                // Only the first entry of the unzipped folder is used as the asset
                                // directory.
                                File assets = files[0];
                                applyColorText(assets, item);
                            }
                        } catch (Exception e) {
                            Logger.logException(logTag3, e);
                        } finally {
                            // Hiding the spinner is posted to the main thread and runs even when
                            // applying the style throws.
                            MainHandler.getInstance().postOnMain(() -> hideView(loadingIndicatorView));
                        }
                    }

                    @Override
                    public void onFailure() {
                        // On failure the overlay is only cleared; nothing is applied and
                        // selectedIndex keeps the failed item.
                        setLoadingState(bg, loadingIndicatorView, false);
                    }

                    @Override
                    public void onProgress(float progress) {

                    }
                });
    }

    private void setLoadingState(View bg, AVLoadingIndicatorView loadingIndicatorView, boolean isLoading) {
        if (null != bg) {
            bg.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (null != loadingIndicatorView) {
            loadingIndicatorView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        // When loading ends, the whole grid is redrawn so the selection highlight is refreshed;
        // the adapter must exist by then.
        if (!isLoading) {
            adapter.notifyDataSetChanged();
        }
    }

    private void applyColorText(File assetDir, ColorTextListBean.Data item) {
        try {
            // When music is attached, every one of its texts is restyled and the single selected
            // text is ignored.
            MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
            if (null != attachedMusic) {
                List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
                // With no music texts, the method returns without updating the timeline or calling
                // onApplied.
                if (videoTextEntities.isEmpty()) {
                    return;
                }
                for (VideoTextEntity text : videoTextEntities) {
                    if (selectedIndex == 0) {
                        // In this branch "none" also resets the color to white, while the
                        // selected-text branch below only clears the config.
                        text.setColor("#ffffff");
                        text.setColorTextConfig(null);
                        continue;
                    }
                    TextStyleUtil.loadColorTextFromFile(text, assetDir, getEditorDirectory(), item);
                }
                // The changed music is handed back to the timeline controller; onApplied is not
                // called in this branch.
                getTimelineController().updateAttachedMusic(attachedMusic);
                return;
            }
            VideoTextEntity text = getSelectedText();
            if (text == null) {
                // Even with no selected text, the callback is still told that the change was
                // applied.
                if (null != editTarget) {
                    ((ColorTextCallback) editTarget).onApplied();
                }
                return;
            }
            if (selectedIndex == 0) {
                text.setColorTextConfig(null);
            } else {
                TextStyleUtil.loadColorTextFromFile(text, assetDir, getEditorDirectory(), item);
            }
            if (null != editTarget) {
                ((ColorTextCallback) editTarget).onApplied();
            }
        } catch (Exception e) {
            Logger.logException(logTag3, e);
        }
    }

    /**
     * Returns the grid to the "none" entry and redraws it; showEditView must already have created
     * the adapter.
     */
    public void resetSelection() {
        selectedIndex = 0;
        adapter.notifyDataSetChanged();
    }
}
