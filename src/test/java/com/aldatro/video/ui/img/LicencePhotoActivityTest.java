/*
 * Covers the ID-photo path. Tool 17 takes a generated person picture into a cut-out dialog, and
 * its confirm button starts the ID-photo screen. There a blue background and the first size are
 * chosen from pop-ups, the photo is exported under a typed name, and the saved PNG's size and
 * pixels are checked. Native graphics mode draws real pixels, so they can be read back.
 */
package com.aldatro.video.ui.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.widget.ExitInputDialog;
import com.aldatro.video.widget.SplitPeopleDialog;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import config.ConfigStore;
import display.DensityUtils;

/** From the cut-out dialog to the ID photo screen: colour background, size, export PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicencePhotoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        // Reset before each test so the export below always starts from the same stored value.
        ConfigStore.getInstance().putBoolean("isNotFirstExport", false);
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    private LicencePhotoActivity openFromCutOut() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 17);
        ToolsHomeDriver.pick(ToolsHomeDriver.person(tmp.getRoot()));
        // The cut-out is computed before its dialog appears, so the test polls until the latest
        // dialog is the cut-out one.
        ToolsHomeDriver.waitFor("cut-out preview", () -> ShadowDialog.getLatestDialog() instanceof SplitPeopleDialog, 20);
        // The dialog is as wide as the name dialog, its 关闭 not over the preview.
        View close = ShadowDialog.getLatestDialog().findViewById(R.id.iv_close), preview = ShadowDialog.getLatestDialog().findViewById(R.id.riv_touxiang);
        // The dialog row must be at least 280 dp wide in pixels (280 × density, so 560 px at
        // density 2). The close button must also lie wholly left or wholly right of the preview,
        // so the two never overlap.
        assertTrue(((View) close.getParent()).getWidth() >= 280 * main.getResources().getDisplayMetrics().density
                && (close.getLeft() >= preview.getRight() || close.getRight() <= preview.getLeft()));
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos));
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(LicencePhotoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LicencePhotoActivity.class, next).setup().get();
    }

    /**
     * Acts on whichever pop-up window opened last, after checking that its labels read. It must
     * therefore be called right after the tap that opens that pop-up.
     */
    private static void clickInLatestPopup(int id) {
        ToolsHomeDriver.assertLabelsRead(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ToolsHomeDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
    }

    /**
     * Export asks for a file name first. The latest dialog must be the name-input dialog before
     * the name is typed and confirmed.
     */
    private static void exportAs(LicencePhotoActivity photo, String name) {
        ToolsHomeDriver.click(photo.findViewById(R.id.btn_output));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitInputDialog);
        ((EditText) dialog.findViewById(R.id.et_content)).setText(name);
        ToolsHomeDriver.click(dialog.findViewById(R.id.tv_sure));
    }

    @Test
    public void idPhotoOnBlueOneInchIsExported() throws Exception {
        LicencePhotoActivity photo = openFromCutOut();
        ToolsHomeDriver.assertLabelsRead(photo.getWindow().getDecorView());
        ToolsHomeDriver.click(photo.findViewById(R.id.riv_color));
        clickInLatestPopup(R.id.btnBlue);
        ToolsHomeDriver.click(photo.findViewById(R.id.btn_size));
        clickInLatestPopup(R.id.btn1);
        // Lets a second of pending work run so the chosen colour and size are applied before the
        // export.
        ToolsHomeDriver.idle(1);

        exportAs(photo, "id-photo");
        Bitmap png = ToolsHomeDriver.waitForSavedImage(photo.getContentResolver());
        assertEquals(DensityUtils.dpToPx(photo, 125), png.getWidth());
        assertEquals(DensityUtils.dpToPx(photo, 175), png.getHeight());
        // Pixel (1, 1) is a corner the cut-out does not reach, so it must be exactly the picked
        // blue.
        assertEquals(Color.parseColor("#0090FA"), png.getPixel(1, 1));
        // #0090FA has a red part of 0, so a red value above 200 at the centre can only come from
        // the cut-out drawn on top.
        assertTrue("the cut-out lies over the background", Color.red(png.getPixel(png.getWidth() / 2, png.getHeight() / 2)) > 200);
    }
}
