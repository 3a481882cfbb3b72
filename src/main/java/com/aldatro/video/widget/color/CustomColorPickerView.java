/*
 * Color picker widget with two modes: a horizontal list of preset swatches loaded from the
 * color.json asset, and a custom mode with a hue bar, an alpha bar and a shade area with a
 * draggable marker. Dragging the hue bar sets red, green, blue and hueSegment to a pure hue and
 * tints the shade area. updateSelectedColor then lifts the hue toward white by the marker's
 * horizontal position and darkens it by its vertical position, and sends the result with the
 * current alpha to the preview views and to ColorChangedCallback. ColorItemAdapter shares this
 * view's callback and calls setPickMode to switch modes.
 */
package com.aldatro.video.widget.color;

import android.content.Context;
import android.content.res.AssetManager;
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

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldatro.video.model.ColorBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

public class CustomColorPickerView extends LinearLayout {
    private static final String TAG = CustomColorPickerView.class.getSimpleName();

    private RecyclerView colorsRecyclerView;
    private ImageView backButton;
    private LinearLayout pickLayout;
    /**
     * Null until initColorList creates it, which is why rebuildItemList checks it before pushing
     * data.
     */
    private RecyclerAdapter colorAdapter;
    /**
     * Flat list parsed from color.json; only the first string of each bean is used when rows are
     * built.
     */
    private List<ColorBean> colorList;

    private final View colorBar;
    private final View transBarLayout;
    private final View transBar;
    private final View locationView;
    /**
     * Mutated in place by the shade-area handler; its margins are the marker's top-left offset
     * inside the area.
     */
    private RelativeLayout.LayoutParams locationParams;
    private final View progressLayout;
    private final View progressColorView;
    private final View colorArea;
    private final ImageView transPreview;
    private ColorPreviewView colorPreviewView;
    /**
     * red, green and blue hold the pure hue for the bar position before any shading, starting as
     * pure red to match hueSegment 0.
     */
    private int red = 255;
    private int green = 0;
    private int blue = 0;
    /**
     * Which sixth of the hue bar the last progress fell in, 0 to 5, or 6 at progress 100;
     * updateSelectedColor uses it to choose which channels to lift.
     */
    private int hueSegment = 0;
    private int alpha = 255;
    /**
     * Package-private so ColorItemAdapter can report swatch taps through the same callback.
     */
    ColorChangedCallback colorChangedCallback;
    private BackClickListener backClickListener;
    /**
     * Rows of up to three colors; rebuildItemList clears and refills this same list object that
     * the adapter holds.
     */
    private List<ColorBean> itemList = new ArrayList<>();

