package com.aldatro.video.ui.edit.puzzleimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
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
import java.util.ArrayList;
import java.util.List;

import app.file.FileUtil;
import backend.BackendServer;
import config.ConfigManager;
import config.ConfigStore;
import testsupport.FreshState;
import util.UserSession;

/** I5: tool 36 opens the collage editor; the pictures picked in its panel fill a layout, and the collage is exported as a picture. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PuzzleImgActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;
    private static final List<File> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        FreshState.unpaid();
        UserSession.getInstance().logout();
        ConfigStore.getInstance().putInt("puzzle_img_limit", 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        photos.clear();
        String[] colours = {"red", "blue", "green", "yellow", "white"};
        for (String colour : colours) {
            photos.add(ToolsHomeDriver.ffmpeg(new File(tmp.getRoot(), colour + ".png"), "-f", "lavfi", "-i", "color=c=" + colour + ":size=120x160", "-frames:v", "1"));
        }
        // The phone's gallery lists the newest first: the first picture is put in last.
        for (int i = photos.size() - 1; i >= 0; i--) ToolsHomeDriver.toGallery(photos.get(i));
    }

    @After
    public void tearDown() {
        backend.stop();
        ARouter.getInstance().destroy();
    }

    private static File[] exported() {
        File[] files = new File(FileUtil.getTmpDownloadDir()).listFiles((dir, name) -> name.startsWith("extract_img_") && name.endsWith(".png"));
        return files == null ? new File[0] : files;
    }

    /** Opens the editor from the tools grid and taps the first `count` pictures of its picture panel. */
    private PuzzleImgActivity openAndPick(int count) throws Exception {
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.tapTool(main, 36);
        Intent next = ToolsHomeDriver.nextStarted();
        assertEquals(PuzzleImgActivity.class.getName(), next.getComponent().getClassName());
        PuzzleImgActivity editor = Robolectric.buildActivity(PuzzleImgActivity.class, next).setup().visible().get();
        ToolsHomeDriver.waitFor("the picture panel", () -> {
            RecyclerView grid = editor.findViewById(R.id.rv_img);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() == photos.size();
        }, 30);
        RecyclerView grid = editor.findViewById(R.id.rv_img);
        android.widget.TextView unpicked = grid.getChildAt(0).findViewById(R.id.tv_count);
        assertTrue("before picking, the cell reads null", !unpicked.isShown() || !"null".contentEquals(unpicked.getText()));
        for (int i = 0; i < count; i++) {
            // The grid shows a row at a time: drag it to the picture as a user does, then tap it.
            ToolsHomeDriver.click(ToolsHomeDriver.row(grid, i));
        }
        return editor;
    }

    @Test
    public void pickedPicturesFillLayoutAndExport() throws Exception {
        PuzzleImgActivity editor = openAndPick(2);
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
        List<String> placed = new ArrayList<>();
        ConfigManager.getInstance().getPuzzleConfig().getShapeModes().forEach(shape -> placed.add(shape.getFilePath()));
        assertEquals(2, placed.size());
        assertTrue(placed.toString(), placed.contains(photos.get(0).getPath()) && placed.contains(photos.get(1).getPath()));
        ToolsHomeDriver.assertLabelsRead(editor.menuRV);

        ToolsHomeDriver.click(editor.findViewById(R.id.tv_layout));
        RecyclerView layouts = editor.findViewById(R.id.rv_layout);
        assertEquals("layouts for two pictures", 3, layouts.getAdapter().getItemCount());

        ToolsHomeDriver.click(editor.btnOutput);
        // The saved picture is shown (and counted towards the free exports) once its file is written.
        ToolsHomeDriver.waitFor("the exported collage", () -> exported().length == 1 && ConfigStore.getInstance().getInt("puzzle_img_limit") == 1, 30);
    }

    /** More than four pictures after the free exports are used up asks for VIP (sign-in first) and exports nothing. */
    @Test
    public void bigCollageAfterFreeExportsAsksForVip() throws Exception {
        ConfigStore.getInstance().putInt("puzzle_img_limit", 3);
        PuzzleImgActivity editor = openAndPick(5);
        ToolsHomeDriver.click(editor.btnOutput);
        assertEquals(UserAgreementActivity.class.getName(), ToolsHomeDriver.nextStarted().getComponent().getClassName());
        assertEquals(0, exported().length);
    }
}
