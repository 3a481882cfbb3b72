/*
 * Collects still frames captured at the playhead from the first clip of the video track and writes
 * them out as PNG files. extractCurrentFrame loads a thumbnail asynchronously, cacheFrame stores
 * it in frameCache keyed by time, and the host listener is told; removeFrame takes entries out
 * again. exportFrames copies the cache, decodes and saves each frame on a background thread, and
 * posts progress, cache updates and the final callback to the main thread. The progress dialog is
 * created and dismissed on the main thread.
 */
package com.aldatro.video.ui.edit.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;
import android.widget.RelativeLayout;

import app.editor2.IconCacheManager;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindowExt;

import dialog.ProgressDialog;

import editor.EditorContext;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import media.MediaFileUtils;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.MediaSaver;

public class FrameExtractPopup<T extends FrameExtractPopup.FrameListener> extends TimelineSeekHandler<T> {

    /**
     * Keyed by timeline time. The LinkedHashMap keeps insertion order, so getFrames and exports
     * follow the order in which frames were captured.
     */
    private HashMap<Long, Bitmap> frameCache = new LinkedHashMap<>();
    /**
     * Created lazily by the first progress update and cleared by releaseExporter, so each export
     * after a dismissal opens a fresh dialog.
     */
    private ProgressDialog exporter;

    public FrameExtractPopup(JFTBaseActivity activity, NvsLiveWindowExt liveWindow, RelativeLayout player, TimelineEditorLayout timelineContainer,
                             TemplateMediaAssetsComposition mainComposition, Size videoDisplaySize, Size timelineContentBottomPadding, T editHost) {
        super(new EditorContext(activity), liveWindow, player, timelineContainer, mainComposition, videoDisplaySize, timelineContentBottomPadding, editHost);
    }

    private void releaseExporter() {
        if (exporter != null) {
            exporter.dismiss();
            exporter = null;
        }
    }

    /**
     * The success toast appears only when every cached frame produced a path. Fewer paths,
     * including an empty list, show the other string. The cache size is read when this runs, so
     * frames removed during the export change the count.
     */
    private void onSaveFinished(List<String> paths) {
        if (paths.size() == frameCache.size()) {
            getActivity().showToast(getActivity().getResources().getString(R.string.me_save_success_to_camera));
        } else {
            getActivity().showToast(getActivity().getResources().getString(R.string.me_output_audio_fail));
        }
    }

    private void notifyResult(List<String> paths) {
        MainHandler.getInstance().postOnMain(() -> onSaveFinished(paths));
    }

    /**
     * Runs on the main thread through showProgress; the dialog is built on first use and reused
     * for later updates.
     */
    private void updateExportProgress(int progress, int total, String msg) {
        if (exporter == null) {
            exporter = KeyboardUtils.createProgressDialog(getActivity());
        }
        exporter.setProgress(progress, total, msg);
    }

    /**
     * The listener receives the live map rather than a copy, so it also sees later changes.
     */
    private void cacheFrame(long time, Bitmap bitmap) {
        frameCache.put(time, bitmap);
        if (editTarget != null) {
            ((FrameListener) editTarget).onFramesChanged(frameCache);
        }
    }

    /**
     * Dismissal is always posted to the main thread, never done inline.
     */
    public void cancelExport() {
        MainHandler.getInstance().postOnMain(() -> releaseExporter());
    }

    /**
     * A null entry is ignored. Only the key is used, so the entry's bitmap need not match the
     * cached one.
     */
    public void removeFrame(Map.Entry<Long, Bitmap> entry) {
        if (entry == null) return;
        frameCache.remove(entry.getKey());
        if (editTarget != null) {
            ((FrameListener)editTarget).onFramesChanged(frameCache);
        }
    }

    /**
     * Exports with media saving on and reports the outcome as a toast on the main thread.
     */
    public void saveAllFrames() {
        exportFrames(true, paths -> notifyResult(paths));
    }

