/*
 * Builds the canvas (background) editing panel for the timeline. A horizontal bottom bar lists
 * canvas categories, and tapping one hides every panel in the container and builds a fresh panel
 * for that category from the remembered choices. Picks from the color, pattern and import panels
 * are written into the composition's background environment, then the timeline is refreshed and
 * committed and the editor reset. Ratio picks go to the edit target as a RatioListener. A separate
 * toggle selects the clip under the playhead through the event bus. showEditView must run before
 * any panel is shown, because it sets up the panel container and the bottom bar.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ColorBean;
import com.aldatro.video.model.RecallEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorCanvasBottomModel;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsObject;

import editor.EditorContext;
import app.editor2.AspectRatio;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import app.ui.panels.BackgroundPanel;
import app.ui.panels.BlurPanel;
import app.ui.panels.ColorPickerPanel;
import app.ui.panels.CropRatioPanel;
import app.ui.panels.MediaImportPanel;
import display.DensityUtils;
import app.file.FileUtil;
import log.Logger;
import files.FileNameUtils;
import util2.StringUtils;

import java.io.File;
import java.util.List;

/**
 * 画布编辑
 */
public class BackgroundCanvasHandler<T extends BackgroundCanvasHandler.RatioListener> extends TimelineEditHandler<T> {
    private RecyclerAdapter bottomAdapter;
    private BackgroundPanel patternPanel;
    private MediaImportPanel importPanel;
    private CropRatioPanel ratioPanel;
    private ColorPickerPanel colorPanel;
    private ViewGroup panelContainer;
    private BlurPanel vaguePanel;
    private List<ColorBean> colorList;
    /**
     * Index handed to the ratio panel so it can mark the current ratio; -1 until a ratio is
     * picked.
     */
    private int ratioIndex = -1;
    /**
     * Pattern chosen last, or -1 when a color or an import replaced it.
     */
    private int patternIndex = -1;
    /**
     * Imported file path, kept only while an import is the current background; color and pattern
     * picks set it to "".
     */
    private String backgroundPath;
    private boolean videoSelected;
    private ImageView selectVideoIcon;

    public BackgroundCanvasHandler(EditorContext context, RelativeLayout editContainer, TimelinePresenter<T> controller) {
        super(context, editContainer, controller);
    }

    /**
     * Each call builds a new panel object from the stored ratioIndex, colorList, patternIndex and
     * backgroundPath, so reopening a category shows the last choice. It returns early when the
     * category has no view.
     */
    private void showCanvasPanel(VEditorCanvasBottomModel.CanvasType canvasType) {
        View pluginContentView = hidePanelsAndFind(canvasType);
        if (null == pluginContentView) {
            return;
        }
        pluginContentView.setVisibility(View.VISIBLE);
        getEventBus().post(new RecallEvent(false));
        switch (canvasType) {
            case Ratio:
                ratioPanel = new CropRatioPanel(getActivity(), getComposition(), (RecyclerView) pluginContentView, ratioIndex, getComposition().customRatio, (ratio, index) -> {
                    onRatioChanged(ratio, index);
                });
                ratioPanel.show();
                break;
            case Color:
                colorPanel = new ColorPickerPanel(getActivity(), pluginContentView, colorList, (r, g, b, a, colorBeans) -> {
                    applyColorSelection(r, g, b, a, colorBeans);
                });
                colorPanel.bind();
                break;
            case Pattern:
                patternPanel = new BackgroundPanel(getActivity(), pluginContentView, patternIndex, (bgUrl, index2) -> applyPattern(bgUrl, index2));
                patternPanel.show();
                break;
            case Vague:
                vaguePanel = new BlurPanel(getActivity(), pluginContentView, BackgroundCanvasHandler.this, residue -> {
                    onVagueChanged(residue);
                });
                vaguePanel.bind();
                break;
            case Import:
                importPanel = new MediaImportPanel(getActivity(), editorContext, pluginContentView, backgroundPath, path -> applyImport(path));
                importPanel.bind();
                break;
        }
    }

