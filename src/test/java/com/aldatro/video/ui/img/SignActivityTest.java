/*
 * Follows tool 13 from the main screen into the signature screen. It checks that the pen-page tab
 * titles contrast with the opaque colour behind them. It then scrolls the colour row, picks the
 * ninth colour and draws one horizontal stroke across the pad. The export is named and saved as a
 * PNG, and the test checks its width, the stroke colour at the centre and the white background
 * near the top.
 */
package com.aldatro.video.ui.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ExitInputDialog;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import config.ConfigStore;

/** Tool 13 opens the signature screen; a stroke drawn in a colour picked from the pen's row is exported as a PNG over the background. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignActivityTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        ConfigStore.getInstance().putBoolean("isNotFirstExport", false);
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    @Test
    public void drawnSignatureIsExportedAsPng() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 13);
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(SignActivity.class.getName(), next.getComponent().getClassName());
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, next).setup().get();
        ToolsHomeDriver.assertLabelsRead(sign.getWindow().getDecorView());
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.assertLabelsRead((View) sign.findViewById(R.id.st_switch).getParent());

        // The pen pages' tab titles (画笔颜色, 画笔大小) read on the page that shows through the see-through strip.
        PagerTabStrip tabs = sign.findViewById(R.id.pagerTabStrip);
        View under = tabs;
        // The strip itself is see-through, so this climbs its parents until one has a colour
        // background with alpha 255. The titles are judged against that colour.
        while (!(under.getBackground() instanceof ColorDrawable) || Color.alpha(((ColorDrawable) under.getBackground()).getColor()) < 255) {
            under = (View) under.getParent();
        }
        int page = ((ColorDrawable) under.getBackground()).getColor();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Only the two pen-page titles are checked; any other child of the strip is skipped.
            if (tabs.getChildAt(i) instanceof TextView && ((TextView) tabs.getChildAt(i)).getText().toString().matches("画笔颜色|画笔大小")) {
                // Requires a contrast ratio of at least 3:1 between the title's text colour and
                // that background.
                assertTrue(((TextView) tabs.getChildAt(i)).getText() + " reads", ColorUtils.calculateContrast(((TextView) tabs.getChildAt(i)).getCurrentTextColor(), page) >= 3);
            }
        }

        // One drag, held still before the finger lifts (no fling), brings the 9th colour (#007AFF) of the pen's row on screen; a tap picks it.
        RecyclerView colours = sign.findViewById(R.id.rl_colors);
        float row = colours.getHeight() / 2f;
        // Moves left from x 1000 to 400, then repeats x 400 five times so the finger is still when
        // it lifts and the list does not keep scrolling. This leaves position 8 on screen.
        ToolsHomeDriver.swipe(colours, 1000, row, 700, row, 400, row, 400, row, 400, row, 400, row, 400, row);
        // Adapter position 8 is the ninth colour in the row.
        ToolsHomeDriver.click(colours.findViewHolderForAdapterPosition(8).itemView);

        View pad = sign.findViewById(R.id.linePath);
        float y = pad.getHeight() / 2f;
        // Draws along the pad's middle row from 20 px inside the left edge to 20 px inside the
        // right edge, repeating the last point before the finger lifts.
        ToolsHomeDriver.swipe(pad, 20, y, pad.getWidth() / 2f, y, pad.getWidth() - 20, y, pad.getWidth() - 20, y);

        ToolsHomeDriver.click(sign.findViewById(R.id.btn_output));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitInputDialog);
        ((EditText) dialog.findViewById(R.id.et_content)).setText("my-sign");
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));
        Bitmap png = ToolsHomeDriver.waitForSavedImage(sign.getContentResolver());
        // The PNG's width may differ from the pad's width by up to 2 px.
        assertEquals(pad.getWidth(), png.getWidth(), 2);
        int mid = png.getWidth() / 2;
        // The stroke ran along the middle row, so the centre pixel lies on it.
        int ink = png.getPixel(mid, png.getHeight() / 2);
        assertTrue("the stroke is in the picture, in the picked blue", Color.red(ink) < 80 && Color.blue(ink) > 200 && Color.alpha(ink) == 255);
        // Five pixels from the top is far from the middle-row stroke, so this pixel shows only the
        // background.
        assertEquals("the background is white beside it", Color.WHITE, png.getPixel(mid, 5));
    }
}
