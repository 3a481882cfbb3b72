/*
 * Takes a single photo with the front camera and shows it in an ImageView. onCreate opens the
 * camera only after the CAMERA permission is held; otherwise it asks for it and the result
 * callback decides whether to continue or close. initView sets the camera and cameraPreview
 * fields, and capturePicture depends on both. A capture runs autofocus first and then takes a
 * JPEG. The JPEG is written to the cache directory, decoded from memory, turned by the angle that
 * CameraPreview worked out, and shown.
 */
package com.aldatro.video.ui.baidu.face;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import imaging.BitmapUtils;

import log.Logger;

import util.StatusBarUtils;

/**
 * 拍照界面。
 */
@Route(path = "/ui/same/TakePictureActivity")
public class TakePictureActivity extends JFTBaseActivity {

    private Camera camera;
    private CameraPreview cameraPreview;
    private ImageView previewImage;

    // 查找摄像头id
    private static int findCameraId(int facing) {
        // Stays -1 when no camera has the requested facing. Otherwise it takes the first matching
        // index, since the loop breaks on the first hit.
        int cameraId = -1;
        // 获取摄像头个数
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);

        //获取相机权限
        if (!hasCameraPermission(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    2);
        } else {
            // Opens the front camera, attaches the preview and wires the capture button.
            initView();
        }
    }

    private void initView(){
        int cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // 创建一个相机实例
        camera = Camera.open(cameraId);
        // 创建预览
        cameraPreview = new CameraPreview(this, camera, cameraId);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(cameraPreview);

        previewImage = (ImageView) findViewById(R.id.iv_pre);

        findViewById(R.id.tv_capture).setOnClickListener(v -> capturePicture());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 must match the code passed to requestPermissions in onCreate.
        if(requestCode==2){
            // An empty grantResults means the request was cancelled, and it is handled like a
            // denial: the activity shows a toast and closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initView();
            } else {
                showToast("权限被禁止，无法打开相机");
                finish();
            }
        }
    }

    public boolean hasCameraPermission(@NonNull String permission){
        return ContextCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setTitleBarColor(R.color.white);
        StatusBarUtils.setLightMode(false, this);
        setTitle(getResources().getString(R.string.activity_take_picture));
    }

    @Override
    public void showToast(String content) {
        // The application context lets the toast from the permission-denied path keep showing
        // after finish() closes this activity.
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 拍摄静态图像并显示预览
     */
    private void capturePicture() {
        // A picture is taken only when focus succeeds. A failed focus does nothing, and the user
        // has to tap capture again.
        camera.autoFocus((success, focusedCamera) -> {
            if (success) {
                // 拍摄图像
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // takePicture stops the preview; restart it so later captures can focus.
                        camera.startPreview();
                        // The file has a fixed name, so each capture overwrites the previous
                        // preview.jpg.
                        File pictureFile = new File(getCacheDir(), "preview.jpg");
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(pictureFile);
                            // 保存拍摄的图片
                            fos.write(data);
                        } catch (FileNotFoundException e) {
                            Logger.error("TakePictureActivity", e);
                        } catch (IOException e) {
                            Logger.error("TakePictureActivity", e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    Logger.error("TakePictureActivity", e);
                                }
                            }

                            // This sits in finally, so the preview is shown even when writing the
                            // file failed. It decodes the in-memory bytes, not the saved file.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The angle comes from the rotationSteps that CameraPreview
                                    // computed, for example 3 steps give 270.
                                    int rotationDegrees = cameraPreview.getRotationDegrees();
                                    Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    Bitmap resultBitmap = BitmapUtils.rotate(realImage, rotationDegrees);
                                    previewImage.setImageBitmap(resultBitmap);
                                    previewImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

}
