/*
 * Lets the user paint a white mask over a local image, sends the image and the mask to a fix
 * service, and shows the returned image with undo and redo. initViews decodes the file at imageUrl
 * and sizes the drawing area, and strokes on linePath enable the fix button. submitFix uploads the
 * current image once, posts its URL with the mask, loads the result through Glide and pushes it
 * onto parallel bitmap and URL stacks, which undo and redo move between. Saving writes a PNG off
 * the main thread. The PNG is then either returned to the caller or handed to MediaSaver. A trial
 * count kept in ConfigStore limits fixes for non-VIP users.
 */
package com.aldatro.video.ui.edit.func;

import request.RequestParams;

import app.network.CachingResponseListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import request.ResponseListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ImageFixBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.sign.LinePathView;
import com.aldatro.video.widget.sign.MoveLayout;
import com.warkiz.widget.IndicatorSeekBar;

import app.file.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import log.Logger;

import config.ConfigStore;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import util.MainHandler;
import util.MediaSaver;
import util.StatusBarUtils;
import util.UserSession;

import app.ui.tools.SeekBarListenerAdapter;

import upload.ImageUploader;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/edit/func/ImageFixActivity")
public class ImageFixActivity extends JFTBaseActivity {
    @Autowired
    public String imageUrl;
    @Autowired
    public boolean fromEdit = false;
    @BindView(R.id.btn_output)
    TextView saveButton;
    @BindView(R.id.btn_fix)
    Button fixButton;
    @BindView(R.id.seekbarStroke)
    IndicatorSeekBar slider;
    @BindView(R.id.btn_undo)
    ImageView undoButton;
    @BindView(R.id.btn_clean)
    ImageView clearButton;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.btn_redo)
    ImageView redoButton;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.linePath)
    LinePathView linePath;
    @BindView(R.id.moveLayout)
    MoveLayout moveLayout;
    /**
     * The image being edited. Each fix, undo and redo replaces it, and its pixel size sets the
     * size of the mask sent with a fix.
     */
    private Bitmap currentBitmap;
    private int strokeWidth = 40;
    /**
     * Server URL of currentBitmap. Empty means the image is not uploaded yet, so uploadForFix
     * uploads it before a fix.
     */
    private String uploadedUrl = "";
    /**
     * undoBitmaps and undoPaths form one stack: the top is the shown state and index 0 is the
     * original. undoPaths only gets its first entry at the first upload.
     */
    private final List<Bitmap> undoBitmaps = new ArrayList<>();
    private final List<String> undoPaths = new ArrayList<>();
    /**
     * Holds entries removed by undo and restored by redo. Both lists are cleared when a new fix
     * result arrives.
     */
    private final List<Bitmap> redoBitmaps = new ArrayList<>();
    private final List<String> redoPaths = new ArrayList<>();
    /**
     * Trial count loaded in initLoading. For non-VIP users it is raised by one in onDestroy.
     */
    private int tryCount = 0;
    /**
     * Set once the fix service answers, so onDestroy counts only sessions that got a fix response.
     */
    private boolean tryRecorded = false;

    /**
     * Compresses to JPEG at quality 10 of 100, then Base64-encodes with NO_WRAP, so the mask
     * string has no line breaks.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Removes the strokes. With no mask left, it hides the clear button and disables fix.
     */
    private void clearDrawing() {
        linePath.clearCanvas();
        clearButton.setVisibility(View.INVISIBLE);
        setFixEnabled(false);
    }

    /**
     * Steps run in this order: login check, non-VIP trial check, mask encoding, then upload and
     * the fix request. Each failure path after the button is disabled re-enables it.
     */
    private void submitFix() {
        if (!isLoggedIn()) {
            login(true);
            return;
        }
        // Non-VIP users are blocked once tryCount is above 0, while VIP users skip this check.
        if (!UserSession.getInstance().isVip() && tryCount > 0) {
            showToast("非VIP试用次数已用完");
            showVipPurchase("消除笔");
            return;
        }
        // Disabled while the request runs, so a second tap cannot start another fix.
        setFixEnabled(false);
        // The mask is scaled to the image's pixel size because linePath is sized to the screen.
        // For example, a 1080x540 mask on a 2000x1000 image is scaled by about 1.85 on both axes.
        final String encodedBitmap = encodeBitmap(scaleBitmap(linePath.getCacheBitmap(), currentBitmap.getWidth(), currentBitmap.getHeight()));
        postLoadingState(TimelineEditHandler.LoadingType.Image_Fix);
        uploadForFix(new FixCallback() {
            @Override
            public void onSuccess(final String url) {
                uploadedUrl = url;
                // undoPaths is empty only before the first upload. Adding the original URL here
                // lines it up with the original bitmap at undoBitmaps index 0.
                if (undoPaths.size() == 0) {
                    undoPaths.add(url);
                }
                activityHelper.fixImage(url, encodedBitmap, new RequestParams(false, false, new CachingResponseListener<ImageFixBean>() {
                    @Override
                    public void onResult(ImageFixBean bean, String from, ResponseListener<ImageFixBean> listener) {
                        super.onResult(bean, from, listener);
                        final String resultUrl = bean.data.url;
                        try {
                            dismissLoadingDelayed();
                            // Marked as soon as the service answers, even if the result image then
                            // fails to load.
                            tryRecorded = true;
                            com.bumptech.glide.Glide.with(getBaseContext()).asBitmap().load(resultUrl).into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    // A new result starts a new branch of history, so the redo
                                    // stacks are cleared.
                                    currentBitmap = bitmap;
                                    uploadedUrl = resultUrl;
                                    undoPaths.add(resultUrl);
                                    undoBitmaps.add(bitmap);
                                    redoBitmaps.clear();
                                    redoPaths.clear();
                                    // View changes are posted to the main thread.
                                    MainHandler.getInstance().postOnMain(() -> applyBitmap(bitmap));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }

                                private void applyBitmap(Bitmap bitmap) {
                                    imageView.setImageBitmap(bitmap);
                                    clearDrawing();
                                    setFixEnabled(true);
                                    // Undo is only possible when the stack holds more than the
                                    // original.
                                    setUndoEnabled(undoBitmaps.size() > 1);
                                    setRedoEnabled(false);
                                }
                            });
                        } catch (Exception e) {
                            Logger.error(tag, e);
                            // Re-enabling fix lets the user retry after the exception.
                            setFixEnabled(true);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError reason) {
                        super.onErrorResponse(reason);
                        // A failed fix request clears the loading state and allows another try.
                        dismissLoadingDelayed();
                        setFixEnabled(true);
                    }
                }));
            }

            @Override
            public void onFailure() {
                // The upload failed, so no fix request is sent and the user can try again.
                dismissLoadingDelayed();
                setFixEnabled(true);
            }
        });
    }

    private void setupLinePath() {
        linePath.setPaintWidth(strokeWidth);
        linePath.setPenColor(Color.WHITE);
        // The slider starts at the stroke width linePath actually reports.
        slider.setProgress(linePath.getPaintWidth());

        linePath.setOnDrawCallback(this::onDrawStateChanged);

        // Width-to-height ratio. A zero height falls back to 1 to avoid dividing by zero.
        float ratio = currentBitmap.getHeight() > 0 ? ((float) currentBitmap.getWidth() / currentBitmap.getHeight()) : 1;

        ViewGroup.LayoutParams layoutParams = linePath.getLayoutParams();

        float widthPixels = getResources().getDisplayMetrics().widthPixels;
        float heightPixels = getResources().getDisplayMetrics().heightPixels;

        // Fit the drawing area to the image's aspect ratio within the screen
        float widthCal = widthPixels / ratio;
        float heightCal = heightPixels * ratio;
        // Fits the ratio to the screen. On a 1080x2340 screen with a 2000x1000 image (ratio 2),
        // widthCal is 540, so the area is 1080x540. With a 1000x3000 image (ratio 1/3), widthCal
        // is 3240, which is too tall, and heightCal is 780, so the area is 780x2340.
        if (widthCal <= heightPixels) {
            heightPixels = widthCal;
        } else if (heightCal <= widthPixels) {
            widthPixels = heightCal;
        }

        layoutParams.width = (int) widthPixels;
        layoutParams.height = (int) heightPixels;

        linePath.setLayoutParams(layoutParams);
    }

    /**
     * Called by linePath with whether any strokes exist.
     */
    private void onDrawStateChanged(Boolean hasDrawing) {
        clearButton.setVisibility(hasDrawing ? View.VISIBLE : View.INVISIBLE);
        setFixEnabled(hasDrawing);
    }

    /**
     * Returns the saved file's path to the caller under fix_img_path with result code 10011, then
     * closes the screen.
     */
    private void finishWithResult(String dbDir, String fileName) {
        Intent intent = new Intent();
        intent.putExtra("fix_img_path", dbDir + "/" + fileName);
        setResult(10011, intent);
        showToast("修复完成");
        finish();
    }

    /**
     * A failed delete is only logged.
     */
    private void deleteSavedFile(String dbDir, String fileName) {
        try {
            ScreenUtils.deleteFile(dbDir + "/" + fileName);
        } catch (IOException e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Runs on the background thread started by startSave. A random UUID name keeps saves from
     * overwriting each other, and the follow-up steps are posted to the main thread.
     */
    private void saveImage() {
        String dbName = UUID.randomUUID().toString() + ".png";
        String dbPath = FileUtil.getTmpDownloadDir();
        ScreenUtils.saveBitmap(this, currentBitmap, dbPath, dbName);
        if (fromEdit) {
            MainHandler.getInstance().postOnMain(() -> {
                finishWithResult(dbPath, dbName);
            });
        } else {
            // Outside the edit flow, the file goes to MediaSaver and the temporary copy is deleted
            // afterwards.
            MediaSaver.saveMedia(FileUtil.joinPaths(dbPath, dbName), this, "png");
            MainHandler.getInstance().postOnMain(() -> {
                deleteSavedFile(dbPath, dbName);
            });
        }

    }

    /**
     * Needs entries in both redo stacks. The popped state goes back onto the undo stacks and
     * becomes the shown one.
     */
    private void redo() {
        if (redoBitmaps.size() < 1 || redoPaths.size() < 1) {
            return;
        }
        Bitmap bitmap = redoBitmaps.remove(redoBitmaps.size() - 1);
        String url = redoPaths.remove(redoPaths.size() - 1);
        undoBitmaps.add(bitmap);
        undoPaths.add(url);
        restoreState(bitmap, url);
    }

    /**
     * Scales by targetWidth/width and targetHeight/height, so the output is about targetWidth by
     * targetHeight. Filtering is off.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) targetWidth / width), ((float) targetHeight / height));
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    private void startSave() {
        showToast("保存中...");
        MainHandler.getInstance().runInBackground(this::saveImage);
    }

    private void setUndoRedoEnabled(boolean enable) {
        setUndoEnabled(enable);
        setRedoEnabled(enable);
    }

    private void setFixEnabled(boolean enable) {
        fixButton.setEnabled(enable);
        fixButton.setAlpha(enable ? 1f : 0.5f);
    }

    private void setRedoEnabled(boolean enable) {
        redoButton.setEnabled(enable);
        redoButton.setAlpha(enable ? 1f : 0.5f);
    }

    private void setUndoEnabled(boolean enable) {
        undoButton.setEnabled(enable);
        undoButton.setAlpha(enable ? 1f : 0.5f);
    }

    /**
     * Needs more than one entry, so the original is never removed. For example, the undo stack
     * [orig, A, B] becomes [orig, A], B moves to redo, and A is shown.
     */
    private void undo() {
        if (undoBitmaps.size() > 1 && undoPaths.size() > 1) {
            Bitmap bitmap = undoBitmaps.remove(undoBitmaps.size() - 1);
            String url = undoPaths.remove(undoPaths.size() - 1);
            redoBitmaps.add(bitmap);
            redoPaths.add(url);
            Bitmap bmp = undoBitmaps.get(undoBitmaps.size() - 1);
            url = undoPaths.get(undoPaths.size() - 1);
            restoreState(bmp, url);
        }
    }

    /**
     * Setting uploadedUrl to this state's URL lets the next fix reuse it without uploading again.
     */
    private void restoreState(Bitmap bitmap, String url) {
        currentBitmap = bitmap;
        uploadedUrl = url;
        imageView.setImageBitmap(bitmap);
        clearDrawing();
        setUndoEnabled(undoBitmaps.size() > 1);
        setRedoEnabled(redoBitmaps.size() > 0);
        setFixEnabled(true);
    }

    /**
     * Reuses uploadedUrl when it is set. Otherwise it writes currentBitmap to a cache file,
     * uploads it, and passes the URL or the failure to callback. Progress is ignored.
     */
    private void uploadForFix(final FixCallback callback) {
        if (uploadedUrl.length() > 0) {
            callback.onSuccess(uploadedUrl);
            return;
        }
        String dbPath = FileUtil.saveBitmapToCache(currentBitmap);
        ImageUploader.getInstance().upload(this, ImageUploader.UploadDir.once, dbPath, new ImageUploader.UploadCallback() {
            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onSuccess(String generatedName, String url) {
                callback.onSuccess(url);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    @Override
    public void initLoading() {
        super.initLoading();
        tryCount = ConfigStore.getInstance().getInt("FUN_IMAGE_FIX_TRY_COUNT");
        // A negative stored value is clamped to 0.
        tryCount = Math.max(tryCount, 0);
        // The painting hint is shown once; the stored flag keeps it from showing again.
        if (!ConfigStore.getInstance().getBoolean("FUN_IMAGE_FIX_TIPS")) {
            showToast("涂抹需要修复的区域");
            ConfigStore.getInstance().putBoolean("FUN_IMAGE_FIX_TIPS", true);
        }
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        setUndoRedoEnabled(false);
        setFixEnabled(false);
        clearButton.setVisibility(View.INVISIBLE);
        // imageUrl is read as a local file path. The decoded bitmap becomes the first undo entry,
        // and its URL is added at the first upload.
        currentBitmap = BitmapFactory.decodeFile(imageUrl);
        undoBitmaps.add(currentBitmap);
        imageView.setImageBitmap(currentBitmap);
        slider.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(com.warkiz.widget.SeekParams seekParams) {
                strokeWidth = seekParams.progress;
                linePath.setPaintWidth(strokeWidth);
            }
        });

        // Runs after currentBitmap is set because it sizes the drawing area from the bitmap.
        setupLinePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fix);
        // ButterKnife.bind must follow setContentView so that the views exist.
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Counts this session as one trial only for non-VIP users who got a fix response.
        if (!UserSession.getInstance().isVip() && tryRecorded) {
            tryCount += 1;
            ConfigStore.getInstance().putInt("FUN_IMAGE_FIX_TRY_COUNT", tryCount);
        }
    }

    @Override
    @OnClick
    public void onViewClick(View v) {
        super.onViewClick(v);
        // Each id matches a view wired to this method in the view binding.
        switch (v.getId()) {
            case R.id.btn_output:
                startSave();
                break;
            case R.id.btn_fix:
                submitFix();
                break;
            case R.id.btn_clean:
                clearDrawing();
                break;
            case R.id.btn_redo:
                redo();
                break;
            case R.id.btn_undo:
                undo();
                break;
            case R.id.iv_close:
                finish();
                break;
        }
    }

    /**
     * Carries the uploaded image URL, or a failure, out of uploadForFix.
     */
    public interface FixCallback {
        void onFailure();

        void onSuccess(String url);
    }
}
