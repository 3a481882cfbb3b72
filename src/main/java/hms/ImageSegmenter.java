/*
 * Runs on-device image analysis. detectObjects finds objects in a bitmap synchronously, while
 * segmentImage separates the foreground asynchronously behind a loading dialog. Each segmentation
 * result goes to the callback and is kept as lastSegmentation. A background check then reruns the
 * whole segmentation while the result has no foreground, up to a fixed retry count, and gives up
 * with a toast after that. The dialog, the retry counter and the last result are fields of the
 * singleton, so one segmentation sequence at a time shares them.
 */
package hms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationAnalyzer;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentationSetting;
import com.huawei.hms.mlsdk.objects.MLObject;
import com.huawei.hms.mlsdk.objects.MLObjectAnalyzer;
import com.huawei.hms.mlsdk.objects.MLObjectAnalyzerSetting;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.widget.LoadingDialog;

import log.Logger;
import util.MainHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 华为分割模型
 */
public class ImageSegmenter {
    private final static String TAG = "ImageSegmenter";
    private static ImageSegmenter instance;

    private ImageSegmenter() {
    }

    /**
     * Lazy creation with double-checked locking on the class object.
     */
    public static ImageSegmenter getInstance() {
        if(instance == null) {
            synchronized (ImageSegmenter.class) {
                if(instance == null) {
                    instance = new ImageSegmenter();
                }
            }
        }
        return instance;
    }

    /**
     * 获取图片中检测到的所有物体
     */
    public List<MLObject> detectObjects(Bitmap bitmap) {
        // A null bitmap gives null, not an empty list.
        if(bitmap == null) {
            return null;
        }
        MLObjectAnalyzerSetting setting = new MLObjectAnalyzerSetting.Factory()
            .setAnalyzerType(0) // 设置要检测的图像类型
            .allowMultiResults() // 设置允许返回多个结果效果
            .allowClassification() // 设置允许识别物体类别
            .create();
        // 创建图像检测器
        MLObjectAnalyzer analyzer = MLAnalyzerFactory.getInstance().getLocalObjectAnalyzer(setting);
        MLFrame frame = MLFrame.fromBitmap(bitmap);
        // Analysis is synchronous on a fresh analyzer each call. The analyzer is stopped
        // afterwards, and a failed stop is only logged, so the results are still returned.
        SparseArray<MLObject> results = analyzer.analyseFrame(frame);
        List<MLObject> list = new ArrayList<>();
        for(int i=0;i<results.size();i++) {
            list.add(results.get(i));
        }
        try {
            analyzer.stop();
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        return list;
    }

    public interface SegmentationCallback {
        void onSegmented(MLImageSegmentation mask);
    }

    public void loadImageAndSegment(JFTBaseActivity activity, String srcImage, SegmentationCallback callback) {
        // Loads the image through Glide, tied to the activity, and segments once the bitmap is
        // ready; this method does nothing if loading fails.
        Glide.with(activity).asBitmap()
            .load(srcImage)
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    ImageSegmenter.this.segmentImage(activity, resource, callback);
                }
            });
    }

    public void segmentImage(JFTBaseActivity activity, Bitmap bitmap, SegmentationCallback callback) {
        // The dialog is created and shown only when none exists, so retries reuse the one already
        // showing. It is cleared when a foreground is found, on analysis failure, or when retries
        // run out.
        if(loadingDialog == null) {
            ensureLoadingDialog(activity);
            loadingDialog.show();
        }
        //设置静态图像分割器，此时设置了精细分割模式
        MLImageSegmentationSetting setting = new MLImageSegmentationSetting.Factory()
            .setExact(true)
            .setAnalyzerType(0)
            .setScene(2)
            .create();
        MLImageSegmentationAnalyzer analyzer = MLAnalyzerFactory.getInstance().getImageSegmentationAnalyzer(setting);
//创建待分割图像的Frame对象。
        MLFrame frame = MLFrame.fromBitmap(bitmap); // Create an MLFrame object using the bitmap,
        // which is the image data in bitmap format.
        analyzer.asyncAnalyseFrame(frame).addOnSuccessListener(mask -> {
            // Processing logic for segmentation success.
            if (callback != null) {
                // lastSegmentation is stored only when a callback is given. The callback fires on
                // every attempt, including results with a null foreground that will be retried.
                lastSegmentation = mask;
                callback.onSegmented(mask);
            }
            stopAnalyzer(analyzer);
            // 有可能识别失败
            MainHandler.getInstance().runInBackground(() -> retryCheckForeground(activity, mask, bitmap, callback));
        }).addOnFailureListener(e -> {
            activity.showToast("检测失败");
            stopAnalyzer(analyzer);
            if(loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }
        });
    }

    /**
     * Counts retries in the current sequence; it is reset to 0 when a foreground is found or when
     * the sequence gives up.
     */
    private long retryCount = 0;
    /**
     * Runs on a background thread and waits 100 ms before checking. The limit is tested before the
     * mask: each null foreground raises the count and resegments. After 11 retries the count is
     * 11, so the next check resets it and posts the failure toast without looking at that last
     * result.
     */
    private void retryCheckForeground(JFTBaseActivity activity, MLImageSegmentation mask, Bitmap bitmap, SegmentationCallback callback) {
        try {
            if(retryCount > 10){
                retryCount = 0;
                MainHandler.getInstance().postOnMain(() -> showDetectFailed(activity));
                return;
            }
            Thread.sleep(100);
            if(mask.foreground == null) {
                retryCount ++;
                segmentImage(activity, bitmap, callback);
            }else{
                retryCount = 0;
                if(loadingDialog != null) {
                    loadingDialog.cancel();
                    loadingDialog = null;
                }
            }
        } catch (InterruptedException e) {
            Logger.error(TAG, e);
        }
    }

    private void showDetectFailed(JFTBaseActivity activity) {
        activity.showToast("检测失败，请重试");
        if(loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Skips a null analyzer; a failed stop is only logged.
     */
    public void stopAnalyzer(MLImageSegmentationAnalyzer analyzer) {
        //分割结束后，停止分析器。
        if (analyzer != null) {
            try {
                analyzer.stop();
            } catch (IOException e) {
                Logger.error(TAG, e);
            }
        }
    }

    private LoadingDialog loadingDialog;

    /**
     * Creates the dialog only when absent; showing it is left to the caller.
     */
    private void ensureLoadingDialog(Context activity){
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
    }

    private MLImageSegmentation lastSegmentation;

    /**
     * The latest segmentation given to a callback, whose foreground may be null; null before any
     * segmentation succeeds.
     */
    public MLImageSegmentation getLastSegmentation() {
        return lastSegmentation;
    }
}
