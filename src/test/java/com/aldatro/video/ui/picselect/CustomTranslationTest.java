package com.aldatro.video.ui.picselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.EditorTestBase;
import com.aldatro.video.ui.edit.VEditorActivity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** The transition and the seconds chosen on the settings screen go to the clips the editor imports next. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomTranslationTest extends EditorTestBase {

    @Before
    public void setUp() {
        JFTBaseApplication.instance.getPrefs().remove(CustomTranslationActivity.TransSetting.class.getName());
    }

    private static List<MediaAsset> clips() {
        String json = "{\"compositionUri\":\"assets/%s.png\",\"range\":{\"startTime\":0,\"duration\":%s}}";
        return Arrays.asList(new MediaAsset(JsonParser.parseString(String.format(json, "a", "2")).getAsJsonObject(), "/tmp"),
                new MediaAsset(JsonParser.parseString(String.format(json, "b", "0.3")).getAsJsonObject(), "/tmp"));
    }

    /** A finger on the bar, moved from one point to another (fractions of its width). */
    private static void drag(IndicatorSeekBar bar, float from, float to) {
        float y = bar.getHeight() / 2f;
        ToolsHomeDriver.swipe(bar, from * bar.getWidth(), y, to * bar.getWidth(), y);
    }

    @Test
    public void chosenTransitionGoesBetweenImportedClips() throws Exception {
        // No caller opens it in the tree: it is opened by its route.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomTranslationActivity.class);
        CustomTranslationActivity screen = Robolectric.buildActivity(CustomTranslationActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_previews);
        ShadowLooper.idleMainLooper();
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());
        assertTrue("transitions shown whole at once", wholeRows(list, R.id.tv_title) >= 3);
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        // The bars are in seconds: a picture 1–10 s, dragged from 3 s to 5 s; a transition 0.1–2 s, dragged from 0.5 s to 1 s.
        drag(screen.findViewById(R.id.bubbleSeekBar), 2 / 9f, 4 / 9f);
        drag(screen.findViewById(R.id.transBubbleSeekBar), 0.4f / 1.9f, 0.9f / 1.9f);

        // A picture and a clip imported in the editor: the picture lasts 5 s, and half the 1 s transition ends it.
        VEditorActivity editor = openEditor(makePng("p.png"), makeVideo("v.mp4", 2));
        assertDraftSaved(editor, "the picture's seconds and its transition", draft -> {
            JsonObject picture = draft.getAsJsonArray("assets").get(0).getAsJsonObject();
            return picture.getAsJsonObject("range").get("duration").getAsDouble() == 5
                    && picture.getAsJsonObject("videoTranslationPair").get("tailDuration").getAsDouble() == 0.5;
        });

        // Tapping the chosen entry again clears the choice: nothing is applied.
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        List<MediaAsset> clips = clips();
        CustomTranslationActivity.applyTranslations(clips);
        assertEquals(MediaAsset.ClipTranslationType.none, clips.get(0).videoTranslationPair.tail);
        assertEquals(0, clips.get(0).videoTranslationPair.tailDuration, 0);
    }
}
