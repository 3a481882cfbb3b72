package com.aldatro.video.ui.edit.puzzleimg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.ui.template.model.Point;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.file.FileUtil;
import backend.BackendServer;
import config.ConfigManager;
import config.ConfigStore;
import testsupport.FreshState;
import util.UserSession;

/** Tool 36 opens the collage editor; the pictures picked in its panel fill a layout, and the collage is exported as a picture. */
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

    /** The shape's outline, its points scaled to the view's size, in the view's coordinates. */
    private static RectF bounds(PuzzleImgModel.ShapeMode shape, View view) {
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (Point p : shape.getPath().getPoints()) {
            r.set(Math.min(r.left, p.x * view.getWidth()), Math.min(r.top, p.y * view.getHeight()), Math.max(r.right, p.x * view.getWidth()), Math.max(r.bottom, p.y * view.getHeight()));
        }
        return r;
    }

    /** How far (contrast ratio) the screen's pixels in the middle of the view (as drawn) stand out from their commonest colour (native graphics). */
    private static double middleContrast(View view) {
        View root = view.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2], pixels = new int[view.getWidth() / 2 * (view.getHeight() / 2)];
        view.getLocationInWindow(at);
        screen.getPixels(pixels, 0, view.getWidth() / 2, at[0] + view.getWidth() / 4, at[1] + view.getHeight() / 4, view.getWidth() / 2, view.getHeight() / 2);
        Map<Integer, Integer> counts = new HashMap<>();
        for (int p : pixels) counts.merge(p | 0xFF000000, 1, Integer::sum);
        int ground = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
        double most = 1;
        for (int p : pixels) most = Math.max(most, ColorUtils.calculateContrast(p | 0xFF000000, ground));
        return most;
    }

    /** Asserts that the text frame's border (inside its padding) lies over the first text on the screen; returns the text's rect there. */
    private static RectF assertFrameOverText(PuzzleImgActivity editor) {
        View live = editor.findViewById(R.id.liveWindow), box = editor.findViewById(R.id.dragLayoutLayer);
        com.aldatro.video.ui.template.model.Rect t = editor.composition.videoTextEntities.get(0).displayRect(editor.editContext.getCurrentTime(),
                new android.util.Size(live.getWidth(), live.getHeight()), editor.composition.editorDirectory);
        int[] l = new int[2], o = new int[2];
        live.getLocationOnScreen(l);
        box.getLocationOnScreen(o);
        int pad = box.getPaddingLeft();
        RectF text = new RectF(l[0] + t.x, l[1] + t.y, l[0] + t.x + t.width, l[1] + t.y + t.height);
        assertTrue("the text frame is shown", box.isShown());
        assertArrayEquals(new float[]{text.left, text.top, text.right, text.bottom}, new float[]{o[0] + pad, o[1] + pad, o[0] + box.getWidth() - pad, o[1] + box.getHeight() - pad}, 2);
        return text;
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the buttons' words are read off the screen
    public void pickedPicturesFillLayoutAndExport() throws Exception {
        // Nothing selected, on open and with the pictures picked: no edit frame (with its 删除, 编辑 and 旋转) over the canvas.
        PuzzleImgActivity editor = openAndPick(0);
        ViewGroup box = editor.findViewById(R.id.dragLayoutLayer);
        for (int i = 0; i <= 2; i++) {
            assertFalse("nothing selected: no frame", box.isShown());
            if (i < 2) ToolsHomeDriver.click(ToolsHomeDriver.row(editor.findViewById(R.id.rv_img), i));
        }
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
        List<String> placed = new ArrayList<>();
        ConfigManager.getInstance().getPuzzleConfig().getShapeModes().forEach(shape -> placed.add(shape.getFilePath()));
        assertEquals(2, placed.size());
        assertTrue(placed.toString(), placed.contains(photos.get(0).getPath()) && placed.contains(photos.get(1).getPath()));
        // A tap on a cell's middle outlines that cell: its frame lies on the cell, on the screen, its ⊗ (top right) clear of the picture panel.
        View cell = editor.findViewById(R.id.liveWindow), frame = editor.findViewById(R.id.dragLayout);
        PuzzleImgModel.ShapeMode shape = ConfigManager.getInstance().getPuzzleConfig().getShapeModes().get(1);
        RectF b = bounds(shape, cell);
        ToolsHomeDriver.touch(cell, b.centerX(), b.centerY());
        assertTrue("the tapped cell's frame is shown", frame.isShown() && ConfigManager.getInstance().getShapeMode() == shape);
        int[] c = new int[2], f = new int[2];
        cell.getLocationOnScreen(c);
        frame.getLocationOnScreen(f);
        b = bounds(shape, cell);
        RectF r = bounds(shape, frame);
        assertArrayEquals(new float[]{c[0] + b.left, c[1] + b.top, c[0] + b.right, c[1] + b.bottom}, new float[]{f[0] + r.left, f[1] + r.top, f[0] + r.right, f[1] + r.bottom}, 6);
        assertTrue(f[0] + r.right <= frame.getRootView().getWidth() && f[1] + r.bottom <= frame.getRootView().getHeight());
        float cross = 20 * frame.getResources().getDisplayMetrics().density;
        View panel = editor.findViewById(R.id.rv_img);
        while (((View) panel.getParent()).getId() != R.id.rl_edit_parent) panel = (View) panel.getParent();
        int[] p = new int[2];
        panel.getLocationOnScreen(p);
        assertTrue("the frame's ⊗ is shown clear of the shown panel", panel.isShown() && !RectF.intersects(new RectF(f[0] + r.right - cross, f[1] + r.top, f[0] + r.right, f[1] + r.top + cross),
                new RectF(p[0], p[1], p[0] + panel.getWidth(), p[1] + panel.getHeight())));
        // The cell's edit buttons and the layout switch show their words, not blank squares.
        ViewGroup buttons = editor.findViewById(R.id.layout_control);
        for (int i = 0; i <= buttons.getChildCount(); i++) {
            View button = i < buttons.getChildCount() ? buttons.getChildAt(i) : editor.findViewById(R.id.fl_switch);
            assertTrue(button + " shows its word", button.isShown() && middleContrast(button) > 2);
        }
        ToolsHomeDriver.assertLabelsRead(editor.menuRV);

        ToolsHomeDriver.click(editor.findViewById(R.id.tv_layout));
        RecyclerView layouts = editor.findViewById(R.id.rv_layout);
        assertEquals("layouts for two pictures", 3, layouts.getAdapter().getItemCount());

        // 文字 (the picture panel closed by its ✓): the text panel's bottom row is on the screen; its ✓ keeps the typed text and
        // closes the panel, the text's frame shows a 删除 that reads, and the ✕ of the panel opened again closes it.
        ToolsHomeDriver.click(panel.findViewById(R.id.iv_ok));
        ToolsHomeDriver.click(ToolsHomeDriver.row(editor.menuRV, 3));
        ViewGroup text = (ViewGroup) editor.findViewById(R.id.rl_colors).getParent();
        // Typed key by key: the text's frame grows with the text.
        int oneKey = 0;
        for (char key : "拼图文字".toCharArray()) {
            ((EditText) text.findViewById(R.id.et_content)).append(String.valueOf(key));
            ToolsHomeDriver.idle(1);
            if (oneKey == 0) oneKey = box.getLayoutParams().width;
        }
        assertTrue("the frame grows with the text", box.getLayoutParams().width > oneKey);
        ToolsHomeDriver.click(text.getChildAt(text.getChildCount() - 1).findViewById(R.id.iv_ok));
        assertTrue("the text frame's 删除 reads", middleContrast(((ViewGroup) editor.findViewById(R.id.dragLayoutLayer)).getChildAt(1)) >= 4.5);
        // The text's frame lies over the text on the screen; a tap beside the canvas takes it off, and a tap on the text brings it
        // back, its 编辑 (top right) and 旋转 (bottom right) whole on the screen.
        RectF shown = assertFrameOverText(editor);
        View preview = editor.findViewById(R.id.mPreviewView);
        ToolsHomeDriver.touch(preview, 20, preview.getHeight() / 2f);
        assertFalse("a tap beside the canvas takes the text off: no frame", box.isShown());
        ToolsHomeDriver.touch(box.getRootView(), shown.centerX(), shown.centerY());
        assertFrameOverText(editor);
        for (View handle : new View[]{box.getChildAt(0), box.getChildAt(box.getChildCount() - 1)}) {
            Rect seen = new Rect();
            assertTrue("the frame's 编辑 and 旋转 are whole on the screen", handle.isShown() && handle.getGlobalVisibleRect(seen)
                    && seen.width() >= handle.getWidth() * handle.getScaleX() - 2 && seen.height() >= handle.getHeight() * handle.getScaleY() - 2);
        }
        ToolsHomeDriver.click(ToolsHomeDriver.row(editor.menuRV, 3));
        ViewGroup again = (ViewGroup) editor.findViewById(R.id.rl_colors).getParent();
        ToolsHomeDriver.click(again.getChildAt(again.getChildCount() - 1).findViewById(R.id.iv_close));
        assertTrue("✓ kept the text, ✓ and ✕ closed the panel", !text.isShown() && !again.isShown() && "拼图文字".equals(editor.composition.videoTextEntities.get(0).getText()));
        // Erased and confirmed, the text is dropped, and its frame with it.
        ToolsHomeDriver.click(ToolsHomeDriver.row(editor.menuRV, 3));
        ViewGroup last = (ViewGroup) editor.findViewById(R.id.rl_colors).getParent();
        ((EditText) last.findViewById(R.id.et_content)).getText().clear();
        ToolsHomeDriver.idle(1);
        ToolsHomeDriver.click(last.getChildAt(last.getChildCount() - 1).findViewById(R.id.iv_ok));
        assertTrue("the emptied text and its frame are gone", editor.composition.videoTextEntities.isEmpty() && !box.isShown());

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
