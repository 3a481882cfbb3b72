/*
 * Shows a teleprompter script in an overlay window that floats above other apps, and drives its
 * scrolling playback. The constructor inflates the overlay layout and builds a square window whose
 * side comes from the screen width. show adds that window once and wires the view's callbacks;
 * these move, resize, rotate and expand the window by editing the shared layoutParams and pushing
 * them through updateViewLayout. Binding an item fills the lyric view, and updatePlayback toggles
 * a CountDownTimer that seeks that lyric view forward; start and pause are guarded ways into it.
 */
package com.aldatro.video.ui.teleprompter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.WordsBean;

import app.editor2.ObjectMatting;

import log.Logger;

//用于管理台词悬浮窗
public class FloatWordManager {
    private final String tag = ObjectMatting.class.getSimpleName();
    private final WindowManager windowManager;
    private final Application application;
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Inflated once with no parent; this is the view added to and removed from the window manager,
     * while floatWordView is a child found inside it.
     */
    private View rootView;
    private final int screenWidth;
    private final int screenHeight;

    private FloatWordView floatWordView;
    private LyricView lyricView;
    private CountDownTimer timer;
    /**
     * True while the countdown timer drives the lyric view; it is flipped in updatePlayback and
     * cleared by the timer's onFinish.
     */
    private boolean playing = false;
    /**
     * 80% of the screen width, used for both sides of the square window at creation and again
     * whenever onRotate resets the size; a 1080-pixel-wide screen gives 864.
     */
    private int floatWidth = 0;
    /**
     * Last item passed to show; the edit callback reads this field rather than the captured
     * parameter, so it always sends the most recent item.
     */
    private WordsBean.WordItem currentItem;

    public FloatWordManager(Application application) {
        this.application = application;
        this.rootView = LayoutInflater.from(application).inflate(R.layout.layout_float_view, null);
        floatWordView = rootView.findViewById(R.id.floatWordView);
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        // Read once at construction into final fields.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        floatWidth = (int) (screenWidth * 0.8f);
        layoutParams = new WindowManager.LayoutParams(floatWidth, floatWidth,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,// TYPE_SYSTEM_ALERT 需要动态权限允许才能显示,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,// FLAG_NOT_FOCUSABLE 可以是手机屏幕其他区域可接收按键事件         FLAG_FULLSCREEN是全屏
                PixelFormat.TRANSLUCENT);// TRANSLUCENT为设置半透明
        // The type chosen by API level replaces the TYPE_SYSTEM_ALERT passed to the constructor,
        // since apps on Android 8 and above must use TYPE_APPLICATION_OVERLAY for windows over
        // other apps.
        if (Build.VERSION.SDK_INT >= 26) {//android 8以上
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= 24) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        layoutParams.gravity = Gravity.NO_GRAVITY;
        // Format and flags here replace the TRANSLUCENT format and FLAG_NOT_FOCUSABLE given above;
        // NOT_TOUCH_MODAL lets touches outside the window reach whatever lies behind it, and
        // LAYOUT_NO_LIMITS lets the window be dragged partly off screen.
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;


    }

    /***
     * 当前台词，移除悬浮窗
     */
    public void removeFromWindow() {
        // removeView throws for a view that is not attached, and getWindowId() is non-null only
        // while attached, so this is the guard. The timer and playing flag are left as they are.
        if (windowManager != null && rootView != null && rootView.getWindowId() != null) {
            windowManager.removeView(rootView);
        }
    }

    /**
     * 绑定台词数据到悬浮窗
     */
    public void bindLyric(WordsBean.WordItem item) {
        floatWordView.setWordItem(item);
        // This is where lyricView gets set; until the first bind, updatePlayback returns at once.
        lyricView = floatWordView.getLvWords();
        floatWordView.refreshLyrics(lyricView, item,true);
    }

    /***
     * 绑定台词数据到悬浮窗
     */
    public void bindWord(WordsBean.WordItem item) {
        floatWordView.setWordItem(item);
        bindLyric(item);
    }

