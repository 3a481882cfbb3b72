// Stand-in for FFmpegAndroid (com.frank.ffmpeg JNI wrapper, not served): progress and result of a
// command.
package com.frank.ffmpeg;

public interface OnHandleListener {
    /** progress in percent (0-100), duration of the input in milliseconds (0 when unknown). */
    void onProgress(int progress, int duration);

    void onEnd(boolean result, String msg);
}
