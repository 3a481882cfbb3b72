/*
 * Turns the current timeline into a cached .m4a audio file, uploads it, submits it for
 * speech-to-text and hands the reply to the view. The compile callbacks drive the first stage,
 * shown as 0–30%. onCompileFinished then starts a 170 ms progress tick and the upload. The submit
 * reply either carries the result directly or gives a task id and interval that fetchResult polls.
 * The shared cancelled flag suppresses view updates and further polls after cancelRecognition, and
 * textAdding ends the tick loop; startCompile must run first because it sets the path, name and
 * compile callback.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import request.RequestParams;

import app.editor2.ViewUtils;
import app.network.CachingResponseListener;

import request.ResponseListener;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AutoRegBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import java.io.File;
import java.util.UUID;

import log.Logger;

import media.MediaFileUtils;

import editor.EditorContext;

import util.MainHandler;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import upload.ImageUploader;

/**
 * 音频转文字处理类
 */
public class AudioToTextHandler<T extends AudioToTextHandler.AudioToTextView> extends TimelineEditHandler<T> implements NvsStreamingContext.CompileCallback {
    /**
     * Cache path of the compiled .m4a; set by startCompile and read by recognizeAudio, which
     * returns early when nothing exists there.
     */
    private String audioPath = "";
    /**
     * Tick-loop percentage; it starts at 30 because onCompileProgress maps compile progress 0–100
     * onto 0–30, so recognition continues the same bar.
     */
    private int progress = 30;
    /**
     * Set by cancelRecognition and cleared by startCompile; every view update and every re-poll
     * checks it.
     */
    private boolean cancelled = false;
    /**
     * Name sent along with the audio submission in recognizeAudio.
     */
    private String audioName = "";
    /**
     * Read by each tick: once true, the tick shows 100 and stops rescheduling itself.
     */
    private boolean textAdding;

    public AudioToTextHandler(EditorContext context, TimelinePresenter<T> presenter) {
        super(context, presenter);
    }

    /**
     * Ends the progress tick loop (on the error paths too) and hides the loading view after one
     * second, unless the run was cancelled.
     */
    private void notifyFinish() {
        textAdding = true;
        MainHandler.getInstance().postOnMainDelayed(this::finishProgress, 1000);
    }

    private void rescheduleResultFetch(final long taskId, final String jobId, final int loopInterval) {
        // Posted on the activity's handler, not MainHandler; the interval is in seconds, so
        // loopSeconds 3 waits 3000 ms before the next query.
        getActivity().handler.postDelayed(() -> fetchResult(taskId, jobId, loopInterval), loopInterval * 1000L);
    }

    private void finishProgress() {
        if (editTarget != null && !cancelled) {
            editTarget.hideLoading();
        }
    }

    /**
     * Each tick runs 170 ms after the last and raises progress by one, but only values up to 90
     * are shown: from 30 the bar reaches 90 after 60 ticks (about 10.2 s) and then holds. The loop
     * ends once textAdding is true, or when the target is gone or the run is cancelled.
     */
    private void scheduleProgressTick() {
        MainHandler.getInstance().postOnMainDelayed(() -> {
            progress++;
            if (editTarget != null && !cancelled) {
                if (textAdding) {
                    editTarget.showProgress("文字添加中", 100F);
                } else {
                    if (progress <= 90) {
                        editTarget.showProgress("自动识别中", progress);
                    }
                    scheduleProgressTick();
                }
            }
        }, 170);
    }

