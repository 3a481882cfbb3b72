/*
 * Turns lists of remote resource URLs into BatchDownloader requests, each with a local folder and
 * file name. It also unpacks archives and folders bundled in the app's assets into the external
 * files directory. applyTemplate starts the asset preparation and then, when a composition is
 * given, downloads its transitions, effects, animations and LUT effects through downloadResources.
 * The asset tasks run on background threads. The two zip extractions are skipped once a
 * cache-manager flag records a finished run, and the two folder copies are skipped while their
 * target folder holds any file. getMaskPath points into the folder that the mask extraction fills.
 */
package menu;

import android.content.Context;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import download.BatchDownloader;

import app.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;

/**
 * Translates template server-side effect packages into local file paths
 * and coordinates background asset extraction (shaders, masks, new-trans files).
 */
public class TemplateResourceDownloader {

    private static final String logTag = "f";

    private Context context;
    private MediaFileUtils fileHelper;

    /**
     * The context kept here is the one addAnimResources uses to build the animation folder.
     */
    public TemplateResourceDownloader(Context context) {
        this.context = context;
        this.fileHelper = new MediaFileUtils();
    }

    // ================================================================
    //  Preparation
    // ================================================================

    public void prepareResources(final JFTBaseActivity activity, ProgressDialog dialog) {
        // Each task is queued separately, so the three run independently with no order between
        // them, and this method returns at once.
        MainHandler.getInstance().runInBackground(() -> downloadShaderEffects(activity));
        MainHandler.getInstance().runInBackground(() -> ensureNewTransFiles(activity));
        MainHandler.getInstance().runInBackground(() -> ensureDanceAnimFiles(activity));
    }

    public void startMaskDownload(final JFTBaseActivity activity) {
        // Runs mask extraction through the executor returned by getExecutor(), separately from the
        // other preparation tasks.
        JFTBaseApplication.instance.getExecutor().execute(() -> downloadMaskAssets(activity));
    }

    // ================================================================
    //  Template resource download
    // ================================================================

    public void applyTemplate(JFTBaseActivity activity, TemplateMediaAssetsComposition composition,
                              BatchDownloader.BatchCallback callback) {
        // Asset preparation starts on every call, before the downloads and independent of them.
        prepareResources(activity, null);
        // With a null composition only the preparation runs, and the callback receives nothing.
        if (composition != null) {
            downloadTemplateResources(activity, composition, callback);
        }
    }

    private void downloadTemplateResources(JFTBaseActivity activity, TemplateMediaAssetsComposition composition,
                                           BatchDownloader.BatchCallback callback) {
        // getRemoteAnimResource is the only one of these getters that needs the activity.
        downloadResources(
                composition.getRemoteTransResource(),
                composition.getRemoteEffectResource(),
                composition.getRemoteAnimResource(activity),
                composition.getRemoteLutEffect(),
                callback);
    }

    // ================================================================
    //  Generic batch download entry point
    // ================================================================

    public void downloadResources(List<String> transitions, List<String> effects,
                                  List<String> animations, List<String> lutEffects,
                                  BatchDownloader.BatchCallback callback) {
        // Requests are built in the order effects, animations, LUT effects, transitions, whatever
        // the order of the parameters.
        List<BatchDownloader.DownloadRequest> requests = new ArrayList<>();
        addEffectResources(effects, requests);
        addAnimResources(animations, requests);
        addLutResources(lutEffects, requests);
        addTransResources(transitions, requests);

        // When there is nothing to fetch, for instance when all four lists are null or empty,
        // success is reported at once on the calling thread without going through BatchDownloader.
        if (requests.isEmpty()) {
            callback.onDownloadSuccess();
            return;
        }
        BatchDownloader.downloadAll(requests, callback);
    }

    // ================================================================
    //  Path helpers
    // ================================================================

    public String getMaskPath(Context context, String maskName) {
        // Uses the given context, not the field. For a mask named m, the result is the external
        // files path followed by /jy_mask/m, which is the folder downloadMaskAssets fills.
        return MediaFileUtils.getExternalFilesPath(context) + "/jy_mask/" + maskName;
    }

    // ================================================================
    //  Private helpers — URL → local path mapping
    // ================================================================

    private void addEffectResources(List<String> urls, List<BatchDownloader.DownloadRequest> requests) {
        // A null list adds no requests, just like an empty one; the other three helpers handle
        // null the same way.
        if (urls == null) return;
        for (String url : urls) {
            // getDownloadPath gives the full local path for the URL, which is split into the
            // folder and file name the request needs. LUT effects and transitions use the same
            // mapping.
            File localFile = new File(MediaFileUtils.getDownloadPath(url));
            requests.add(new BatchDownloader.DownloadRequest(url, localFile.getParent(), localFile.getName(), true, true));
        }
    }

