package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** E2 order: tool 53 → dragging the second clip onto the first puts it first in the composition and the timeline. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OrderPanelTest extends EditorTestBase {

    @Test
    public void draggedClipMovesFirst() throws Exception {
        File png = makePng("b.png");
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2), png);
        TextPanelTest.menuTap(53);

        RecyclerView list = activity.findViewById(R.id.rv_videos);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertNotNull(second);
        // The calls the ItemTouchHelper makes for a long-press drag of item 1 onto item 0 and a release.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) readField(list.getItemDecorationAt(0), "mCallback");
        drag.getMovementFlags(list, second);
        drag.onSelectedChanged(second, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(list, second, first);
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        idle(10);

        assertEquals(png.getName(), new File(activity.composition.getUrl(activity.composition.getAssets().get(0))).getName());
    }

    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
