/*
 * Puts a saved meme into the export store by hand: a 40×40 PNG plus a template item parsed from
 * JSON. The test then opens the create screen from the first cell of the main screen's top grid
 * and finds that meme's cell by its title. Tapping the cell opens a popup. Its album button must
 * start a share chooser that wraps a SEND intent with a stream. Its camera button must start the
 * template screen carrying the same template item. Each test first resets the static tap debounce
 * and destroys ARouter afterwards.
 */
package com.aldatro.video.ui.picselect.tools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.ToolsEmoTemplateCache;
import com.aldatro.video.model.ToolsEmoTemplateModule;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.picselect.tools.CreateSelectActivity;
import com.aldatro.video.ui.picselect.tools.fragment.template.ToolsEmoTemplateActivity;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;

import cache.ExportCacheStore;

import util.ClickDebounceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** The saved memes on the first page of the create screen: share one, or reopen its template. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ToolsMyFragmentTest {

    @Before
    public void setUp() {
        // The app's tap debounce is static while the test clock restarts with each test: let the
        // last tap be one on some other control.
        ClickDebounceUtil.isFastClick(Integer.MIN_VALUE);
    }

    @After
    public void tearDown() {
        // Destroys the ARouter singleton so the next test starts without the routing state this
        // one left.
        ARouter.getInstance().destroy();
    }

    /**
     * Runs one second of main-looper time so posted navigation can happen. It then takes the next
     * activity intent Robolectric recorded, or null if none was started.
     */
    private static Intent nextStarted() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches only the RecyclerView's currently attached children and compares each cell's
     * tv_title text. It returns null when no on-screen cell has the title, and the click that
     * follows would then fail. Every child is expected to have a tv_title TextView.
     */
    private static View cellTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (title.contentEquals(((TextView) cell.findViewById(R.id.tv_title)).getText())) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Reads the button from the most recent popup window Robolectric recorded; assertNotNull fails
     * the test if the cell tap opened no popup.
     */
    private static View popupButton(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void savedMemeIsSharedOrReopened() throws Exception {
        // A meme saved by the template screen: its PNG and its template in the export store.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved-meme.png");
        // try-with-resources closes the stream, so the PNG is completely written before any screen
        // reads it.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ToolsEmoTemplateCache.Item saved = new ToolsEmoTemplateCache.Item();
        saved.localPath = png.getPath();
        // Gson's default lenient parsing accepts the unquoted keys and single quotes here. The
        // sourceUrl is checked again at the end to show the reopened screen got this very item.
        saved.templateItem = new Gson().fromJson("{title:'My saved meme',sourceUrl:'http://127.0.0.1/files/pkg.zip',ratio:1}",
                ToolsEmoTemplateModule.ToolsEmoTemplateItem.class);
        // Added before the create screen opens, so its meme page has the item to list.
        ExportCacheStore.getInstance().addItem(saved);

        // The first cell of the main screen's top grid starts CreateSelectActivity. Robolectric
        // only records the start, so the recorded intent is used to build the activity here.
        ToolsHomeDriver.click(ToolsHomeDriver.openMain().<ViewGroup>findViewById(R.id.rv_grid_top).getChildAt(0));
        CreateSelectActivity create = Robolectric.buildActivity(CreateSelectActivity.class, nextStarted()).setup().visible().get();
        // Switches to the meme page; the one-second idle lets its list load and lay out before
        // cells are searched.
        ToolsHomeDriver.click(create.findViewById(R.id.fl_emo));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = create.findViewById(R.id.rv_items);
        // The label check runs on the list's parent, so it covers the page around the list as well
        // as its cells.
        ToolsHomeDriver.assertLabelsRead((View) list.getParent());

        ToolsHomeDriver.click(cellTitled(list, "My saved meme"));
        ToolsHomeDriver.assertLabelsRead(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The album button shares the saved PNG: the chooser's EXTRA_INTENT must be a SEND intent
        // carrying an EXTRA_STREAM.
        ToolsHomeDriver.click(popupButton(R.id.btnAlbum));
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The cell is tapped again to get a fresh popup for the second option.
        ToolsHomeDriver.click(cellTitled(list, "My saved meme"));
        ToolsHomeDriver.click(popupButton(R.id.btnCamera));
        Intent reopen = nextStarted();
        assertEquals(ToolsEmoTemplateActivity.class.getName(), reopen.getComponent().getClassName());
        // The template item travels as a Parcelable under this key; a matching sourceUrl shows it
        // is the saved meme's template.
        ToolsEmoTemplateModule.ToolsEmoTemplateItem item = reopen.getParcelableExtra("tag_tool_template_item");
        assertEquals("http://127.0.0.1/files/pkg.zip", item.getSourceUrl());
    }
}