    private void addAnimResources(List<String> urls, List<BatchDownloader.DownloadRequest> requests) {
        if (urls == null) return;
        for (String url : urls) {
            // Animations instead all go into one jy_animation folder, each named by
            // FileNameUtils.getBaseName of the URL's file key.
            String target = MediaFileUtils.getExternalFilesPath(context) + "/jy_animation/";
            requests.add(new BatchDownloader.DownloadRequest(url, target,
                    FileNameUtils.getBaseName(FileUtil.getFileKey(url)), true, true));
        }
    }

    private void addLutResources(List<String> urls, List<BatchDownloader.DownloadRequest> requests) {
        if (urls == null) return;
        for (String url : urls) {
            File localFile = new File(MediaFileUtils.getDownloadPath(url));
            requests.add(new BatchDownloader.DownloadRequest(url, localFile.getParent(), localFile.getName(), true, true));
        }
    }

    private void addTransResources(List<String> urls, List<BatchDownloader.DownloadRequest> requests) {
        if (urls == null) return;
        for (String url : urls) {
            File localFile = new File(MediaFileUtils.getDownloadPath(url));
            requests.add(new BatchDownloader.DownloadRequest(url, localFile.getParent(), localFile.getName(), true, true));
        }
    }

    // ================================================================
    //  Private helpers — background extraction tasks
    // ================================================================

    private void downloadShaderEffects(final JFTBaseActivity activity) {
        if (fileHelper != null) {
            try {
                // The flag is set only in onFinish, so extraction repeats on each preparation
                // until a run finishes. An IOException clears the flag again, so the next
                // preparation retries.
                if (!activity.getCacheManager().getBoolean("hasShaderEffects11")) {
                    fileHelper.unzipAssets(activity, "jy_effect_shaders.zip",
                            MediaFileUtils.getExternalFilesPath(activity) + "/jy_effect_shaders", true,
                            new MediaFileUtils.CopyProgressListener() {
                                @Override
                                public void onFinish() {
                                    activity.getCacheManager().putBoolean("hasShaderEffects11", true);
                                }

                                @Override
                                public void onProgress2(float progress) {
                                }
                            });
                }
            } catch (IOException e) {
                Logger.error(logTag, e);
                activity.getCacheManager().putBoolean("hasShaderEffects11", false);
            }
        }
    }

    /**
     * Copies the bundled jy_new_trans asset folder when the target folder is missing, cannot be
     * listed or is empty. A single existing file counts as present, and then nothing is copied.
     */
    private static void ensureNewTransFiles(final JFTBaseActivity activity) {
        File dir = new File(MediaFileUtils.getExternalFilesPath(activity) + File.separator + "jy_new_trans");
        if (!dir.exists() || dir.listFiles() == null || dir.listFiles().length == 0) {
            // The copy uses the application instance, while the target path comes from the
            // activity.
            KeyboardUtils.copyAssets(JFTBaseApplication.instance, "jy_new_trans", dir.getPath());
        }
    }

    /**
     * Same check and copy as ensureNewTransFiles, for the anim_dance folder.
     */
    private static void ensureDanceAnimFiles(JFTBaseActivity activity) {
        File dir = new File(MediaFileUtils.getExternalFilesPath(activity) + File.separator + "anim_dance");
        if (!dir.exists() || dir.listFiles() == null || dir.listFiles().length == 0) {
            KeyboardUtils.copyAssets(JFTBaseApplication.instance, "anim_dance", dir.getPath());
        }
    }

    /**
     * Same pattern as downloadShaderEffects, with its own hasShape flag. It unpacks jy_mask.zip
     * into the jy_mask folder that getMaskPath reads.
     */
    private void downloadMaskAssets(final JFTBaseActivity activity) {
        if (fileHelper != null) {
            try {
                if (!activity.getCacheManager().getBoolean("hasShape")) {
                    fileHelper.unzipAssets(activity, "jy_mask.zip",
                            MediaFileUtils.getExternalFilesPath(activity) + "/jy_mask", true,
                            new MediaFileUtils.CopyProgressListener() {
                                @Override
                                public void onFinish() {
                                    activity.getCacheManager().putBoolean("hasShape", true);
                                }

                                @Override
                                public void onProgress2(float progress) {
                                }
                            });
                }
            } catch (IOException e) {
                Logger.error(logTag, e);
                activity.getCacheManager().putBoolean("hasShape", false);
            }
        }
    }
}
