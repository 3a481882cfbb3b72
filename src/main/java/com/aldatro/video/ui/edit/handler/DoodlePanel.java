/*
 * Runs the doodle tool of the video editor: it draws a transparent DoodleDrawView over the
 * activity's video layout, lets the user pick a preset brush, a downloaded material brush, a
 * color, a size and an alpha, and on confirm saves the drawing to a JPEG that is passed to the
 * listener's onDoodleSaved. The panel's fields (mode, pathMode, paintColor, strokeWidth,
 * paintAlpha, eraserSize, eraserAlpha) are the single source of brush state, and applyBean pushes
 * all of them onto the draw view each time a brush is shown. showEditView must run first: it binds
 * the layout views, builds the preset beans and adapters, wires the listeners, requests the
 * material list and shows preset 0. While drawing, the view's callbacks feed touch points into a
 * magnifier that crops the current frame plus the drawing around the finger. release and
 * resetDoodle return the selection and brush values to their defaults for the next session.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ColorBean;
import com.aldatro.video.model.DoodlePaintBean;
import com.aldatro.video.model.DoodlePaintConfig;
import com.aldatro.video.model.DoodlePaintModule;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.data.DoodleUtils;
import com.aldatro.video.ui.edit.view.DoodleDrawView;
import com.aldatro.video.ui.edit.view.DoodlePreviewView;
import com.aldatro.video.widget.CenterLayoutManager;
import com.aldatro.video.widget.JYVideoRelativeLayout;
import com.aldatro.video.widget.color.ColorPickerRingView;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;
import com.widget.CirclePercentView;

import request.ResponseListener;
import display.DensityUtils;
import download.DownloadManager;
import editor.EditorContext;
import files.FileNameUtils;
import app.file.FileUtil;
import log.Logger;
import media.MediaFileUtils;
import app.network.CachingResponseListener;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import request.RequestParams;
import app.ui.tools.SeekBarListenerAdapter;
import util.ColorUtils;
import util.HashUtils;
import util.KeyboardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦
 */
