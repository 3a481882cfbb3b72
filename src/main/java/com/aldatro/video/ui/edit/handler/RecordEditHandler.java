/*
 * Runs the voice-recording panel of the timeline editor. A button toggles a shared recorder that
 * writes 16 kHz WAV files into the cache audio folder, and a temporary track row grows with each
 * editor time tick to show the span being recorded. When the recorder delivers a file, the handler
 * names it with the next recording number, removes the temporary row and passes the clip and its
 * start time to the host. Preview output is set to zero volume while recording unless a headset or
 * Bluetooth output is found, and is restored from the system media volume on stop or close. The
 * host's scroll view is shrunk while the panel is open and set back to wrap its content on close.
 */
package com.aldatro.video.ui.edit.handler;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.editor2.ViewUtils;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.RefreshLocalAudioEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;
import com.zlw.main.recorderlib.recorder.RecordHelper;

import audiorecorder.AudioRecorder;
import editor.EditorContext;
import log.Logger;
import media.MediaFileUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import recording.RecordStatusManager;
import com.alibaba.android.arouter.launcher.ARouter;
import display.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

/**
 * T is the host, reached through editTarget, which supplies the scroll view and receives each
 * finished clip.
 */
public class RecordEditHandler<T extends RecordEditHandler.RecordHost> extends BaseTimelineItemHandler<T> {
    /**
     * Middle part of the temporary track row. Its width is the recorded span. It stays null until
     * the first recording starts.
     */
    private TextView labelView;
    /**
     * Spacer after the label. It covers the rest of the timeline plus half a screen, so the row
     * scrolls as far as the timeline does.
     */
    private View tailView;
    private ImageView closeButton;
    private ScrollView scrollView;
    private TextView tipView;

    public interface RecordHost extends EditorListener {

        void addRecordedClip(MediaFileUtils.FileInfo fileInfo, long startTime, MediaAssetsComposition.SourceType sourceType);

        ScrollView getScrollView();
    }


    public RecordEditHandler(EditorContext editorContext, RelativeLayout relativeLayout, TimelinePresenter commonBoardPanel) {
        super(editorContext, relativeLayout, commonBoardPanel);
    }

