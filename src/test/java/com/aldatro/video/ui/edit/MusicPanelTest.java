package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.aldatro.video.ui.editor.music.SelectAudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import media.MediaFileUtils;

/** E5: tool 4 (MusicHandler) → "music" opens A8 → its result 1008 audioInfo becomes attached music. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MusicPanelTest extends EditorTestBase {

    @Test
    public void pickedAudioIsAttachedAsMusic() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        File audio = makeVideo("song.mp4", 1);
        TextPanelTest.menuTap(4);
        TextPanelTest.menuTap(22);

        Intent picker = nextStarted();
        assertEquals(SelectAudioActivity.class.getName(), picker.getComponent().getClassName());
        MediaFileUtils.FileInfo info = new MediaFileUtils.FileInfo("song", audio.getPath(), 1000, audio.length(), 0);
        shadowOf(activity).receiveResult(picker, 1008, new Intent().putExtra("audioInfo", info));
        idle(10);

        assertEquals(1, activity.composition.getAttachedMusic().size());
        assertEquals("song", activity.composition.getAttachedMusic().get(0).music.name);
        assertTrue(activity.editor.getTimeline().audioTrackCount() > 0);
    }
}
