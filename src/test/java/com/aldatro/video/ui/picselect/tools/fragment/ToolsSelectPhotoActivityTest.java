/*
 * Makes a 64×64 red PNG with one blue pixel at its top left, using an ffmpeg lavfi source, and
 * puts it in the gallery before each test. Both tests open the photo picker by its ARouter route,
 * wait for its grid to list that one photo, and tap it. One test starts creating. It checks that
 * the emoji editor gets the photo's path, draws red at its canvas centre, and shows its first tool
 * name whole inside the tool list. The other test confirms. It checks that the picker finishes
 * with result code 10091 and the path under "filePaths". waitFor and nextStarted advance the main
 * looper so posted work runs.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.editor.tools.ToolsEmoCreateActivity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A meme from one's own photos. The photo picker is opened the way the template and create
 * screens open it (route, request 10091); the phone's gallery holds one photo the test made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsSelectPhotoActivityTest {
    /**
     * Static so the helpers and both tests can read the file made in setUp; it is reassigned
     * before every test.
     */
    static File photo;

    @Before
    public void setUp() throws Exception {
        // Red, its top left pixel blue.
        photo = ToolsHomeDriver.ffmpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "red.png"), "-f", "lavfi", "-i",
                "color=c=red:size=64x64,format=rgb24,drawbox=x=0:y=0:w=1:h=1:color=blue:t=fill", "-frames:v", "1");
        // Hands the photo to the driver's gallery, which the picker lists; the grid check below
        // expects it to be the only item.
        ToolsHomeDriver.toGallery(photo);
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    /**
     * Polls every 50 ms of wall time and runs 100 ms of main-looper time between polls, for at
     * most 10 s. It returns quietly on timeout, so callers assert the outcome afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static Intent nextStarted() {
        // One second of looper time lets a posted or routed start go through before Robolectric's
        // record is read; the result is null if nothing started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ToolsSelectPhotoActivity openPickerAndPickThePhoto() throws Exception {
        // Navigates by route. Robolectric records the start, and that recorded intent builds the
        // picker.
        ARouter.getInstance().build("/ui/tools/activity_tools_select_photo").navigation();
        ToolsSelectPhotoActivity picker = Robolectric.buildActivity(ToolsSelectPhotoActivity.class, nextStarted()).setup().visible().get();
        RecyclerView grid = picker.findViewById(R.id.rv_items);
        waitFor(() -> grid.getChildCount() > 0);
        // The page registers for the picks half a second after it opens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One item means the grid lists only the photo made in setUp.
        assertEquals(1, grid.getAdapter().getItemCount());
        TextView count = grid.getChildAt(0).findViewById(R.id.tv_count);
        // A visible count label must not read "null" before anything is picked.
        assertFalse("before picking, the cell reads null", count.isShown() && "null".contentEquals(count.getText()));
        // Tapping the cell picks the photo; both tests rely on it being picked when this returns.
        ToolsHomeDriver.click(grid.getChildAt(0));
        return picker;
    }

    @Test
    public void pickedPhotoIsDrawnOnTheCreateCanvas() throws Exception {
        ToolsSelectPhotoActivity picker = openPickerAndPickThePhoto();
        ToolsHomeDriver.assertLabelsRead(picker.getWindow().getDecorView());
        ToolsHomeDriver.click(picker.findViewById(R.id.tv_start_create));
        Intent create = nextStarted();
        assertEquals(ToolsEmoCreateActivity.class.getName(), create.getComponent().getClassName());
        // Starting creation sends the picked path as the first entry of the "type_emo_edit_file"
        // string list.
        assertEquals(photo.getPath(), create.getStringArrayListExtra("type_emo_edit_file").get(0));

        ToolsEmoCreateActivity editor = Robolectric.buildActivity(ToolsEmoCreateActivity.class, create).setup().visible().get();
        View canvas = editor.findViewById(R.id.toolsEditView);
        // The bitmap matches the canvas view's size, so drawing the view into it shows what the
        // view paints without a real screen.
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws on each poll because the photo appears only after loading. The centre pixel
        // turns Color.RED once the photo is shown; the single blue pixel is at the corner, so it
        // never lands on the centre.
        waitFor(() -> {
            canvas.draw(new Canvas(shown));
            return shown.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2) == Color.RED;
        });
        assertEquals(Color.RED, shown.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));
        // A tool cell's name lies within what the tool list shows.
        RecyclerView funcs = editor.findViewById(R.id.rv_funcs);
        TextView name = funcs.getChildAt(0).findViewById(R.id.tv_name);
        // The name's on-screen rectangle is compared with the list's visible rectangle.
        // Rect.contains needs all four edges inside, and the length check rules out an empty name.
        android.graphics.Rect list = new android.graphics.Rect();
        int[] at = new int[2];
        funcs.getGlobalVisibleRect(list);
        name.getLocationOnScreen(at);
        assertTrue(name.getText() + " within " + list, name.length() > 0 && list.contains(at[0], at[1], at[0] + name.getWidth(), at[1] + name.getHeight()));
        // ...uncut: no tool's sub-panel row shows before a tool is picked, so the list keeps the height the cells need.
        assertTrue(name.getHeight() >= name.getLayout().getHeight() + name.getTotalPaddingTop() + name.getTotalPaddingBottom());
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
    }

    /** Confirming hands the picked paths back to the caller under result 10091. */
    @Test
    public void confirmReturnsThePickedPaths() throws Exception {
        ToolsSelectPhotoActivity picker = openPickerAndPickThePhoto();
        // Confirming finishes the picker with result code 10091, and the picked path is the first
        // entry of "filePaths".
        ToolsHomeDriver.click(picker.findViewById(R.id.fl_sure));
        assertTrue(picker.isFinishing());
        assertEquals(10091, shadowOf(picker).getResultCode());
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra("filePaths");
        assertNotNull(paths);
        assertEquals(photo.getPath(), paths.get(0));
    }
}
