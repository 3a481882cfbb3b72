/*
 * Shows a floating teleprompter panel that scrolls a word item's text in a LyricView and lets the
 * user drag, resize, rotate, play, edit and restyle it. Touch and click handlers turn gestures
 * into deltas or state and pass them to the host through WordControlListener and WordPlayListener;
 * the host moves or sizes the window itself. The current WordItem is shared by the seek bars, the
 * color list and refreshLyrics, which rebuilds the timed rows from its text and rate. Views are
 * looked up only once the view is first attached, and style changes are written back to
 * preferences when the settings panel closes.
 */
package com.aldatro.video.ui.teleprompter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.tools.SeekBarListenerAdapter;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.WordsBean;
import com.aldatro.video.utils.ScreenUtils;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.List;


import log.Logger;

import util.MainHandler;
import util.TimeFormatUtils;

import display.DensityUtils;

import lyric.LrcRow;

public class FloatWordView extends LinearLayout {
    /**
     * Tag passed to Logger.error for exceptions caught in the color click and in splitByLength.
     */
    private static final String logTag = FloatWordView.class.getSimpleName();
    private WordPlayListener playListener;
    private ImageView iv_play;

    private WordControlListener controlListener;

    private View rl_words;
    private ImageView iv_edit;
    private ImageView iv_setting;
    private LinearLayout ll_setting;
    private IndicatorSeekBar bubbleSeekBarTextRate, bubbleSeekBarTextSize;
    private RecyclerView rvColors;
    private ImageView iv_rotate;
    private ImageView iv_move;

    /**
     * Raw screen coordinates of the last drag event, shared by touchListener and moveBy so each
     * move reports only the step since the previous event.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Item being shown and edited; seek bars, color clicks and refreshLyrics all write into this
     * same object, and persistWordItem copies its style fields out.
     */
    private WordsBean.WordItem wordItem;
    // 拖动/缩放/设置面板/旋转回调
    public interface WordControlListener {
        void onResize(float dx, float dy);

        void onMove(float dx, float dy);

        void onSettingsToggled(boolean showing, float settingsHeightPx);

        void onRotate(int rotation);
    }

    // 播放/编辑回调
    public interface WordPlayListener {
        void onPlay();

        void onEditRequested();
    }

    private LyricView lvWords;

    public ImageView getIvPlay() {
        return iv_play;
    }

    public FloatWordView(Context context) {
        this(context, null);
    }

    public FloatWordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Child lookups are deferred to the first attach, so setWordItem or refreshLyrics called
     * before then find null views and skip them; initViews later applies the stored item to the
     * seek bars.
     */
    public FloatWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getResources().getDisplayMetrics();

        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewDetachedFromWindow(View v) {

            }

