/*
 * Builds a WAV file header from audio parameters and writes header bytes over the start of an
 * existing file. buildWavBytes creates a WavHeader, whose constructor derives the size and rate
 * fields and whose toBytes joins the fields in header order. writeFile then places those bytes at
 * offset 0.
 */
package audio.wav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import common.ByteUtils;
import util.FileUtils;
import log.Logger;

public class WavUtils {
    private static final String TAG = "WavUtils";

    /**
     * totalAudioLen is the length of the whole file including the header, not just the PCM data;
     * the WavHeader constructor subtracts the header parts from it.
     */
    public static byte[] buildWavBytes(int totalAudioLen, int sampleRate, int channels, int bitsPerSample) {
        return new WavHeader(totalAudioLen, sampleRate, (short) channels, (short) bitsPerSample).toBytes();
    }

    public static void writeFile(File file, byte[] head) {
        // A file that fails FileUtils.checkFile is skipped silently, with nothing logged.
        if (!FileUtils.checkFile(file)) {
            return;
        }
        RandomAccessFile wavRaf = null;
        try {
            wavRaf = new RandomAccessFile(file, "rw");
            // Writing at offset 0 overwrites the first head.length bytes in place. It neither
            // inserts nor truncates, so bytes already stored after the header stay as they were.
            wavRaf.seek(0);
            // 写入数据
            wavRaf.write(head);
            // 关闭随机访问文件类的对象
            wavRaf.close();
        } catch (Exception e) {
            // Errors are only logged and not rethrown, so the caller cannot tell whether the
            // header was written.
            Logger.logError(TAG, e);
        } finally {
            if (wavRaf != null) {
                try {
                    wavRaf.close();
                } catch (IOException e) {
                    Logger.logError(TAG, e);
                }
            }
        }
    }

    public static class WavHeader {
        final String chunkId = "RIFF";
        int chunkSize;
        final String waveId = "WAVE";
        final String fmtId = "fmt ";
        final int fmtSize = 16;
        final short audioFormat = 1;
        short numChannels;
        int sampleRate;
        int byteRate;
        short blockAlign;
        short bitsPerSample;
        final String dataId = "data";
        int dataSize;

        WavHeader(int totalAudioLen, int sampleRate, short channels, short bitsPerSample) {
            // Example: totalAudioLen 1044 gives chunkSize 1036 and dataSize 1036 - 36 = 1000,
            // which is 44 header bytes removed in total.
            chunkSize = totalAudioLen - 8;
            numChannels = channels;
            this.sampleRate = sampleRate;
            // Example: 44100 Hz, 16-bit, 2 channels gives 44100*16/8 = 88200, times 2 = 176400
            // bytes per second. blockAlign is 2*16/8 = 4.
            byteRate = (sampleRate * bitsPerSample / 8) * channels;
            blockAlign = (short) (channels * bitsPerSample / 8);
            this.bitsPerSample = bitsPerSample;
            dataSize = chunkSize - 36;
        }

        // 按顺序拼接 WAV 文件头的各个字段
        public byte[] toBytes() {
            // Each concat wraps the previous result, so the output follows the fields' declared
            // order. The byte order of the numbers is whatever ByteUtils produces.
            return ByteUtils.concat(
                    ByteUtils.concat(
                            ByteUtils.concat(
                                    ByteUtils.concat(
                                            ByteUtils.concat(
                                                    ByteUtils.concat(
                                                            ByteUtils.concat(
                                                                    ByteUtils.concat(
                                                                            ByteUtils.concat(
                                                                                    ByteUtils.concat(
                                                                                            ByteUtils.concat(
                                                                                                    ByteUtils.concat(
                                                                                                            ByteUtils.stringToBytes(chunkId), ByteUtils.intToBytes(chunkSize)), ByteUtils.stringToBytes(waveId)), ByteUtils.stringToBytes(fmtId)), ByteUtils.intToBytes(fmtSize)), ByteUtils.shortToBytes(audioFormat)), ByteUtils.shortToBytes(numChannels)), ByteUtils.intToBytes(sampleRate)), ByteUtils.intToBytes(byteRate)), ByteUtils.shortToBytes(blockAlign)), ByteUtils.shortToBytes(bitsPerSample)), ByteUtils.stringToBytes(dataId)), ByteUtils.intToBytes(dataSize));
        }
    }
}
