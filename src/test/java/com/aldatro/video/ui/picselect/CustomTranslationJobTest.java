package com.aldatro.video.ui.picselect;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonParser;

import org.junit.After;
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

/** V15: the transition chosen on the settings screen is put between newly imported clips. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomTranslationJobTest {

    @Before
    public void setUp() {
        JFTBaseApplication.instance.getPrefs().remove(CustomTranslationActivity.TransSetting.class.getName());
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    private static List<MediaAsset> clips() {
        String json = "{\"compositionUri\":\"assets/%s.png\",\"range\":{\"startTime\":0,\"duration\":%s}}";
        return Arrays.asList(new MediaAsset(JsonParser.parseString(String.format(json, "a", "2")).getAsJsonObject(), "/tmp"),
                new MediaAsset(JsonParser.parseString(String.format(json, "b", "0.3")).getAsJsonObject(), "/tmp"));
    }

    @Test
    public void chosenTransitionGoesBetweenImportedClips() {
        // No caller opens it in the tree: it is opened by its route.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomTranslationActivity.class);
        CustomTranslationActivity screen = Robolectric.buildActivity(CustomTranslationActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_previews);
        ShadowLooper.idleMainLooper();
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);

        List<MediaAsset> clips = clips();
        CustomTranslationActivity.applyTranslations(clips);
        assertEquals(clips.get(0).videoTranslationPair.tail, clips.get(1).videoTranslationPair.header);
        // Half the 0.5 s setting.
        assertEquals(0.25, clips.get(0).videoTranslationPair.tailDuration, 1e-6);

        // Tapping the chosen entry again clears the choice: nothing is applied.
        ShadowLooper.idleMainLooper();
        ToolsHomeDriver.click(list.findViewHolderForAdapterPosition(0).itemView);
        clips = clips();
        CustomTranslationActivity.applyTranslations(clips);
        assertEquals(MediaAsset.ClipTranslationType.none, clips.get(0).videoTranslationPair.tail);
        assertEquals(0, clips.get(0).videoTranslationPair.tailDuration, 0);
    }
}
