/*
 * A composite colour picker made of a shading panel with a draggable dot, a hue bar, an alpha bar,
 * a row of preset swatches and a round preview. Dragging the hue bar runs applyHue, which sets
 * red, green, blue and colorMode, tints the panel and calls refreshColor. Dragging the dot calls
 * refreshColor directly, which lightens by horizontal position and darkens by vertical position,
 * then sends the result to the preview, both listeners and the alpha gradient. A swatch click
 * writes the channels through the static accessors and sets fromPreset, first saving the bar hue
 * in the saved fields. The next dot drag restores that hue and clears the flag. The dot and both
 * bars are placed once, on the first window focus change.
 */
package com.aldatro.video.widget.color;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.VevEditBean;

import java.util.ArrayList;
import java.util.List;

import listener.ColorChangeListener;

public class ColorPickerView extends LinearLayout {
    private View colorPanel;//颜色块
    private LinearLayout progressLayout;//底部进度条
    private View locationView;//移动圆点
    private RecyclerView colorRecycler;//颜色预设列表
    private View progressColorView;//进度颜色
    /**
     * The dot is moved by changing these margins, so its parent has to be a RelativeLayout.
     */
    private RelativeLayout.LayoutParams locationLayoutParams;
    private final View colorProgressLayout;//颜色进度条容器
    private ColorPreviewView colorPreview;//颜色预览
    private final View colorBar;//颜色进度条
    private final RelativeLayout.LayoutParams colorBarLayoutParams;
    private final View transBarLayout;//透明度进度条容器
    private final View transBar;//透明度进度条
    private final RelativeLayout.LayoutParams transBarLayoutParams;
    private ColorChangeListener colorChangeListener;//颜色变化回调
    private final ImageView transPreview;//透明度变化预览图片