public class DoodlePanel<T extends DoodlePanel.DoodleListener> extends TimelineEditHandler<T> {
    /**
     * Preset brushes, rebuilt in showEditView and on every paint-mode size change, and indexed by
     * selectedPaintIndex; the paint adapter shows its own list, built once with width 5 and white,
     * while a tap applies the bean from this list.
     */
    private List<DoodlePaintBean> paintBeans = new ArrayList<>();
    private RecyclerAdapter<DoodlePaintBean> paintAdapter;
    private RecyclerAdapter<DoodlePaintModule.Data> materialAdapter;
    private RecyclerView paintRecycler;
    private RecyclerView materialRecycler;
    private RecyclerView colorRecycler;
    private ImageView paintIcon;
    private ImageView eraserIcon;
    private ViewGroup paintContainer;
    private ViewGroup eraserContainer;
    private RadioGroup functionGroup;
    private ViewGroup colorsContainer;
    private IndicatorSeekBar sizeSeekBar;
    private IndicatorSeekBar alphaSeekBar;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private ColorPickerRingView colorRingView;
    private CustomColorPickerView colorPicker;
    /**
     * Hex string that Color.parseColor reads in createPaintBeans; set by the color list and by the
     * custom picker.
     */
    private String paintColor = "#ffffff";
    private List<ColorBean> colors;
    /**
     * 0 is the paint brush and 1 is the eraser; it decides which saved size and alpha the two seek
     * bars read and write.
     */
    private int mode = 0;
    /**
     * 0 for the preset brushes and 1 for the material brushes; set by onModeChanged and passed to
     * the draw view.
     */
    private int pathMode = 0;
    /**
     * Brush and eraser defaults; resetDoodle restores these same numbers after each confirm or
     * close.
     */
    private int strokeWidth = 5;
    private int paintAlpha = 100;
    private int eraserSize = 16;
    private int eraserAlpha = 100;
    private DoodleDrawView doodleView;
    /**
     * Timeline frame grabbed on the first magnifier update and reused after that; only release
     * clears it, so the next session grabs a fresh frame.
     */
    private Bitmap previewBitmap;
    /**
     * Builds the magnifier image: draws the doodle bitmap over the grabbed frame at the origin,
     * crops a previewSize square around the touch point and shows it in previewImage. It is run
     * directly by moveTouchPoint, not posted.
     */
    private final Runnable updatePreviewTask=new Runnable() {
        @Override
        public void run() {
            try {
                if (previewBitmap==null) {
                    previewBitmap = NvsStreamingContext.getInstance().grabImageFromTimeline(
                            getTimeline(), getCurrentTime(), new NvsRational(1, 1));
                }
                Bitmap bitMap = doodleView.getBitMap();
                // Clamps the crop's left and top edges to 0; with previewSize 120 px and a touch
                // at (50, 300), x = max(50 - 60, 0) = 0 and y = 240.
                int x = Math.max((int)(touchPoint.x - previewSize /2F), 0);
                int y = Math.max((int)(touchPoint.y - previewSize /2F), 0);
                // Narrows the crop at the right and bottom edges, never to less than 1; for a 1080
                // px wide frame and x = 1000, w = min(120, max(80, 1)) = 80.
                int w = Math.min(previewSize, Math.max(previewBitmap.getWidth()-x, 1));
                int h = Math.min(previewSize, Math.max(previewBitmap.getHeight()-y, 1));
                Bitmap newBitmap = Bitmap.createBitmap(previewBitmap);
                Canvas previewCanvas = new Canvas(newBitmap);
                previewCanvas.drawBitmap(bitMap, 0,0, null);
                Bitmap previewImage = Bitmap.createBitmap(newBitmap, x, y, w, h);
                if (DoodlePanel.this.previewImage!=null) {
                    DoodlePanel.this.previewImage.setImageBitmap(previewImage);
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
                // Moves the magnifier to the end side when the touch is in the left half of the
                // frame and within 150 dp of the top; everywhere else it sits at the start side.
                if (touchPoint.x < newBitmap.getWidth()/2F && touchPoint.y < DensityUtils.dpToPx(getActivity(), 150)) {
                    params.gravity = Gravity.END;
                }else {
                    params.gravity = Gravity.START;
                }
                previewContainer.setLayoutParams(params);
            }catch (Exception  e){
                Logger.logException(logTag, e);
            }
        }
    };
    /**
     * -1 means no preset is selected; it is set so in material mode and by release, and
     * showEditView sets it to 0.
     */
    private int selectedPaintIndex;
    /**
     * -1 means no material is selected; the download callbacks also compare against it to drop
     * results for a material that is no longer selected.
     */
    private int selectedMaterialIndex = -1;
    /**
     * Reused holder for the latest touch point; moveTouchPoint copies the callback's point into
     * it.
     */
    private final PointF touchPoint = new PointF();
    /**
     * These views belong to the activity, not to the panel layout. They are looked up in field
     * initializers, which run after the super constructor, so getActivity() must already work
     * there.
     */
    private JYVideoRelativeLayout videoLayout = (JYVideoRelativeLayout) getActivity().findViewById(R.id.rl_video);
    private View playView = getActivity().findViewById(R.id.iv_video_play);
    /**
     * Undo and redo are shown or hidden by setToolsEnabled, and onUndoRedoChanged raises or drops
     * their alpha.
     */
    private View undoView = getActivity().findViewById(R.id.iv_recallPre_doodle);
    private View redoView = getActivity().findViewById(R.id.iv_recallNext_doodle);
    private View keyFrameView = getActivity().findViewById(R.id.iv_key_frame);
    private View previewView = getActivity().findViewById(R.id.iv_preview);
    private ViewGroup previewContainer = (ViewGroup) getActivity().findViewById(R.id.fl_preview_doodle);
    private ImageView previewImage = (ImageView) getActivity().findViewById(R.id.iv_doodle_preview);
    /**
     * Side of the magnifier crop in pixels (40 dp); final, so it is assigned once in the
     * constructor.
     */
    private final int previewSize;

    /**
     * Loads the color list from the color.json asset. FIT_XY stretches the crop over the whole
     * preview view, since near the frame edges the crop can be smaller than previewSize.
     */
    public DoodlePanel(EditorContext editorContext, RelativeLayout renderLayout, TimelinePresenter<T> presenter) {
        super(editorContext, renderLayout, presenter);
        previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
        String colorJson = CustomColorPickerView.readAssetText(getActivity(), "color.json");
        previewSize = DensityUtils.dpToPx(getActivity(), 40);
        // The anonymous TypeToken subclass keeps the generic type List<ColorBean>, so Gson builds
        // ColorBean elements.
        colors = new Gson().fromJson(colorJson, new TypeToken<List<ColorBean>>() {
        }.getType());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.func_doodle_layout;
    }

    /**
     * The spinner is shown first, and the list is refreshed on every progress tick. On failure
     * the spinner is hidden, and the material is deselected so it can be tapped again.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadMaterial(DoodlePaintModule.Data data) {
        data.showLoading = true;
        if (materialAdapter!=null){
            materialAdapter.notifyDataSetChanged();
        }
        // Captures the selection at request time; if the user taps item 2 and then item 4 before
        // item 2 finishes, item 2's onSuccess sees 4 != 2 and only hides its spinner.
        final int requestIndex = selectedMaterialIndex;
        String url = data.url;
        // Each material unzips into its own folder under the app's external files directory, named
        // from the base name of the URL's file key; that folder path reaches onSuccess.
        String saveDir = MediaFileUtils.getExternalFilesPath(getActivity())+"/jy_paints/";
        String fileName = FileNameUtils.getBaseName(FileUtil.getFileKey(url));
        DownloadManager.downloadAndUnzip(url, saveDir, fileName, new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onProgress(float progress) {
                data.progress = progress;
                if (materialAdapter!=null){
                    materialAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(String path) {
                data.showLoading = false;
                if (materialAdapter!=null){
                    materialAdapter.notifyDataSetChanged();
                }
                // The spinner is cleared even for a stale download, but only the material that is
                // still selected is parsed and applied.
                if (selectedMaterialIndex != requestIndex) return;
                parseMaterial(data, path);
            }

            @Override
            public void onFailed() {
                data.showLoading = false;
                // Only clears the selection if it still points at this request, so a failed older
                // download cannot deselect a newer pick.
                if (selectedMaterialIndex == requestIndex) selectedMaterialIndex = -1;
                if (materialAdapter!=null){
                    materialAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Turns an unzipped material folder into a brush: config.json supplies offset, order and the
     * image file names, and the paint is plain white at the current strokeWidth. The bean then
     * goes straight to showDoodle.
     */
    private void parseMaterial(DoodlePaintModule.Data data, String fileDir) {
        DoodlePaintBean doodlePaintBean = new DoodlePaintBean();
        doodlePaintBean.path = DoodleUtils.createPath();
        doodlePaintBean.paint = DoodleUtils.createNormalPaint("#ffffff", strokeWidth, null);
        String configFile = fileDir+"/config.json";
        String config = FileUtil.readTextFile(configFile);
        DoodlePaintConfig doodlePaintConfig = new Gson().fromJson(config, DoodlePaintConfig.class);
        doodlePaintBean.offset = doodlePaintConfig.offset;
        doodlePaintBean.order = doodlePaintConfig.order;
        if (doodlePaintConfig.materials!=null){
            doodlePaintBean.imgPaths = new ArrayList<>();
            // Names listed in the config but missing on disk are skipped without a message, so
            // imgPaths can end up empty; when materials is null, imgPaths is not set at all.
            for (String file : doodlePaintConfig.materials) {
                String filePath = fileDir + "/" + file;
                File imgFile = new File(filePath);
                if (imgFile.exists()){
                    doodlePaintBean.imgPaths.add(filePath);
                }
            }
        }
        showDoodle(doodlePaintBean);
    }

    /**
     * Builds the 12 preset brushes in a fixed order, and that position is the selectedPaintIndex
     * used to pick one. strokeWidth is a float here, so the halves and doubles below keep
     * fractions.
     */
    private List<DoodlePaintBean> createPaintBeans(float strokeWidth, String color){
        List<DoodlePaintBean> list = new ArrayList<>();
        DoodlePaintBean bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, null);
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        // Rounds the path's corners with a 30 px radius.
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        // A shadow in the same color with radius 6 and no offset, drawn around the stroke.
        bean.paint.setShadowLayer(6, 0, 0, Color.parseColor(color));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        // Dashes: for width 10 the on and off intervals are 5 px and 20 px, with phase 1.
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new DashPathEffect(new float[]{strokeWidth/2, strokeWidth*2}, 1));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        Path path = new Path();
        // Stamps a circle of radius width/2 every width*2 px along the path; for width 10 that is
        // 10 px dots with 10 px gaps, and ROTATE turns each stamp to follow the path.
        path.addCircle(0, 0, strokeWidth/2, Path.Direction.CCW);
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new PathDashPathEffect(path, strokeWidth*2, 1, PathDashPathEffect.Style.ROTATE));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        // Breaks the line into width/2 long segments moved by up to width*0.6; for width 10 that
        // is 5 px segments shifted by up to 6 px.
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new DiscretePathEffect(strokeWidth/2, strokeWidth*0.6f));
        list.add(bean);

        bean = new DoodlePaintBean();
        // The arrow variants use arrow paths from DoodleUtils and set rightArrow, and the last one
        // also sets leftArrow.
        bean.path = DoodleUtils.createPathWithEndArrow();
        bean.rightArrow = true;
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new DashPathEffect(new float[]{strokeWidth/2, strokeWidth*2}, 1));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPathWithEndArrow();
        bean.rightArrow = true;
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPathWithAllArrow();
        bean.rightArrow = true;
        bean.leftArrow = true;
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        // OUTER draws only the blur halo outside the stroke, with radius width/2; the next preset
        // uses NORMAL, which blurs both inside and outside.
        bean.paint.setMaskFilter(new BlurMaskFilter(strokeWidth/2, BlurMaskFilter.Blur.OUTER));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        bean.paint.setMaskFilter(new BlurMaskFilter(strokeWidth/2, BlurMaskFilter.Blur.NORMAL));
        list.add(bean);

        bean = new DoodlePaintBean();
        bean.path = DoodleUtils.createPath();
        // The texture is decoded from resources on every call, including each paint-mode size
        // change; the repeating shader fills the stroke with the tiled image instead of the plain
        // color.
        Bitmap bitmap=BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_doodle_1);
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bean.paint = DoodleUtils.createNormalPaint(color, strokeWidth, new CornerPathEffect(30));
        bean.paint.setShader(shader);
        list.add(bean);

        return list;
    }
    /**
     * The horizontal material list starts empty and is filled by loadMaterialModules. Each row
     * shows its thumbnail, a highlight when selected, and a progress ring while its download runs.
     */
    private void initMaterialAdapter() {
        CenterLayoutManager centerLayoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        materialRecycler.setLayoutManager(centerLayoutManager);
        materialAdapter = new RecyclerAdapter<DoodlePaintModule.Data>(getActivity(), R.layout.item_doodle_material_view) {
            @Override
            protected void convert(ViewHolder holder, DoodlePaintModule.Data data) {
                getActivity().loadImageWithDefault((ImageView)holder.getView(R.id.iv_img), data.thumbnail, R.drawable.img_default);
                holder.setVisible(R.id.iv_img_bg, holder.getItemPosition() == selectedMaterialIndex);
                CirclePercentView ppProgress=(CirclePercentView)holder.getView(R.id.progress_circular);
                ppProgress.setVisibility(data.showLoading?View.VISIBLE:View.GONE);
                ppProgress.setPercentage(data.progress);
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onClick(View view) {
                        // A tap on the item that is already selected does nothing, so the same
                        // material is not downloaded twice in a row.
                        if (selectedMaterialIndex == holder.getItemPosition()) return;
                        selectedMaterialIndex = holder.getItemPosition();
                        notifyDataSetChanged();
                        loadMaterial(data);
                    }
                });
            }
        };
        materialRecycler.setAdapter(materialAdapter);
    }

    @SuppressLint({"NotifyDataSetChanged", "NonConstantResourceId"})
    private void initModeListener() {
        functionGroup.setOnCheckedChangeListener((group, checkedId) -> onModeChanged(group, checkedId));
    }

    /**
     * Sets up the material list, the preset list and the color list, all horizontal; a preset tap
     * shows the bean from paintBeans at the tapped position.
     */
    private void initPaintAdapters(){
        initMaterialAdapter();
        CenterLayoutManager centerLayoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        paintRecycler.setLayoutManager(centerLayoutManager);
        paintAdapter = new RecyclerAdapter<DoodlePaintBean>(getActivity(), createPaintBeans(5F, "#ffffff"), R.layout.item_doodle_view) {
            private void selectItem(ViewHolder holder, View view) {
                // A repeat tap is ignored; otherwise the selection moves, the brush is shown and
                // the highlight is redrawn.
                if (selectedPaintIndex == holder.getItemPosition()) return;
                selectedPaintIndex = holder.getItemPosition();
                showDoodle(paintBeans.get(selectedPaintIndex));
                notifyDataSetChanged();
            }
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, DoodlePaintBean item) {
                DoodlePreviewView ivImg = (DoodlePreviewView) holder.getView(R.id.iv_img);
                ivImg.setPaintBean(item);
                holder.setVisible(R.id.iv_img_bg, holder.getItemPosition() == selectedPaintIndex);
                holder.getItemView().setOnClickListener(view -> selectItem(holder, view));
            }
        };
        paintRecycler.setAdapter(paintAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(layoutManager);
        colorRecycler.setAdapter(new RecyclerAdapter<ColorBean>(getActivity(), colors, R.layout.doodle_color_item) {
            // Lives inside this adapter, so it starts at -1 (no swatch highlighted) each time
            // showEditView builds a new one.
            private int selectedColorIndex = -1;
            private void selectColor(ViewHolder holder, ColorBean colorBean, View view) {
                selectedColorIndex = holder.getItemPosition();
                // Only the first color of a ColorBean is used; with a null or empty list the
                // swatch is still highlighted, but paintColor keeps its old value.
                if (colorBean.colors!=null && !colorBean.colors.isEmpty()){
                    paintColor = colorBean.colors.get(0);
                }
                if (doodleView!=null){
                    doodleView.setGesturePaintColor(paintColor);
                }
                notifyDataSetChanged();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, ColorBean item) {
                // A bean with no colors or an unparsable hex string throws here, and the error is
                // logged in place of binding the rest of that row.
                try {
                    holder.setBackgroundColor(R.id.ll_color_one, Color.parseColor(item.colors.get(0)));
                    holder.setVisible(R.id.ll_color_one_bg, holder.getItemPosition() == selectedColorIndex);
                    holder.getItemView().setOnClickListener(view -> selectColor(holder, item, view));
                }catch (Exception e){
                    Logger.logError(logTag, e.getMessage());
                }
            }
        });
    }

    /**
     * Both bars serve the brush and the eraser, chosen by mode at each change; progressFloat is
     * cut to an int.
     */
    private void initSeekBars() {
        alphaSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter(){
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (mode == 0){
                    paintAlpha = (int)seekParams.progressFloat;
                    if (doodleView!=null){
                        doodleView.setGesturePaintAlpha(paintAlpha);
                    }
                }else {
                    eraserAlpha = (int)seekParams.progressFloat;
                    if (doodleView!=null){
                        doodleView.setEraserPaintAlpha(eraserAlpha);
                    }
                }
            }
        });
        sizeSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter(){
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (mode == 0){
                    strokeWidth = (int)seekParams.progressFloat;
                    if (doodleView!=null){
                        doodleView.setGesturePaintStrokeWidth(strokeWidth);
                    }
                    // Dash lengths, dot radius and blur radius all come from the width, so every
                    // preset is rebuilt with the new width and the current paintColor, and the
                    // selected one is applied again.
                    paintBeans = createPaintBeans(strokeWidth, paintColor);
                    // In material mode selectedPaintIndex is -1, so the material brush stays in
                    // place and only the width setter above applies.
                    if (selectedPaintIndex>=0){
                        applyBean(paintBeans.get(selectedPaintIndex));
                    }
                }else {
                    eraserSize = (int)seekParams.progressFloat;
                    if (doodleView!=null){
                        doodleView.setEraserPaintSize(eraserSize);
                    }
                }
            }
        });
        paintContainer.setOnClickListener(view -> onPaintClick(view));
        eraserContainer.setOnClickListener(view -> onEraserClick(view));
    }

    // 切换模式
    private void onModeChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.rb_normal){
            selectedMaterialIndex = -1;
            colorsContainer.setVisibility(View.VISIBLE);
            materialRecycler.setVisibility(View.GONE);
            paintRecycler.setVisibility(View.VISIBLE);
            pathMode = 0;
            if (materialAdapter!=null){
                materialAdapter.notifyDataSetChanged();
            }
            if (doodleView!=null){
                doodleView.setPathMode(pathMode);
            }
            sizeSeekBar.setProgress(strokeWidth);
            alphaSeekBar.setProgress(paintAlpha);
        }else if(checkedId == R.id.rb_material){
            // Clearing the preset index stops size changes from putting a preset bean over the
            // material brush.
            selectedPaintIndex = -1;
            colorsContainer.setVisibility(View.GONE);
            materialRecycler.setVisibility(View.VISIBLE);
            paintRecycler.setVisibility(View.GONE);
            pathMode = 1;
            if (paintAdapter!=null){
                paintAdapter.notifyDataSetChanged();
            }
            if (doodleView!=null){
                doodleView.setPathMode(pathMode);
            }
            sizeSeekBar.setProgress(mode==0?strokeWidth:eraserSize);
            alphaSeekBar.setProgress(mode==0?paintAlpha:eraserAlpha);
        }
    }

    // 切换涂鸦
    private void onPaintClick(View view) {
        getActivity().showToast("涂鸦");
        setDoodleMode(0);
    }

    // 切换橡皮
    private void onEraserClick(View view) {
        getActivity().showToast("擦除");
        setDoodleMode(1);
    }

    // 打开调色板
    private void onColorRingClick(View view) {
        colorPicker.setVisibility(View.VISIBLE);
    }

    // 撤销
    private void onUndoClick(View view) {
        // Undo and redo listeners are attached only in showDoodle, after the draw view has been
        // created.
        doodleView.undo();
    }

    // 重做
    private void onRedoClick(View view) {
        doodleView.redo();
    }

    /**
     * Fills the material list from the request's result, which may come from cache. A null or
     * empty list leaves the adapter unchanged, and any exception, such as a null result, is
     * logged.
     */
    private void loadMaterialModules(){
        getActivity().activityHelper.getDoodlePaints(new RequestParams(false, false, new CachingResponseListener<DoodlePaintModule>() {
            @Override
            public void onResult(DoodlePaintModule cache, String cacheTime, ResponseListener<DoodlePaintModule> onResponseListener) {
                super.onResult(cache, cacheTime, onResponseListener);
                try {
                    List<DoodlePaintModule.Data> dataList = cache.data;
                    if (dataList == null || dataList.isEmpty()) {
                        return;
                    }
                    materialAdapter.setData(dataList);
                } catch (Exception e) {
                    Logger.logException(logTag, e);
                }
            }
        }));
    }

    /**
     * Releases and detaches the overlay and drops the reference, so the next showDoodle builds a
     * fresh view; the size and alpha values go back to their defaults. mode, paintColor and the
     * cached frame are left as they are.
     */
    private void resetDoodle() {
        if (doodleView!=null) {
            doodleView.release();
            videoLayout.removeView(doodleView);
            doodleView = null;
        }
        strokeWidth = 5;
        paintAlpha = 100;
        eraserSize = 16;
        eraserAlpha = 100;
    }

    /**
     * Sets the bean first and then every panel value, so a newly chosen brush takes on the current
     * color, width, alpha, eraser settings, mode and path mode. It does nothing when no draw view
     * exists.
     */
    private void applyBean(DoodlePaintBean paintBean) {
        if (doodleView==null){
            return;
        }
        doodleView.setPaintBean(paintBean);
        doodleView.setGesturePaintColor(paintColor);
        doodleView.setGesturePaintStrokeWidth(strokeWidth);
        doodleView.setGesturePaintAlpha(paintAlpha);
        doodleView.setEraserPaintAlpha(eraserAlpha);
        doodleView.setEraserPaintSize(eraserSize);
        doodleView.setMode(mode);
        doodleView.setPathMode(pathMode);
    }

    /**
     * Copies the point and rebuilds the magnifier right away for each start and move event.
     */
    private void moveTouchPoint(PointF touchPoint) {
        this.touchPoint.set(touchPoint.x, touchPoint.y);
        updatePreviewTask.run();
    }

    /**
     * true means drawing is active: play, key frame and preview are disabled at half alpha, and
     * undo and redo are laid out but fully transparent until onUndoRedoChanged raises them. false
     * undoes all of this and hides undo and redo.
     */
    private void setToolsEnabled(boolean enabled) {
        if (enabled){
            playView.setEnabled(false);
            playView.setAlpha(0.5F);
            undoView.setVisibility(View.VISIBLE);
            undoView.setAlpha(0F);
            redoView.setVisibility(View.VISIBLE);
            redoView.setAlpha(0F);
            keyFrameView.setEnabled(false);
            keyFrameView.setAlpha(0.5F);
            previewView.setEnabled(false);
            previewView.setAlpha(0.5F);
        }else {
            playView.setEnabled(true);
            playView.setAlpha(1F);
            undoView.setVisibility(View.GONE);
            redoView.setVisibility(View.GONE);
            keyFrameView.setEnabled(true);
            keyFrameView.setAlpha(1F);
            previewView.setEnabled(true);
            previewView.setAlpha(1F);
        }
    }

    /**
     * Creates the overlay on first use, or swaps the bean on the one already there, and then
     * registers the callbacks again. Removing before adding keeps a single copy of the view in
     * videoLayout, placed last; removeView does nothing when the view is not a child.
     */
    private void showDoodle(DoodlePaintBean paintBean) {
        setToolsEnabled(true);
        if (doodleView==null){
            doodleView = new DoodleDrawView(getActivity(), paintBean);
            doodleView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }else {
            doodleView.setPaintBean(paintBean);
        }
        doodleView.setOnDrawCallback(new DoodleDrawView.OnDrawCallback() {
            @Override
            public void onDrawEnd() {
                if (previewContainer!=null) {
                    previewContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDrawStart(PointF touchPoint) {
                if (previewContainer!=null) {
                    previewContainer.setVisibility(View.VISIBLE);
                }
                // The magnifier is shown at the start of a stroke and filled at once with the
                // starting point.
                moveTouchPoint(touchPoint);
            }

            @Override
            public void onDrawing(Boolean draw) {

            }

            @Override
            public void onUndoRedoChanged(boolean can, boolean emptyHead) {
                // Only alpha is switched here, so a transparent undo or redo view still gets its
                // click listener's taps.
                if (can) {
                    undoView.setAlpha(1F);
                }else {
                    undoView.setAlpha(0F);
                }
                if (emptyHead) {
                    redoView.setAlpha(1F);
                }else {
                    redoView.setAlpha(0F);
                }
            }

            @Override
            public void onDrawMove(PointF touchPoint) {
                moveTouchPoint(touchPoint);
            }
        });
        undoView.setOnClickListener(view -> onUndoClick(view));
        redoView.setOnClickListener(view -> onRedoClick(view));
        applyBean(paintBean);
        videoLayout.removeView(doodleView);
        videoLayout.addView(doodleView);
    }

    /**
     * Tints the active tool's icon white and the other grey, and loads that tool's saved size and
     * alpha into the bars.
     */
    private void setDoodleMode(int mode) {
        this.mode = mode;
        KeyboardUtils.tintImage(getActivity(), paintIcon,
                R.drawable.ic_icon_paint, mode==0?R.color.white:R.color.color_4b4b4b);
        KeyboardUtils.tintImage(getActivity(), eraserIcon,
                R.drawable.ic_draw_clean, mode==1?R.color.white:R.color.color_4b4b4b);
        sizeSeekBar.setProgress(mode==0?strokeWidth:eraserSize);
        alphaSeekBar.setProgress(mode==0?paintAlpha:eraserAlpha);
        if (doodleView!=null){
            doodleView.setMode(mode);
        }
    }

    @Override
    public void release() {
        super.release();
        this.selectedPaintIndex = -1;
        this.selectedMaterialIndex = -1;
        this.pathMode = 0;
        this.mode = 0;
        this.previewBitmap = null;
        setToolsEnabled(false);
    }
    
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            if (((SelectedAsset) event).selectedMediaAsset == null) {
                if (doodleView != null && videoLayout != null) {
                    videoLayout.removeView(doodleView);
                }
            }
        }
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        paintRecycler = (RecyclerView) contentView.findViewById(R.id.rv_items);
        materialRecycler = (RecyclerView) contentView.findViewById(R.id.rv_items_material);
        colorRecycler = (RecyclerView) contentView.findViewById(R.id.rv_colors);
        paintIcon = (ImageView) contentView.findViewById(R.id.iv_paint);
        eraserIcon = (ImageView) contentView.findViewById(R.id.iv_eraser);
        paintContainer = (ViewGroup) contentView.findViewById(R.id.fl_paint);
        eraserContainer = (ViewGroup) contentView.findViewById(R.id.fl_eraser);
        sizeSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.bubbleSeekBarSize);
        alphaSeekBar = (IndicatorSeekBar) contentView.findViewById(R.id.bubbleSeekBarAlpha);
        functionGroup = (RadioGroup) contentView.findViewById(R.id.rg_function);
        colorsContainer = (ViewGroup) contentView.findViewById(R.id.ll_colors);
        colorPicker = (CustomColorPickerView) contentView.findViewById(R.id.custom_cpv_color_picker);
        colorRingView = (ColorPickerRingView) contentView.findViewById(R.id.c_ring_view);
        colorRingView.setOnClickListener(view -> onColorRingClick(view));

        colorPicker.setPickMode(true);
        colorPicker.setColorBackClickListener(new CustomColorPickerView.BackClickListener() {
            @Override
            public void onBackClicked() {
                colorPicker.setVisibility(View.GONE);
            }
        });
        colorPicker.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int currentColor) {
                paintColor = ColorUtils.toHexColor(currentColor);
                if (doodleView != null) {
                    doodleView.setGesturePaintColor(paintColor);
                }
            }
            @Override
            public void onOtherColorSelected() {}
        });
        
        paintBeans = createPaintBeans(strokeWidth, paintColor);
        initPaintAdapters();
        initModeListener();
        initSeekBars();
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                if (doodleView!=null && doodleView.hasContent()) {
                    // The temporary JPEG is named from a hash of the current time in milliseconds.
                    String filename = FileUtil.getTmpDownloadDir()+ File.separator+ HashUtils.hash(""+System.currentTimeMillis())+".jpg";
                    try {
                        RectF region = doodleView.saveToFile(filename);
                        // The listener is told only when the file exists on disk; when saveToFile
                        // throws, resetDoodle is skipped and the overlay stays.
                        if (editTarget != null && new File(filename).exists() ) {
                            editTarget.onDoodleSaved(filename, region);
                        }
                        resetDoodle();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else {
                    resetDoodle();
                }
            }

            @Override
            public void close() {
                resetDoodle();
            }
        });
        loadMaterialModules();
        // Starting on preset 0 creates the overlay and switches the activity's tools into drawing
        // mode at once.
        selectedPaintIndex = 0;
        showDoodle(paintBeans.get(selectedPaintIndex));
    }
    
    /**
     * Receives the saved image path and the region returned by the draw view's saveToFile.
     */
    public interface DoodleListener extends EditorListener {
        void onDoodleSaved(String fileName, RectF region);
    }
}
