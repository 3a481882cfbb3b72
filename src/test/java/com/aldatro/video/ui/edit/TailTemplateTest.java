/*
 * Drives the editor's tail-template flow against a local backend that is started before each test
 * and stopped after it. One test taps the tail button and picks the single listed template. It
 * then goes through the preview dialog and the image picker, and exports from the template editor.
 * Each activity's result is handed back by hand until the editor holds a second asset. The other
 * test rebuilds the list screen as a rotation does and checks that its page fragment is not
 * duplicated.
 */
package com.aldatro.video.ui.edit;

import static com.aldatro.video.ui.same.SameTemplateTest.findText;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import static com.aldatro.video.ui.same.SameTemplateTest.testImage;
import static com.aldatro.video.ui.same.SameTemplateTest.titles;
import static com.aldatro.video.ui.same.SameTemplateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.TemplateActivity;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import backend.BackendServer;
import util.TimeFormatUtils;
import util.UserSession;

/** The editor's head/tail button lists the tail templates; one opens in the template editor in tail mode. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TailTemplateTest extends EditorTestBase {
    /**
     * Set in setUp and stopped in tearDown, so each test talks to its own backend instance.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = ToolsHomeDriver.startBackend();
        UserSession.getInstance().setVipLocal(false);
        // The picker listener is cleared so that the later wait can tell when the picker has
        // opened, because it registers a new listener.
        PictureSelectionConfig.listener = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void tailTemplateOpensInTailMode() throws Exception {
        // The tail button at the end of the editor's timeline opens it for result 10084.
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        Intent open = openTailList(activity);
        assertEquals(TailTemplateActivity.class.getName(), open.getComponent().getClassName());
        // setup() takes the list screen through create, start and resume, so its page fragment is
        // attached before it is looked up.
        TailTemplateActivity tails = Robolectric.buildActivity(TailTemplateActivity.class, open).setup().get();
        // The title (white) reads on its bar.
        assertTrue(ColorUtils.calculateContrast(((TextView) tails.findViewById(R.id.tv_title)).getCurrentTextColor(), ((ColorDrawable) tails.findViewById(R.id.appbar_layout).getBackground()).getColor()) >= 4.5);
        Fragment page = tails.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        RecyclerView list = page.getView().findViewById(R.id.rv_sames);
        // The wait also requires row 0 to be bound, because the click below needs that row's view.
        waitFor(() -> !titles(list).isEmpty() && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(Collections.singletonList("Ending"), titles(list));

        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        // Idling the main looper lets the dialog fragment's transaction commit, so the tag lookup
        // finds it.
        ShadowLooper.idleMainLooper();
        Fragment dialog = tails.getSupportFragmentManager().findFragmentByTag("SamePreviewDialog");
        waitFor(() -> dialog.getView() != null && findText(dialog.getView(), "做同款") != null);
        ToolsHomeDriver.click(findText(dialog.getView(), "做同款"));
        // A non-null listener means the picker was opened by 做同款, since setUp cleared it.
        waitFor(() -> PictureSelectionConfig.listener != null);
        ToolsHomeDriver.pick(testImage());

        Intent next = shadowOf(tails).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TemplateActivity.class.getName(), next.getComponent().getClassName());
        // This category extra, together with the 导出片尾 label on the output button, is how the
        // template editor shows tail mode.
        assertEquals("flag_tail_template_tag", next.getStringExtra("categoryId"));
        TemplateActivity editor = Robolectric.buildActivity(TemplateActivity.class, next).setup().get();
        assertEquals("导出片尾", ((TextView) editor.findViewById(R.id.btn_output)).getText().toString());

        // 导出片尾 and its name dialog's 确定: the tail comes back through the list to the editor, whose total time reads the longer timeline at once.
        ToolsHomeDriver.click(editor.findViewById(R.id.btn_output));
        // The latest dialog is the name dialog that the export button opens.
        ToolsHomeDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        ToolsHomeDriver.waitFor("the exported tail", () -> shadowOf(editor).getResultCode() == 1014, 60);
        // The three activities were built separately, so each result is delivered by hand,
        // innermost first. The template editor's result goes to the list, and the list's result
        // goes to the video editor under the original intent.
        shadowOf(tails).receiveResult(next, 1014, shadowOf(editor).getResultIntent());
        shadowOf(activity).receiveResult(open, shadowOf(tails).getResultCode(), shadowOf(tails).getResultIntent());
        idle(5);
        // Two assets: the original 2 s clip plus the exported tail.
        assertEquals(2, activity.composition.getAssets().size());
        // The expected text is formatted from the timeline's current duration divided by 1000. If
        // the label still showed the old length, this check would fail.
        assertEquals(TimeFormatUtils.formatMinutesSeconds(activity.editor.getTimeline().getDuration() / 1000), activity.tvCurrentTotal.getText().toString());
    }

    @Test
    public void turnedTailListShowsItsTemplatesOnce() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        Intent open = openTailList(activity);
        // The phone is turned: the list screen is made again.
        TailTemplateActivity tails = Robolectric.buildActivity(TailTemplateActivity.class, open).setup().recreate().get();
        java.util.List<Fragment> pages = new java.util.ArrayList<>();
        for (Fragment f : tails.getSupportFragmentManager().getFragments()) {
            // Only fragments in the content container are counted; a second page added on
            // recreation would make the count 2.
            if (f.getId() == R.id.fl_content) pages.add(f);
        }
        assertEquals(1, pages.size());
        RecyclerView list = pages.get(0).getView().findViewById(R.id.rv_sames);
        waitFor(() -> !titles(list).isEmpty());
        assertEquals(Collections.singletonList("Ending"), titles(list));
    }

    /** The tail button at the end of the timeline (swiped to it) tapped: the intent it starts. */
    private Intent openTailList(VEditorActivity activity) throws Exception {
        // tailView is private to TimelineEditorLayout, so it is read by reflection.
        java.lang.reflect.Field tail = TimelineEditorLayout.class.getDeclaredField("tailView");
        tail.setAccessible(true);
        // Scrolling fully right brings the tail button at the timeline's end into reach, and the
        // idle lets the scroll settle before the tap.
        activity.mTimeLineEditorLayout.fullScroll(View.FOCUS_RIGHT);
        idle(2);
        ToolsHomeDriver.click((View) tail.get(activity.mTimeLineEditorLayout));
        return nextStarted();
    }
}
