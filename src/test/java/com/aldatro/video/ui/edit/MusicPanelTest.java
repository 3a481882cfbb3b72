package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.editor.music.SelectAudioActivity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAssetsComposition.AttachedMusic;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;


/**
 * Tool 4 (MusicHandler) → "record" (microphone granted) records a clip; "sound" and "music" open the music picker, whose result
 * 1008 audioInfo becomes attached music; the picked music's volume and denoise change it; "music library" lists the
 * bundled sound effects, one of which becomes attached music.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MusicPanelTest extends EditorTestBase {

    private void pickAudio(VEditorActivity activity, int selectedType, File audio) {
        Intent picker = nextStarted();
        assertEquals(SelectAudioActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(selectedType, picker.getIntExtra("selectedType", -1));
        ToolsHomeDriver.pickAudio(activity, picker, audio);
        idle(10);
    }

    @Test
    public void recordedSoundAndPickedMusicAreAttached() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 2));
        List<AttachedMusic> music = activity.composition.getAttachedMusic();
        File audio = makeVideo("song.mp4", 1);
        tapMenuItem(activity, "音乐");

        tapMenuItem(activity, "录音");
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(activity.findViewById(R.id.rl_record));
        idle(10);
        ToolsHomeDriver.click(activity.findViewById(R.id.rl_record));
        for (int i = 0; i < 100 && music.isEmpty(); i++) idle(2);
        assertTrue(music.get(0).music.name.startsWith("录音-"));
        ToolsHomeDriver.click(((View) activity.findViewById(R.id.iv_record).getParent()).findViewById(R.id.iv_close)); // the record panel, over the menu, closed
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main)); // the recording is selected: back to the music menu

        tapMenuItem(activity, "音效");
        pickAudio(activity, 1, audio);
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main)); // the added sound is selected: back to the music menu
        idle(5);
        tapMenuItem(activity, "音乐");
        pickAudio(activity, 0, audio);
        assertEquals(3, music.size());
        AttachedMusic song = music.get(2);
        assertEquals("song.mp4", song.music.name); // the name the phone's media store lists
        assertTrue(activity.editor.getTimeline().audioTrackCount() > 0);

        tapMenuItem(activity, "音量");
        IndicatorSeekBar volume = activity.findViewById(R.id.bubbleSeekBar);
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.touch(volume, EffectPanelTest.sliderAt(volume, 50), volume.getHeight() / 2f); // a tap at 50 on the slider
        idle(5);
        assertEquals(50, song.volume);
        ToolsHomeDriver.click(EffectPanelTest.panelOf(volume).findViewById(R.id.iv_ok)); // the panel, over the menu, closed

        // 踩点 97: a beat point added at the playhead and confirmed is kept on the music.
        tapMenuItem(activity, "踩点");
        ToolsHomeDriver.assertLabelsRead(activity.getWindow().getDecorView());
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_addContainer));
        ToolsHomeDriver.click(activity.findViewById(R.id.iv_confirm));
        assertEquals(1, song.getTempoPoints().size());

        // 变声 95: an option the list shows, tapped on its label, changes the music's voice into a new file.
        tapMenuItem(activity, "变声");
        RecyclerView voices = activity.findViewById(R.id.rv_audios);
        View cute = null;
        for (int i = 0; i < voices.getChildCount(); i++) {
            TextView label = voices.getChildAt(i).findViewById(R.id.tv_title);
            if (label.getText().toString().equals("萝莉型")) cute = label;
        }
        ToolsHomeDriver.touch(cute);
        ToolsHomeDriver.waitFor("the changed voice", () -> song.music.originFilePath != null, 30);
        assertNotEquals(song.music.originFilePath, activity.composition.getUrl(song));
        ToolsHomeDriver.click(EffectPanelTest.panelOf(voices).findViewById(R.id.iv_ok));

        tapMenuItem(activity, "降噪");
        ToolsHomeDriver.assertLabelsRead((View) activity.findViewById(R.id.ll_denoise).getParent());
        ToolsHomeDriver.click(activity.findViewById(R.id.ll_denoise));
        for (int i = 0; i < 100 && !song.denoise; i++) idle(2);
        assertTrue(new File(song.music.denoiseUrl).length() > 0);

        // 音乐库 of the music menu: the bundled sound effects (jy_music.zip) by group; the first
        // group's first sound, confirmed, becomes attached music.
        ToolsHomeDriver.click(activity.findViewById(R.id.iv_back_main));
        tapMenuItem(activity, "音乐库");
        View[] effects = new View[1];
        ToolsHomeDriver.waitFor("the sound effects", () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            RecyclerView sounds = popup == null ? null : popup.getContentView().findViewById(R.id.rv_child);
            effects[0] = popup == null ? null : popup.getContentView();
            return sounds != null && sounds.getAdapter().getItemCount() > 0;
        }, 20);
        ToolsHomeDriver.assertLabelsRead(effects[0]);
        // The group and sound names read on their rows.
        for (int id : new int[]{R.id.rv_parent, R.id.rv_child}) {
            RecyclerView names = effects[0].findViewById(id);
            for (int i = 0; i < names.getChildCount(); i++) {
                int name = ((TextView) names.getChildAt(i).findViewById(R.id.tv_name)).getCurrentTextColor();
                assertTrue(ColorUtils.calculateContrast(name, ((ColorDrawable) names.getChildAt(i).getBackground()).getColor()) >= 3);
            }
        }
        ToolsHomeDriver.click(row(effects[0].findViewById(R.id.rv_child), 0));
        ToolsHomeDriver.assertLabelsRead(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ToolsHomeDriver.click(effects[0].findViewById(R.id.iv_ok));
        ToolsHomeDriver.waitFor("the picked sound", () -> music.size() == 4, 20);
        assertEquals("beep.mp3", music.get(3).music.name);
        assertDraftSaved(activity, "the picked sound", draft -> draft.getAsJsonArray("attachedMusic").size() == 4);
    }

    /**
     * 识别歌词 → 粘贴歌词 on the picked music: three .lrc lines confirmed become its lyrics (engine fx, draft) and the
     * lyrics menu; their 动画 堆叠, tapped again, lists the bundled dance pictures, and one picked is the lyrics' picture.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pastedLyrics() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("a.mp4", 6));
        tapMenuItem(activity, "音乐");
        tapMenuItem(activity, "音乐");
        pickAudio(activity, 0, makeVideo("song.mp4", 5));
        AttachedMusic song = activity.composition.getAttachedMusic().get(0);
        ToolsHomeDriver.click(activity.findViewById(R.id.menuView).findViewById(R.id.iv_back_main)); // the added music is selected: back to the music menu
        tapTimelineItem(activity, song);
        tapMenuItem(activity, "识别歌词");
        tapMenuItem(activity, "粘贴歌词");
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_content)).setText("[00:00.50]one\n[00:01.50]two\n[00:02.50]three");
        ToolsHomeDriver.click(input.findViewById(R.id.tv_sure));
        idle(5);
        assertFalse(input.isShowing());
        assertEquals(3, song.musicText.videoTextEntities.size());
        assertTrue(activity.editor.getTimeline().getTimelineVideoFxByTimelinePosition(1_000_000L).stream().anyMatch(fx -> fx.getAttachment("range") != null));
        List<VevEditorBean> menu = ((RecyclerAdapter<VevEditorBean>) activity.menuView.mainRecycler.getAdapter()).getItems();
        assertEquals(List.of("编辑", "样式", "动画", "清空"), menu.stream().map(VevEditorBean::getName).collect(Collectors.toList()));
        assertDraftSaved(activity, "the lyrics", draft -> draft.getAsJsonArray("attachedMusic").get(0).getAsJsonObject()
                .getAsJsonObject("musicText").getAsJsonArray("videoTextEntities").size() == 3);

        tapMenuItem(activity, "动画");
        RecyclerView anims = activity.findViewById(R.id.rv_anims);
        // No 动画 tile wears the loading ring; 左右, the lyrics' animation, tapped again opens its karaoke colours: a swatch tapped colours the lyrics.
        for (int i = 0; i < anims.getChildCount(); i++) assertFalse("a ring on a 动画 tile", anims.getChildAt(i).findViewById(R.id.progress_circular).isShown());
        ToolsHomeDriver.click(row(anims, 0));
        resetTapDebounce();
        View swatch = row(activity.<View>findViewById(R.id.custom_cpv_color_picker).findViewById(R.id.rv_colors), 1).findViewById(R.id.rl_color_three);
        ToolsHomeDriver.click(swatch);
        assertEquals(((ColorDrawable) swatch.findViewById(R.id.ll_color_three).getBackground()).getColor(), Color.parseColor(song.musicText.animColor));
        ToolsHomeDriver.click(EffectPanelTest.panelOf(swatch).findViewById(R.id.iv_ok));
        resetTapDebounce();
        for (int tap = 0; tap < 2; tap++) { // 堆叠 picked, then tapped again for its pictures
            ToolsHomeDriver.click(row(anims, 1));
            idle(10);
            resetTapDebounce();
        }
        RecyclerView pictures = activity.findViewById(R.id.rv_items);
        assertTrue(pictures.getAdapter().getItemCount() >= 3);
        View panel = EffectPanelTest.panelOf(pictures); // its buttons in one row
        assertEquals(panel.findViewById(R.id.iv_close).getTop(), panel.findViewById(R.id.iv_ok).getTop());
        // It covers the 动画 panel: no tile shows above it, and a touch at a tile's top keeps 堆叠; no picture wears the loading ring.
        View tile = row(anims, 0);
        Rect tileShown = new Rect(), cover = new Rect();
        assertTrue("a 动画 tile shows", tile.getGlobalVisibleRect(tileShown) && panel.getGlobalVisibleRect(cover) && cover.contains(tileShown));
        int anim = song.musicText.animTypeId;
        ToolsHomeDriver.touch(tile, tile.getWidth() / 2f, 10);
        resetTapDebounce();
        assertEquals(anim, song.musicText.animTypeId);
        for (int i = 0; i < pictures.getChildCount(); i++) assertFalse("a ring", pictures.getChildAt(i).findViewById(R.id.progress_circular).isShown());
        ToolsHomeDriver.click(row(pictures, 2)); // a row on screen
        idle(5);
        String picture = song.musicText.getByteDanceFileUri();
        assertTrue(picture, new File(picture).isFile());
        ToolsHomeDriver.click(activity.ivClose); // the editor closed: its draft keeps the picture
        assertDraftSaved(activity, "the dance picture", draft -> picture.equals(draft.getAsJsonArray("attachedMusic").get(0).getAsJsonObject()
                .getAsJsonObject("musicText").get("byteDanceFilePath").getAsString()));
    }
}
