package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import media.MediaFileUtils;

/** I7: tool 7 turns a picked video into a GIF of the chosen size, saved beside the camera pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GifTypePopupTest {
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
    public void pickedVideoBecomesGif() throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 7);
        ToolsHomeDriver.pick(ToolsHomeDriver.video(tmp.getRoot()));
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet instanceof GifTypePopup);
        assertTrue(sheet.isShowing());

        ToolsHomeDriver.click(sheet.getContentView().findViewById(R.id.btn_type1));
        ToolsHomeDriver.waitFor("a saved GIF", () -> savedGifs().length == 1 && savedGifs()[0].length() > 6, 60);

        byte[] gif = Files.readAllBytes(savedGifs()[0].toPath());
        assertEquals("GIF8", new String(gif, 0, 4, "US-ASCII"));
        assertEquals("size 1 is 120 px wide", 120, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
    }
}