            @Override
            public void onViewAttachedToWindow(View v) {
                initViews();
                // The listener removes itself so initViews runs once, not again on every
                // re-attach.
                removeOnAttachStateChangeListener(this);
            }
        });

    }

    /**
     * Seek bars are null until initViews has run; in that case only the field is set and initViews
     * applies the progress later.
     */
    public void setWordItem(WordsBean.WordItem item) {
        this.wordItem = item;
        if (bubbleSeekBarTextSize != null) {
            bubbleSeekBarTextSize.setProgress(item.textSize);
        }
        if (bubbleSeekBarTextRate != null) {
            bubbleSeekBarTextRate.setProgress(item.textRate);

        }

    }

    /**
     * Takes absolute raw coordinates and reports the difference from the last event, cut to whole
     * pixels; e.g. last 100.0 and now 112.7 gives dx 12.
     */
    private void moveBy(float x, float y) {

        int moveWidth = (int) (x - lastRawX);
        int moveHeight = (int) (y - lastRawY);
        if (controlListener != null) {
            controlListener.onMove(moveWidth, moveHeight);
        }

    }

    /**
     * Deltas arrive already relative, in pixels; the text is re-split afterwards because the row
     * layout depends on the view's measured width.
     */
    private void resizeBy(float x, float y) {
        if (controlListener != null) {
            controlListener.onResize(x, y);
        }
        if (wordItem != null) {
            refreshLyrics(getLvWords(), wordItem, true);
        }

    }

    private void setupColorList(RecyclerView rv) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rv.setLayoutManager(linearLayoutManager);// 设置布局管理器

        List<String> list = new ArrayList<>();// 创建数据
        // Inserting each entry at index 0 reverses the order, so the last entry of CUSTOMCOLORLIST
        // appears first.
        for (int i = 0; i < VevEditBean.CUSTOMCOLORLIST.length; i++) {
            list.add(0, VevEditBean.CUSTOMCOLORLIST[i]);
        }
        colorAdapter = new RecyclerAdapter<String>(getContext(), list, new int[]{R.layout.color_pick_top_oral}) {
            @Override
            protected void convert(ViewHolder holder, String item) {
                holder.setBackgroundColor(R.id.ll_color, Color.parseColor(item));
                if (wordItem != null) {
                    // Only the swatch whose string equals the item's color shows its selection
                    // background; the match is exact, so a different case or format of the same
                    // color is not marked.
                    holder.setVisible(R.id.ll_color_bg, item.equals(wordItem.color));// 标记当前选中的颜色
                }
                holder.getItemView().setTag(item);

                holder.getItemView().setOnClickListener(new OnClickListener() {
                    @Override
                    @SuppressLint("NotifyDataSetChanged")
                    public void onClick(View v) {
                        try {
                            if (wordItem != null) {
                                wordItem.color = (String) v.getTag();
                            }
                            // Only style is refreshed here; the text rows are not rebuilt, and
                            // notifyDataSetChanged redraws every swatch to move the selection
                            // mark.
                            refreshLyrics(lvWords, wordItem, false);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Logger.error(logTag, e);
                        }
                    }
                });
            }
        };
        rv.setAdapter(colorAdapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        bubbleSeekBarTextRate = (IndicatorSeekBar) findViewById(R.id.bubbleSeekBarTextRate);
        bubbleSeekBarTextSize = (IndicatorSeekBar) findViewById(R.id.bubbleSeekBarTextSize);
        rvColors = (RecyclerView) findViewById(R.id.rvColors);
        View iv_scale = findViewById(R.id.iv_scale);
        lvWords = (LyricView) findViewById(R.id.lvWords);
        rl_words = findViewById(R.id.rl_words);
        iv_rotate = (ImageView) findViewById(R.id.iv_rotation);
        iv_move = (ImageView) findViewById(R.id.iv_move);
        if (iv_scale != null) {
            // The same view also has a touch listener that returns true for every event, consuming
            // it, so this click listener may never fire.
            iv_scale.setOnClickListener(view -> onScaleClick(view));
            iv_scale.setOnTouchListener(new OnTouchListener() {
                // Private last position for the resize drag, kept apart from lastRawX and lastRawY
                // so resizing and moving do not disturb each other.
                private float tempX;
                private float tempY;

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            tempX = ev.getRawX();
                            tempY = ev.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            resizeBy(ev.getRawX() - tempX, ev.getRawY() - tempY);
                            tempX = ev.getRawX();
                            tempY = ev.getRawY();
                            break;
                    }
                    return true;
                }
            });

        }


        // play/edit/setting
        iv_play = (ImageView) findViewById(R.id.iv_play);
        if (iv_play != null) {
            iv_play.setOnClickListener(view -> onPlayClick(view));
        }
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        if (iv_edit != null) {
            iv_edit.setOnClickListener(view -> onEditClick(view));
        }

        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
        // The panel is hidden only after the first global layout, so it is measured once and
        // getMeasuredHeight can later give a real height for onSettingsToggled.
        ll_setting.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ll_setting.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 初始状态隐藏设置面板
                ll_setting.setVisibility(GONE);
            }
        });

        iv_rotate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    // Rotation steps through 0, 90, 180 and 270, and 270 + 90 wraps to 0; it only
                    // changes when a control listener is set, and the settings panel is closed
                    // first.
                    rotation = rotation + 90;
                    rotation = rotation % 360; // 确保 0 到 360 度范围内
                    ll_setting.setVisibility(GONE);
                    controlListener.onRotate(rotation);
                }
            }
        });

        if (iv_setting != null) {
            iv_setting.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int visibility = ll_setting.getVisibility();
                    // Height is taken before visibility changes, plus a 20 dp margin, so the host
                    // receives the same figure for opening and closing.
                    int settingsHeightPx = ll_setting.getMeasuredHeight()
                            + DensityUtils.dpToPx(getContext(), 20.0F);
                    if (visibility == VISIBLE) {
                        ll_setting.setVisibility(GONE);
                        if (controlListener != null) {
                            controlListener.onSettingsToggled(false, settingsHeightPx);
                        }
                        // Settings are persisted when the panel is closed, after the edits.
                        saveWordAsync();

                    } else {
                        ll_setting.setVisibility(VISIBLE);
                        if (controlListener != null) {
                            controlListener.onSettingsToggled(true, settingsHeightPx);
                        }
                    }
                }
            });

        }


        // Rate is applied on every seek step and rebuilds the rows, since each row's duration
        // depends on it.
        bubbleSeekBarTextRate.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (wordItem == null) {
                    return;
                }
                wordItem.textRate = seekParams.progressFloat;
                refreshLyrics(lvWords, wordItem, true);
            }
        });
        bubbleSeekBarTextSize.setOnSeekChangeListener(new SeekBarListenerAdapter() {


            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                if (wordItem == null) {
                    return;
                }

                // Size is applied only when the finger lifts, and only style is refreshed, so
                // dragging the bar does not resize the text on each step.
                wordItem.textSize = (seekBar.getProgressFloat());
                refreshLyrics(lvWords, wordItem, false);

            }

            @Override
            public void onSeeking(SeekParams seekParams) {

            }
        });

        if (iv_move != null) {
            iv_move.setOnTouchListener(touchListener);
        }
        // Bounds are converted from 16 and 50 sp to pixels, so textSize holds pixel values in the
        // same unit setHighlightTextSize receives.
        bubbleSeekBarTextSize.setMin(DensityUtils.spToPx(getContext(), 16.0F));
        bubbleSeekBarTextSize.setMax(DensityUtils.spToPx(getContext(), 50.0F));
        if (wordItem != null) {
            bubbleSeekBarTextSize.setProgress(wordItem.textSize);
            bubbleSeekBarTextRate.setProgress(wordItem.textRate);
        }
        setupColorList(rvColors);
        // The whole panel and the move handle share one drag listener, so dragging either one
        // moves the window.
        setOnTouchListener(touchListener);
    }

    private static void onScaleClick(View view) {
        Logger.d("aaaaa");
    }

    private void onPlayClick(View v) {
        if (playListener != null) {
            playListener.onPlay();
        }
    }

    private void onEditClick(View v) {
        if (playListener != null) {
            playListener.onEditRequested();
        }
    }

    /**
     * Only swaps the icon; the caller decides when playback state changes.
     */
    public void setPlaying(boolean playing) {
        if (iv_play != null) {
            iv_play.setImageResource(playing ? R.drawable.icon_video_pause : R.drawable.icon_video_play);
        }
    }

    public void setOnPlayClickListener(WordPlayListener listener) {
        this.playListener = listener;
    }

    public void setOnControlListener(WordControlListener listener) {
        this.controlListener = listener;
    }

    public int getControlRotation() {
        return rotation;
    }

    /**
     * Last rotation in degrees, always a multiple of 90 below 360 once changed by the rotate
     * button.
     */
    private int rotation = 0;

    public LyricView getLvWords() {
        return lvWords;
    }

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveBy(ev.getRawX(), ev.getRawY());
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    break;
            }
            return true;

        }
    };

    /**
     * Applies the item's size and color to the view and, when isRefreshContent is true, rebuilds
     * the timed rows from its text. The item is made the current one and must not be null. An
     * empty color is stored back into the item as white.
     */
    public void refreshLyrics(LyricView lyricView, WordsBean.WordItem item, boolean isRefreshContent) {
        if (lyricView == null) {
            return;
        }
        wordItem = item;
        lyricView.setHighlightTextSize(item.textSize);
        // Non-current rows are drawn at 60% of the highlighted size; e.g. size 40 px gives 24 px.
        lyricView.setNormalTextSize(item.textSize * 0.6f);
        if (TextUtils.isEmpty(item.color)) {
            item.color = "#ffffff";
        }
        lyricView.setHighlightTextColor(Color.parseColor(item.color));
        // Inserting A5 after the hash turns #ffffff into #A5ffffff, the same color with an alpha
        // byte in front, so normal rows draw partly transparent.
        lyricView.setNormalTextColor(Color.parseColor(item.color.replace("#", "#A5")));
        if (isRefreshContent) {
            List<LrcRow> lrcRows = lyricView.getLrcRowList();
            if (lrcRows != null) {
                // The view's existing list is cleared and refilled in place before being set
                // again.
                lrcRows.clear();
            } else {
                lrcRows = new ArrayList<>();
            }

            if (!TextUtils.isEmpty(item.content)) {
                String[] lines = item.content.split("\n");
                long lastLrcTime = 0;
                // textRate is read as characters per second; at 5 it gives 200 ms per character.
                float rate = 1000.0F / item.textRate;// 每个字的时长（毫秒）
                // Before the first measure the width is 0, so 80% of the screen width is used
                // instead; only 60% of the chosen width is then offered for text, and at least one
                // character per line is kept.
                int contentWidth = getMeasuredWidth() == 0 ? (int) (ScreenUtils.getScreenWidth(this.getContext()) * 0.8) : getMeasuredWidth();
                int numberLimit = Math.max(1, lyricView.getMaxCharsPerLine((int) (contentWidth * 0.6)));// 限制每行字数

                for (String line : lines) {
                    List<String> limitlines = splitByLength(line, numberLimit);
                    for (String sLine : limitlines) {
                        LrcRow bean;
                        bean = new LrcRow();
                        bean.setContent(sLine);
                        // Each row's duration is its length times the per-character time and it
                        // starts where the previous row ended; at 200 ms per character a
                        // 10-character row followed by a 4-character row gives starts 0 and 2000
                        // ms and durations 2000 and 800 ms.
                        long evTime = (long) (sLine.length() * rate);

                        bean.setStartTime(lastLrcTime);
                        lastLrcTime += evTime;
                        bean.setTimeText(TimeFormatUtils.formatSecondsTenths(evTime));
                        bean.setDuration(evTime);
                        lrcRows.add(bean);

                    }

                }
            }

            lyricView.setLrcRows(lrcRows);
        }
        this.requestLayout();
        lyricView.postInvalidate();


    }

    private RecyclerAdapter<String> colorAdapter;

    private void saveWordAsync() {
        // Runs on a background thread so the preference read and write stay off the UI thread.
        MainHandler.getInstance().runInBackground(this::persistWordItem);
    }

    /**
     * Updates only textSize, textRate and color on the cached entry whose id matches, then writes
     * the whole cached bean back; if nothing is cached under the key, nothing is saved.
     */
    private void persistWordItem() {
        if (wordItem == null) {
            return;
        }
        WordsBean bean = JFTBaseApplication.instance.getPrefs().getObject("word_cache_key", WordsBean.class);
        if (bean != null && bean.items != null) {
            for (WordsBean.WordItem item : bean.items) {
                if (item != null && item.id.equals(wordItem.id)) {
                    item.textSize = wordItem.textSize;
                    item.textRate = wordItem.textRate;
                    item.color = wordItem.color;
                    break;
                }
            }
            JFTBaseApplication.instance.getPrefs().putObject("word_cache_key", bean);
        }
    }


    // 按固定字数切分一行文本
    private List<String> splitByLength(String text, int length) {
        List<String> lines = new ArrayList<>();
        String remaining = text;
        try {
            if (TextUtils.isEmpty(remaining)) {
                return lines;
            }
            remaining = remaining.trim();
            while (remaining.length() > length) {
                lines.add(remaining.substring(0, length));
                remaining = remaining.substring(length);
            }

        } catch (Exception e) {
            Logger.error(logTag, e);
        }

        // Whatever is left after the loop, including a whole line no longer than the limit,
        // becomes the last piece.
        if (!TextUtils.isEmpty(remaining)) {
            lines.add(remaining);
        }
        return lines;
    }
}
