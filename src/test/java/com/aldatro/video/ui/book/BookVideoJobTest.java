package com.aldatro.video.ui.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.edit.BookEditorActivity;
import com.aldatro.video.ui.same.SameTemplateJobTest;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import audiojobs.Screens;
import backend.BackendServer;
import util.ClickDebounceUtil;
import util.UserSession;

/** V10: book-list video, opened as the home hub opens it (HomeFragment 24, dormant). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class BookVideoJobTest {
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
        UserSession.getInstance().setUserId("");
        ARouter.getInstance().destroy();
    }

    @Test
    public void bookTemplateOpensItsPagesAndThePageDurationPanel() throws Exception {
        BookVideoActivity books = (BookVideoActivity) Screens.open("/ui/book/BookTemplateActivity");
        RecyclerView list = books.findViewById(R.id.rv_sames);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null, 20));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent[] edit = new Intent[1];
        assertTrue(Screens.waitFor(() -> (edit[0] = Screens.started()) != null, 20));
        assertEquals(BookEditorActivity.class.getName(), edit[0].getComponent().getClassName());
        File project = new File(edit[0].getStringExtra("type_template_file"));
        assertTrue(new File(project, "editor.json").exists());

        BookEditorActivity editor = (BookEditorActivity) Screens.launch(edit[0]);
        RecyclerView pages = editor.findViewById(R.id.mBookPageRecyclerView);
        RecyclerView actions = editor.findViewById(R.id.rl_bottom_action);
        assertTrue(Screens.waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2
                && actions.getAdapter() != null && actions.getAdapter().getItemCount() == 8, 30));

        // The page-duration panel (the second tool) opens on the first page, with its duration, above the seek bar.
        actions.scrollToPosition(1);
        assertTrue(Screens.waitFor(() -> actions.findViewHolderForAdapterPosition(1) != null, 5));
        View tool = actions.findViewHolderForAdapterPosition(1).itemView;
        assertNotNull(SameTemplateJobTest.findText(tool, "时长"));
        tool.performClick();
        Screens.waitFor(() -> editor.findViewById(R.id.tv_page_duration) != null, 5);
        TextView duration = editor.findViewById(R.id.tv_page_duration);
        assertEquals("当前页时长：3.0s", duration.getText().toString());
        Screens.waitFor(() -> duration.getHeight() > 0, 3);
        assertTrue(duration.getHeight() > 0);
    }
}
