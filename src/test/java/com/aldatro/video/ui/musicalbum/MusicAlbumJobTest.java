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
import java.util.ArrayList;

import audiojobs.Screens;
import backend.BackendServer;
import util.ClickDebounceUtil;
import util.UserSession;

/** V9: music photo album, opened as the home hub opens it (HomeFragment 32: picked paths in selectedPaths, then the route; dormant). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class MusicAlbumJobTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Screens.startBackend();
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
        ArrayList<String> paths = new ArrayList<>();
        paths.add(SameTemplateJobTest.testImage().getAbsolutePath());
        MusicAlbumActivity.selectedPaths = paths;
        MusicAlbumActivity album = (MusicAlbumActivity) Screens.open("/ui/musicalbum/MusicAlbumActivity");

        // The first template (free) is applied by itself: its files come into the project, the timeline gets a length.
        RecyclerView templates = album.findViewById(R.id.rv_template);
        TextView total = album.findViewById(R.id.tv_total_time);
        assertTrue(Screens.waitFor(() -> templates.getAdapter().getItemCount() == 2
                && new File(album.templateFolder, "composition.json").exists() && !"0:00".equals(total.getText().toString()), 30));

        // "Summer" isn't free: after choosing it, export stops at the VIP gate.
        assertTrue(Screens.waitFor(() -> templates.findViewHolderForAdapterPosition(1) != null, 5));
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        Screens.waitFor(() -> false, 2);
        album.findViewById(R.id.btn_output).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("此模板需要购买VIP才能导出", ShadowToast.getTextOfLatestToast());
        assertEquals("com.aldatro.video.widget.NewVipActivity", Screens.started().getComponent().getClassName());
    }
}