    /**
     * Returns at once when the cache is empty, and the callback is not called in that case. When
     * supportMedia is true, each saved file is also handed to MediaSaver.
     */
    public void exportFrames(boolean supportMedia, ResultCallback callback) {
        if (frameCache.isEmpty()) {
            return;
        }

        // Initial share for one frame: with four cached frames this is 100 * 0.25 = 25, shown as
        // 25/100.
        float progress = 100 * (1.0f / frameCache.size());

            showProgress(getActivity(), (int) progress, 100, (int)progress + "/100");

        // The entries are snapshotted before the background task starts, so the loop walks a fixed
        // list while the main thread may add or remove cache entries.
        final List<Map.Entry<Long, Bitmap>> entries = new ArrayList<>(frameCache.entrySet());
        MainHandler.getInstance().runInBackground(new Runnable() {
            // Starts at 1 and is bumped before each frame, so it runs one ahead of the frames
            // handled. updateProgress reads it when its posted task runs.
            private int processed = 1;
            private boolean allSaved = true;
            @Override
            public void run() {
                String dir = FileUtil.getTmpDownloadDir();
                List<String> resultPaths = new ArrayList<>();

                for(Map.Entry<Long, Bitmap> entry: entries) {
                    processed ++;
                    // Frames are always decoded from the first clip. If there is no clip, the loop
                    // stops and the paths gathered so far are still delivered.
                    NvsClip clip = getVideoTrack().getClipByIndex(0);
                    if (clip == null) {
                        break;
                    }

                    Bitmap iconBitmap = MediaFileUtils.getFrameBitmap(clip.getFilePath(), entry.getKey());
                    // Replaces the cached thumbnail with a frame decoded from the clip file. The
                    // update is applied on the main thread, and only while the key is still present.
                    // A null result is stored too, and that frame is skipped.
                    MainHandler.getInstance().postOnMain(() -> {
                        if (frameCache.containsKey(entry.getKey())) {
                            frameCache.put(entry.getKey(), iconBitmap);
                        }
                    });
                    if (iconBitmap == null) continue;
                    // The name depends only on the frame time, so exporting the same time again
                    // overwrites the earlier file after the delete below.
                    String fileName = "extract_img_" + HashUtils.hash(entry.getKey() + "") + ".png";
                    String fileDestPath = FileUtil.joinPaths(dir, fileName);
                    new File(fileDestPath).delete();
                    allSaved &= ScreenUtils.saveBitmapToPath(getActivity(), iconBitmap, dir, fileName, false);
                    if (allSaved && supportMedia) {
                        allSaved &= MediaSaver.saveMediaFile(fileDestPath, getActivity(), "jpg", false);
                    }
                    if (allSaved) {
                        // With four frames, processed is 2 and then 3 after the first two frames,
                        // so 50 and 75 are requested. The last two frames post nothing, and finish
                        // dismisses the dialog.
                        if (processed < entries.size()) {
                            MainHandler.getInstance().postOnMain(() -> updateProgress());
                        }
                        resultPaths.add(fileDestPath);
                    }
                }
                // Posted after the loop however many frames were saved, including after a break,
                // so the dialog is dismissed and the caller gets the list.
                MainHandler.getInstance().postOnMain(() -> finish(callback, resultPaths));
            }

            private void updateProgress() {
                // Divides by the live cache size rather than the snapshot, so removals during the
                // export shift the percentage.
                float progress = 100*(processed * 1f/frameCache.size());
                showProgress(getActivity(), (int) progress, 100, (int)progress + "/100");
            }

            // Dismisses the dialog before handing the paths to the caller.
            private void finish(ResultCallback callback, List<String> paths) {
                cancelExport();
                callback.onResult(paths);
            }
        });
    }


    /**
     * Returns a copy of the bitmaps in capture order; changing the list does not touch the cache.
     */
    public List<Bitmap> getFrames() {
        return new ArrayList<>(frameCache.values());
    }

    /**
     * Posts the update rather than running it inline, so the dialog is only touched on the main
     * thread.
     */
    public void showProgress(Context context, int progress, int total, String msg) {
        MainHandler.getInstance().postOnMain(() -> updateExportProgress(progress, total, msg));
    }

    /**
     * A time already in the cache is refused with a toast, and nothing happens without clips.
     * Otherwise the first clip's frame at the playhead is loaded asynchronously and cached under
     * the time read on entry.
     */
    public void extractCurrentFrame() {
        long time = getCurrentTime();
        if (frameCache.containsKey(time)) {
            getActivity().showToast(getActivity().getResources().getString(R.string.extract_img_error));
            return;
        }

        if (getVideoTrack() == null || getVideoTrack().getClipCount() <= 0){
            return;
        }

        IconCacheManager.getInstance().loadIcon(getVideoTrack().getClipByIndex(0)
                .getFilePath(), getCurrentTime(), iconBitmap -> cacheFrame(time, iconBitmap));
    }

    /**
     * Implemented by the host and told each time the cache gains or loses a frame.
     */
    public interface FrameListener extends TimelineSeekHandler.Host {
        void onFramesChanged(HashMap<Long, Bitmap> frameCache);
    }

    /**
     * Receives the paths of the files written by exportFrames; the list may be empty.
     */
    public interface ResultCallback {
        void onResult(List<String> paths);
    }
}
