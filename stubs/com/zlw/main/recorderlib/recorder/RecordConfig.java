// Stand-in for ZlwAudioRecorder (com.zlw.main.recorderlib, not served; the microphone is a device):
// the recording format (WAV/PCM 16-bit by default, 16 kHz mono) and folder.
package com.zlw.main.recorderlib.recorder;

import android.media.AudioFormat;

public class RecordConfig {
    private RecordFormat format = RecordFormat.WAV;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int encodingConfig = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 16000;
    /**
     * Null by default in this stub, so the file goes to the JVM temp folder; the library starts
     * with a folder under external storage.
     */
    private String recordDir;

    public RecordFormat getFormat() {
        return format;
    }

    public RecordConfig setFormat(RecordFormat format) {
        this.format = format;
        return this;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public RecordConfig setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }

    /** 1 for mono, 2 for stereo. */
    public int getChannelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int getEncodingConfig() {
        return encodingConfig;
    }

    public RecordConfig setEncodingConfig(int encodingConfig) {
        this.encodingConfig = encodingConfig;
        return this;
    }

    /** Bits per sample: 8 or 16. */
    public int getRealEncoding() {
        return encodingConfig == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public RecordConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public RecordConfig setRecordDir(String recordDir) {
        this.recordDir = recordDir;
        return this;
    }

    public enum RecordFormat {
        MP3(".mp3"), WAV(".wav"), PCM(".pcm");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }
}
