/*
 * Lets the user pick a solid color and an aspect ratio, shows them as a sized, colored preview
 * ImageView, and on the add button writes a PNG of that color and size and reports it as a new
 * selected media item. The color list adapter, the picker popup and the export all share the hex
 * string pickedColor. The ratio panel's callback sets ratio, and computeSize turns it into the
 * preview's pixel size, which the export then reads back. onCreateView binds the view fields
 * before initView uses them, and onDestroyView unbinds them.
 */
package com.aldatro.video.ui.picselect.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnPhotoSelectChangedListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.ColorBean;
import com.aldatro.video.ui.picselect.MyCustomPic2SelectActivity;

import app.editor2.AspectRatio;

import app.ui.panels.CropRatioPanel;

import app.file.FileUtil;

import log.Logger;

import media.BitmapUtil;

import listener.PicSelectEventHandler;

import util.StatusBarUtils;

import display.DensityUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 纯颜色
 */
@SuppressLint("NonConstantResourceId")
public class PureColorFragment extends JFTBaseFragment implements OnPhotoSelectChangedListener<LocalMedia> {
    /**
     * Log tag for failures while reading asset files.
     */
    private static final String TAG4 = PureColorFragment.class.getSimpleName();

    private Unbinder unbinder;
    protected PictureSelectionConfig config;
    @BindView(R.id.rv_colors)
    RecyclerView colorListView;
    @BindView(R.id.rv_functions)
    RecyclerView ratioListView;
    @BindView(R.id.iv_preview)
    ImageView preview;
    @BindView(R.id.iv_add)
    ImageView addImageView;

    private ColorAdapter colorAdapter;
    private List<ColorBean> colorBeans;
    /**
     * Must stay a string that Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB". The list
     * supplies the first form and the popup supplies the second.
     */
    private String pickedColor = "#000000";
    private CropRatioPanel ratioSelector;
    private int ratioMode = 1;
    private AspectRatio ratio = AspectRatio.RADIO_1_1;
    /**
     * When this is null, the click, selection and export results are not delivered anywhere.
     */
    public PicSelectEventHandler picSelectListener;

    /**
     * Called by the ratio panel on each pick. It resizes the preview right away, so a later export
     * uses the new size.
     */
    private void applyRatio(AspectRatio aspectRatio, int modeFlag) {
        ratioMode = modeFlag;
        ratio = aspectRatio;
        updatePreviewSize();
    }

    /**
     * initData reads the config back under the same "config" key, so it relies on the arguments
     * this factory sets.
     */
    public static PureColorFragment newInstance(PictureSelectionConfig config) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("config", config);
        PureColorFragment fragment = new PureColorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void initData() {
        super.initData();
        config = (PictureSelectionConfig) this.getArguments().getSerializable("config");
    }

    @Override
    public void initView(View... views) {
        setTitleBarVisible(false);
        StatusBarUtils.setLightMode(false, getActivity());
        initColorList(getContext());
        initRatioList();
        initPreview();
        initAddClick();
    }

    /**
     * 拾色
     */
    private void showColorPicker() {
        ColorPickerPopup popup = new ColorPickerPopup(getContext());
        popup.setColorSelectListener(new ColorPickerPopup.ColorSelectListener() {
            @Override
            public void onColorSelected(String color) {
                pickedColor = color;
                applyPickedColor();
            }
        });
        popup.showAtBottom(R.layout.fragment_music_layout);
    }

    /**
     * 初始化预览图
     */
    private void initPreview() {
        // The size is set before the color. Both must be done before the add button can export,
        // because the export reads the width and height from these layout params.
        updatePreviewSize();
        applyPickedColor();
    }

