/*
 * Drives a doodle-shape editing panel that draws over the video preview and saves the result as an
 * image. Stroke and fill colors live in this handler as hex strings, and the shape selection is
 * stored as a list position. Each setting reaches the overlay only while the overlay exists. The
 * overlay is created on the first shape tap and reports canvas selections back through
 * onShapeItemSelected, which copies that shape's settings into the seek bars and color lists. On
 * confirm, any drawn shapes are written to a temporary image and handed to the edit target with
 * their bounds. Confirm and close both discard the overlay.
 */
package doodle;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldatro.video.model.ColorBean;
import com.aldatro.video.model.ImageShapeModule;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.ImageShapeItemView;
import com.aldatro.video.ui.edit.view.ImageShapeParentView;
import com.aldatro.video.ui.edit.view.ImageShapePreviewView;
import com.aldatro.video.ui.template.model.ImageShapeType;
import com.aldatro.video.widget.JYVideoRelativeLayout;
import com.aldatro.video.widget.color.ColorPickerRingView;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.editor2.ViewUtils;
import app.file.FileUtil;
import app.ui.tools.SeekBarListenerAdapter;

import log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.ColorUtils;
import util.HashUtils;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * Edit handler for doodle shapes; T is bound to DoodleCallback so that the confirm path can call
 * onDoodleSaved on the edit target.
 */
public class DoodleHandler<T extends DoodleHandler.DoodleCallback> extends TimelineEditHandler<T>{
    private RadioGroup functionGroup;
    private RecyclerView shapeRecycler;
    private ViewGroup stylePanel;
    private ViewGroup fillPanel;  //填充

    private RecyclerView strokeColorRecycler;
    private RecyclerView fillColorRecycler;
    private ColorPickerRingView strokeColorRing;
    private ColorPickerRingView fillColorRing;
    private ImageView cleanView;
    private ImageView fillCleanView;
    private IndicatorSeekBar alphaSeekBar;
    private IndicatorSeekBar sizeSeekBar;
    private IndicatorSeekBar lineSeekBar;

    /**
     * One picker serves both stroke and fill. The color it applies goes to whichever one the
     * checked tab selects at the moment of the change, not to the ring that opened it.
     */
    private CustomColorPickerView colorPicker;

    /**
     * Holds the shape overlay view; it is found in the activity's view tree, not in the panel's
     * content view.
     */
    private JYVideoRelativeLayout videoLayout;
    private RecyclerAdapter<ImageShapeModule> shapeAdapter;
    /**
     * Adapter position of the highlighted shape, or -1 when none is highlighted. It is a position,
     * not a mode value, because the mode list starts with mode 13.
     */
    private int selectedShapeIndex = -1;

    /**
     * Parsed once per handler instance. Both color adapters are built on this same list instance.
     */
    private List<ColorBean> colors;
    private RecyclerAdapter<ColorBean> strokeColorAdapter;
    private RecyclerAdapter<ColorBean> fillColorAdapter;
    /**
     * Highlighting compares these strings with TextUtils.equals against each bean's first color,
     * so only an exact, case-sensitive string match is highlighted.
     */
    private String currentStrokeColor = "#ffffff";
    private String currentFillColor = "#ffffff";

    /**
     * Null outside an editing session; created lazily in showShapeParentView and cleared by both
     * paths of the close callback, so every use checks for null.
     */
    private ImageShapeParentView shapeParentView;

    public DoodleHandler(EditorContext editorContext, RelativeLayout editContainer, TimelinePresenter<T> initListener) {
        super(editorContext, editContainer, initListener);
        videoLayout = getActivity().findViewById(R.id.rl_video);
        //颜色

        String baseJson = CustomColorPickerView.readAssetText(getActivity(), "color.json");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<ColorBean> type, which Gson
        // needs to build ColorBean elements instead of generic maps.
        colors = gson.fromJson(baseJson, new TypeToken<List<ColorBean>>() {
        }.getType());
    }


    /**
     * Builds 14 modules: mode 13 first, then modes 0 through 12. Position and mode therefore
     * differ by one for all but the first entry; for example, mode 0 sits at position 1 and mode
     * 12 at position 13.
     */
    private List<ImageShapeModule> createShapeModules(){
        List<ImageShapeModule> shapeModules = new ArrayList<>();
        ImageShapeModule shapeModule0 = new ImageShapeModule();
        shapeModule0.mode = 13;
        shapeModules.add(shapeModule0);


        ImageShapeModule shapeModule = new ImageShapeModule();
        shapeModule.mode = 0;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 1;
        shapeModules.add(shapeModule);


        shapeModule = new ImageShapeModule();
        shapeModule.mode = 2;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 3;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 4;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 5;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 6;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 7;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 8;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 9;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 10;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 11;
        shapeModules.add(shapeModule);

        shapeModule = new ImageShapeModule();
        shapeModule.mode = 12;
        shapeModules.add(shapeModule);
        return shapeModules;
    }

