/*
 * A Robolectric test that reaches the music picker through the 我的 tab, its swiped-to audio drafts
 * page and that page's create button. It waits for the hot list, and in the search popup downloads
 * the single result for a keyword. It then downloads and stars the first hot track, confirms the
 * 收藏 page has no empty note, and uses the track. Finally it checks the result code, the file in
 * the returned extra, and the loudness that ffmpeg's volumedetect reports.
 */
package com.aldatro.video.ui.editor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.MainV3Activity;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import media.MediaFileUtils;

/** Pick music, opened from the audio drafts tab of 我的: search finds a track to download; the track comes back as 1008 audioInfo. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SelectAudioActivityTest {
    @Rule
    public final ToolsHomeDriver.Backend backend = new ToolsHomeDriver.Backend();

    @After
    public void tearDown() {
        // Clears the router so later tests can set it up again.
        ARouter.getInstance().destroy();
    }

    @Test
    public void hotMusicIsDownloadedThenReturnedToTheCaller() throws Exception {
        // 我的 → 音频草稿 (swiped to) → its create button.
        MainV3Activity main = ToolsHomeDriver.openMain();
        ToolsHomeDriver.click(main.findViewById(R.id.tab_mine));
        ToolsHomeDriver.page(main.findViewById(R.id.viewpager), 1);
        // Index 1 is the drafts fragment on the page just swiped to.
        ToolsHomeDriver.click(MineHelper.getInstance().getFragments().get(1).getView().findViewById(R.id.btn_cz));
        Activity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        assertTrue(screen instanceof SelectAudioActivity);
        // A one-element array lets the lambda below store the list, because captured locals must
        // be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // Assigns and tests in one go, because the list may not exist until the screen is built.
        ToolsHomeDriver.waitFor("the hot music listed", () -> (list[0] = screen.findViewById(R.id.rv_audios)) != null
                && list[0].getChildCount() > 0, 20);
        ToolsHomeDriver.assertLabelsRead((View) list[0].getParent());

        // The search icon's popup lists what the keyword finds; a result's download button downloads it.
        ToolsHomeDriver.click(screen.findViewById(R.id.iv_right));
        // The search box is taken as the latest popup window the application opened.
        View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) search.findViewById(R.id.et_key)).setText("Evening");
        ToolsHomeDriver.click(search.findViewById(R.id.tv_search));
        RecyclerView results = search.findViewById(R.id.rv_gifs);
        // The keyword must find exactly one result.
        ToolsHomeDriver.waitFor("the search's result listed", () -> results.getChildCount() == 1, 20);
        assertEquals("Evening", ((TextView) results.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        ToolsHomeDriver.click(results.getChildAt(0).findViewById(R.id.btn_use));
        // The button's text changes to 使用 once the download finishes.
        ToolsHomeDriver.waitFor("the result downloaded", () -> "使用".equals(((TextView) results.getChildAt(0).findViewById(R.id.btn_use)).getText().toString()), 30);
        ToolsHomeDriver.click(search.findViewById(R.id.iv_close));

        ToolsHomeDriver.click(list[0].getChildAt(0).findViewById(R.id.btn_use));
        // The favourite button becoming visible marks the hot track as downloaded.
        ToolsHomeDriver.waitFor("the track downloaded", () -> list[0].getChildAt(0).findViewById(R.id.btn_favorite).getVisibility() == View.VISIBLE, 30);
        // With a track starred, 收藏 no longer shows the note "你还没有收藏音乐" above its rows.
        ToolsHomeDriver.click(list[0].getChildAt(0).findViewById(R.id.btn_favorite));
        // Page 4 is taken to be 收藏.
        ToolsHomeDriver.page(screen.findViewById(R.id.viewpager), 4);
        assertFalse(screen.findViewById(R.id.iv_empty).isShown());
        ToolsHomeDriver.page(screen.findViewById(R.id.viewpager), 0);
        // Tapping the downloaded track's button now hands the track back instead of downloading
        // it.
        ToolsHomeDriver.click(list[0].getChildAt(0).findViewById(R.id.btn_use));
        ToolsHomeDriver.waitFor("the picker closed", screen::isFinishing, 5);

        assertTrue(screen.isFinishing());
        // 1008 is the result code the caller receives, with the track under audioInfo.
        assertEquals(1008, shadowOf(screen).getResultCode());
        MediaFileUtils.FileInfo info = (MediaFileUtils.FileInfo) shadowOf(screen).getResultIntent().getSerializableExtra("audioInfo");
        assertTrue(new File(info.path).length() > 0);
        // The track can be heard in a mix: its loudest sample is well above silence (-91 dB).
        Process p = new ProcessBuilder("ffmpeg", "-i", info.path, "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        Matcher loudest = Pattern.compile("max_volume: (\\S+) dB").matcher(new String(p.getInputStream().readAllBytes()));
        // find() runs first so the group is never read without a match; for example, max_volume:
        // -12.3 dB passes the -40 threshold.
        assertTrue(loudest.find() && Double.parseDouble(loudest.group(1)) > -40);
    }
}