    /**
     * Base hue channels from the bar or a preset, before panel shading; they start as pure red,
     * which is what onWindowFocusChanged draws.
     */
    private int red = 255;
    private int green = 0;
    private int blue = 0;
    /**
     * Hue segment 0 to 6 chosen by applyHue; refreshColor uses it to pick which channels to lift
     * toward white.
     */
    private int colorMode = 0;
    /**
     * Ranges over 0..255, set by applyAlpha from the bar's 0..100 progress.
     */
    private int alpha = 255;
    /**
     * Set by a swatch click and cleared by the hue bar or by a dot drag; while it is true,
     * applyAlpha reports the raw preset channels.
     */
    private boolean fromPreset;
    /**
     * Holds the bar hue as it was before the first of a run of swatch clicks, so a dot drag can
     * return to it.
     */
    private int savedRed = 255;
    private int savedGreen = 0;
    private int savedBlue = 0;
    /**
     * Makes onWindowFocusChanged place the controls only once.
     */
    private boolean initialPlaced;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_color_picker, this);
        colorPanel = view.findViewById(R.id.fl_color);
        progressLayout = view.findViewById(R.id.ll_progress);
        locationView = view.findViewById(R.id.view_location);
        colorRecycler = view.findViewById(R.id.rv_colors);
        progressColorView = view.findViewById(R.id.v_progress_color);
        locationLayoutParams = (RelativeLayout.LayoutParams) locationView.getLayoutParams();
        colorProgressLayout = findViewById(R.id.ll_color_progress);
        colorPreview = view.findViewById(R.id.cpv_color_preview);
        colorBar = view.findViewById(R.id.view_color_bar);
        colorBarLayoutParams = (RelativeLayout.LayoutParams) colorBar.getLayoutParams();
        transBarLayout = view.findViewById(R.id.rl_trans_bar);
        transBar = view.findViewById(R.id.view_trans_bar);
        transBarLayoutParams = (RelativeLayout.LayoutParams) transBar.getLayoutParams();
        transPreview = view.findViewById(R.id.view_trans_preview);
        initColorList();
        //左右移动,改色相
        colorBar.setOnTouchListener(new OnTouchListener() {
            // Raw X of the previous event, so each MOVE shifts the bar by the finger's delta since
            // that event.
            private float startRawX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops a scrolling parent from taking over the drag once it starts.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        startRawX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float offsetX = event.getRawX() - startRawX;
                        // Starts at 0 so that clamping at the left edge yields progress 0 without
                        // a separate assignment.
                        int progress = 0;
                        float nextX = colorBar.getX() + offsetX;
                        if (nextX < 0) {
                            nextX = 0;
                        } else if (nextX > colorProgressLayout.getWidth() - colorBar.getWidth()) {
                            nextX = colorProgressLayout.getWidth() - colorBar.getWidth();
                            progress = 100;
                        } else {
                            // For example, a bar at x=150 with 300px of travel gives 50.
                            progress = (int) (nextX / (colorProgressLayout.getWidth() - colorBar.getWidth()) * 100);
                        }
                        colorBar.setX(nextX);
                        // Resetting the reference point on every event keeps the deltas small, and
                        // it means dragging back after a clamp moves the bar at once.
                        startRawX = event.getRawX();
                        applyHue(progress);
                        break;
                    case MotionEvent.ACTION_UP:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps MOVE and UP events coming to this listener.
                return true;
            }
        });
        //左右移动,改alpha
        transBar.setOnTouchListener(new OnTouchListener() {
            private float startRawX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        startRawX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float offsetX = event.getRawX() - startRawX;
                        int progress = 0;
                        float nextX = transBar.getX() + offsetX;
                        if (nextX < 0) {
                            nextX = 0;
                        } else if (nextX > colorProgressLayout.getWidth() - transBar.getWidth()) {
                            nextX = colorProgressLayout.getWidth() - transBar.getWidth();
                            progress = 100;
                        } else {
                            progress = (int) (nextX / (colorProgressLayout.getWidth() - transBar.getWidth()) * 100);
                        }
                        transBar.setX(nextX);
                        startRawX = event.getRawX();
                        applyAlpha(progress);
                        break;
                    case MotionEvent.ACTION_UP:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Init color panel
        colorPanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_MOVE does anything, so a tap with no movement leaves the colour
                // unchanged.
                int panelWidth = colorPanel.getWidth();
                int panelHeight = colorPanel.getHeight();
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Puts back the bar hue saved before a preset click, so the panel shades the
                    // hue instead of the preset colour.
                    if (fromPreset) {
                        red = savedRed;
                        green = savedGreen;
                        blue = savedBlue;
                        fromPreset = false;
                    }
                    int left, top;
                    // Centres the dot on the finger and keeps it fully inside the panel; for
                    // example, with a 300px panel and a 30px dot, x=10 gives 0, x=290 gives 270
                    // and x=100 gives 85.
                    if (event.getX() > panelWidth - locationView.getWidth() / 2f)
                        left = panelWidth - locationView.getWidth();
                    else if (event.getX() < locationView.getWidth() / 2f)
                        left = 0;
                    else
                        left = (int) (event.getX() - locationView.getWidth() / 2f);
                    if (event.getY() > panelHeight - locationView.getHeight() / 2f)
                        top = panelHeight - locationView.getHeight();
                    else if (event.getY() <= locationView.getHeight() / 2f)
                        top = 0;
                    else
                        top = (int) (event.getY() - locationView.getHeight() / 2f);

                    locationLayoutParams.leftMargin = left;
                    locationLayoutParams.topMargin = top;
                    locationView.setLayoutParams(locationLayoutParams);
                    // Passes the new margins directly, because getX and getY still report the old
                    // position until the next layout pass.
                    refreshColor(left, top);
                }
                return true;
            }
        });
    }

    private void initColorList() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(manager);
        List<String> colorList = new ArrayList<>();
        for (int i = 0; i < VevEditBean.CUSTOMCOLORLIST.length; i++) {
            // Inserting each entry at index 0 reverses the order, so the last preset in
            // CUSTOMCOLORLIST shows first.
            colorList.add(0, VevEditBean.CUSTOMCOLORLIST[i]);
        }
        // The adapter keeps this picker so that swatch clicks can write its hue state.
        ColorSwatchAdapter colorAdapter = new ColorSwatchAdapter(this, getContext(), colorList, R.layout.color_pick_top_rect);
        colorRecycler.setAdapter(colorAdapter);
    }

    // 圆点横向位置向色相混入白色，纵向位置混入黑色
    private void refreshColor() {
        // Reuses the dot's current position so that hue and alpha changes reshade without moving
        // the dot.
        refreshColor(locationView.getX(), locationView.getY());
    }

    /**
     * rgColor, gbColor and rbColor carry the red, green and blue results. refX is 1 at the panel's
     * left edge and 0 at the right edge, and refY is 0 at the top and 1 at the bottom. For
     * example, with red (255,0,0) in mode 0, a dot at mid-width and the top gives (255,127,127).
     */
    private void refreshColor(float dotX, float dotY) {
        int rgColor = red;
        int gbColor = green;
        int rbColor = blue;
        float refX = 1 - dotX / (colorPanel.getWidth() - locationView.getWidth());
        float refY = dotY / (colorPanel.getHeight() - locationView.getHeight());
        // In each mode the channel held at 255 by applyHue is left alone, and the other two move
        // toward 255 in proportion to refX.
        switch (colorMode) {
            case 0:
                gbColor = (int) (green + (255 - green) * refX);
                rbColor = (int) (blue + (255 - blue) * refX);
                break;
            case 1:
                rgColor = (int) (red + (255 - red) * refX);
                rbColor = (int) (blue + (255 - blue) * refX);
                break;
            case 2:
                rgColor = (int) (red + (255 - red) * refX);
                rbColor = (int) (blue + (255 - blue) * refX);
                break;
            case 3:
                rgColor = (int) (red + (255 - red) * refX);
                gbColor = (int) (green + (255 - green) * refX);
                break;
            case 4:
                rgColor = (int) (red + (255 - red) * refX);
                gbColor = (int) (green + (255 - green) * refX);
                break;
            case 5:
                gbColor = (int) (green + (255 - green) * refX);
                rbColor = (int) (blue + (255 - blue) * refX);
                break;
            case 6:
                gbColor = (int) (green + (255 - green) * refX);
                rbColor = (int) (blue + (255 - blue) * refX);
                break;
        }

        // Darkening scales every channel by 1 - refY, so the bottom edge is always black; refY 0.5
        // turns 255 into 127.
        rgColor = (int) (rgColor - rgColor * refY);
        gbColor = (int) (gbColor - gbColor * refY);
        rbColor = (int) (rbColor - rbColor * refY);
        int resultColor = Color.argb(alpha, rgColor, gbColor, rbColor);
        colorPreview.setColor(resultColor);
        if(colorChangeListener!=null){
            colorChangeListener.onColorChange(resultColor);
        }
        if (colorCallback != null) {
            // This callback takes each channel, alpha included, as a fraction from 0 to 1.
            colorCallback.onColorChanged(rgColor / 255.0f, gbColor / 255.0f,
                    rbColor / 255.0f, alpha / 255.0f);
        }
        // The alpha bar's background runs from fully transparent to the opaque shaded colour,
        // which shows the range that alpha covers.
        int[] colors = new int[] {Color.argb(0, 0, 0, 0), Color.rgb(rgColor, gbColor, rbColor)};
        // 透明到当前颜色的渐变
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        transPreview.setBackground(gradientDrawable);
        progressColorView.setBackgroundColor(resultColor);
    }

    private void applyAlpha(int percent) {
        // Maps 0..100 to 0..255 with truncation; for example, 50 gives 127.
        alpha = (int) (percent * 1f / 100 * 255);
        int color = Color.argb(alpha, red, green, blue);
        // Without a preset, the colour is reshaded through the dot position. With a preset, the
        // preset channels are reported unshaded with the new alpha.
        if(!fromPreset){
            colorPreview.setColor(color);
            refreshColor();
        }else{
            ColorChangeListener listener = colorChangeListener;
            if (listener != null) {
                listener.onColorChange(color);
            }
            if (colorCallback != null) {
                colorCallback.onColorChanged(red / 255.0f, green / 255.0f,
                        blue / 255.0f, alpha / 255.0f);
            }
            int[] colors = new int[] {Color.argb(0, 0, 0, 0), Color.rgb(red, green, blue)};
            transPreview.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        }
    }

    // 进度分六段，每段在两个相邻纯色之间过渡
    private void applyHue(int percent) {
        // A hue chosen on the bar replaces any preset.
        fromPreset = false;
        // Clearing all channels first means each case sets only its one or two non-zero channels.
        red = 0;
        green = 0;
        blue = 0;
        // Each of the six segments spans 100/6 percent. For example, 25 gives mode 1 with
        // mixPercent 0.5, so green is 255 and red falls to 127, giving (127,255,0).
        colorMode = (int) (percent / (100 / 6f));
        float mixPercent = percent % (100 / 6f) / (100 / 6f);
        switch (colorMode) {
            case 0:
                red = 255;
                green = (int) (mixPercent * 255);
                break;
            case 1:
                green = 255;
                red = (int) ((1 - mixPercent) * 255);
                break;
            case 2:
                green = 255;
                blue = (int) (mixPercent * 255);
                break;
            case 3:
                blue = 255;
                green = (int) ((1 - mixPercent) * 255);
                break;
            case 4:
                blue = 255;
                red = (int) (mixPercent * 255);
                break;
            case 5:
                red = 255;
                blue = (int) ((1 - mixPercent) * 255);
                break;
            // Any mode above 5 falls here as pure red, the same colour that starts the cycle.
            default:
                red = 255;
                break;
        }
        // The panel background must be a GradientDrawable; it is tinted with the pure hue before
        // refreshColor applies the dot's shading.
        GradientDrawable drawable = (GradientDrawable) colorPanel.getBackground();
        drawable.setColor(Color.rgb(red, green, blue));
        refreshColor();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event that reaches the picker asks the parent not to intercept, so drags anywhere
        // inside it never scroll an enclosing view.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs on the first focus change. It puts the dot at the right edge and both bars at their right
     * ends, matching the starting state of red 255 and alpha 255.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Without this guard, later focus changes would snap the dot and bars back after the user
        // has moved them.
        if (initialPlaced) {
            return;
        }
        initialPlaced = true;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationView.getLayoutParams();
        // At the right edge and the top, refX and refY are both 0, so the shaded colour equals the
        // base hue.
        layoutParams.leftMargin = colorPanel.getWidth() - locationView.getWidth();
        locationView.setLayoutParams(layoutParams);
        colorBarLayoutParams.leftMargin = colorProgressLayout.getWidth() - colorBar.getWidth();
        colorBar.setLayoutParams(colorBarLayoutParams);

        // This sets the alpha bar's start position against transBarLayout, its own container.
        transBarLayoutParams.leftMargin = transBarLayout.getWidth() - transBar.getWidth();
        transBar.setLayoutParams(transBarLayoutParams);
        // Transparent to pure red, which matches the starting hue.
        int[] colors = new int[] {Color.argb(0, 0, 0, 0), Color.rgb(255, 0, 0)};
        // 透明到纯色的渐变
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        transPreview.setBackground(gradientDrawable);
    }

    public void setOnColorChangeListener(ColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }


    /**
     * An optional float-channel listener; refreshColor, applyAlpha and the swatch listener each
     * check it for null before calling it.
     */
    private ColorChangeCallback colorCallback;


    public void setiColorCallback(ColorChangeCallback callback) {
        this.colorCallback = callback;
    }

    /**
     * These package-level static accessors let ColorSwatchClickListener read and write the
     * picker's private hue state.
     */
    static int getBlue(ColorPickerView view) {
        return view.blue;
    }

    static int getGreen(ColorPickerView view) {
        return view.green;
    }

    static ColorChangeCallback getColorCallback(ColorPickerView view) {
        return view.colorCallback;
    }

    static boolean isFromPreset(ColorPickerView view) {
        return view.fromPreset;
    }

    static ColorChangeListener getColorChangeListener(ColorPickerView view) {
        return view.colorChangeListener;
    }

    static int getRed(ColorPickerView view) {
        return view.red;
    }

    static ImageView getTransPreview(ColorPickerView view) {
        return view.transPreview;
    }

    static void setBlue(ColorPickerView view, int blue) {
        view.blue = blue;
    }

    static void setGreen(ColorPickerView view, int green) {
        view.green = green;
    }

    static void setFromPreset(ColorPickerView view, boolean fromPreset) {
        view.fromPreset = fromPreset;
    }

    static void setSavedBlue(ColorPickerView view, int savedBlue) {
        view.savedBlue = savedBlue;
    }

    static void setSavedGreen(ColorPickerView view, int savedGreen) {
        view.savedGreen = savedGreen;
    }

    static void setSavedRed(ColorPickerView view, int savedRed) {
        view.savedRed = savedRed;
    }

    static void setRed(ColorPickerView view, int red) {
        view.red = red;
    }

    /**
     * Receives red, green, blue and alpha as fractions from 0 to 1.
     */
    public interface ColorChangeCallback {
        void onColorChanged(final float r, final float g, final float b,
                            final float a);
    }


}