    /**
     * 显示悬浮窗口
     */
    public void show(WordsBean.WordItem item) {
        // Stored before the attach check so both branches update the item the edit callback sends.
        currentItem = item;
        try {
            // A null window id means the overlay is not attached, so it is added and its callbacks
            // are wired; an attached overlay only rebinds the new item in the else branch.
            if (windowManager != null && floatWordView != null && floatWordView.getWindowId() == null) {
                windowManager.addView(rootView, layoutParams);
                // Binding is deferred to the attach callback, which removes itself so a later
                // re-attach does not bind this captured item again.
                floatWordView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        bindLyric(item);
                        floatWordView.removeOnAttachStateChangeListener(this);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {

                    }
                });
                floatWordView.setOnPlayClickListener(new FloatWordView.WordPlayListener() {

                    @Override
                    public void onEditRequested() {
                        Intent intent = new Intent(application, AddWordActivity.class);
                        // NEW_TASK is required when starting an activity from an application
                        // context; SINGLE_TOP reuses the editor if it is already on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("tag_word_refresh", true);
                        intent.putExtra("tag_word_item", currentItem);
                        application.startActivity(intent);
                    }

                    @Override
                    public void onPlay() {
                        updatePlayback();
                    }
                });
                floatWordView.setOnControlListener(new FloatWordView.WordControlListener() {
                    @Override
                    public void onResize(float dx, float dy) {
                        // Window size and position live in layoutParams, and the inner box's
                        // FrameLayout params are derived from them per rotation. The float deltas
                        // are truncated to int by each compound assignment.
                        int oWidth = layoutParams.width;
                        int oHeight = layoutParams.height;
                        //这个是floatWordView自身的布局参数，但是，它必须跟layoutParams的参数保持一致
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatWordView.getLayoutParams();
                        switch (floatWordView.getControlRotation()) {
                            // At 180 degrees the drag deltas are subtracted and the window is
                            // recentred: width 800 with dx 20 becomes 780, and x grows by (800 -
                            // 780) / 2 = 10.
                            case 180:
                                //旋转180度，宽高减少，而且宽高要反着来
                                layoutParams.width -= dx;
                                layoutParams.height -= dy;
                                //这个是整个悬浮窗离顶部和左边的位移
                                layoutParams.x += (oWidth - layoutParams.width) / 2f;
                                layoutParams.y += (oHeight - layoutParams.height) / 2f;
                                params.width = layoutParams.width;
                                params.height = layoutParams.height;
                                //Box宽高
                                params.leftMargin = 0;
                                params.topMargin = 0;
                                floatWordView.setLayoutParams(params);
                                windowManager.updateViewLayout(rootView, layoutParams);
                                break;
                            // At 90 degrees the box takes the window's sides swapped and margins
                            // centre it: a window of 820 by 780 gives a box of 780 by 820,
                            // leftMargin 20 and topMargin -20.
                            case 90:
                                //旋转90度，宽度要反着来，Box宽高对调
                                layoutParams.width -= dx;
                                layoutParams.height += dy;
                                //这个是整个悬浮窗离顶部和左边的位移
                                layoutParams.x += (oWidth - layoutParams.width) / 2f;
                                layoutParams.y -= (oHeight - layoutParams.height) / 2f;
                                params.width = layoutParams.height;
                                params.height = layoutParams.width;
                                //Box宽高
                                params.leftMargin = (int) ((layoutParams.width - params.width) / 2f);
                                params.topMargin = (int) ((layoutParams.height - params.height) / 2f);
                                floatWordView.setLayoutParams(params);
                                windowManager.updateViewLayout(rootView, layoutParams);
                                break;
                            // Mirror of the 90-degree case, with height inverted instead of width.
                            case 270:
                                //旋转270度，高度要反着来，Box宽高对调
                                layoutParams.width += dx;
                                layoutParams.height -= dy;
                                //这个是整个悬浮窗离顶部和左边的位移
                                layoutParams.x -= (oWidth - layoutParams.width) / 2f;
                                layoutParams.y += (oHeight - layoutParams.height) / 2f;
                                params.width = layoutParams.height;
                                params.height = layoutParams.width;
                                //Box宽高
                                params.leftMargin = (int) ((layoutParams.width - params.width) / 2f);
                                params.topMargin = (int) ((layoutParams.height - params.height) / 2f);
                                floatWordView.setLayoutParams(params);
                                windowManager.updateViewLayout(rootView, layoutParams);
                                break;
                            // Deltas are added as given; width 800 with dx 20 becomes 820, and x
                            // -= (800 - 820) / 2 moves x by +10.
                            default:
                                //旋转0度
                                layoutParams.width += dx;
                                layoutParams.height += dy;
                                layoutParams.x -= (oWidth - layoutParams.width) / 2f;
                                layoutParams.y -= (oHeight - layoutParams.height) / 2f;
                                params.width = layoutParams.width;
                                params.height = layoutParams.height;
                                //Box宽高
                                params.leftMargin = 0;
                                params.topMargin = 0;
                                floatWordView.setLayoutParams(params);
                                windowManager.updateViewLayout(rootView, layoutParams);
                                break;
                        }
                    }

                    @Override
                    public void onMove(float dx, float dy) {
                        // Dragging shifts the whole window; the box params are not touched.
                        layoutParams.x += dx;
                        layoutParams.y += dy;
                        windowManager.updateViewLayout(rootView, layoutParams);
                    }

                    @Override
                    public void onSettingsToggled(boolean expand, float buttonSize) {
                        //展开设置区域，高度增加
                        //折叠设置区域，高度减小
                        //这个是floatWordView自身的布局参数，但是，它必须跟layoutParams的参数保持一致
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatWordView.getLayoutParams();
                        // At 0 and 180 degrees the box height changes with the window height; at
                        // 90 and 270 only the window width changes, and onResize(0, 0) below swaps
                        // it into the box height.
                        if (expand) {
                            switch (floatWordView.getControlRotation()) {
                                case 180:
                                    layoutParams.height += buttonSize;
                                    params.height += buttonSize;
                                    layoutParams.y -= buttonSize / 2f;
                                    break;
                                case 90:
                                    layoutParams.width += buttonSize;
                                    layoutParams.x -= buttonSize / 2f;
                                    break;
                                case 270:
                                    layoutParams.width += buttonSize;
                                    layoutParams.x += buttonSize / 2f;
                                    break;
                                default:
                                    layoutParams.height += buttonSize;
                                    params.height += buttonSize;
                                    layoutParams.y += buttonSize / 2f;
                                    break;
                            }
                        } else {
                            switch (floatWordView.getControlRotation()) {
                                case 180:
                                    layoutParams.height -= buttonSize;
                                    params.height -= buttonSize;
                                    layoutParams.y += buttonSize / 2f;
                                    break;
                                case 90:
                                    layoutParams.width -= buttonSize;
                                    layoutParams.x += buttonSize / 2f;
                                    break;
                                case 270:
                                    layoutParams.width -= buttonSize;
                                    layoutParams.x -= buttonSize / 2f;
                                    break;
                                default:
                                    layoutParams.height -= buttonSize;
                                    params.height -= buttonSize;
                                    layoutParams.y -= buttonSize / 2f;
                                    break;
                            }
                        }
                        floatWordView.setLayoutParams(params);
                        windowManager.updateViewLayout(rootView, layoutParams);
                        // With zero deltas the window size and position stay as set above, and
                        // only the box size and margins are re-derived for the current rotation.
                        onResize(0, 0);
                    }

                    @Override
                    public void onRotate(int rotation) {

                        // Resets to the initial square so that swapping width and height under the
                        // new rotation starts from equal sides; earlier resizes are discarded.
                        layoutParams.width = floatWidth;
                        layoutParams.height = floatWidth;
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatWordView.getLayoutParams();
                        params.leftMargin = 0;
                        params.topMargin = 0;
                        params.width = floatWidth;
                        params.height = floatWidth;
                        floatWordView.setLayoutParams(params);
                        windowManager.updateViewLayout(rootView, layoutParams);
                        // The rotation is applied only after the square layout has been pushed to
                        // the window.
                        floatWordView.setRotation(rotation);
                    }
                });
            } else if (floatWordView != null) {
                floatWordView.setWordItem(item);
                bindWord(item);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /***
     * 滚动播放节奏
     */
    private void updatePlayback() {
        // Nothing to scroll until bindLyric has run.
        if (lyricView == null) return;
        if (!playing) {
            // Starting: any old timer is cancelled and a new one is built for the time left after
            // the lyric view's current position, with both times taken as milliseconds.
            if (timer != null) timer.cancel();
            long totalTime = lyricView.getTotalTime();
            long currentTime = lyricView.getCurrentTime();
            // At the end, playback rewinds to 0 so the next play runs the whole script instead of
            // a timer with no time left.
            if (lyricView.isAtEnd()) {//最后一行了
                lyricView.seekTo(0, false);
                currentTime = 0;
            }
            // Ticks every 10 ms. With total 60000 and current 20000 the timer runs 40000 ms; after
            // 5000 ms, millisUntilFinished is 35000 and the seek goes to (60000 - 35000) / 1000 =
            // 25.0.
            timer = new CountDownTimer(totalTime - currentTime, 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                    lyricView.seekTo((totalTime - millisUntilFinished) / 1000f, false);
                }

                @Override
                public void onFinish() {
                    // A natural finish clears the flag and the play button itself, because
                    // updatePlayback is not called then.
                    playing = false;
                    floatWordView.setPlaying(false);
                }
            };
        } else {
            // Pausing only cancels; the position stays in the lyric view, and the next start reads
            // it back as currentTime.
            if (timer != null) timer.cancel();
        }
        // Both branches end here, so the flag, the button state and the timer start always follow
        // the toggle.
        playing = !playing;
        floatWordView.setPlaying(playing);
        if (playing) {
            if (timer != null) timer.start();
        }
    }

    /***
     * 恢复播放节奏
     */
    public void start() {
        // Calls through only when stopped, so calling start while playing does not pause.
        if (!playing)
            updatePlayback();
    }

    /***
     * 暂停播放节奏
     */
    public void pause() {
        // Calls through only when playing, so calling pause while stopped does not start playback.
        if (playing)
            updatePlayback();
    }
}