    /**
     * 设置编辑框样式
     */
    @SuppressLint("NotifyDataSetChanged")
    private void showShapeParentView(ImageShapeModule shapeModule) {
        // The overlay is created only once per session, so the selection callback is registered
        // only once. The -1 layout sizes are MATCH_PARENT, so the overlay covers the whole video
        // layout.
        if (shapeParentView == null) {
            shapeParentView = new ImageShapeParentView(getActivity());
            shapeParentView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            videoLayout.addView(shapeParentView);
            shapeParentView.setCallback(this::onShapeItemSelected);
        }
        // Runs on every new shape tap, including taps after the overlay already exists.
        shapeParentView.selectShape(shapeModule);
    }

    private void bindSeekBarListeners() {

        alphaSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams params) {
                // Each seek listener acts only when params.fromUser is true. The setProgress calls
                // in onShapeItemSelected, made while syncing the panel, therefore do not reach the
                // overlay here.
                if (!params.fromUser)
                    return;
                // params.progressFloat is scaled by 1/100 here, for example 50 gives an alpha of 0.5.
                if (null != shapeParentView)
                    shapeParentView.setGesturePaintAlpha(params.progressFloat / 100f);
            }
        });
        sizeSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams params) {
                if (!params.fromUser)
                    return;
                // Unlike alpha, the size and line values are passed to the overlay unscaled.
                if (null != shapeParentView)
                    shapeParentView.setGesturePaintSize(params.progressFloat);
            }
        });
        lineSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams params) {
                if (!params.fromUser)
                    return;
                if (null != shapeParentView)
                    shapeParentView.setGesturePaintLine(params.progressFloat);
            }
        });
    }

    private void bindListeners() {
        // Must run after showEditView has looked up these views; otherwise every field used here
        // is still null.
        functionGroup.setOnCheckedChangeListener(this::onFunctionChanged);
        strokeColorRing.setOnClickListener(this::onStrokeColorClick);
        fillColorRing.setOnClickListener(this::onFillColorClick);

        colorPicker.setPickMode(true);
        colorPicker.setColorBackClickListener(this::hideColorPicker);
        colorPicker.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int color) {
                // Stroke is chosen only when the style tab is checked. With the shape tab or the
                // fill tab checked, picked colors go to the fill.
                if(functionGroup.getCheckedRadioButtonId() == R.id.rb_stype){
                    currentStrokeColor = ColorUtils.toHexColor(color);
                    if (null != shapeParentView)
                        shapeParentView.setGesturePaintColor(currentStrokeColor);
                }else{
                    currentFillColor = ColorUtils.toHexColor(color);
                    if (null != shapeParentView)
                        shapeParentView.setGesturePaintFillColor(currentFillColor);
                }
            }

            @Override
            public void onOtherColorSelected() {
                if(functionGroup.getCheckedRadioButtonId() == R.id.rb_stype){
                    currentStrokeColor = "#00000000";
                    if (null != shapeParentView)
                        shapeParentView.setGesturePaintColor(currentStrokeColor);
                }else{
                    currentFillColor = "#00000000";
                    if (null != shapeParentView)
                        shapeParentView.setGesturePaintFillColor(currentFillColor);
                }
            }
        });

        ViewUtils.addClickEffect(cleanView);
        cleanView.setOnClickListener(this::clearStrokeColor);
        fillCleanView.setOnClickListener(this::clearFillColor);

    }

    private void setupRecyclerViews() {
        // Setup shape recycler
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 5);
        shapeRecycler.setLayoutManager(layoutManager);
        List<ImageShapeModule> shapeModules = createShapeModules();
        shapeAdapter = new RecyclerAdapter<ImageShapeModule>(getActivity(), shapeModules, R.layout.item_doodle_shape_view) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void bindItem(ViewHolder holder, ImageShapeModule shapeModule) {
                ImageShapePreviewView ivShape = (ImageShapePreviewView) holder.getView(R.id.iv_img);
                ivShape.setShapeModule(shapeModule);
                // The highlight background is shown only on the row whose position equals
                // selectedShapeIndex; this check is redone on every rebind.
                holder.setVisible(R.id.iv_img_bg, holder.getItemPosition() == selectedShapeIndex);
                holder.getItemView().setOnClickListener((v) -> onItemClick(holder, shapeModule, v));
            }

            private void onItemClick(ViewHolder holder, ImageShapeModule shapeModule, View v) {
                // Tapping the already-highlighted shape does nothing, so showShapeParentView is
                // not called again for it.
                if (selectedShapeIndex == holder.getItemPosition()) {
                    return;
                }
                selectedShapeIndex = holder.getItemPosition();
                showShapeParentView(shapeModule);

                // A full rebind is needed because the old highlighted row must also be redrawn to
                // hide its background.
                notifyDataSetChanged();
            }
        };
        shapeRecycler.setAdapter(shapeAdapter);


        // 颜色
        LinearLayoutManager strokeLayoutManager = new LinearLayoutManager(getActivity());
        // Stroke and fill colors each scroll as a single horizontal strip.
        strokeLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        strokeColorRecycler.setLayoutManager(strokeLayoutManager);

        LinearLayoutManager fillLayoutManager = new LinearLayoutManager(getActivity());
        fillLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        fillColorRecycler.setLayoutManager(fillLayoutManager);

        strokeColorAdapter = new RecyclerAdapter<ColorBean>(getActivity(), colors, R.layout.doodle_color_item) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void bindItem(ViewHolder holder, ColorBean colorBean) {
                // Color.parseColor rejects malformed strings, and get(0) fails on an empty list.
                // Either error is logged and that item is left partly bound; if the failure comes
                // before setOnClickListener, the item also gets no click listener.
                try {
                    holder.setBackgroundColor(R.id.ll_color_one, Color.parseColor(colorBean.colors.get(0)));
                    holder.setVisible(R.id.ll_color_one_bg, TextUtils.equals(currentStrokeColor, colorBean.colors.get(0)));
                    holder.getItemView().setOnClickListener((v) -> onColorClick(colorBean, v));
                } catch (Exception ex) {
                    Logger.log(logTag, ex.getMessage());
                }
            }

            private void onColorClick(ColorBean colorBean, View v) {
                // With a missing or empty color list, the previous stroke color is kept, but it is
                // still re-applied to the overlay and the list is redrawn.
                if(null != colorBean.colors && !colorBean.colors.isEmpty()){
                    currentStrokeColor = colorBean.colors.get(0);
                }
                if (null != shapeParentView)
                    shapeParentView.setGesturePaintColor(currentStrokeColor);

                // Rebinds every item so the highlight moves from the old color to the new one.
                notifyDataSetChanged();
            }
        };
        strokeColorRecycler.setAdapter(strokeColorAdapter);

        // Mirrors the stroke adapter, but reads and writes currentFillColor and sends colors to
        // the fill paint.
        fillColorAdapter = new RecyclerAdapter<ColorBean>(getActivity(), colors, R.layout.doodle_color_item) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void bindItem(ViewHolder holder, ColorBean colorBean) {
                try {
                    holder.setBackgroundColor(R.id.ll_color_one, Color.parseColor(colorBean.colors.get(0)));
                    holder.setVisible(R.id.ll_color_one_bg, TextUtils.equals(currentFillColor, colorBean.colors.get(0)));
                    holder.getItemView().setOnClickListener((v) -> onColorClick(colorBean, v));
                } catch (Exception ex) {
                    Logger.log(logTag, ex.getMessage());
                }
            }

            private void onColorClick(ColorBean colorBean, View v) {
                if(null != colorBean.colors && !colorBean.colors.isEmpty()){
                    currentFillColor = colorBean.colors.get(0);
                }
                if (null != shapeParentView)
                    shapeParentView.setGesturePaintFillColor(currentFillColor);

                notifyDataSetChanged();
            }
        };
        fillColorRecycler.setAdapter(fillColorAdapter);
    }

    /**
     * Receives canvas selections from the overlay. Null clears the shape highlight. A shape's
     * module drives the shape highlight, the three seek bars and both color highlights; for
     * example, a shape with mode 5 ends with selectedShapeIndex 6.
     */
    private void onShapeItemSelected(ImageShapeItemView itemView) {
        if (null == itemView) {
            selectShapeMode(-1);
        } else {
            ImageShapeModule shapeModule = itemView.getShapeModule();
            if (null != shapeModule) {
                selectShapeMode(shapeModule.mode);
                alphaSeekBar.setProgress(shapeModule.alpha);
                sizeSeekBar.setProgress(shapeModule.strokeWidth);
                lineSeekBar.setProgress(shapeModule.strokeGapWidth);
                // The module's colors are copied as stored. If one matches no bean's first color
                // exactly, no item in that list is highlighted.
                currentFillColor = shapeModule.fillColor;
                currentStrokeColor = shapeModule.strokeColor;
                fillColorAdapter.notifyDataSetChanged();
                strokeColorAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows only the panel for the checked tab. An id matching none of the three tabs hides all of
     * them.
     */
    private void onFunctionChanged(RadioGroup radioGroup, int checkedId) {
        stylePanel.setVisibility(checkedId == R.id.rb_stype ? View.VISIBLE : View.GONE);
        shapeRecycler.setVisibility(checkedId == R.id.rb_shape ? View.VISIBLE : View.GONE);
        fillPanel.setVisibility(checkedId == R.id.rb_fill? View.VISIBLE : View.GONE);
    }

    /**
     * Only opens the picker. Whether a picked color becomes stroke or fill depends on the tab
     * checked in functionGroup.
     */
    private void onStrokeColorClick(View v) {
        colorPicker.setVisibility(View.VISIBLE);

    }

    private void onFillColorClick(View v) {
        colorPicker.setVisibility(View.VISIBLE);

    }

    private void hideColorPicker() {
        colorPicker.setVisibility(View.GONE);
    }

    private void clearStrokeColor(View view) {
        // Same transparent value used by the picker's other-color option. Redrawing the adapter
        // re-checks every item against it, which clears the stroke highlight unless a bean's first
        // color is exactly this string.
        currentStrokeColor = "#00000000";
        if (null != shapeParentView)
            shapeParentView.setGesturePaintColor("#00000000");
        strokeColorAdapter.notifyDataSetChanged();
    }

    private void clearFillColor(View v) {
        // The fill counterpart of clearStrokeColor; it updates only the fill paint and the fill
        // list.
        currentFillColor = "#00000000";
        if (null != shapeParentView)
            shapeParentView.setGesturePaintFillColor("#00000000");
        fillColorAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void selectShapeMode(@ImageShapeType int shapeMode) {
        selectedShapeIndex = -1;
        for (int i = 0; i < shapeAdapter.getItems().size(); i++) {
            if (shapeAdapter.getItems().get(i).mode == shapeMode) {
                selectedShapeIndex = i;
                break;
            }
        }
        shapeAdapter.notifyDataSetChanged();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.layout_stick_shape;
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        // Every lookup below reads contentView after the super call. Views, listeners and adapters
        // are bound again on each call of showEditView.
        super.showEditView(asset);
        shapeRecycler = contentView.findViewById(R.id.rv_items);
        stylePanel = contentView.findViewById(R.id.ll_style);
        functionGroup = contentView.findViewById(R.id.rg_function);
        strokeColorRecycler = contentView.findViewById(R.id.rv_colors);
        fillColorRecycler = contentView.findViewById(R.id.rv_colors_fill);
        strokeColorRing = contentView.findViewById(R.id.c_ring_view);
        fillColorRing = contentView.findViewById(R.id.c_ring_view_fill);
        cleanView = contentView.findViewById(R.id.iv_clean);
        fillCleanView = contentView.findViewById(R.id.iv_fill_clean);

        fillPanel = contentView.findViewById(R.id.ll_fill);

        alphaSeekBar = contentView.findViewById(R.id.bubbleSeekBarAlpha);
        lineSeekBar = contentView.findViewById(R.id.bubbleSeekBarLine);
        sizeSeekBar = contentView.findViewById(R.id.bubbleSeekBarSize);

        colorPicker = contentView.findViewById(R.id.custom_cpv_color_picker);


        // The listener binding and adapter setup both dereference the views found above, so they
        // must follow the lookups.
        bindListeners();
        setupRecyclerViews();
        bindSeekBarListeners();
        // Both paths remove the overlay, null it and reset the shape index, so the next tap
        // creates a fresh overlay with nothing highlighted.
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                if(null != shapeParentView && shapeParentView.hasShapes()){
                    // The file name is a hash of the current time in milliseconds, stored as .jpg
                    // in the temporary download directory.
                    String resPath = FileUtil.getTmpDownloadDir() + File.separator + HashUtils.hash(String.valueOf(System.currentTimeMillis())) + ".jpg";
                    try {
                        RectF rect = shapeParentView.saveImage(resPath);
                        // The target is notified only when it is set and the file was actually
                        // written; it receives the path and the rectangle returned by saveImage.
                        if(null != editTarget && new File(resPath).exists()){
                            editTarget.onDoodleSaved(resPath, rect);
                        }
                    } catch (IOException e) {
                        // An IOException is printed and swallowed; the overlay is still removed
                        // below, so those shapes are discarded without being delivered.
                        e.printStackTrace();
                    }
                    // Removal comes after saveImage, which is called on this overlay.
                    videoLayout.removeView(shapeParentView);
                    shapeParentView = null;
                    selectedShapeIndex = -1;
                }else{
                    videoLayout.removeView(shapeParentView);
                    shapeParentView = null;
                    selectedShapeIndex = -1;
                }
            }

            @Override
            public void close() {
                // Close tears down the session without saving anything drawn.
                videoLayout.removeView(shapeParentView);
                shapeParentView = null;
                selectedShapeIndex = -1;
            }
        });
    }


    /**
     * Implemented by the edit target; it receives the saved image path and the rectangle returned
     * by saveImage.
     */
    public interface DoodleCallback extends EditorListener {

        /**
         * 保存图形结果
         */
        void onDoodleSaved(String resultPath, RectF rect);
    }
}
