package com.aldatro.video.ui.picselect.tools.fragment.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.ToolsEmoTemplateCache;
import com.aldatro.video.ui.picselect.tools.CreateSelectActivity;
import com.douchuangzuo.ttcreate.R;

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
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** M1: a meme from a template, from the create screen the tools home opens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ToolsEmoTemplateActivityTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The app's tap debounce is static while the test clock restarts with each test: let the
        // last tap be one on some other control.
        ClickDebounceUtil.isFastClick(Integer.MIN_VALUE);
        backend = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("app.baseUrl");
        ARouter.getInstance().destroy();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static Intent nextStarted() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void templateIsDownloadedAndItsFrameSaved() throws Exception {
        ARouter.getInstance().build("/ui/tools/CreateSelectActivity").navigation();
        CreateSelectActivity create = Robolectric.buildActivity(CreateSelectActivity.class, nextStarted()).setup().visible().get();
        RecyclerView[] grid = new RecyclerView[1];
        waitFor(() -> {
            grid[0] = create.findViewById(R.id.rv_tempates);
            return grid[0] != null && grid[0].getChildCount() > 0;
        });
        assertNotNull(grid[0]);
        grid[0].getChildAt(0).performClick();
        Intent open = nextStarted();
        assertNotNull(open);
        assertEquals(ToolsEmoTemplateActivity.class.getName(), open.getComponent().getClassName());

        int before = ExportCacheStore.getInstance().getItems().size();
        ToolsEmoTemplateActivity emo = Robolectric.buildActivity(ToolsEmoTemplateActivity.class, open).setup().visible().get();
        waitFor(() -> emo.templateItem.getDownloadPath() != null);
        assertTrue(new File(emo.templateItem.getDownloadPath()).isFile());

        emo.findViewById(R.id.fl_sure).performClick();
        List<ToolsEmoTemplateCache.Item> items = ExportCacheStore.getInstance().getItems();
        assertEquals(before + 1, items.size());
        ToolsEmoTemplateCache.Item saved = items.get(items.size() - 1);
        assertEquals("tools_export_emos", new File(saved.localPath).getParentFile().getName());
        Bitmap png = BitmapFactory.decodeFile(saved.localPath);
        assertNotNull(png);
        assertEquals(emo.templateItem.getSourceUrl(), saved.templateItem.getSourceUrl());
    }
}
