/*
 * Drives a signature drawing screen. The user draws on linePath over a pickable background image,
 * and palettes, seek bars and pager pages change the pen color and width, the shadow color, radius
 * and offset, and a gradient color list. The adapters and click listeners in this package reach
 * back into the activity for linePath, isLineMode and refreshGradientPreview, so linePath is the
 * drawing state they all share. lineMode picks either a linear preview with shading off or a
 * radial preview with shading on, and showRect switches between drawing strokes and showing a
 * framed box. Export crops a window screenshot to the background image, saves it as a PNG off the
 * main thread, then restores linePath's background on the main thread.
 */
package com.aldatro.video.ui.img;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.adapter.MyPageAdapter;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.RoundAngleImageView;
import com.aldatro.video.widget.sign.LinePathView;
import com.aldatro.video.widget.sign.MoveLayout;
import com.widget.BubbleSeekBar;

import display.DensityUtils;

import app.file.FileUtil;

import picker.BackgroundPicker;
import picker.ColorPickListener;

import log.Logger;

import media.ExportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.MainHandler;
import util.MediaSaver;
import util.StatusBarUtils;

import top.defaults.colorpicker.ColorPickerView;

@Route(path = "/ui/img/SignActivity")
public class SignActivity extends JFTBaseActivity {


    @BindView(R.id.ll_top_seekbar)
    LinearLayout llTopSeekbar;
    @BindView(R.id.ll_paint_params)
    LinearLayout llPaintParams;
    @BindView(R.id.rl_clip_container)
    RelativeLayout rlClipContainer;
    /**
     * Its top edge and height clip the export crop vertically.
     */
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.btn_output)
    Button btnOutput;
    @BindView(R.id.iv_clean)
    ImageView ivClean;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    /**
     * Its on-screen position and size set the export crop in saveScreenshot.
     */
    @BindView(R.id.iv_sign_bg)
    ImageView ivSignBg;
    @BindView(R.id.video_view)
    RelativeLayout videoView;
    @BindView(R.id.rb_remove)
    RadioButton rbRemove;
    @BindView(R.id.rb_duration)
    RadioButton rbDuration;
    @BindView(R.id.rb_imgs)
    RadioButton rbImgs;
    @BindView(R.id.rg_function)
    RadioGroup rgFunction;
    @BindView(R.id.rl_colors)
    RecyclerView rlColors;

    @BindView(R.id.moveLayout)
    MoveLayout moveLayout;
    @BindView(R.id.bubbleSeekBar)
    BubbleSeekBar bubbleSeekBar;
    @BindView(R.id.rv_colors_shade)
    RecyclerView rvColorsShade;
    @BindView(R.id.rv_colors_shade2)
    RecyclerView rvColorsShade2;
    /**
     * Package-visible so the color adapters and listeners can change pen, shadow and gradient
     * settings on it directly.
     */
    @BindView(R.id.linePath)
    LinePathView linePath;
    @BindView(R.id.bubbleSeekBar_shade_radius)
    BubbleSeekBar bubbleSeekBarShadeRadius;
    @BindView(R.id.bubbleSeekBar_shade_x)
    BubbleSeekBar bubbleSeekBarShadeX;
    @BindView(R.id.bubbleSeekBar_shade_y)
    BubbleSeekBar bubbleSeekBarShadeY;

    @BindView(R.id.pagerTabStrip)
    PagerTabStrip pagerTabStrip;
    @BindView(R.id.viewPager)
    ViewPager viewPager;

    @BindView(R.id.rb_show_rect)
    ImageView rbShowRect;
    @BindView(R.id.rl_pain_shade)
    View rlPainShade;
    @BindView(R.id.rl_pain_shade2)
    View rlPainShade2;
    /**
     * Its background must be a GradientDrawable, because updateGradientPreview casts it and only
     * logs a failure.
     */
    @BindView(R.id.v_shade_preview)
    View vShadePreview;
    @BindView(R.id.circle_shade_bg)
    ImageView circleShadeBg;
    @BindView(R.id.line_shade_bg)
    ImageView lineShadeBg;

    @BindView(R.id.rl_line)
    RelativeLayout rlLine;
    @BindView(R.id.rl_circle)
    RelativeLayout rlCircle;
    @BindView(R.id.rl_sign_bgs)
    RelativeLayout rlSignBgs;

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_ad_close)
    ImageView ivAdClose;


    /**
     * Created in initLoading and attached to rlSignBgs. It sets ivSignBg from the picked path.
     */
    private BackgroundPicker backgroundPicker;


    /**
     * When true, linePath stops taking strokes and shows the frame background. saveScreenshot
     * reads it to put that background back after export.
     */
    private boolean showRect; //显示矩形框

    /**
     * True gives a linear gradient preview with shading disabled, and false gives a radial one
     * with shading enabled. It starts true, so the first refreshShadeView call leaves shading off.
     */
    private boolean lineMode = true;

    /**
     * Wires every control to linePath. It reads bound views, so it must run after ButterKnife.bind
     * in onCreate.
     */
    @Override
    public void initLoading() {
        super.initLoading();
        // The defaults are set first because setupTabs and the seek bars below read the width and
        // pen color back from linePath, so the width slider starts at 12.
        linePath.setPaintWidth(12);
        linePath.setPenColor(Color.BLACK);
        rbShowRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode. While the frame shows, linePath is told not to draw
                // lines, and the frame drawable replaces the transparent background.
                showRect = !showRect;
                rbShowRect.setSelected(showRect);
                linePath.setCanDrawLine(!showRect);
                if (showRect) {
                    linePath.setBackgroundResource(R.drawable.move_bg_shape);
                } else {
                    linePath.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });

        // An empty or null path falls back to the bundled default background. The move layout's
        // color is cleared in both cases so the image shows through.
        backgroundPicker = new BackgroundPicker<>(this, new BackgroundPicker.OnPickListener() {
            @Override
            public void onPicked(String path) {
                moveLayout.setBackgroundColor(Color.TRANSPARENT);
                if (!TextUtils.isEmpty(path)) {
                    loadImageWithDefault(ivSignBg, path, -1);
                } else {
                    ivSignBg.setImageResource(R.drawable.bg_sign_18);
                }
            }
        });
        setupTabs();
        backgroundPicker.attachTo(rlSignBgs);
        // The pen and shadow palettes get separate ColorAdapter instances, so each keeps its own
        // highlighted row.
        setupColorRecycler(rlColors, true);
        setupColorRecycler(rvColorsShade, false);
        setupShadowColorRecycler(rvColorsShade2);

        // These three sliders apply on every change, while the matching sliders on the pager's
        // shadow page apply only when a drag ends. Both write the same linePath values and then
        // call refreshShadow.
        bubbleSeekBarShadeRadius.setProgress(linePath.getShadowRadio());
        bubbleSeekBarShadeRadius.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                linePath.setShadowRadio(progressFloat);
                linePath.refreshShadow();
            }
        });
        bubbleSeekBarShadeX.setProgress(linePath.getShadowDx());
        bubbleSeekBarShadeX.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                linePath.setShadowDx(progressFloat);
                linePath.refreshShadow();
            }
        });
        bubbleSeekBarShadeY.setProgress(linePath.getShadowDy());
        bubbleSeekBarShadeY.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                linePath.setShadowDy(progressFloat);
                linePath.refreshShadow();
            }
        });
        // Exactly one of the three panels is visible for each of the three button ids; any other
        // id hides all three.
        rgFunction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                rlPainShade.setVisibility(checkedId == R.id.rb_remove ? View.VISIBLE : View.GONE);
                rlPainShade2.setVisibility(checkedId == R.id.rb_duration ? View.VISIBLE : View.GONE);
                rlSignBgs.setVisibility(checkedId == R.id.rb_imgs ? View.VISIBLE : View.GONE);
            }
        });
        // Applies the starting lineMode before the line and circle buttons can change it.
        refreshShadeView();
        rlCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineMode = false;
                refreshShadeView();
            }
        });
        rlLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineMode = true;
                refreshShadeView();
            }
        });

        // The width is taken from the integer progress, so fractional slider values are dropped.
        bubbleSeekBar.setProgress(linePath.getPaintWidth());
        bubbleSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                linePath.setPaintWidth(progress);
            }
        });

    }

    /**
     * Hides the title bar, turns off light status bar mode, and makes the close icon open the exit
     * confirmation dialog.
     */
    @Override
    public void initViews(View... v) {
        super.initViews(v);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    /**
     * Both palettes use the same color list. isPen picks the item layout and is passed to the
     * adapter to choose between pen and shadow color on tap.
     */
    private void setupColorRecycler(RecyclerView recyclerView, boolean isPen) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ColorAdapter(this, this, Arrays.asList(VevEditBean.CUSTOMCOLORLIST), new int[]{isPen ? R.layout.color_pick_top_oral : R.layout.color_pick_top_oral_2}, isPen));
    }

    /**
     * Gradient palette with multiple selection. It shares the color list but tracks its own
     * selection.
     */
    private void setupShadowColorRecycler(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ShadowColorAdapter(this, this, Arrays.asList(VevEditBean.CUSTOMCOLORLIST), R.layout.color_pick_top_oral_2));
    }

    /**
     * Builds four pages whose titles and views are added in matching order, since MyPageAdapter
     * receives both lists.
     */
    private void setupTabs() {
        pagerTabStrip.setBackgroundColor(Color.TRANSPARENT);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.res_text));
        pagerTabStrip.setTabIndicatorColor(Color.TRANSPARENT);
        pagerTabStrip.setTextSpacing(1);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        List<String> titles = new ArrayList<>();
        List<View> views = new ArrayList<>();
        titles.add("画笔颜色");
        // The pen page starts at the current pen color, and its no-color button applies black.
        views.add(createColorPickerItem(linePath.getPenColor(), Color.BLACK, new ColorPickListener() {
            @Override
            public void onColorPicked(int color) {
                linePath.setPenColor(color);

            }
        }));
        titles.add("画笔大小");
        views.add(createPenWidthPage(linePath.getPaintWidth()));
        titles.add("画笔阴影");
        views.add(createTextShadowPage());
        titles.add("画笔渐变");
        views.add(createLineShadowPage());
        // A limit of 5 covers all four pages, so the pager keeps every page alive and the selected
        // gradient swatches and their listeners are not rebuilt on swipe.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(new MyPageAdapter(views, titles));

    }

    /**
     * Makes a 25 by 30 dp swatch with a 5 dp end margin. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private View createColorSwatch(final String color) {
        View swatch = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(this, 25), DensityUtils.dpToPx(this, 30));
        layoutParams.setMarginEnd(DensityUtils.dpToPx(this, 5));
        swatch.setBackgroundColor(Color.parseColor(color));
        swatch.setLayoutParams(layoutParams);
        return swatch;
    }

    /**
     * Inflates a color page whose preview and picker both start at color. Picks go through
     * applyPickedColor to the listener and the preview, and the none button applies the none
     * color.
     */
    private View createColorPickerItem(final int color, final int none, final ColorPickListener colorPickListener) {
        ViewGroup addView = (ViewGroup) LayoutInflater.from(SignActivity.this).inflate(R.layout.color_setting_layout_item, null);
        final RoundAngleImageView riv = addView.findViewById(R.id.riv_shade_color);
        riv.setBackgroundColor(color);
        final ColorPickerView colorPickerView = addView.findViewById(R.id.colorPicker);
        colorPickerView.setInitialColor(color);
        colorPickerView.subscribe((pickedColor, fromUser, shouldPropagate) -> {
            applyPickedColor(colorPickListener, riv, pickedColor, fromUser, shouldPropagate);
        });

        // The reset button is hidden, but its handler restores the starting color to the picker
        // and preview without calling the listener.
        View reset = addView.findViewById(R.id.iv_resume);
        reset.setVisibility(View.GONE);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerView.setInitialColor(color);
                riv.setBackgroundColor(color);
            }
        });

        View ivNone = addView.findViewById(R.id.iv_none);
        ivNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the none button changes nothing, not even the preview.
                if (colorPickListener != null) {
                    colorPickListener.onColorPicked(none);
                    riv.setBackgroundColor(none);
                }
            }
        });
        return addView;
    }

    /**
     * Builds the shadow page. Tapping a swatch sets linePath's shadow color and the preview, and
     * the three sliders set the radius and the x and y offsets when released; each change is
     * followed by refreshShadow.
     */
    private View createTextShadowPage() {
        View addView = getLayoutInflater().inflate(R.layout.text_setting_layout_shape_item, null);
        LinearLayout ll_colors = addView.findViewById(R.id.ll_colors);
        // 颜色
        final ImageView imageView = addView.findViewById(R.id.riv_shade_color);
        // The preview starts from the current shadow color; the sliders on this page get no
        // starting progress here.
        imageView.setBackgroundColor(linePath.getShadowColor());
        // Cleared so that the row holds exactly one generated swatch per palette color.
        ll_colors.removeAllViews();
        for (int i = 0; i < VevEditBean.CUSTOMCOLORLIST.length; i++) {
            final String color = VevEditBean.CUSTOMCOLORLIST[i];
            View swatch = createColorSwatch(color);
            ll_colors.addView(swatch);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linePath.setShadowColor(Color.parseColor(color));
                    imageView.setBackgroundColor(Color.parseColor(color));
                    linePath.refreshShadow();
                }
            });
        }
        // 半径
        BubbleSeekBar seekbar_size = addView.findViewById(R.id.seekbar_size_radio);
        seekbar_size.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat);
                linePath.setShadowRadio(progressFloat);
                linePath.refreshShadow();
            }
        });
        // x轴
        BubbleSeekBar seekbar_size_x = addView.findViewById(R.id.seekbar_size_x);
        seekbar_size_x.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat);
                linePath.setShadowDx(progressFloat);
                linePath.refreshShadow();
            }
        });
        // y轴
        BubbleSeekBar seekbar_size_y = addView.findViewById(R.id.seekbar_size_y);
        seekbar_size_y.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat);
                linePath.setShadowDy(progressFloat);
                linePath.refreshShadow();
            }
        });
        return addView;
    }

    /**
     * Builds the pen width page. The slider starts at the width passed in and applies its integer
     * progress when released.
     */
    private View createPenWidthPage(int paintWidth) {
        View addView = getLayoutInflater().inflate(R.layout.text_setting_layout_item, null);
        ((TextView) addView.findViewById(R.id.tv_size)).setText("画笔大小");
        BubbleSeekBar seekbar_size = addView.findViewById(R.id.seekbar_size);
        seekbar_size.setProgress(paintWidth);
        seekbar_size.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat);

                linePath.setPaintWidth(progress);
            }
        });
        return addView;
    }

    /**
     * Builds the gradient page. Tapping a palette swatch appends its color to linePath's shadow
     * color list and shows a copy in the selected row, and tapping that copy removes it again. The
     * switch and every change re-run enableShading or disableShading from the switch state.
     */
    private View createLineShadowPage() {
        View addView = getLayoutInflater().inflate(R.layout.line_shadow_layout, null);
        final LinearLayout ll_colors = (LinearLayout) addView.findViewById(R.id.ll_colors);
        final LinearLayout ll_colors_selected = (LinearLayout) addView.findViewById(R.id.ll_colors_selected);
        final Switch st_switch = (Switch) addView.findViewById(R.id.st_switch);
        // isPressed limits this to a press by the user, so a setChecked call from code does not
        // toggle shading.
        st_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        linePath.enableShading();
                    } else {
                        linePath.disableShading();
                    }
                }
            }
        });
        ll_colors.removeAllViews();
        for (int i = 0; i < VevEditBean.CUSTOMCOLORLIST.length; i++) {
            final String color = VevEditBean.CUSTOMCOLORLIST[i];
            View swatch = createColorSwatch(color);
            ll_colors.addView(swatch);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This list is edited in place here and is not passed back through
                    // setShadowColors.
                    final List<Integer> shadowColors = linePath.getShadowColors();
                    // With the switch on, a third color is refused. With it off there is no limit,
                    // and the same swatch can be added again, which gives duplicate entries.
                    if (st_switch.isChecked() && shadowColors.size() >= 2) {
                        showToast("最多选两个颜色");
                        return;
                    }
                    final View shadowSwatch = createColorSwatch(color);
                    ll_colors_selected.addView(shadowSwatch);
                    // Boxed once so the remove call below takes an Integer and uses
                    // remove(Object), dropping one equal value rather than an index.
                    final Integer colorValue = Color.parseColor(color);
                    shadowColors.add(colorValue);
                    shadowSwatch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ll_colors_selected.removeView(shadowSwatch);
                            shadowColors.remove(colorValue);
                            if (st_switch.isChecked()) {
                                linePath.enableShading();
                            } else {
                                linePath.disableShading();
                            }
                        }
                    });
                    if (st_switch.isChecked()) {
                        linePath.enableShading();
                    } else {
                        linePath.disableShading();
                    }
                }
            });
        }
        return addView;
    }


    /**
     * Receives a name without extension; saveScreenshot appends .png.
     */
    private void exportImage(String filePath) {
        saveScreenshot(filePath);

    }

    /**
     * Views are bound right after the layout is set, before anything reads them. A banner is then
     * loaded into bannerContainer, and the container is passed to hideAd.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        ButterKnife.bind(SignActivity.this);
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);
    }

    /**
     * iv_clean clears the drawing, iv_close finishes the activity, and btn_output hands
     * exportImage to ExportHelper as its callback.
     */
    @OnClick({R.id.iv_clean, R.id.iv_close, R.id.btn_output})
    public void onViewClicked(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.iv_clean:
                linePath.clearCanvas();
                break;
            case R.id.iv_close:
                finish();
                break;
            case R.id.btn_output:
                ExportHelper.getInstance().export(getResources().getString(R.string.tt_ad_codeId_export), this, s -> exportImage(s));
                break;
        }
    }

    /**
     * Captures the whole window through the decor view's drawing cache, crops it to the background
     * image, and saves the crop as a PNG. Exceptions thrown while capturing are logged.
     */
    private void saveScreenshot(String fileNameNoExt) {
        try {
            // Drops the frame background so it does not appear in the capture;
            // restoreLineBackground puts it back.
            linePath.setBackgroundColor(Color.TRANSPARENT);
            View decorview = this.getWindow().getDecorView();
            decorview.setDrawingCacheEnabled(true);
            decorview.buildDrawingCache();
            Bitmap screenshot = decorview.getDrawingCache();
            // A null cache skips saving, and the restore step below runs only on the saving path.
            if (screenshot != null) {
                // The image's size and screen position are read here on the main thread and
                // captured for the background task.
                final int width = ivSignBg.getWidth();
                final int height = ivSignBg.getHeight();
                final int[] location = new int[2];
                ivSignBg.getLocationOnScreen(location);
                MainHandler.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        int parentHeight = rlMainVideo.getHeight();
                        int[] location2 = new int[2];
                        rlMainVideo.getLocationOnScreen(location2);
                        int y = location2[1];
                        // The start coordinates are clamped to at least 1. y1 then takes the
                        // larger of the image top and the container top, so an image top of 150
                        // and a container top of 200 give 200.
                        int sx = Math.max(1, location[0]);
                        int sy = Math.max(1, location[1]);
                        int y1 = Math.max(sy, y);
                        // Keeps the crop inside the bitmap width. Example: bitmap 1080 wide, sx
                        // 40, width 1060 gives 1100 > 1080, so tempX = 1080 - 40 = 1040 and the
                        // right edge is 1080.
                        int tempX = sx + width > screenshot.getWidth() ? screenshot.getWidth() - sx : width;
                        // The height is cut to the part of the image inside the container and the
                        // bitmap. Example: image 2000 high at the top of a 1600 container gives 1600.
                        int tempY = Math.min(Math.min(sy + height, y + parentHeight), screenshot.getHeight()) - y1;

                        // Cuts tempX by tempY pixels from (sx, y1) of the capture. The result is
                        // written to the temp download directory and handed to MediaSaver as a
                        // png.
                        Bitmap cropped = Bitmap.createBitmap(screenshot, sx, y1, tempX, tempY);
                        String fileName = fileNameNoExt + ".png";
                        String tmpDownloadDir = FileUtil.getTmpDownloadDir();
                        ScreenUtils.saveBitmap(SignActivity.this, cropped, tmpDownloadDir, fileName);
                        MediaSaver.saveMedia(FileUtil.joinPaths(tmpDownloadDir, fileName), SignActivity.this, "png");
                        // View changes go back to the main thread once the file is written.
                        MainHandler.getInstance().postOnMain(() -> restoreLineBackground(decorview));
                    }

                    // Makes the same background choice as the frame toggle in initLoading, then
                    // turns the drawing cache off.
                    private void restoreLineBackground(View decorView) {
                        if (showRect) {
                            linePath.setBackgroundResource(R.drawable.move_bg_shape);
                        } else {
                            linePath.setBackgroundColor(Color.TRANSPARENT);
                        }
                        decorView.setDrawingCacheEnabled(false);
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Confirming finishes the activity and ignores the entered text; cancel does nothing here.
     */
    private void showExitDialog() {
        ExitInputDialog exitInputDialog = new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
            @Override
            public void sure(String text) {
                finish();
            }

            @Override
            public void cancel() {
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        exitInputDialog.show();
    }

    /**
     * Sets the preview's gradient type from lineMode. It copies linePath's default colors only
     * when there are more than two: three colors are applied, while two leave the preview's
     * previous colors in place.
     */
    private void updateGradientPreview() {
        try {
            GradientDrawable drawable = (GradientDrawable) vShadePreview.getBackground();
            drawable.setGradientType(lineMode ? GradientDrawable.LINEAR_GRADIENT : GradientDrawable.RADIAL_GRADIENT);
            if (linePath.getDefaultColors().length > 2) {
                drawable.setColors(linePath.getDefaultColors());
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Shows the line or circle background to match lineMode, sets shading the same way
     * ShadowColorClickListener does, then updates the preview.
     */
    private void refreshShadeView() {
        lineShadeBg.setVisibility(lineMode ? View.VISIBLE : View.GONE);
        circleShadeBg.setVisibility(lineMode ? View.GONE : View.VISIBLE);
        if (!lineMode) {
            linePath.enableShading();
        } else {
            linePath.disableShading();
        }
        updateGradientPreview();
    }

    /**
     * Read by ShadowColorClickListener to choose shading after a color change.
     */
    boolean isLineMode() {
        return lineMode;
    }

    /**
     * Package-visible entry to the private preview update, used by ShadowColorClickListener.
     */
    void refreshGradientPreview() {
        updateGradientPreview();
    }

    /**
     * Calls the listener only when there is one, and always updates the preview swatch.
     */
    private static void applyPickedColor(ColorPickListener listener, RoundAngleImageView riv, int value, boolean fromUser, boolean shouldPropagate) {
        if (listener != null) {
            listener.onColorPicked(value);
        }
        riv.setBackgroundColor(value);
    }
}
