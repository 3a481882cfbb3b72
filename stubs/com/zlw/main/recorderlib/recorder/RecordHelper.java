// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device):
// a plain recorder that writes silence for as long as it records. While recording it hands
// silent PCM chunks to the data listener every 100 ms; stop() writes a WAV (or PCM) file of the
// recorded length and reports it.
package com.zlw.main.recorderlib.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordHelper {
    private static final long TICK_MS = 100;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RecordState state = RecordState.IDLE;
    private RecordConfig config;
    private long dataBytes;
    private long lastTick;
    RecordStateListener stateListener;
    RecordDataListener dataListener;
    RecordSoundSizeListener soundSizeListener;
    RecordResultListener resultListener;

    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    public RecordState getState() {
        return state;
    }

    void start(RecordConfig config) {
        if (state != RecordState.IDLE && state != RecordState.FINISH) {
            return;
        }
        this.config = config;
        dataBytes = 0;
        resume();
    }

    void pause() {
        if (state == RecordState.RECORDING) {
            tick();
            main.removeCallbacks(ticker);
            setState(RecordState.PAUSE);
        }
    }

    void resume() {
        if (config == null || state == RecordState.RECORDING) {
            return;
        }
        lastTick = SystemClock.uptimeMillis();
        setState(RecordState.RECORDING);
        main.postDelayed(ticker, TICK_MS);
    }

    void stop() {
        if (state != RecordState.RECORDING && state != RecordState.PAUSE) {
            return;
        }
        if (state == RecordState.RECORDING) {
            tick();
        }
        main.removeCallbacks(ticker);
        setState(RecordState.STOP);
        try {
            File file = writeFile();
            setState(RecordState.FINISH);
            if (resultListener != null) {
                resultListener.onResult(file);
            }
        } catch (IOException e) {
            setState(RecordState.IDLE);
            if (stateListener != null) {
                stateListener.onError("录音文件写入失败: " + e.getMessage());
            }
        }
        setState(RecordState.IDLE);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            main.postDelayed(this, TICK_MS);
        }
    };

    private void tick() {
        long now = SystemClock.uptimeMillis();
        int frameBytes = config.getChannelCount() * config.getRealEncoding() / 8;
        long bytes = (now - lastTick) * config.getSampleRate() / 1000 * frameBytes;
        lastTick = now;
        if (bytes <= 0) {
            return;
        }
        dataBytes += bytes;
        if (dataListener != null) {
            // The chunk is all zeros because no microphone is read; the library passes the
            // captured PCM here.
            dataListener.onData(new byte[(int) bytes]);
        }
        if (soundSizeListener != null) {
            // The level is always 0 in this stub; the library computes it from the captured
            // samples.
            soundSizeListener.onSoundSize(0);
        }
    }

    private void setState(RecordState newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.onStateChange(newState);
        }
    }

    private File writeFile() throws IOException {
        String dir = config.getRecordDir() != null ? config.getRecordDir() : System.getProperty("java.io.tmpdir");
        new File(dir).mkdirs();
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // In this stub MP3 is written as a WAV with a .wav name; the library encodes an MP3 file
        // for that format.
        boolean wav = config.getFormat() != RecordConfig.RecordFormat.PCM;
        File file = new File(dir, name + (wav ? ".wav" : ".pcm"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (wav) {
                out.write(wavHeader(dataBytes, config));
            }
            byte[] silence = new byte[8192];
            for (long left = dataBytes; left > 0; left -= silence.length) {
                out.write(silence, 0, (int) Math.min(left, silence.length));
            }
        }
        return file;
    }

    private static byte[] wavHeader(long dataBytes, RecordConfig config) {
        int channels = config.getChannelCount();
        int bits = config.getRealEncoding();
        int rate = config.getSampleRate();
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt((int) dataBytes);
        return b.array();
    }
}