    /**
     * Polls the task until status 2. Any other status schedules another query unless cancelled. A
     * response with null data ends the run.
     */
    private void fetchResult(final long taskId, final String jobId, final int loopInterval) {
        getActivity().activityHelper.queryTaskResult(taskId, jobId, new RequestParams(false, false, "fetchResultDelay", new CachingResponseListener<AutoRegBean>() {
            @Override
            public void onResponse(AutoRegBean response, String rawJson, ResponseListener<AutoRegBean> listener) {
                super.onResponse(response, rawJson, listener);
                AutoRegBean.Data data = response.data;
                if (data != null) {
                    if (data.status == 2) { // 音频处理完毕
                        // The result reaches the view on the main thread, then the finish path
                        // hides the loading view one second later.
                        MainHandler.getInstance().postOnMain(() -> {
                            if (editTarget != null && !cancelled) {
                                editTarget.showResult(response);
                            }
                            textAdding = true;
                            notifyFinish();
                        });
                    } else if (!cancelled) { // 音频处理中
                        rescheduleResultFetch(taskId, jobId, loopInterval);
                    }
                } else {
                    notifyFinish();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A network error ends the tick loop and schedules no further query.
                notifyFinish();
            }
        }));
    }

    private void recognizeAudio() {
        File file = new File(audioPath);
        // A missing file or a cancelled run returns before any upload, and notifyFinish is not
        // called on this path.
        if (!file.exists() || cancelled) return;
        ImageUploader.getInstance().upload(getActivity(), ImageUploader.UploadDir.audioDir, audioPath, new ImageUploader.UploadCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgress(long fileSize, long progress) {
            }

            @Override
            public void onSuccess(String localPath, String path) {
                // Duration comes from the local copy; if its file info can't be read, 0 is
                // submitted. Dividing by 1000 and truncating turns 12,345,678 into 12345.
                final NvsAVFileInfo fileInfo = ViewUtils.getAVFileInfo(localPath);
                int duration = 0;
                if (fileInfo != null) {
                    duration = (int) (fileInfo.getDuration() / 1000F);
                }
                // Submits the uploaded path with duration, name and local file size; the reply
                // decides between an immediate result and polling.
                getActivity().activityHelper.submitAudioToText(path, duration, audioName,
                        MediaFileUtils.getFileSize(new File(localPath)),
                        new RequestParams(false, false, "audioToText", new CachingResponseListener<AutoRegBean>() {
                            @Override
                            public void onResponse(AutoRegBean response, String rawJson, ResponseListener<AutoRegBean> listener) {
                                super.onResponse(response, rawJson, listener);
                                AutoRegBean.Data data = response.data;
                                if (data != null) {
                                    final int seconds = data.loopSeconds;
                                    // Polling runs only when loopSeconds and taskId are both
                                    // nonzero. If either is zero, this response is shown as the
                                    // final result. Negative values are logged and end the run.
                                    if (seconds != 0 && data.taskId != 0) {
                                        if (seconds > 0 && data.taskId > 0) {
                                            rescheduleResultFetch(data.taskId, data.jobId, seconds);
                                        } else {
                                            Logger.logMessage(logTag, "Invalid AutoRegBean " + response);
                                            notifyFinish();
                                        }
                                    } else {
                                        // Same display-then-finish sequence as the status-2 branch
                                        // of fetchResult.
                                        MainHandler.getInstance().postOnMain(() -> {
                                            if (editTarget != null && !cancelled) {
                                                editTarget.showResult(response);
                                            }
                                            textAdding = true;
                                            notifyFinish();
                                        });
                                    }

                                } else {
                                    notifyFinish();
                                }

                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                notifyFinish();
                            }
                        }));
            }

            @Override
            public void onFailure() {
                // A failed upload also ends the tick loop, so the loading view hides a second
                // later unless the run was cancelled.
                getActivity().showToast("自动识别失败，请再次尝试");
                notifyFinish();
            }
        });

    }


    /**
     * Marks the run cancelled first, so callbacks already in flight skip their view updates and
     * polls, then stops the streaming context's current work.
     */
    public void cancelRecognition() {
        cancelled = true;
        getActivity().logMessage("audioToText");
        NvsStreamingContext.getInstance().stop(1);
        MainHandler.getInstance().removeCallbacks(null);
    }

    /**
     * 开始编译
     *
     * @param fileName    文件名
     * @param audioName   音频名称
     * @param timeline    时间线对象
     * @param streamContext 流上下文
     */
    public void startCompile(String fileName, String audioName, NvsTimeline timeline, NvsStreamingContext streamContext) {
        // A blank file name gets a random UUID, so each such call writes a fresh cache file.
        if (TextUtils.isEmpty(fileName)) {
            fileName = UUID.randomUUID().toString();
        }
        this.audioName = audioName;
        cancelled = false;
        audioPath = MediaFileUtils.getCachePath(JFTBaseApplication.instance) + "/" + fileName + ".m4a";
        // Output height follows the timeline's own image height.
        streamContext.setCustomCompileVideoHeight(timeline.getVideoRes().imageHeight);
        // Registered before compileTimeline so the progress, finish and failure callbacks reach
        // this handler.
        streamContext.setCompileCallback(this);
        streamContext.compileTimeline(timeline, 0, timeline.getDuration(), audioPath, 256, 2, 8);
    }

    @Override
    public void onCompileFailed(NvsTimeline nvsTimeline) {
        // A failed compile never reaches onCompileFinished, so no tick loop or upload starts.
        if (editTarget != null && !cancelled) {
            editTarget.hideLoading();
            getActivity().showToast(JFTBaseApplication.instance.getResources().getString(R.string.me_export_output_error));
        }
    }

    @Override
    public void onCompileFinished(NvsTimeline nvsTimeline) {
        // Progress and textAdding are reset here, not in startCompile, just before the tick loop
        // and upload begin.
        progress = 30;
        textAdding = false;
        scheduleProgressTick();
        recognizeAudio();
    }

    @Override
    public void onCompileProgress(NvsTimeline nvsTimeline, int curr) {
        MainHandler.getInstance().postOnMain(() -> {
            if (editTarget != null && !cancelled) {
                // Compile progress is scaled into the first 30%: curr 50 shows 15 and curr 100
                // shows 30, the value where the tick loop takes over.
                editTarget.showProgress("音频解析中", (int) (curr * 0.3F));
            }
        });
    }


    /**
     * Calls the handler makes on its edit target: staged progress text with a percentage, hiding
     * the loading view, and the recognition result.
     */
    public interface AudioToTextView extends EditorListener {
        void showProgress(String msg, float progress);

        void hideLoading();

        void showResult(AutoRegBean obj);
    }
}
