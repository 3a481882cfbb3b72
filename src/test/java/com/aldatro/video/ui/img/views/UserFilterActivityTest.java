/*
 * Opens the custom colour filter screen through its router path with a test photo. It resets the
 * filter, saves it under the name plain, and checks that the stored filter map holds an identity
 * matrix under that name.
 */
package com.aldatro.video.ui.img.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.model.VevFilterBean;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.AiScreens;
import config.ConfigStore;

/** Custom colour filter; no screen opens it, so it is opened by its route. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserFilterActivityTest {

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void resetMatrixIsSavedUnderTheGivenName() throws Exception {
        // An empty filter set is stored first, so an entry named plain can only come from this
        // save.
        ConfigStore.getInstance().putObject("vev_filters", new VevFilterBean());
        ARouter.getInstance().build("/ui/img/views/UserFilterActivity")
                .withString("imagePath", AiScreens.photo("filter.png").getPath()).navigation();
        UserFilterActivity screen = ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());

        ToolsHomeDriver.click(screen.findViewById(R.id.tv_reset));
        ShadowLooper.idleMainLooper();
        ToolsHomeDriver.click(screen.findViewById(R.id.btn_output));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ToolsHomeDriver.assertLabelsRead(dialog.getWindow().getDecorView());
        ((EditText) dialog.findViewById(R.id.edittxt_result)).setText("plain");
        ToolsHomeDriver.click(dialog.findViewById(R.id.btn_pos));
        ShadowLooper.idleMainLooper();

        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        float[] saved = ConfigStore.getInstance().getObject("vev_filters", VevFilterBean.class).filters.get("plain");
        float[] identity = new float[20];
        // Sets indices 0, 6, 12 and 18 of the 20 floats to 1. This is the diagonal of 4 rows of 5,
        // with every other entry left at 0.
        for (int i = 0; i < 20; i += 6) {
            identity[i] = 1;
        }
        // A delta of 0 requires every value to match exactly.
        assertArrayEquals(identity, saved, 0f);
    }
}
