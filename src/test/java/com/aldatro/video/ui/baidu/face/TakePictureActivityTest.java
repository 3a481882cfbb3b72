/*
 * Opens the photo screen by its router path and checks both answers to the camera permission. When
 * it is granted and one front camera is registered, a CameraPreview is placed in camera_preview.
 * When it is denied, the permission result finishes the screen and shows a toast. tearDown
 * destroys the router so the next test starts it again.
 */
package com.aldatro.video.ui.baidu.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.alibaba.android.arouter.launcher.ARouter;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;

/** Take a photo; no screen opens it, so it is opened by its route. The camera is a device. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TakePictureActivityTest {

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    private TakePictureActivity open() throws Exception {
        // navigation only records the start intent; launch then builds the activity from it.
        ARouter.getInstance().build("/ui/same/TakePictureActivity").navigation();
        return ToolsHomeDriver.launch(ToolsHomeDriver.nextStarted());
    }

    @Test
    public void grantedCameraShowsTheFrontCameraPreview() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is registered as front-facing, so the screen has a front camera to open.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ViewGroup preview = open().findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
    }

    @Test
    public void refusedCameraClosesTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        TakePictureActivity screen = open();
        ToolsHomeDriver.assertLabelsRead(screen.getWindow().getDecorView());

        // The denial is delivered by hand with request code 2; the screen must then finish and
        // show its toast.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertEquals("权限被禁止，无法打开相机", ShadowToast.getTextOfLatestToast());
    }
}
