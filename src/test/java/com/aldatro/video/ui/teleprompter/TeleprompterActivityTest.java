/*
 * Checks the teleprompter tool, reached from the home screen, from adding scripts to showing them.
 * The test saves two scripts through the add screen and opens the style popup from a list row. It
 * then starts the floating overlay, which is found among the window manager's added views. On the
 * overlay it checks the saved rate and size, the lyric rows, the layout, the button icons and
 * whether the script text can be read in a native-rendered bitmap. setUp empties the cached word
 * list and grants the camera and overlay permissions, so the tool opens without prompts and the
 * list starts empty.
 */
package com.aldatro.video.ui.teleprompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.aldatro.video.model.WordsBean;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import config.ConfigStore;
import display.DensityUtils;
import lyric.LrcRow;

/** Teleprompter, tool 25 on the 首页 tab (with the camera): add words, show them, readable, over the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeleprompterActivityTest {

    /**
     * Clearing the cached list makes the two saved scripts the only rows, so child positions 0 and
     * 1 are known.
     */
    @Before
    public void setUp() {
        ConfigStore.getInstance().putObject("word_cache_key", null);
        // With CAMERA granted and overlay drawing allowed, no permission screen interrupts the
        // chain of started activities that nextStarted() walks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void addedWordsFloatOverTheCamera() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 25);
        Activity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_add_words));
        Activity add = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(add.getWindow().getDecorView());
        ((EditText) add.findViewById(R.id.et_title)).setText("Intro");
        ((EditText) add.findViewById(R.id.et_content)).setText("Hello and welcome to the show");
        ToolsHomeDriver.click(add.findViewById(R.id.save_words));
        // Saving finishes the add screen; the list on the first screen is then expected to refresh
        // with the new script.
        assertTrue(add.isFinishing());
        // A second script, listed first: 显示 on it and 取消 leave the bars at 12 and 18 dp for the next.
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_add_words));
        Activity addSecond = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ((EditText) addSecond.findViewById(R.id.et_title)).setText("Outro");
        ((EditText) addSecond.findViewById(R.id.et_content)).setText("Thanks for watching");
        ToolsHomeDriver.click(addSecond.findViewById(R.id.save_words));

        RecyclerView list = screen.findViewById(R.id.rv_items);
        // The newest script is listed first, so Intro, added first, sits at child 1 after Outro is
        // saved.
        ToolsHomeDriver.waitFor("the added words listed", () -> list.getChildCount() == 2, 2);
        assertEquals("Intro", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        ToolsHomeDriver.assertLabelsRead(list);
        ToolsHomeDriver.click(list.getChildAt(0).findViewById(R.id.show_words));
        // The popup is read from the shadow application's latest popup, and the same reference is
        // used for both show taps.
        PopupWindow style = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ToolsHomeDriver.assertLabelsRead(style.getContentView());
        ToolsHomeDriver.click(style.getContentView().findViewById(R.id.btnCancel));
        ToolsHomeDriver.click(list.getChildAt(1).findViewById(R.id.show_words));
        ToolsHomeDriver.click(style.getContentView().findViewById(R.id.btnAddWords));
        ToolsHomeDriver.letRun(1);

        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The overlay is added to the window manager directly, not as an activity; any window that
        // holds tv_content or is not a DecorView counts.
        assertTrue(windows.stream().anyMatch(w -> w.findViewById(R.id.tv_content) != null || !w.getClass().getName().contains("DecorView")));
        // The overlay gives the script box its width and most of its height, under the buttons' row.
        View overlay = windows.stream().filter(w -> w.findViewById(R.id.lvWords) != null).findFirst().get();
        View words = overlay.findViewById(R.id.lvWords);
        // Intro, never given a rate or size, takes 12 and 18 dp though the bars held them already, so its rows last.
        WordsBean.WordItem intro = ConfigStore.getInstance().getObject("word_cache_key", WordsBean.class).items.get(1);
        // The expected string appends ".0" to the pixel size so it matches how a whole-number
        // float prints. At density 1 it reads "12.0 18.0".
        assertEquals("Intro rate 12, size 18 dp", "12.0 " + DensityUtils.dpToPx(screen, 18) + ".0", intro.textRate + " " + intro.textSize);
        java.util.List<LrcRow> rows = ((LyricView) words).getLrcRowList();
        // Every row must have a positive duration, which is what lets the script scroll through
        // all of its lines; the message lists the durations if one is zero or negative.
        assertTrue("row durations " + rows.stream().map(LrcRow::getDuration).collect(Collectors.toList()), !rows.isEmpty() && rows.stream().allMatch(r -> r.getDuration() > 0));
        assertEquals(overlay.getWidth(), words.getWidth());
        assertTrue(words.getHeight() > overlay.getHeight() / 2);
        // The play button must show and end at or above the script box's top, so the button row
        // sits above the text.
        assertTrue(overlay.findViewById(R.id.iv_play).isShown() && overlay.findViewById(R.id.iv_play).getBottom() <= words.getTop());
        // Its six buttons show their words (编辑, 移动, 播放, 旋转, 缩放, 设置), not six grey squares.
        Map.of(R.id.iv_edit, R.drawable.ic_act_edit, R.id.iv_move, R.drawable.ic_act_move, R.id.iv_play, R.drawable.icon_video_play,
                R.id.iv_rotation, R.drawable.ic_act_rotate, R.id.iv_scale, R.drawable.ic_act_scale, R.id.iv_setting, R.drawable.ic_act_setting)
                .forEach((id, icon) -> {
                    Drawable shownIcon = ((ImageView) overlay.findViewById(id)).getDrawable();
                    // getCreatedFromResId ties the drawable to the resource it was inflated from.
                    // The message names the view's id entry, so a failure shows which button is
                    // wrong.
                    assertTrue(overlay.getResources().getResourceEntryName(id), shownIcon != null && shadowOf(shownIcon).getCreatedFromResId() == icon);
                });
        // The script, in its default colour, reads on the overlay: many of the box's pixels stand out from its commonest one.
        Bitmap shown = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw() put real pixels into the bitmap; without it the pixel
        // check below would have no text to find.
        overlay.draw(new Canvas(shown));
        int[] at = new int[2];
        words.getLocationInWindow(at);
        int[] box = new int[words.getWidth() * words.getHeight()];
        shown.getPixels(box, 0, words.getWidth(), at[0], at[1], words.getWidth(), words.getHeight());
        // The most frequent colour in the box is taken as its background. For white text on black,
        // green channels of 255 and 0 differ by 255, above the threshold of 100.
        int background = Arrays.stream(box).boxed().collect(Collectors.groupingBy(c -> c, Collectors.counting()))
                .entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        assertTrue("script pixels", Arrays.stream(box).filter(c -> Math.abs(Color.green(c) - Color.green(background)) > 100).count() > 500);
        // After the overlay starts, the next intent started is the system video-capture action.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ToolsHomeDriver.nextStarted().getAction());
    }
}
