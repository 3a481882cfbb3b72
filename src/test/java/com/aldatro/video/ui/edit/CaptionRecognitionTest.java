package com.aldatro.video.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.aldatro.video.ui.other.UserAgreementActivity;
import com.aldatro.video.widget.LoadingDialog;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import util.UserSession;

/**
 * E4: text tool → 54 auto captions. Unpaid, the VIP page (sign-in first) opens; with VIP (set here,
 * in test code) the timeline's audio goes to the backend's speech recognition, which the stand-in
 * answers "not available": the loading closes and no caption is added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CaptionRecognitionTest extends EditorTestBase {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + backend.start(0) + "/");
        UserSession.getInstance().setUserId("");
    }

    @After
    public void stopBackend() {
        backend.stop();
        UserSession.getInstance().setVipLocal(false);
    }

    @Test
    public void autoCaptionsNeedVipThenEndInBackendError() throws Exception {
        VEditorActivity activity = openEditor(makeVideo("talk.mp4", 2));
        TextPanelTest.menuTap(3);
        TextPanelTest.menuTap(54);
        assertEquals(UserAgreementActivity.class.getName(), nextStarted().getComponent().getClassName());

        ShadowToast.reset();
        UserSession.getInstance().setUserId("user-1");
        UserSession.getInstance().setVipLocal(true);
        TextPanelTest.menuTap(54);
        activity.findViewById(R.id.tv_start).performClick();
        idle(5);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        for (int i = 0; i < 200 && loading.isShowing(); i++) idle(2);
        assertFalse(loading.isShowing());
        assertTrue(activity.composition.videoTextEntities.isEmpty());
        // Neither the audio compile nor the upload failed: the request reached the recognition.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