    private void applyPickedColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        // pickedColor is therefore only assigned from entries that start with '#' or from the
        // popup.
        preview.setBackgroundColor(Color.parseColor(pickedColor));
    }

    private void updatePreviewSize() {
        Point size = computeSize(ratio.getCode());
        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
        layoutParams.width = size.x;
        layoutParams.height = size.y;
        // Setting the params again is what asks the view to lay out with the new width and height.
        preview.setLayoutParams(layoutParams);
    }

    private void initColorList(Context context) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorListView.setLayoutManager(linearLayoutManager);
        // Loads color.json from assets and parses it with Gson into a list of ColorBean.
        String json = readAssetText(context, "color.json");
        Type types = new TypeToken<List<ColorBean>>() {
        }.getType();
        this.colorBeans = new Gson().fromJson(json, types);

        // Adds a synthetic entry whose only color is "take" at the front. The adapter draws it
        // with the ring view, and selecting it opens the color picker popup.
        ColorBean bean = new ColorBean();
        bean.colors = new ArrayList<>();
        bean.colors.add("take");
        colorBeans.add(0, bean);

        colorAdapter = new ColorAdapter(getContext(), colorBeans, R.layout.color_pick_item_layout);
        colorListView.setAdapter(colorAdapter);
    }

    private void initAddClick() {
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportPreviewImage();
            }
        });
    }

    private void initRatioList() {
        // The panel starts from the current ratioMode and ratio code, and every pick is routed to
        // applyRatio.
        ratioSelector = new CropRatioPanel((JFTBaseActivity) this.getActivity(), null, ratioListView, ratioMode, ratio.getCode(), (arat, aspectRatioMode) -> applyRatio(arat, aspectRatioMode));
        List<AspectRatio> ratios = new ArrayList<>();
        // Offers every AspectRatio value except RADIO_NONE.
        for (AspectRatio r : Arrays.asList(AspectRatio.values())) {
            if (r == AspectRatio.RADIO_NONE) continue;
            ratios.add(r);
        }
        ratioSelector.show();
        ratioSelector.setItems(ratios);
    }

    /**
     * 导出预览图到文件并回调
     */
    private void exportPreviewImage() {
        // These are the pixel sizes that updatePreviewSize set, so the PNG has exactly the
        // preview's size. Bitmap.createBitmap would throw if either size were zero or negative.
        ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with the picked color, including its alpha.
        bitmap.eraseColor(Color.parseColor(pickedColor));

        String dirPath = FileUtil.getMaterialDownloadDir();
        // A random UUID name keeps repeated exports from overwriting each other.
        String fileName = UUID.randomUUID().toString() + ".png";
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();
        String path = FileUtil.joinPaths(dirPath, fileName);

        // If saving fails, the method returns without adding material or calling back.
        if (!BitmapUtil.saveBitmapAsPng(path, bitmap)) return;

        LocalMedia media = new LocalMedia();
        // The current time in milliseconds serves as the media id.
        media.setId(System.currentTimeMillis());
        media.setPath(path);
        media.setWidth(width);
        media.setMaterial(true);
        media.setHeight(height);
        media.setPreViewUrl(path);
        media.setRealPath(path);
        media.setMimeType(PictureMimeType.ofPNG());
        // Adds the new item to the activity's static materials list before notifying the listener.
        MyCustomPic2SelectActivity.addedMaterials.add(media);

        // Sends the single new item through the same onSelectionChanged path that onChange uses.
        List<LocalMedia> result = new ArrayList<>();
        result.add(media);
        if (null != picSelectListener) {
            picSelectListener.onSelectionChanged(result);
        }
    }

    /**
     * 获取assets目录下文件内容
     */
    public static String readAssetText(Context context, String fileName) {
        // Joins the lines with no separators, because readLine drops line endings. This is
        // harmless for JSON. On an IOException the error is logged and the text read so far is
        // returned, which may be an empty string.
        StringBuilder result = new StringBuilder();
        AssetManager manager = context.getAssets();
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(manager.open(fileName), "utf-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                result.append(line);
            }
            bf.close();
        } catch (IOException e) {
            Logger.error(TAG4, e);
        }
        return result.toString();
    }

    /**
     * 按比例代码计算预览尺寸，并限制在屏幕宽度（左右各留边距）之内
     */
    public Point computeSize(int code) {
        // Picks a base size in dp for the ratio code. The height is 180 except for A4, which uses
        // 210x297. Unknown codes fall back to 1280x720. The result is then scaled to pixels and
        // capped in width.
        Point point = new Point();
        if (code == 1) {
            point.set(320, 180);
        } else if (code == 2) {
            point.set(180, 180);
        } else if (code == 4) {
            point.set(101, 180);
        } else if (code == 16) {
            point.set(135, 180);
        } else if (code == 8) {
            point.set(240, 180);
        } else if (code == 64) {
            point.set(90, 180);
        } else if (code == 32) {
            point.set(360, 180);
        } else if (code == 128) {
            // (n + 1) / 2 * 2 rounds n up to an even number. For example, 180 * 2.39 = 430.2
            // truncates to 430, and (430 + 1) / 2 * 2 gives 430, while 431 would become 432.
            point.set(((int) (180 * 2.39) + 1) / 2 * 2, 180);
        } else if (code == 256) {
            point.set(((int) (180 * 2.55) + 1) / 2 * 2, 180);
        } else if (code == AspectRatio.A4.getCode()) {
            point.set(210, 297);
        } else if (code == 34) {
            point.set(202, 180);
        } else {
            point.set(1280, 720);
        }
        if (requireContext().getResources() != null) {
            // Scales dp to pixels. For example, code 2 becomes 360x360 at a density of 2.0.
            float density = requireContext().getResources().getDisplayMetrics().density;
            point = new Point((int) (point.x * density), (int) (point.y * density));
        }
        // Leaves 40dp of margin across the screen width. For example, on a screen 1080 px wide at
        // density 3, maxWidth is 1080 - 120 = 960. Code 32 scales to 1080x540, is over that limit,
        // and is reduced with its 2.0 aspect kept, to 960x480.
        int maxWidth = DensityUtils.getScreenWidth(requireContext()) - DensityUtils.dpToPx(requireContext(), 40.0F);
        int x = point.x;
        if (x > maxWidth) {
            float aspect = (float) x / point.y;
            point.x = maxWidth;
            point.y = (int) (maxWidth / aspect);
        }
        return point;
    }


    @Override
    public void onTakePhoto() {

    }

    @Override
    public void onPictureClick(LocalMedia media, int position) {
        // Forwards the click unchanged to the listener.
        if (null != picSelectListener) {
            picSelectListener.onMediaClick(media, position);
        }
    }

    @Override
    public void onChange(List<LocalMedia> selectedImages) {
        if (null != picSelectListener) {
            picSelectListener.onSelectionChanged(selectedImages);
        }
    }

    @Override
    public View getContentView() {
        // The layout is inflated in onCreateView instead of being supplied here.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_pure_color, null);
        // Binds the @BindView fields that initView needs and keeps the Unbinder so that
        // onDestroyView can clear them.
        unbinder = ButterKnife.bind(this, view);
        appComponent = JFTBaseApplication.instance.getAppComponent();
        getPresenter().setRepository(JFTBaseApplication.instance.getRepository());

        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first in case the view is created again.
        if (!EventBus.getDefault().isRegistered(PureColorFragment.this)) {
            EventBus.getDefault().register(PureColorFragment.this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields. The binding class throws IllegalStateException if they are
        // unbound a second time.
        unbinder.unbind();
    }

    /**
     * Shows only the first color of each ColorBean. choosePosition holds the selected index inside
     * the bean, with -1 meaning not selected.
     */
    class ColorAdapter extends RecyclerAdapter<ColorBean> {

        ColorAdapter(Context context, List<ColorBean> mData, int... itemLayoutId) {
            super(context, mData, itemLayoutId);
        }

        @Override
        protected void convert(ViewHolder holder, ColorBean item) {
            String color = item.colors.get(0);
            holder.setVisible(R.id.ll_color_one, true);
            holder.setVisible(R.id.c_ring_view_one, false);
            // Entries that do not start with '#' get no selection background. "clear" shows the
            // none icon, and any other word, such as the "take" entry, shows the ring view
            // instead.
            if (!color.startsWith("#")) {
                if (color.equals("clear")) {
                    holder.setImageResource(R.id.ll_color_one, R.drawable.icon_none);
                } else {
                    holder.setVisible(R.id.ll_color_one, false);
                    holder.setVisible(R.id.c_ring_view_one, true);
                }
                holder.setVisible(R.id.ll_color_one_bg, false);
            } else {
                holder.setBackgroundColor(R.id.ll_color_one, Color.parseColor(color));
                // This is a suffix test, but each string has one leading '#', so it is true only
                // for equal strings. A popup value such as "#FF12AB34" highlights no "#12AB34"
                // entry.
                holder.setVisible(R.id.ll_color_one_bg, color.endsWith(pickedColor));
            }

            holder.getView(R.id.rl_color_one).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each item holds one color, so the position is always 0. Tapping an item that
                    // is already selected does nothing.
                    int position = 0;
                    if (item.choosePosition == position) return;
                    selectColor(item, position);
                }
            });

        }

        /**
         * Clears the selection on every bean, then selects the clicked one only if it holds a hex
         * color. For "take" and "clear", nothing stays selected and pickedColor is left unchanged.
         * The list is then redrawn, and either the picker opens or the preview is repainted.
         */
        private void selectColor(ColorBean item, int position) {
            for (ColorBean itemTemp : getData()) {
                itemTemp.choosePosition = -1;
            }
            String colorItem = item.colors.get(position);
            if (colorItem.startsWith("#")) {
                pickedColor = colorItem;
                item.choosePosition = position;
            } else {
                item.choosePosition = -1;
            }
            notifyDataSetChanged();
            // Only the "take" entry opens the popup. The popup then updates pickedColor through
            // its listener.
            if (colorItem.endsWith("take")) {
                showColorPicker();
            } else {
                applyPickedColor();
            }
        }
    }

    public void setOnHandlePicSelectFragmentEvent(PicSelectEventHandler picSelectListener) {
        this.picSelectListener = picSelectListener;
    }
}
