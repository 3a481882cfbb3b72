package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** E3: tool 3 (TextHandler) → new text → typed text and a colour land in the composition's texts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TextPanelTest extends EditorTestBase {

    static void menuTap(int type) {
        EditMenuManager.getInstance().getTopInfo().getCallback().onPositionChanged(type);
        idle(10);
        resetTapDebounce();
    }

    static boolean hasViewTagged(View view, Object tag) {
        if (view.getTag() == tag) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasViewTagged(((ViewGroup) view).getChildAt(i), tag)) return true;
            }
        }
        return false;
    }

    @Test
    public void typedTextWithColourIsAddedToComposition() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        tapMenuItem(activity, "文字");
        tapMenuItem(activity, "新建文本");

        EditText input = activity.findViewById(R.id.et_content);
        assertTrue(input.isShown());
        input.setText("hello");
        idle(5);
        assertEquals(1, activity.composition.videoTextEntities.size());
        VideoTextEntity text = activity.composition.videoTextEntities.get(0);
        assertEquals("hello", text.getText());
        assertTrue(hasViewTagged(activity.mTimeLineEditorLayout, text));

        RecyclerView colours = activity.findViewById(R.id.rv_colors);
        RecyclerView.Adapter adapter = colours.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(colours, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        holder.itemView.performClick();
        idle(5);
        assertEquals(Color.parseColor((String) holder.itemView.getTag()), Color.parseColor(text.getColor()));
    }
}
