/*
 * Shows a live camera preview on a SurfaceView and works out how far captured pictures must be
 * turned. The camera is opened elsewhere and handed in along with its id. When the surface is
 * created, the code writes the base parameters and derives the preview and picture rotation from
 * the screen rotation and the camera's facing and mount angle. It stores the picture rotation as
 * 90-degree steps, which the owning activity reads after a capture. A surface change stops the
 * preview, rebinds the holder and restarts it.
 */
package com.aldatro.video.ui.baidu.face;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

import log.Logger;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = CameraPreview.class.getSimpleName();

    private SurfaceHolder holder;
    private Camera camera;

    private Context context;

    private int cameraId;
    // Number of 90-degree steps the captured image has to be rotated by.
    private int rotationSteps;

    /**
     * 获取拍摄图像需要旋转的角度
     * @return 需要旋转的角度
     */
    public int getRotationDegrees() {
        // Stays 0 until surfaceCreated has run configureDisplayOrientation, so a read before the
        // surface exists reports no rotation; otherwise one of 0, 90, 180 or 270.
        return rotationSteps * 90;
    }

    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        this.context = context;
        this.cameraId = cameraId;
        this.camera = camera;

        this.holder = getHolder();
        holder.addCallback(this);
        // Push buffers is the surface type the old camera API needed for a preview; newer Android
        // versions set it by themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.Parameters parameters = camera.getParameters();

            parameters.setPictureFormat(ImageFormat.JPEG);
            // The 640 by 480 size is fixed. If the camera does not support it, setParameters
            // throws and the catch below handles that.
            parameters.setPreviewSize(640, 480);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            // Written before the rotation is set: TakePictureActivity turns the picture itself.
            try {
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // Only logged, so the camera keeps its previous parameters and the preview still
                // starts below.
                Logger.error(TAG, e);
            }

            // Sets the preview orientation and rotationSteps before startPreview, so
            // getRotationDegrees is valid once frames appear.
            configureDisplayOrientation(camera, parameters, cameraId);
            // set preview
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A callback that arrives without a surface has nothing to bind the preview to, so it is
        // ignored.
        if (holder.getSurface() == null) {
            return;
        }

        // stop preview before making changes
        camera.stopPreview();

        try {
            camera.setPreviewDisplay(this.holder);
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        // start preview with new settings
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 根据屏幕旋转角度，再针对前后置cam做算法调整
     */
    private void configureDisplayOrientation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 屏幕旋转的角度
        int screenRotation = 0;
        // 屏幕的方向
        if (wm != null) {
            screenRotation = wm.getDefaultDisplay().getRotation();
        }
        //假设用户的屏幕方向是横向的, 那 deviceRotation 就是90
        int deviceRotation = 0;
        // Turns the Surface.ROTATION_* constant into degrees; a value outside the four cases
        // leaves 0.
        switch (screenRotation) {
            case Surface.ROTATION_0:
                deviceRotation = 0;
                break;
            case Surface.ROTATION_90:
                deviceRotation = 90;
                break;
            case Surface.ROTATION_180:
                deviceRotation = 180;
                break;
            case Surface.ROTATION_270:
                deviceRotation = 270;
                break;
        }
        // 返回照相机的方向
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int imageRotation;
        int displayRotation;
        // Example for the front camera: mount 270 and screen 0 give imageRotation (270+0)%360 =
        // 270 and displayRotation (360-270)%360 = 90, so rotationSteps is 3.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            imageRotation = (cameraInfo.orientation + deviceRotation) % 360;
            displayRotation = (360 - imageRotation) % 360;  // compensate the mirror
        } else {
            // Adding 360 before the modulo keeps the result non-negative. Example for the back
            // camera: mount 90 and screen 270 give (90-270+360)%360 = 180, and the preview uses
            // the same angle.
            imageRotation = (cameraInfo.orientation - deviceRotation + 360) % 360;
            displayRotation = imageRotation;
        }
        // 这里就是统一格式为,进行90度的倍数
        rotationSteps = imageRotation / 90;
        // 用于预览的显示方向, 决定了预览图像的显示角度
        camera.setDisplayOrientation(displayRotation);
        // 用于照片的方向的参数设置, 决定了拍摄下来的图像的方向
        parameters.setRotation(imageRotation);
    }
}