    /**
     * Every child of panelContainer is hidden first, so only the returned panel becomes visible.
     * This needs panelContainer to be set by showEditView, and the default case returns null so
     * the caller skips unknown types.
     */
    private View hidePanelsAndFind(VEditorCanvasBottomModel.CanvasType canvasType) {
        int childCount = panelContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            panelContainer.getChildAt(i).setVisibility(View.GONE);
        }
        switch (canvasType) {
            case Ratio:
                return contentView.findViewById(R.id.rv_functions);
            case Color:
                return contentView.findViewById(R.id.ll_bg_color);
            case Pattern:
                return contentView.findViewById(R.id.rv_bgs);
            case Vague:
                return contentView.findViewById(R.id.ll_vague);
            case Import:
                return contentView.findViewById(R.id.ll_import);
            default:
                return null;
        }
    }

    private void initBottomBar(RecyclerView bottomList) {
        // Five items fill the screen width less 35dp and 12dp of margins. For example, at 1080px
        // wide and density 3, (1080 - 105 - 36) / 5 = 187px, with the remainder dropped by integer
        // division.
        int itemWidth = (DensityUtils.getScreenWidth(getActivity())
                - DensityUtils.dpToPx(getActivity(), 35.0F)
                - DensityUtils.dpToPx(getActivity(), 12.0F)) / 5;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bottomList.setLayoutManager(linearLayoutManager);
        bottomAdapter = new RecyclerAdapter<VEditorCanvasBottomModel>(getActivity(),
                VEditorCanvasBottomModel.initBottomModel(),
                new int[]{R.layout.item_canvas_item_view}) {

            // Tapping the item that is already selected returns before redrawing, so its panel is
            // not rebuilt. Otherwise every flag is cleared, the tapped item is marked, the list is
            // redrawn and that item's panel is shown.
            private void selectItem(VEditorCanvasBottomModel data, View v) {
                for (int i = 0; i < bottomAdapter.getData().size(); i++) {
                    VEditorCanvasBottomModel model = (VEditorCanvasBottomModel) bottomAdapter.getItem(i);
                    if (model.isSelect && model == data) {
                        return;
                    }
                    model.isSelect = false;
                }
                for (int i = 0; i < bottomAdapter.getData().size(); i++) {
                    ((VEditorCanvasBottomModel) bottomAdapter.getItem(i)).isSelect = false;
                }
                data.isSelect = true;
                notifyDataSetChanged();
                showCanvasPanel(data.type);
            }

            @Override
            protected void convert(ViewHolder holder, VEditorCanvasBottomModel data) {
                View mItem = holder.getView(R.id.ll_item);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mItem.getLayoutParams();
                layoutParams.width = itemWidth;
                mItem.setLayoutParams(layoutParams);
                TextView tv_title = (TextView) holder.getView(R.id.tv_title);
                tv_title.setText("" + data.type.getName());
                tv_title.setTextIsSelectable(data.isSelect);
                View v_line = holder.getView(R.id.v_line);
                // INVISIBLE rather than GONE keeps the underline's space, so titles don't shift
                // when the selection moves.
                v_line.setVisibility(data.isSelect ? View.VISIBLE : View.INVISIBLE);
                holder.getConvertView().setOnClickListener(v -> selectItem(data, v));
            }
        };
        bottomList.setAdapter(bottomAdapter);
    }

    private void onSelectVideoClicked(View v) {
        try {
            // The flag and icon flip only after the clip lookup. If there is no clip at the current
            // time, the exception is logged and they keep their state.
            NvsObject clip = getVideoTrack().getClipByTimelinePosition(getCurrentTime());
            // The clip's asset is read only when turning selection on; turning it off posts a
            // SelectedAsset holding null.
            MediaAsset asset = !videoSelected ? (MediaAsset) clip.getAttachment("mediaAsset") : null;
            videoSelected = !videoSelected;
            selectVideoIcon.setSelected(videoSelected);
            getEventBus().post(new SelectedAsset(asset));
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
    }

    private static void onVagueChanged(float residue) {
    }

    /**
     * The index is stored so a rebuilt ratio panel marks it. The cast relies on T extending
     * RatioListener, and nothing is forwarded while editTarget is null.
     */
    private void onRatioChanged(AspectRatio ratio, int ratioIndex) {
        this.ratioIndex = ratioIndex;
        if (null != editTarget) {
            ((RatioListener) editTarget).onRatioSelected(ratio);
        }
    }

    /**
     * A color pick drops the pattern and import state, so those panels show no selection when
     * reopened, and it turns off real-time blur. The alpha value reaches NvsColor, but
     * setColorBackground always writes alpha 255.
     */
    private void applyColorSelection(float r, float g, float b, float a, List<ColorBean> colorBeans) {
        colorList = colorBeans;
        patternIndex = -1;
        backgroundPath = "";
        getComposition().getBackgroundEnv().realtimeBlur = false;
        setColorBackground(new NvsColor(r, g, b, a));
    }

    /**
     * A pattern pick clears the color list and imported path, and marks the background as a
     * pattern image.
     */
    private void applyPattern(String path, int index) {
        colorList = null;
        patternIndex = index;
        backgroundPath = "";
        applyBackground(path, true);
    }

    /**
     * An import pick keeps its source path so the import panel can show it again, and clears the
     * color and pattern state.
     */
    private void applyImport(String path) {
        colorList = null;
        patternIndex = -1;
        backgroundPath = path;
        applyBackground(path, false);
    }

    /**
     * An empty path resets the background environment and commits. Otherwise the file is copied
     * into the editor directory under its own file name, and the environment stores only that
     * name, relative to that directory. If the copy returns non-zero, the method logs and returns
     * with the environment unchanged, after reportEdit has already run.
     */
    private void applyBackground(String path, boolean isPattenImage) {
        reportEdit("背景");
        MediaAssetsComposition.BackgroundEnv bg = getComposition().getBackgroundEnv();
        if (StringUtils.isEmpty(path)) {
            bg.reset();
            getTimelineController().refreshAndCommit();
            resetEditor();
            return;
        }
        // For example, a source ".../pics/bg.png" is copied to the editor directory joined with
        // "bg.png".
        String storeFullPath = FileUtil.joinPaths(getEditorDirectory(), FileNameUtils.getFileName(path));
        int result = FileUtil.copyFile(path, storeFullPath);
        if (result != 0) {
            Logger.error(logTag, "error setBackgroundBitmap2Album copy file");
            return;
        }
        // The previous image is deleted after the new copy succeeds, so the editor directory keeps
        // only one background file.
        File oldBackground = new File(FileUtil.joinPaths(getEditorDirectory(), bg.backgroundImagePath));
        // The equality check keeps the new copy from being deleted when it has the same name as
        // the old background.
        if (oldBackground.exists() && !oldBackground.equals(new File(storeFullPath))) {
            oldBackground.delete();
        }
        bg.backgroundImagePath = FileNameUtils.getFileName(path);
        // The color is cleared so the image is used instead of a previous color.
        bg.color = "";
        bg.realtimeBlur = false;
        // Set only for pattern-panel picks whose path is not empty.
        bg.isPattenImage = isPattenImage && StringUtils.isNotEmpty(path);
        getTimelineController().refreshAndCommit();
        resetEditor();
    }

    /**
     * The image path is cleared so the color takes effect.
     */
    private void setColorBackground(NvsColor color) {
        reportEdit("背景");
        MediaAssetsComposition.BackgroundEnv bg = getComposition().getBackgroundEnv();
        bg.backgroundImagePath="";
        // For example, r=1, g=0.5, b=0 becomes argb(255, 255, 127, 0) = 0xFFFF7F00, which is
        // written as "#ffff7f00". The alpha byte of 255 always gives eight hex digits.
        bg.color = "#" + Integer.toHexString(Color.argb(255, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255)));
        getTimelineController().refreshAndCommit();
        resetEditor();
    }

    @Override
    public void showEditView(SelectedAsset selected) {
        super.showEditView(selected);
        try {
            // The views are looked up after super.showEditView, from its contentView. The first
            // bar item's panel is opened as the default, and any exception is logged instead of
            // thrown.
            panelContainer = contentView.findViewById(R.id.ll_all_view);
            RecyclerView bottomList = contentView.findViewById(R.id.rv_bottom);
            initBottomBar(bottomList);
            VEditorCanvasBottomModel defaultCanvas = (VEditorCanvasBottomModel) bottomAdapter.getItem(0);
            showCanvasPanel(defaultCanvas.type);
            selectVideoIcon = contentView.findViewById(R.id.select_video);
            LinearLayout ll_select_video = contentView.findViewById(R.id.ll_select_video);
            ll_select_video.setOnClickListener(v -> onSelectVideoClicked(v));
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
    }

    /**
     * 打开画布编辑，需要时隐藏标题并去掉模糊选项
     */
    public void showEditViewWithoutVague(SelectedAsset selected, boolean rotate90) {
        this.showEditView(selected);
        // The bar data is replaced after showEditView has already opened the panel for the first
        // item of the full list.
        if (rotate90) {
            contentView.findViewById(R.id.ll_top_title).setVisibility(View.INVISIBLE);
            if (null != bottomAdapter) {
                bottomAdapter.setData(VEditorCanvasBottomModel.initBottomModelWithOutVague());
            }
        }
    }

    @Override
    protected void closeWithPreviewOff(EditCallback callback) {
        super.closeWithPreviewOff(callback);
        // Posting a SelectedAsset holding null tells listeners that no clip is selected once the
        // panel closes.
        getEventBus().post(new SelectedAsset((MediaAsset) null));
    }

    @Override
    public void release() {
        super.release();
        // Posts the same RecallEvent(false) that showCanvasPanel sends when a panel opens.
        getEventBus().post(new RecallEvent(false));
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            // A cleared selection turns the video toggle off. The icon is null-checked because
            // events can arrive before showEditView has found it.
            if ((event instanceof SelectedAsset) && ((SelectedAsset) event).selectedMediaAsset == null) {
                videoSelected = false;
                if (null != selectVideoIcon) selectVideoIcon.setSelected(false);
            }
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_canvas_view;
    }

    /**
     * The edit target must implement this to receive ratio picks from onRatioChanged.
     */
    public interface RatioListener extends EditorListener {
        void onRatioSelected(AspectRatio ratio);
    }
}
