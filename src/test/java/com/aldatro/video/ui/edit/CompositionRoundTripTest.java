/*
 * Builds a draft in the editor from a 3-second video and a PNG, shortens the first clip to 1.5 s
 * and adds a text at 0.5–1.0 s, then closes the editor so that it writes composition.json into the
 * composition's folder. It then routes back to the editor with that folder as the template-file
 * extra. It checks that the reopened composition and the engine's video track hold the same two
 * clips, the same range duration and the same text.
 */
package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The draft: closing the editor saves composition.json; opening the draft (type 0) gives back the same clips, ranges and texts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CompositionRoundTripTest extends EditorTestBase {

    @Test
    public void closedEditorReopensFromDraftWithSameClipsRangesAndTexts() throws Exception {
        VEditorActivity first = openEditor(makeVideo("a.mp4", 3), makePng("b.png"));
        MediaAsset clip = first.composition.getAssets().get(0);
        // The range is set on the model directly, so the value the draft must carry back is
        // exactly 1.5.
        clip.getRange().setDuration(1.5);
        VideoTextEntity text = new VideoTextEntity();
        text.setText("hello draft");
        text.setTimeRange(new TimeRange(0.5, 1.0));
        first.composition.videoTextEntities.add(text);
        // This is read before closing, because the second editor is reached only through this
        // folder.
        String folder = first.composition.editorDirectory;

        ToolsHomeDriver.click(first.ivClose);
        // The draft is written after the close tap, so the idle rounds give the save time to
        // finish before the file is checked.
        idle(20);
        assertTrue(new File(folder, "composition.json").isFile());

        // The editor is reopened through the router path with the draft folder instead of the
        // picker, and nextStarted collects the intent this navigation starts.
        ARouter.getInstance().build("/ui/edit/ActivityVEditor").withString("type_template_file", folder).navigation();
        VEditorActivity second = open(VEditorActivity.class, nextStarted());

        assertEquals(2, second.composition.getAssets().size());
        MediaAsset reopened = second.composition.getAssets().get(0);
        assertEquals(clip.getOriginPath(), reopened.getOriginPath());
        assertEquals(1.5, reopened.getRange().getDuration(), 1e-6);
        // The engine's track is checked as well as the model, so the draft has been rebuilt into
        // the timeline and not only parsed.
        assertEquals(2, second.editor.getVideoTrack().getClipCount());
        assertEquals(1, second.composition.videoTextEntities.size());
        assertEquals("hello draft", second.composition.videoTextEntities.get(0).getText());
        assertEquals(0.5, second.composition.videoTextEntities.get(0).getTimeRange().startTime, 1e-6);
    }
}
