/*
 * Records microphone audio into a new attached music clip that starts at the playhead, and places
 * that clip on the timeline. toggleRecord drives a small state machine held in recordState and
 * starts or stops the recorder. While recording, each data buffer goes to the timeline layout. The
 * layout's length callback pushes the timeline end outward and moves the playhead to the clip's
 * end. When the recorder delivers the finished file, the clip gets its URL and is inserted into
 * the music track through TemplateMusicHandler, which trims any clips it overlaps. stopRecording
 * and unregisterBusListeners return the state to idle, and unregisterBusListeners also releases
 * the recorder.
 */
package app.media;

import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderTimelineLayout;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;

import audiorecorder.AudioRecorder;

import java.io.File;

import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import log.Logger;

import media.MediaFileUtils;

import editor.EditorContext;

import timeline.EditorListener;
import timeline.TimelinePresenter;

public class AudioRecordHandler<T extends AudioRecordHandler.RecordView>
        extends TimelineEditHandler<T> {
    /**
     * The values are -1 idle, 0 recording the first clip, 1 recording a later clip and 2 stopped
     * between clips. Every change is mirrored to editTarget.setRecordState so the view holds the
     * same value.
     */
    private int recordState = -1;
    private AudioRecorder recorder;
    private final AudioRecorderTimelineLayout timelineLayout;
    /**
     * The clip being recorded is replaced on each start, so onRecordFinished works on whichever
     * clip was started last.
     */
    private MediaAssetsComposition.AttachedMusic attachedMusic;

    public AudioRecordHandler(EditorContext param, AudioRecorderTimelineLayout timelineLayout,
                              RelativeLayout tab,
                              TimelinePresenter<T> mTimeLinePresenter) {
        super(param, tab, mTimeLinePresenter);
        this.timelineLayout = timelineLayout;
        initRecorder();
    }

    private void createAttachedMusic() {
        attachedMusic = new MediaAssetsComposition.AttachedMusic();
        // The start time is the playhead position divided by microsecondUnit; onRecordedLength
        // multiplies it by 1E06 when it computes the clip's end point.
        attachedMusic.startTime = (double) getCurrentTime() / microsecondUnit;
    }

    private void initRecorder() {
        recorder = AudioRecorder.getInstance();
        recorder.init(JFTBaseApplication.instance, false);
        com.zlw.main.recorderlib.recorder.RecordConfig config = recorder.getRecordConfig();
        // Recordings are written as WAV at 44100 Hz into an audio folder under the activity's
        // cache path.
        config.setSampleRate(44100);
        config.setEncodingConfig(2);
        config.setFormat(com.zlw.main.recorderlib.recorder.RecordConfig.RecordFormat.WAV);
        config.setChannelConfig(16);
        recorder.setRecordConfig(config);
        String path = MediaFileUtils.getCachePath(getActivity()) + "/audio/";
        // The directory is set both on the config and on the recorder itself.
        recorder.getRecordConfig().setRecordDir(path);
        recorder.setRecordDir(path);
        recorder.setStateCallback(new RecordStateListener() {
            @Override
            public void onError(String error) {
                Logger.log("Record", error);
                // Only an active recording (0 or 1) is moved to stopped; an error while idle or
                // already stopped leaves the state alone.
                if (recordState == 0 || recordState == 1) {
                    recordState = 2;
                    editTarget.setRecordState(2);
                }
            }

            @Override
            public void onStateChange(com.zlw.main.recorderlib.recorder.RecordHelper.RecordState state) {

            }
        });
        recorder.setVolumeListener(AudioRecordHandler::onVolumeChanged);
        recorder.setDataListener(this::onAudioData);
        recorder.setResultListener(this::onRecordFinished);
    }

    private static void onVolumeChanged(int volume) {

    }

    private void onRecordedLength(long recordedLength) {
        // The clip's end is its trim duration plus its start time times 1E06, so a clip started at
        // 2.5 with 1,000,000 recorded ends at 3,500,000. If that passes the timeline duration, the
        // track asset is stretched to it and the timeline is rebuilt before seeking there.
        long endPoint = (long) (attachedMusic.getMusicTrimRange().getDurationL() +
                attachedMusic.getStartTime() * 1E06);
        if (endPoint > getTimeline().getDuration()) {
            final TemplateMusicHandler musicHandler = getMusicTrackHandler();
            if (musicHandler != null) {
                musicHandler.setAssetDuration(endPoint);
            }
            setupTimeline();
        }
        // Seeking to the end on every length update keeps the playhead following the recording as
        // it grows.
        seekTimeline(endPoint, 0, true);
    }

    private void onAudioData(byte[] buffer) {
        // Each buffer is appended to the clip drawn in the layout, which reports the new length
        // back through onRecordedLength.
        timelineLayout.appendRecordedAudio(attachedMusic, buffer, this::onRecordedLength);
    }

    private void onRecordFinished(File musicFile) {
        String filePath = musicFile.getAbsolutePath();
        // Nothing is inserted if no clip was ever started.
        if (attachedMusic != null) {
            reportEdit("录制");

            attachedMusic.music.setUrl(filePath, getComposition().editorDirectory);
            final TemplateMusicHandler musicHandler = getMusicTrackHandler();
            if (musicHandler != null) {
                // The insert trims, splits or removes existing clips that overlap the new one.
                musicHandler.insertAttachedMusic(attachedMusic);
            }
            refreshView(true);
            seekTimeline(getCurrentTime(), 0, true);
        }
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        // Recording is stopped and the state reset to idle before the recorder is released.
        stopRecording();
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * Each call advances the state: idle (-1) starts the first clip as 0, a running clip (0 or 1)
     * stops to 2, and stopped (2) starts another clip as 1. Every start creates a fresh clip at
     * the playhead, and any other value does nothing.
     */
    public void toggleRecord() {
        switch (recordState) {
            case -1:
                recordState = 0;
                editTarget.setRecordState(0);
                createAttachedMusic();
                recorder.start();
                break;
            case 0:
                recordState = 2;
                editTarget.setRecordState(2);
                recorder.stop();
                break;
            case 1:
                recordState = 2;
                editTarget.setRecordState(2);
                recorder.stop();
                break;
            case 2:
                recordState = 1;
                editTarget.setRecordState(1);
                createAttachedMusic();
                recorder.start();
                break;
        }
    }

    /**
     * Returns the timeline controller only when it is a TemplateMusicHandler, otherwise null; the
     * callers in this class skip their music track step on null.
     */
    public TemplateMusicHandler getMusicTrackHandler() {
        TemplateEditor handler = getTimelineController();
        if (handler instanceof TemplateMusicHandler) {
            return (TemplateMusicHandler) handler;
        }
        return null;
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }
        // The state is reset to idle even when there is no recorder, so the next toggle begins a
        // first clip again.
        recordState = -1;
        editTarget.setRecordState(-1);
    }

    public interface RecordView extends EditorListener {
        void setRecordState(int state);
    }
}