    /**
     * Flipped on every record-button click by onRecordClick and read by onRecordProgress;
     * startRecording resets it to false on failure.
     */
    private boolean recording = false;
    /**
     * Editor time read just after recorder.start(). It sets the lead spacer width and is the
     * clip's start time on the timeline.
     */
    private long startMillis;
    /**
     * Number used in the next recording's name. It is reset in showEditView, raised for each
     * existing recording, and raised again after each delivered file.
     */
    private int recordCount;
    private View recordIcon;
    private View recordingIcon;
    private TextView recordLabel;
    /**
     * Shared instance from AudioRecorder.getInstance(), configured in initRecorder.
     */
    AudioRecorder recorder;

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        // Null when showEditView never ran, because the recorder is created only there.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }

    }

    @Override
    protected void closeWithPreviewOff(TimelineEditHandler.EditCallback editCallback) {
        super.closeWithPreviewOff(editCallback);
        restoreVolume();
        if (scrollView == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        // -2 is WRAP_CONTENT; it undoes the 50 dp height set in showEditView.
        layoutParams.height = -2;
        scrollView.setLayoutParams(layoutParams);
        scrollToBottomDelayed();
    }

    private final NvsStreamingContext streamingContext = NvsStreamingContext.getInstance();
    private boolean volumeLowered = false;

    /**
     * Sets preview output to the media stream's current-to-max ratio; for example, 9 of 15 gives
     * 0.6. The flag is cleared first, so repeated calls do nothing until startRecording lowers the
     * volume again.
     */
    public void restoreVolume() {
        if (volumeLowered) {
            volumeLowered = false;
            float ratio = getMediaVolumeRatio();
            streamingContext.setAudioOutputDeviceVolume(ratio);
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // Must be reset before the loop below adds one for each earlier recording.
        recordCount = 1;
        recordIcon = contentView.findViewById(R.id.iv_record);
        recordingIcon = contentView.findViewById(R.id.iv_recording);
        final View recordButton = contentView.findViewById(R.id.rl_record);
        recordLabel = contentView.findViewById(R.id.tv_record);
        closeButton = contentView.findViewById(R.id.iv_close);
        tipView = contentView.findViewById(R.id.tv_tip_view);
        scrollView = editTarget.getScrollView();
        ViewUtils.addClickEffect(tipView);
        if (scrollView != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            layoutParams.height = DensityUtils.dpToPx(getActivity(), 50.0F);
            scrollView.setLayoutParams(layoutParams);
            scrollToBottomDelayed();
        }

        // Continue numbering after recordings already attached to the composition
        List the_recorded = getComposition().getAttachedMusic();
        MediaAssetsComposition.AttachedMusic attachment;
        for (Iterator it = the_recorded.iterator(); it.hasNext(); ) {
            attachment = (MediaAssetsComposition.AttachedMusic) it.next();
            String name = attachment.music.name;
            // Entries with empty or other names are skipped. For example, two earlier recordings
            // plus one music track give recordCount 3.
            if (!TextUtils.isEmpty(name) && name.startsWith("录音-")) {
                recordCount++;
            }
        }
        bindRecordButton(this.recordIcon, this.recordingIcon, recordLabel, recordButton);
        closeButton.setOnClickListener(view -> onCloseClick(view));
        contentView.setOnClickListener(RecordEditHandler::onRecordViewClick);
        tipView.setOnClickListener(RecordEditHandler::openTeleprompter);
        // Each time tick calls onRecordProgress. That method does nothing until a recording has
        // started.
        disposables.add(editorContext.observeTime(aLong -> onRecordProgress(aLong)));
        initRecorder();
    }

    /**
     * Builds a row of three views: a lead spacer of half the screen plus startMillis in pixels,
     * the label at zero width, and a tail spacer of half the screen plus the whole timeline
     * duration. Any exception goes up to startRecording.
     */
    private void addRecordingTrack() throws Exception {
        if (trackContainer == null) {
            return;
        }
        int dimension = (int) JFTBaseApplication.instance.getResources().getDimension(R.dimen.x48);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dimension);
        labelView = new TextView(getActivity());
        labelView.setPadding(10, 0, 0, 0);
        labelView.setText((new StringBuilder()).append("录音-").append(recordCount).toString());
        labelView.setTextSize(12.0F);
        labelView.setLines(1);
        labelView.setGravity(16);
        labelView.setTextColor(-1);
        labelView.setBackgroundResource(R.drawable.audio_thumb_bg_unselect);
        View view = new View(getActivity());
        // For example, on a 1080 px screen the lead spacer is 540 px plus the scaled start time.
        int leadWidth = ScreenUtils.getScreenWidth(getActivity()) / 2 + ScreenUtils.scaleToInt(startMillis, getActivity());
        linearLayout.addView(view, new LinearLayout.LayoutParams(leadWidth, dimension));
        linearLayout.addView(labelView, new LinearLayout.LayoutParams(0, dimension));
        tailView = new View(getActivity());
        int tailWidth = ScreenUtils.getScreenWidth(getActivity()) / 2 + ScreenUtils.scaleToInt(getTimeline().getDuration(), getActivity());
        linearLayout.addView(tailView, new LinearLayout.LayoutParams(tailWidth, dimension));
        trackContainer.addView(linearLayout, layoutParams);
        scrollToBottomDelayed();
    }

    private static void onVolumeChanged(int volume) {
    }

    private static void onRecordViewClick(View view) {
    }

    /**
     * Order matters. The recorder starts before startMillis is read, and addRecordingTrack needs
     * startMillis, so it comes last.
     */
    private void startRecording(TextView textView, View recordIcon, View recordingIcon) {
        try {
            textView.setText("录音中");
            closeButton.setVisibility(View.INVISIBLE);
            // 8 is GONE and 0 is VISIBLE.
            recordIcon.setVisibility(8);
            recordingIcon.setVisibility(0);
            // Mute preview playback while recording unless headphones are connected
            if (!hasExternalAudioInput()) {
                volumeLowered = true;
                streamingContext.setAudioOutputDeviceVolume(0.0F);
            }
            getEventBus().post(new StartEvent());
            recorder.start();
            startMillis = getCurrentTime();
            addRecordingTrack();
        } catch (Exception exception) {
            // Any failure returns the panel to idle, pauses playback and shows the message as a toast.
            recording = false;
            textView.setText("点击录音");
            closeButton.setVisibility(View.VISIBLE);
            recordIcon.setVisibility(0);
            recordingIcon.setVisibility(8);
            restoreVolume();
            RecordStatusManager.getInstance(JFTBaseApplication.instance).onRecordStop();
            getEventBus().post(new PauseEvent());
            getActivity().showToast(exception.getMessage());
        }
    }

    /**
     * Only ends the session. The file arrives later through the result listener, which calls
     * onRecordFileReady. The recording flag was already cleared by onRecordClick.
     */
    private void stopRecording(TextView textView, View recordIcon, View recordingIcon) {
        try {
            textView.setText("点击录音");
            closeButton.setVisibility(View.VISIBLE);
            recordIcon.setVisibility(0);
            recordingIcon.setVisibility(8);
            recorder.stop();
            getEventBus().post(new RefreshLocalAudioEvent());
            getEventBus().post(new PauseEvent());
            restoreVolume();
        } catch (Exception exception) {
            getActivity().showToast(exception.getMessage());
        }
    }

    private float getMediaVolumeRatio() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Stream 3 is STREAM_MUSIC.
        int streamVolume = audioManager.getStreamVolume(3);
        int maxVolume = audioManager.getStreamMaxVolume(3);
        // A maximum of zero would divide by zero, so half volume is used instead.
        if (maxVolume == 0) {
            return 0.5F;
        }
        return (float) streamVolume / (float) maxVolume;
    }

    // True when a headset, headphones or Bluetooth audio output is connected
    private boolean hasExternalAudioInput() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        List intList = new ArrayList();
        intList.add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        intList.add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        intList.add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        intList.add(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // The USB headset type is checked only on API 26 or higher.
        if (sdkInt >= 26) {
            intList.add(AudioDeviceInfo.TYPE_USB_HEADSET);
        }
        for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
            if (intList.contains(audioDeviceInfo.getType())) {
                return true;
            }
        }
        return false;
    }

    private void bindRecordButton(final View recordIcon, final View recordingIcon, final TextView textView, View recordButton) {
        recordButton.setOnClickListener(clicked -> onRecordClick(textView, recordIcon, recordingIcon, clicked));
    }

    /**
     * The same directory is set both on the config and on the recorder.
     */
    private void initRecorder() {
        recorder = AudioRecorder.getInstance();
        recorder.init(JFTBaseApplication.instance, false);
        recorder.setRecordConfig(recorder.getRecordConfig().setSampleRate(16000));
        recorder.changeFormat(com.zlw.main.recorderlib.recorder.RecordConfig.RecordFormat.WAV);
        recorder.setRecordConfig(recorder.getRecordConfig().setEncodingConfig(2));
        String recordDir = MediaFileUtils.getCachePath(editorContext.getContext()) + "/audio/";
        recorder.getRecordConfig().setRecordDir(recordDir);
        recorder.setRecordDir(recordDir);
        setupRecorderCallbacks();
    }

    private void setupRecorderCallbacks() {
        // Errors are only logged. State changes and volume levels are ignored. Only the result
        // listener does work.
        recorder.setStateCallback(new RecordStateListener() {
            @Override
            public void onError(String error) {
                Logger.error("Record", error);
            }

            @Override
            public void onStateChange(RecordHelper.RecordState state) {
            }
        });
        recorder.setVolumeListener(RecordEditHandler::onVolumeChanged);
        recorder.setResultListener(file -> onRecordFileReady(file));
    }

    private void onRecordFileReady(File file) {
        String path = file.getAbsolutePath();
        addRecordedAudio(new File(path));
    }

    private void onRecordClick(TextView textView, View recordIcon, View recordingIcon, View clicked) {
        // Flips the flag and tests the new value. False becomes true and starts a recording; true
        // becomes false and stops it.
        if(recording ^=true) {
            RecordStatusManager.getInstance(JFTBaseApplication.instance).onRecordStart();
            startRecording(textView, recordIcon, recordingIcon);
        }else{
            RecordStatusManager.getInstance(JFTBaseApplication.instance).onRecordStop();
            stopRecording(textView, recordIcon, recordingIcon);
        }

    }

    private void onCloseClick(View view) {
        // The callback's close() releases this handler.
        closeWithPreviewOff(new RecordListener(this));
    }

    /**
     * Opens the teleprompter route with the camera flag set to false.
     */
    private static void openTeleprompter(View view) {
        ARouter.getInstance().build("/ui/teleprompter/TeleprompterActivity").withBoolean("Flag_open_camera", false).navigation();
    }

    // Stretch the recording track up to the current playback position
    private void onRecordProgress(Long progress) throws Throwable {
        try {
            if (labelView == null ||!recording) {
                return;
            }
            long startTime = startMillis;
            // Ticks at or before the start are ignored. For example, with a start of 2000 and a
            // progress of 5000, the label gets the scaled width of 3000, and the tail shrinks to
            // half a screen plus the scaled duration minus 5000.
            if (progress > startTime) {

                    int width = ScreenUtils.scaleToInt(progress - startTime, getActivity());
                    ViewGroup.LayoutParams layoutParams = labelView.getLayoutParams();
                    layoutParams.width = width;
                    labelView.setLayoutParams(layoutParams);
                    ViewGroup.LayoutParams tailParams = tailView.getLayoutParams();
                    tailParams.width = (ScreenUtils.getScreenWidth(getActivity()) / 2) + ScreenUtils.scaleToInt(getTimeline().getDuration() - progress, getActivity());
                    tailView.setLayoutParams(tailParams);
                }

        } catch (Exception exception) {
            Logger.error("Record", exception.getMessage());
        }
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    private void scrollToBottomDelayed() {
        try {
            // The 80 ms delay lets the height change lay out before the scroll.
            scrollView.postDelayed(() -> scrollToBottom(), 80);
        } catch (Exception exception) {
            Logger.exception(logTag4, exception);
        }
    }

    /**
     * Builds the clip info from the delivered file. It uses the same name as the label, because
     * recordCount is raised only after the host receives the clip. Any failure is logged and
     * recordCount is left unchanged.
     */
    private void addRecordedAudio(File file) {
        try {
            String name = (new StringBuilder()).append("录音-").append(recordCount).toString();
            MediaFileUtils.FileInfo fileInfo = new MediaFileUtils.FileInfo();
            fileInfo.name = name;
            fileInfo.path = file.getAbsolutePath();
            NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(fileInfo.path);
            if (avFileInfo != null) {
                // The reported duration divided by 1000 is stored. If no file info is returned,
                // durationUs keeps its default.
                fileInfo.durationUs = (avFileInfo.getDuration() / 1000);
            }
            if (labelView != null) {
                labelView.setText(fileInfo.name);
            }
            // Drop the temporary track shown while recording
            int childCount = trackContainer.getChildCount() - 1;
            // Removes the last child, so the temporary row must still be the container's last
            // view.
            trackContainer.removeViewAt(childCount);
            if (editTarget != null) {
                editTarget.addRecordedClip(fileInfo, startMillis, MediaAssetsComposition.SourceType.RECORD);
            }
            recordCount++;
        } catch (Exception exception) {
            Logger.exception(logTag4, exception);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.func_record2_layout;
    }

}
