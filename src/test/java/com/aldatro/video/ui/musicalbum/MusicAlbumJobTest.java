package com.aldatro.video.ui.musicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.same.SameTemplateJobTest;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import backend.BackendServer;
import util.ClickDebounceUtil;
import util.UserSession;

/** V9: music photo album, tool 32 on the 首页 tab with a picked photo. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MusicAlbumJobTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        UserSession.getInstance().setUserId("u1");
        ClickDebounceUtil.isFastClick(-1, 0);
    }

    @After
    public void tearDown() {
        backend.stop();
        MusicAlbumActivity.selectedPaths = null;
        UserSession.getInstance().setUserId("");
        ARouter.getInstance().destroy();
    }

    @Test
    public void pickedPhotoTakesTheBackendsTemplateAndPaidTemplateExportAsksForVip() throws Exception {
        ToolsHomeDriver.tapHomeTool(ToolsHomeDriver.openMain(), 32);
        ToolsHomeDriver.pick(SameTemplateJobTest.testImage());
        MusicAlbumActivity album = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());

        // The first template (free) is applied by itself: its files come into the project, the timeline gets a length.
        RecyclerView templates = album.findViewById(R.id.rv_template);
        TextView total = album.findViewById(R.id.tv_total_time);
        ToolsHomeDriver.waitFor("the two templates listed", () -> templates.getAdapter().getItemCount() == 2
                && new File(album.templateFolder, "composition.json").exists() && !"0:00".equals(total.getText().toString()), 30);
        ToolsHomeDriver.assertLabelsRead(templates);

        // "Summer" isn't free: after choosing it, export stops at the VIP gate.
        ToolsHomeDriver.waitFor("the second template shown", () -> templates.findViewHolderForAdapterPosition(1) != null, 5);
        ToolsHomeDriver.click(templates.findViewHolderForAdapterPosition(1).itemView);
        ToolsHomeDriver.letRun(2);
        ToolsHomeDriver.click(album.findViewById(R.id.btn_output));
        ShadowLooper.idleMainLooper();
        assertEquals("此模板需要购买VIP才能导出", ShadowToast.getTextOfLatestToast());
        assertEquals("com.aldatro.video.widget.NewVipActivity", ToolsHomeDriver.nextStarted().getComponent().getClassName());
    }
}
