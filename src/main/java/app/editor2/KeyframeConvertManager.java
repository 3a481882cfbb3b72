/*
 * A singleton that re-encodes video assets whose detected keyframe interval exceeds 300, using a
 * GOP size of 300, into cache files. On success each asset points at its new file. convertAssets
 * starts a batch: it filters the assets, sets the counters and calls convertIfNeeded for each one.
 * Converter callbacks are posted to the activity's handler, which updates a shared progress
 * dialog. The handler calls onComplete once the finished count reaches the batch total. Counters,
 * dialog and converter list are shared instance state, so batches cannot overlap. cancelAll
 * releases live converters and dismisses the dialog.
 */
package app.editor2;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsMediaFileConvertor;
import com.meicam.sdk.NvsStreamingContext;

import app.file.FileUtil;
import dialog.ProgressDialog;
import log.Logger;
import media.MediaFileUtils;
import util.KeyboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class KeyframeConvertManager {
    private static KeyframeConvertManager instance;
    private ProgressDialog progressDialog;
    /**
     * Incremented once per asset, whether it converts, fails or is skipped; it is compared against
     * totalCount.
     */
    private AtomicInteger finishedCount = new AtomicInteger(0);
    private int totalCount = 0;
    /**
     * Holds every converter not yet released, so cancelAll can stop them.
     */
    private List<NvsMediaFileConvertor> convertors = new ArrayList<>();

    private KeyframeConvertManager() {
    }

    public static KeyframeConvertManager getInstance() {
        if (instance == null) {
            synchronized (KeyframeConvertManager.class) {
                if (instance == null) {
                    instance = new KeyframeConvertManager();
                }
            }
        }
        return instance;
    }

    /**
     * Releases only once and drops the converter from the list, so repeated calls do nothing.
     */
    private void releaseConvertor(NvsMediaFileConvertor convertor) {
        if (convertor != null && !convertor.isReleased()) {
            convertor.release();
            convertors.remove(convertor);
        }
    }

    private void onConvertDone(ConvertCallback callback) {
        // Only the call that brings the count exactly to totalCount dismisses and notifies: with
        // totalCount 3, the third completion does.
        if (finishedCount.incrementAndGet() == totalCount) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    // 单个素材转码
    public void convertIfNeeded(JFTBaseActivity activity, TemplateMediaAssetsComposition assetsComposition,
                                MediaAsset asset, ConvertCallback callback) {

        // Intervals under 300 count as done at once, without converting.
        if (NvsStreamingContext.getInstance().detectVideoFileKeyframeInterval(assetsComposition.getUrl(asset)) < 300) {
            // 不需要转码
            onConvertDone(callback);
            return;
        }

        NvsMediaFileConvertor convertor = new NvsMediaFileConvertor();
        convertors.add(convertor);
        String fileKey = FileUtil.getFileKey(assetsComposition.getUrl(asset));
        // The name adds the current millisecond time to the file key, so converting the same
        // source twice gives distinct cache paths.
        String cachePath = MediaFileUtils.getCachePath(JFTBaseApplication.instance) + File.separator + "MY_" + System.currentTimeMillis() + "_" + fileKey;

        convertor.setMeidaFileConvertorCallback(new ConvertProgressCallback(this, activity, convertor, asset, cachePath, assetsComposition, callback), null);
        Hashtable<String, Object> encodeConfig = new Hashtable<>();
        encodeConfig.put("gopsize", 300);

        String url = assetsComposition.getUrl(asset);
        NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(url);
        if (fileInfo != null) {
            // The whole file is converted, from 0 to its full duration, with the GOP setting
            // above.
            convertor.convertMeidaFile(url, cachePath, false, 0, fileInfo.getDuration(), encodeConfig);
        } else {
            // Without file info, the converter is released and the asset counts as done, left
            // unchanged.
            releaseConvertor(convertor);
            onConvertDone(callback);
        }
    }

    // ---------- 转码进度回调 ----------
    static class ConvertProgressCallback implements NvsMediaFileConvertor.MeidaFileConvertorCallback {
        final KeyframeConvertManager manager;
        final JFTBaseActivity activity;
        final NvsMediaFileConvertor convertor;
        final MediaAsset asset;
        final String path;
        final TemplateMediaAssetsComposition composition;
        final ConvertCallback callback;
        int errorCode;

        ConvertProgressCallback(KeyframeConvertManager manager,
                                JFTBaseActivity activity,
                                NvsMediaFileConvertor convertor,
                                MediaAsset asset,
                                String path,
                                TemplateMediaAssetsComposition composition,
                                ConvertCallback callback) {
            this.manager = manager;
            this.activity = activity;
            this.convertor = convertor;
            this.asset = asset;
            this.path = path;
            this.composition = composition;
            this.callback = callback;
        }

        @Override
        public void onFinish(long convertId, String newFilePath, String extraInfo, int errorMsg) {
            // The code is saved first, so the finish runnable can read it on the handler thread.
            this.errorCode = errorMsg;
            activity.handler.post(new FinishRunnable(this));
        }

        @Override
        public void onProgress(long convertId, float progress) {
            activity.handler.post(new ProgressRunnable(this, progress));
        }

        static class FinishRunnable implements Runnable {
            final ConvertProgressCallback owner;

            FinishRunnable(ConvertProgressCallback owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                owner.manager.releaseConvertor(owner.convertor);
                if (owner.errorCode == 0) {
                    // The real path is replaced only on error code 0; a failed conversion still
                    // counts toward completion.
                    owner.asset.setRealPath(owner.path, owner.composition.editorDirectory, MediaAsset.AssetType.Asset);
                }
                owner.manager.onConvertDone(owner.callback);
            }
        }

        static class ProgressRunnable implements Runnable {
            final ConvertProgressCallback owner;
            final float progress;

            ProgressRunnable(ConvertProgressCallback owner, float progress) {
                this.owner = owner;
                this.progress = progress;
            }

            @Override
            public void run() {
                if (owner.manager.progressDialog != null) {
                    // The value treats progress as a fraction of the current file. With totalCount
                    // 4, one file finished and the current file at 0.5, the total is 150. That
                    // makes the percent 150/400 = 0.375, and the dialog shows 37.
                    float total = owner.manager.finishedCount.get() * 100 + progress * 100;
                    float percent = total / (owner.manager.totalCount * 100);
                    owner.manager.progressDialog.setProgress((int) (percent * 100), 100, "转码中");
                }
            }
        }

        @Override
        public void notifyAudioMuteRage(long l, long l1, long l2) {
            // 空实现
        }
    }

    // 批量素材转码
    public void convertAssets(JFTBaseActivity activity, TemplateMediaAssetsComposition assetsComposition,
                              List<MediaAsset> selectedAssets, ConvertCallback callback) {
        progressDialog = KeyboardUtils.createProgressDialog(activity);
        // 获取选中的素材信息，判断下是否需要处理
        if (selectedAssets != null && selectedAssets.size() > 0) {
            List<MediaAsset> needConverts = new ArrayList<>();
            for (MediaAsset mediaAsset : selectedAssets) {
                // The batch filter takes only VIDEO assets with an interval above 300.
                if (mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO && NvsStreamingContext.getInstance().detectVideoFileKeyframeInterval(assetsComposition.getUrl(mediaAsset)) > 300) {
                    needConverts.add(mediaAsset);
                }
            }
            if (needConverts.size() == 0) {
                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }
            // Counters are reset here, before any conversion starts, so onConvertDone compares
            // against this batch.
            totalCount = needConverts.size();
            finishedCount.set(0);
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setProgress(0, 100, "转码中");
                }
            });
            for (MediaAsset convert : needConverts) {
                // Each asset's interval is detected again inside convertIfNeeded.
                convertIfNeeded(activity, assetsComposition, convert, callback);
            }
        } else {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    public interface ConvertCallback {
        void onComplete();
    }

    public void cancelAll() {
        try {
            // Only the finished count is reset; totalCount keeps the last batch size.
            finishedCount.set(0);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (convertors.size() > 0) {
                // releaseConvertor removes from the list, so iterate over a copy
                for (NvsMediaFileConvertor convertor : new ArrayList<>(convertors)) {
                    releaseConvertor(convertor);
                }
            }
        }catch (Exception e){
            Logger.logException(KeyframeConvertManager.class.getSimpleName(),e);
        }
    }


}
