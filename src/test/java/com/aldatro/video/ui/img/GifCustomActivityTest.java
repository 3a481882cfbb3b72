/*
 * Checks the video-to-GIF tool end to end. Tool 7 on the main screen takes a temporary test video
 * and shows a type sheet. The preset type writes a GIF straight to the camera folder. The custom
 * type starts the custom screen with the video's path, where a size bar sets the scale before
 * export. Both tests judge the result by the width and height in the saved file's GIF header.
 */
package com.aldatro.video.ui.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import app.popup.GifTypePopup;

import com.warkiz.widget.IndicatorSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import media.MediaFileUtils;

/**
 * Tool 7 turns a picked video into a GIF of the size chosen on its sheet, saved beside the camera pictures.
 * The sheet's custom type opens the custom GIF screen, which turns the video into a GIF at the chosen scale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GifCustomActivityTest {
    /**
     * A fresh folder per test holds the picked video and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();
    private File video;

    @Before
    public void setUp() throws Exception {
        video = ToolsHomeDriver.video(tmp.getRoot());
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /**
     * listFiles returns null when the camera folder does not exist yet, so an empty array is
     * returned instead and the polling checks can read length directly.
     */
    private static File[] savedGifs() {
        File[] gifs = new File(MediaFileUtils.getCameraDir()).listFiles((dir, name) -> name.endsWith(".gif"));
        return gifs == null ? new File[0] : gifs;
    }

    /** Taps tool 7 on the main screen, picks the video and returns the GIF sheet it shows. */
    private PopupWindow gifSheet() {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 7);
        ToolsHomeDriver.pick(video);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void pickedVideoBecomesGif() throws Exception {
        PopupWindow sheet = gifSheet();
        assertTrue(sheet instanceof GifTypePopup);
        assertTrue(sheet.isShowing());
        ToolsHomeDriver.assertLabelsRead(sheet.getContentView());

        ToolsHomeDriver.click(sheet.getContentView().findViewById(R.id.btn_type1));
        // The GIF is written in the background, so this waits until exactly one file exists and it
        // has grown past its first bytes. Only then is the header read.
        ToolsHomeDriver.waitFor("a saved GIF", () -> savedGifs().length == 1 && savedGifs()[0].length() > 6, 60);

        byte[] gif = Files.readAllBytes(savedGifs()[0].toPath());
        assertEquals("GIF8", new String(gif, 0, 4, "US-ASCII"));
        // A GIF stores its width little-endian in bytes 6 and 7. Because << binds tighter than |,
        // this is low | high << 8; for example 0x78 | 0x00 << 8 = 120.
        assertEquals("size 1 is 120 px wide", 120, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
    }

    @Test
    public void customTypeMakesGifAtChosenScale() throws Exception {
        ToolsHomeDriver.click(gifSheet().getContentView().findViewById(R.id.btn_type0));
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(GifCustomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getPath(), next.getStringExtra("videoUrl"));

        GifCustomActivity gif = ToolsHomeDriver.launch(next);
        // The play icon turning invisible marks the preview as running, so the bar and label are
        // laid out before they are read.
        ToolsHomeDriver.waitFor("the preview", () -> gif.ivVideoPlay.getVisibility() == android.view.View.INVISIBLE, 20);
        ToolsHomeDriver.assertLabelsRead(gif.getWindow().getDecorView());
        // The 尺寸 bar opens at the scale its label reads; a finger drags its thumb (where the bar draws it) a little left.
        IndicatorSeekBar size = gif.rateSeekBar;
        String label = gif.rateTextView.getText().toString();
        assertTrue("the 尺寸 bar at " + size.getProgressFloat() + " under " + label, label.startsWith(size.getProgressFloat() + "%"));
        // Places the touch where the bar draws its thumb: progress / max of the width, kept below
        // the right edge. On a 1000 px bar at its maximum this gives min(999, 1000) = 999.
        float thumb = Math.min(size.getWidth() - 1, size.getProgressFloat() / size.getMax() * size.getWidth());
        float y = size.getHeight() / 2f;
        // Makes two moves to the left, of width / 40 and width / 20 (25 and 50 px on a 1000 px
        // bar), and ends with the finger still at the last point.
        ToolsHomeDriver.swipe(size, thumb, y, thumb - size.getWidth() / 40f, y, thumb - size.getWidth() / 20f, y);
        // The label must now read between 90.0 and 99.9 percent, followed by a space.
        assertTrue("a small drag moves the scale a little from 100%: " + gif.rateTextView.getText(), gif.rateTextView.getText().toString().matches("9\\d\\.\\d% .*"));
        gif.rateSeekBar.setProgress(50);
        // Setting progress directly to 50 must update the label to half of the 160 x 120 source.
        assertTrue(gif.rateTextView.getText().toString(), gif.rateTextView.getText().toString().contains("(80 x 60)"));
        ToolsHomeDriver.click(gif.actionButton);
        // This path also reads the height bytes, so it waits for a file longer than ten bytes.
        ToolsHomeDriver.waitFor("a saved GIF", () -> savedGifs().length == 1 && savedGifs()[0].length() > 10, 60);

        byte[] bytes = Files.readAllBytes(savedGifs()[0].toPath());
        assertEquals("GIF8", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("half of 160 px", 80, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        assertEquals("half of 120 px", 60, (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8);
    }
}
