package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.douchuangzuo.ttcreate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** V13: tool 65 opens the cover editor on the draft; "finish" saves a cover frame and returns 10132 to V1. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CoverPanelTest extends EditorTestBase {

    @Test
    public void coverFrameIsSavedIntoComposition() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        TextPanelTest.menuTap(65);

        Intent intent = nextStarted();
        assertEquals(CoverActivity.class.getName(), intent.getComponent().getClassName());
        CoverActivity cover = open(CoverActivity.class, intent);
        cover.findViewById(R.id.btn_finish).performClick();
        idle(40);

        ShadowActivity shadow = shadowOf(cover);
        assertEquals(10132, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("cover_file_path");
        assertTrue(new File(path).length() > 0);

        shadowOf(activity).receiveResult(intent, 10132, shadow.getResultIntent());
        idle(5);
        assertNotNull(activity.composition.coverAsset);
    }
}