    public CustomColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_view_color_picker, this);
        colorsRecyclerView = view.findViewById(R.id.rv_colors);
        backButton = view.findViewById(R.id.iv_back);
        pickLayout = view.findViewById(R.id.ll_color_pick);
        colorArea = view.findViewById(R.id.fl_color);
        locationView = view.findViewById(R.id.view_location);
        progressColorView = view.findViewById(R.id.v_progress_color);
        locationParams = (RelativeLayout.LayoutParams) locationView.getLayoutParams();
        progressLayout = findViewById(R.id.ll_color_progress);
        colorPreviewView = view.findViewById(R.id.cpv_color_preview);
        colorBar = view.findViewById(R.id.view_color_bar);
        transBarLayout = view.findViewById(R.id.rl_trans_bar);
        transBar = view.findViewById(R.id.view_trans_bar);
        transPreview = view.findViewById(R.id.view_trans_preview);
        // The alpha bar starts hidden and no code in this class makes it visible again.
        transBarLayout.setVisibility(GONE);
        setPickMode(false);
        initColorList(context);


        //色调拖动条
        colorBar.setOnTouchListener(new OnTouchListener() {
            private float lastRawX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each event asks the parent not to intercept, so a scrolling container
                        // cannot take over the drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        lastRawX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // Moving by the change in screen X since the last event keeps the bar
                        // under the finger even though the bar itself moves.
                        float distanceX = event.getRawX() - lastRawX;
                        float x = colorBar.getX() + distanceX;

                        // progress is a percent of the track width. Example: track 300 and bar 20
                        // with x 140 gives 46; x is clamped to 0..280, and the right clamp forces
                        // 100.
                        int progress = 0;
                        if (x < 0) {
                            x = 0;
                        } else if (x > progressLayout.getWidth() - colorBar.getWidth()) {
                            x = progressLayout.getWidth() - colorBar.getWidth();
                            progress = 100;
                        } else {
                            progress = (int) (x / progressLayout.getWidth() * 100);
                        }
                        colorBar.setX(x);
                        lastRawX = event.getRawX();
                        setHueProgress(progress);
                        break;
                }
                // Returning true consumes the gesture so MOVE events keep arriving.
                return true;
            }
        });


        //透明度拖动条
        transBar.setOnTouchListener(new OnTouchListener() {
            private float lastRawX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        lastRawX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float distanceX = event.getRawX() - lastRawX;
                        float x = transBar.getX() + distanceX;

                        // Same drag and clamping as the hue bar, measured against progressLayout's
                        // width; the percent becomes alpha.
                        int progress = 0;

                        if (x < 0) {
                            x = 0;
                        } else if (x > progressLayout.getWidth() - transBar.getWidth()) {
                            x = progressLayout.getWidth() - transBar.getWidth();
                            progress = 100;
                        } else {
                            progress = (int) (x / progressLayout.getWidth() * 100);
                        }
                        transBar.setX(x);
                        lastRawX = event.getRawX();
                        setAlphaPercent(progress);

                        break;
                }
                return true;
            }
        });
        // Only MOVE repositions the marker, so a tap without movement leaves the color unchanged.
        colorArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = colorArea.getWidth();
                int height = colorArea.getHeight();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int x = 0;
                        int y = 0;

                        // Clamping keeps the marker inside the area with its center under the
                        // finger. Example: width 400 and marker 20: finger 395 gives x 380, finger
                        // 5 gives 0, finger 200 gives 190.
                        if (event.getX() > width - locationView.getWidth() / 2f) {
                            x = width - locationView.getWidth();
                        } else if (event.getX() < locationView.getWidth() / 2f) {
                            x = 0;
                        } else {
                            x = (int) (event.getX() - locationView.getWidth() / 2f);
                        }
                        if (event.getY() > height - locationView.getHeight() / 2f) {
                            y = height - locationView.getHeight();
                        } else if (event.getY() <= locationView.getHeight() / 2f) {
                            y = 0;
                        } else {
                            y = (int) (event.getY() - locationView.getHeight() / 2f);
                        }
                        // Margins position the marker, and updateSelectedColor is given its new x
                        // and y.
                        locationParams.leftMargin = x;
                        locationParams.topMargin = y;
                        locationView.setLayoutParams(locationParams);
                        updateSelectedColor(x, y);
                        return true;
                }
                return true;
            }
        });
        backButton.setOnClickListener((v) -> onBackClick(v));
    }

    /**
     * Builds the swatch list: horizontal layout, colors parsed from color.json, clear and take
     * entries added, rows of three grouped, then the adapter over itemList.
     */
    private void initColorList(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorsRecyclerView.setLayoutManager(layoutManager);
        String colorJson = readAssetText(context, "color.json");
        colorList = new Gson().fromJson(colorJson, new TypeToken<List<ColorBean>>() {
        }.getType());
        // Runs while colorAdapter is still null, so it only fills itemList; the adapter is created
        // next over that same list.
        rebuildItemList(true);
        colorsRecyclerView.setAdapter(colorAdapter = new ColorItemAdapter(this, getContext(), itemList, R.layout.color_pick_top_rect_custom));
    }

    /**
     * Reads the marker's laid-out position, which follows margin changes only after the next
     * layout pass; the shade-area handler therefore passes its coordinates directly.
     */
    private void updateSelectedColor() {
        updateSelectedColor(locationView.getX(), locationView.getY());
    }

    /**
     * plusRate is 1 at the left edge and 0 at the right; addRate is 0 at the top and 1 at the
     * bottom. Example: hue (127,255,0) with both rates 0.5 lifts red to 191 and blue to 127, then
     * darkening gives (95,127,63).
     */
    private void updateSelectedColor(float markerX, float markerY) {
        int r = red, g = green, b = blue;
        float plusRate = (1 - markerX / (colorArea.getWidth() - locationView.getWidth()));
        float addRate = (markerY / (colorArea.getHeight() - locationView.getHeight()));

        // In each segment one channel is already 255, so the other two are lifted toward white;
        // segment 6 is progress 100, pure red.
        switch (hueSegment) {
            case 0:
                g = (int) (g + plusRate * (255 - g));
                b = (int) (b + plusRate * (255 - b));
                break;
            case 1:
                r = (int) (r + plusRate * (255 - r));
                b = (int) (b + plusRate * (255 - b));
                break;
            case 2:
                r = (int) (r + plusRate * (255 - r));
                b = (int) (b + plusRate * (255 - b));
                break;
            case 3:
                r = (int) (r + plusRate * (255 - r));
                g = (int) (g + plusRate * (255 - g));
                break;
            case 4:
                r = (int) (r + plusRate * (255 - r));
                g = (int) (g + plusRate * (255 - g));
                break;
            case 5:
            case 6:
                g = (int) (g + plusRate * (255 - g));
                b = (int) (b + plusRate * (255 - b));
                break;
        }
        // Every channel is scaled by 1 - addRate, so the bottom edge is black whatever the hue or
        // horizontal position.
        r = (int) (r - r * addRate);
        g = (int) (g - g * addRate);
        b = (int) (b - b * addRate);
        int color = Color.argb(alpha, r, g, b);
        colorPreviewView.setColor(color);
        if (colorChangedCallback != null) {
            colorChangedCallback.onColorChanged(color);
        }
        // The alpha track preview runs from fully transparent to the opaque shaded color, whatever
        // the current alpha.
        int[] gradientColors = {Color.argb(0, 0, 0, 0), Color.rgb(r, g, b)};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        transPreview.setBackground(drawable);
        progressColorView.setBackgroundColor(color);
    }

    /**
     * phase is 0 to 100; 50 gives alpha 127. updateSelectedColor then replaces the preview with
     * the shaded color at the new alpha.
     */
    private void setAlphaPercent(int phase) {
        alpha = (int) (phase / 100f * 255);
        int color = Color.argb(alpha, red, green, blue);
        colorPreviewView.setColor(color);
        updateSelectedColor();

    }

    /**
     * Joins the asset's lines with no separators, which is enough for JSON; on an IOException it
     * logs and returns whatever was read, possibly an empty string.
     */
    public static String readAssetText(Context context, String fileName) {
        StringBuilder s = new StringBuilder("");
        AssetManager am = context.getAssets();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName), "utf-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                s.append(line);
            }
            br.close();
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        return s.toString();
    }

    /**
     * Without a listener, back returns to the swatch list; with one, the listener alone decides
     * what happens and the mode is left unchanged.
     */
    private void onBackClick(View v) {
        if (backClickListener == null) {
            setPickMode(false);
        } else {
            backClickListener.onBackClicked();
        }
    }

    /**
     * Splits 0..100 into six segments of about 16.67, each sweeping one channel, with rate as the
     * position inside the segment. Example: phase 25 is segment 1 at rate 0.5, giving (127,255,0).
     */
    private void setHueProgress(int phase) {
        // Channels are reset first so each case only sets the non-zero ones.
        red = 0;
        green = 0;
        blue = 0;
        hueSegment = (int) (phase / 16.666666f);
        float rate = (phase % 16.666666f / 16.666666f);
        switch (hueSegment) {
            case 0:
                red = 255;
                green = (int) (255 * rate);
                break;
            case 1:
                red = (int) (255 * (1 - rate));
                green = 255;
                break;
            case 2:
                green = 255;
                blue = (int) (255 * rate);
                break;
            case 3:
                green = (int) (255 * (1 - rate));
                blue = 255;
                break;
            case 4:
                blue = 255;
                red = (int) (255 * rate);
                break;
            // Segment 5 falls through, so red is 255 there too and the hue fades from magenta back
            // to red; default also catches segment 6.
            case 5:
                blue = (int) (255 * (1 - rate));
            default:
                red = 255;
                break;
        }
        // The shade area's background must be a GradientDrawable, or this cast fails.
        GradientDrawable drawable = (GradientDrawable) colorArea.getBackground();
        drawable.setColor(Color.rgb(red, green, blue));
        updateSelectedColor();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch anywhere in the widget blocks parent interception, not only drags on the
        // bars.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    /**
     * 获取item集合
     */
    public List<ColorBean> getItemList() {
        return itemList;
    }


    /**
     * 设置是拾色器模式还是普通颜色模式
     *
     * @param isPick 是否是拾色器
     */
    public void setPickMode(boolean isPick) {
        if (isPick) {
            colorsRecyclerView.setVisibility(GONE);
            backButton.setVisibility(VISIBLE);
            pickLayout.setVisibility(VISIBLE);
        } else {
            colorsRecyclerView.setVisibility(VISIBLE);
            backButton.setVisibility(GONE);
            pickLayout.setVisibility(GONE);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * 隐藏拾色返回按钮
     */
    public void hideBackButton() {
        backButton.setVisibility(GONE);
    }

    /**
     * true inserts "clear" at index 0 and, unless index 1 already holds "take", a "take" entry at
     * index 1; false drops index 0. A second true call adds another "clear" and, since index 1
     * then holds the earlier "clear", another "take".
     */
    public void rebuildItemList(boolean isShowAlphaColor) {
        if (isShowAlphaColor) {
            ColorBean colorBean = new ColorBean();
            colorBean.colors = new ArrayList<>();
            colorBean.colors.add("clear");
            colorList.add(0, colorBean);

            if (colorList.size() < 2 || !"take".equals(colorList.get(1).colors.get(0))) {
                ColorBean takeBean = new ColorBean();
                takeBean.colors = new ArrayList<>();
                takeBean.colors.add("take");
                colorList.add(1, takeBean);
            }
        } else {
            colorList.remove(0);
        }

        // Ceiling division: 14 entries give 4 full rows plus one row of 2, so 5 rows.
        int rowCount = colorList.size() / 3;
        if (colorList.size() % 3 > 0) {
            rowCount++;
        }
        itemList.clear();
        for (int row = 0; row < rowCount; row++) {
            ColorBean item = new ColorBean();
            item.colors = new ArrayList<>();
            int begin = row * 3;
            // Takes up to three consecutive entries from row*3; i % 3 <= 2 holds for every i here,
            // so only the break limits the count.
            for (int i = begin; i < colorList.size(); i++) {
                if (i % 3 <= 2) {
                    item.colors.add(colorList.get(i).colors.get(0));
                }
                if (i - begin >= 2) {
                    break;
                }
            }
            itemList.add(item);
        }
        // Null during the first call from initColorList.
        if (colorAdapter != null) {
            colorAdapter.setData(itemList);
            colorAdapter.notifyDataSetChanged();
        }
    }

    public void setColorBackClickListener(BackClickListener listener) {
        this.backClickListener = listener;
    }


    public void setIColorChangedCallbackListener(ColorChangedCallback colorChangedCallbackListener) {
        this.colorChangedCallback = colorChangedCallbackListener;
    }


    /**
     * colorAdapter is created in the constructor, so it is non-null here once the view exists.
     */
    public void setItemList(List<ColorBean> itemList) {
        this.itemList = itemList;
        colorAdapter.setData(itemList);
    }


    /**
     * 颜色选择之后的完成、返回回调
     */
    public interface BackClickListener {
        void onBackClicked();
    }

    /**
     * 颜色选择器颜色改变回调接口
     */
    public interface ColorChangedCallback {
        /**
         * Receives an ARGB color, either parsed from a hex swatch or built by the custom picker
         * with the current alpha.
         */
        void onColorChanged(int color);

        /**
         * Called when a tapped swatch is neither hex nor ends in "take", such as "clear".
         */
        void onOtherColorSelected();
    }

}
