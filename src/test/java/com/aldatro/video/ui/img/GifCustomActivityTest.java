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

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import media.MediaFileUtils;

/** I8: the GIF sheet's custom type opens the custom GIF screen, which turns the video into a GIF at the chosen scale. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GifCustomActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    private static File[] savedGifs() {
        File[] gifs = new File(MediaFileUtils.getCameraDir()).listFiles((dir, name) -> name.endsWith(".gif"));
        return gifs == null ? new File[0] : gifs;
    }

    @Test
    public void customTypeMakesGifAtChosenScale() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 7);
        File video = ToolsHomeDriver.video(tmp.getRoot());
        ToolsHomeDriver.pick(video);
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ToolsHomeDriver.click(sheet.getContentView().findViewById(R.id.btn_type0));
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(GifCustomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.getPath(), next.getStringExtra("videoUrl"));

        GifCustomActivity gif = Robolectric.buildActivity(GifCustomActivity.class, next).setup().get();
        ToolsHomeDriver.waitFor("the preview", () -> gif.ivVideoPlay.getVisibility() == android.view.View.INVISIBLE, 20);
        gif.rateSeekBar.setProgress(50);
        assertTrue(gif.rateTextView.getText().toString(), gif.rateTextView.getText().toString().contains("(80 x 60)"));
        ToolsHomeDriver.click(gif.actionButton);
        ToolsHomeDriver.waitFor("a saved GIF", () -> savedGifs().length == 1 && savedGifs()[0].length() > 10, 60);

        byte[] bytes = Files.readAllBytes(savedGifs()[0].toPath());
        assertEquals("GIF8", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("half of 160 px", 80, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        assertEquals("half of 120 px", 60, (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8);
    }
}
