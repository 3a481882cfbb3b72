/*
 * Turns the timeline's speech into subtitle texts in one pass. The start button reads the clear
 * box, shows loading, starts an AudioToTextHandler and keeps it in recognizer. The result is
 * posted to the main thread, where each segment becomes a timeline text and the listener hears
 * about the batch. recognizer is set on start, cleared when a result arrives, and cancelled by
 * release if the panel closes while recognition is still running.
 */
package com.aldatro.video.ui.edit.handler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.AutoRegBean;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsStreamingContext;

import java.util.ArrayList;
import java.util.List;

import app.editor.AudioToTextHandler;
import app.popup.LanguagePopup;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.HashUtils;
import util.MainHandler;

/**
 * Speech to subtitles (text menu action 54): the timeline's sound is recognized by
 * AudioToTextHandler and each recognized segment becomes an auto-recognized text at the bottom
 * centre of the frame. With "clear" ticked the existing texts are removed first.
 */
public class BatchHandler<T extends BatchHandler.BatchListener> extends TimelineEditHandler<T> {
    /**
     * Stays null if showEditView returned early; onStartClick then treats the box as unticked.
     */
    private CheckBox clearBox;
    /**
     * Null when no recognition is running.
     */
    private AudioToTextHandler<AudioToTextHandler.AudioToTextView> recognizer;

    public BatchHandler(EditorContext context, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(context, parentLayout, presenter);
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // With no content view the start button gets no listener, so nothing can be started.
        if (contentView == null) {
            return;
        }
        clearBox = contentView.findViewById(R.id.cb_clear);
        contentView.findViewById(R.id.tv_start).setOnClickListener(this::onStartClick);
    }

    private void onStartClick(View v) {
        // Read once at the click and captured by the callback, so ticking the box during
        // recognition does not affect the result.
        boolean clear = clearBox != null && clearBox.isChecked();
        showLoadingAsync(LoadingType.Add_Reg_Text);
        // Each click builds a fresh recognizer with its own result callback.
        recognizer = new AudioToTextHandler<>(editorContext, createEditCallback(new AudioToTextHandler.AudioToTextView() {
            // Progress is ignored; the user sees only the loading indicator.
            @Override
            public void showProgress(String msg, float progress) {
            }

            @Override
            public void hideLoading() {
                dismissLoadingAsync();
            }

            @Override
            public void showResult(AutoRegBean bean) {
                // Text creation is posted to the main thread whichever thread delivers the result.
                MainHandler.getInstance().postOnMain(() -> addRecognizedTexts(bean, clear));
            }
        }));
        // The task id is a hash of the current time in milliseconds, so each start gets a new id;
        // the language is fixed to the zh_PY code.
        recognizer.startCompile(HashUtils.hash("" + System.currentTimeMillis()), LanguagePopup.Language.zh_PY.getApiCode(),
                getTimeline(), NvsStreamingContext.getInstance());
    }

    private void addRecognizedTexts(AutoRegBean bean, boolean clear) {
        // Cleared first so the release below does not cancel a recognizer that has already
        // finished.
        recognizer = null;
        dismissLoading();
        // Empty or missing results show a toast and return without clearing anything, even with
        // clear ticked; the panel stays open.
        if (bean == null || bean.data == null || bean.data.text == null || bean.data.text.isEmpty()) {
            getActivity().showToast("未识别到文字");
            return;
        }
        reportEdit("识别字幕");
        // Clearing happens before any new text is added, so the new texts survive it.
        if (clear && editTarget != null) {
            editTarget.onCleared();
        }
        List<VideoTextEntity> entities = new ArrayList<>();
        for (AutoRegBean.TextBean text : bean.data.text) {
            VideoTextEntity entity = new VideoTextEntity();
            entity.setText(text.text);
            // TimeRange takes a start and a length: a segment from 1000 to 3500 becomes
            // TimeRange(1000, 2500), in the recognizer's time unit.
            entity.setTimeRange(new TimeRange(text.startTime, text.endTime - text.startTime));
            entity.setPosition(new Point(0.5, 0.9));
            entity.isAutoReg = true;
            getTimelineController().addVideoTextEntity(entity);
            entities.add(entity);
        }
        if (editTarget != null) {
            // The listener gets the whole batch in one call, after every text is already on the
            // timeline.
            editTarget.onEntitiesUpdated(entities);
        }
        release();
    }

    @Override
    public void release() {
        // Cancels a recognition that is still running when the panel closes, before the base
        // release.
        if (recognizer != null) {
            recognizer.cancelRecognition();
            recognizer = null;
        }
        super.release();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_batch_recognize;
    }

    /**
     * For one batch, onCleared comes before onEntitiesUpdated, and only when clear was ticked.
     */
    public interface BatchListener extends EditorListener {
        void onEntitiesUpdated(List<VideoTextEntity> entityList);

        void onCleared();
    }
}
